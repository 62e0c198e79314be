package com.valsalia.concurrent;

import java.sql.SQLException;

public abstract class StateHandle extends AbstractHandle {

    protected StateHandle(String name, String path, int version, int outputLength,
                          int timeExecuted) throws SQLException {
        super(name, path, version, outputLength, timeExecuted);
    }

    public abstract boolean changeState(int newState) throws SQLException;

}
