package com.valsalia.sql.common;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The base infrastructure for a connection.<br/>
 */
public abstract class BaseConnection extends ConnectionContext {
	
	protected BaseConnection(CacheSettings conn,Properties prop,
						ConnectionProperties cp){
		super(conn,cp);
		properties = prop;
	}
	
	protected boolean closed = false;
	
	/**
	 * Throws once closed is set. This class never sets closed itself, so closing is left to
	 * subclasses.
	 */
	public void checkOpen()throws SQLException{
		if(closed){
			throw SQLState.SQLException("This connection is already closed.",
				32771);
		}
	}
	
	protected Properties getProperties(){return properties;}
	
	private Properties properties = null;
}
