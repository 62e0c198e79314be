package com.valsalia.xml;

 interface CharSource {

	 public int readChars(char[] cbuf, int off, int len) throws XmlException;
	 
	 public int estimateCharCount(int bytes);
 }
