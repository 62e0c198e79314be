package com.valsalia.sql;

/**
 * Parse node of START TRANSACTION [modes]. Node type 172.
 */
class TransactionOptionNode extends ParseNode
{
	/** The modes, or null when none are given. */
	protected TransactionOptions options;

	protected TransactionOptionNode(TransactionOptions options)
	{
		nodeType = 172;
		this.options = options;
	}
}
