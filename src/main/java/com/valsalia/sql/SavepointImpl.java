/*
 * Savepoint record whose ids come from a lock-guarded counter shared by all instances; the counter
 * wraps from Integer.MAX_VALUE back to 1. Unnamed savepoints get a generated name ending in their
 * id. equals matches a String against the name ignoring case and otherwise needs the same object,
 * and hashCode uses the lower-cased name to match.
 */
package com.valsalia.sql;

import java.sql.SQLException;

class SavepointImpl {

	private final static transient Object LOCK = new Object();
	private static transient int counter = 0;
	
	private static int nextId(){
		synchronized( LOCK ){
			if( counter==Integer.MAX_VALUE)			
				counter=0;
			counter++;
			return counter;
		}
	}
	
	int id;
	
	String name;
	int type;
	int mode;
		
	protected SavepointImpl(String name, int type, int mode) {
		this.id = nextId();
		this.name = ( name==null )?("_HXTT_SVPT"+this.id):name;
		this.type = type;
		this.mode = mode;
	}

	public int getId() throws SQLException {
		return this.id;
	}

	public String getName() throws SQLException {
		return this.name;
	}
	
	public String toString(){
		return "Savepoint [name="+name+"]";
	}
	
	public int hashCode(){
		return name.toLowerCase().hashCode();	
	}
	
	public boolean equals( Object other ){
		if( other instanceof String )
			return ((String)other).equalsIgnoreCase(name);
		else
			return (this==other);
	}
	
}//End of class
