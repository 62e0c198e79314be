package com.valsalia.sql.server;
public class HxttDriverServer extends java.rmi.server.UnicastRemoteObject { public HxttDriverServer() throws java.rmi.RemoteException {} }
