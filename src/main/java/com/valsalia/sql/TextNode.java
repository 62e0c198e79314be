package com.valsalia.sql;

/**
 * This class indicates an arbitrary text.
 */
class TextNode extends ParseNode
{
	/** Is text node string. */
	String text2;

	protected TextNode(String text)
	{
		// This is the node type code for text nodes.
		nodeType = 184;
		text2 = text;
	}
}
