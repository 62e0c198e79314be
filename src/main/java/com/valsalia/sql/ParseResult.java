package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * What parsing one SQL text gives: its statements in source order, one ParseNode each, and the
 * number of parameter markers the text holds.
 */
class ParseResult
{
	/** The statement nodes (ParseNode) in source order. */
	ObjectList nodes = new ObjectList(1);

	/**
	 * The number of parameter markers; set from the lexer's count and raised by one for each
	 * named parameter added later.
	 */
	int parameterCount;
}
