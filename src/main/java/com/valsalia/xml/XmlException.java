package com.valsalia.xml;

public class XmlException 
extends Exception
{
	/**
	 * Category code of a notice.
	 */
	public static final int TYPE_NOTICE = 1;

	/**
	 * Category code of an error.
	 */
	public static final int TYPE_ERROR = 2;

	/**
	 * Category code of a fatal failure.
	 */
	public static final int TYPE_FATAL = 3;

	// for serialization
	private static final long serialVersionUID = -1356901123456634234L;

	private int code;
	private String sqlState;
	/**
	 * The cause starts as this to mean "no cause"; getCause maps that back to null.
	 */
	private Throwable cause = this;
	
	/**
	 * @return one of the category codes of this exception
	 * @see #TYPE_ERROR
	 * @see #TYPE_FATAL
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * @return the state string describing the reason of the exception
	 */
	public String getSqlState()
	{
		return sqlState;
	}

	public Throwable getCause() 
	{
		return cause==this ? null : cause;
	}
	
	/**
	 * Uses the error category with a fixed state string.
	 */
	protected XmlException(final String message)
	{
		this(TYPE_ERROR, "app:XQE0001", message);
	}
	
	public XmlException(int code, String sqlState, String message) 
	{
		super(message);
		
		this.sqlState = sqlState;
		this.code = code;
	}
	
	public XmlException(int code, String sqlState, String message, Throwable t) 
	{
		super(message);
		
		cause = t;
		this.sqlState = sqlState;
		this.code = code;
	}
}
