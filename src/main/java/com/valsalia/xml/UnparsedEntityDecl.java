/*
 * Keeps the public id, system id and notation name of an unparsed entity. lock opens a stream
 * through SourceFactory, wraps it in an EncodingReader and stores that in statement. unlock clears
 * statement and resets closed, so lock can run again.
 */
package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;

class UnparsedEntityDecl extends AbstractStatementSource
{
	protected String systemId = null;
	protected String publicId;
	
	public String getSystemId()
	{
		return(systemId);
	}
	
	public String getPublicId()
	{
		return(publicId);
	}
	
	String notationName;
	
	UnparsedEntityDecl(String _publicId, String _systemId, String notationName, BlockLock pool, CacheSettings configuration)
	{
		super(pool, configuration);
		systemId = _systemId;
		publicId = _publicId;
		this.notationName = notationName;
	}
	
	public void unlock() throws XmlException
	{
		closed = false;
		statement = null;
	}

	/**
	 * Fails whenever a notation name is set. It also fails on a repeat call before unlock. An
	 * SQLException from opening is rethrown as XmlException, and closed is set only after the
	 * reader is built.
	 */
	public void lock() throws XmlException
	{
		if(notationName!=null)
			throw new XmlException(2,"3","Unknown NDATA type '"+notationName+"'");
		
		if(closed) throw new XmlException(2,"2",null);

		try
		{
			EntryReader instream;
			instream = SourceFactory.open(pool, 6, 4096, config);
			statement = new EncodingReader(cache, instream,null);
		}
		catch(SQLException e)
		{
			throw new XmlException(2,"8",e.getMessage());
		}
		closed = true;
	}
}
