/*
 * Plain holder binding a kind code, key, value and parent StaticContext, each set once by the
 * constructor.
 */
package com.valsalia.xml;

 class SchemaEntry{

  protected SchemaEntry(int kind, Object name,Object content, StaticContext par){
    this.kind = kind;
    this.key = name;
    this.value = content;
    this.parent = par;
	}

  protected int kind;
  protected Object key;
  protected Object value;
  private StaticContext parent = null;
}
