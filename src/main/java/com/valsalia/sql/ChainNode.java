package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;

/**
 * A chain of queries joined by set operators (UNION-style): parts[0] op[0] parts[1] op[1] ...
 * A part is a SelectNode or, for a parenthesised chain, another ChainNode. The operator codes are
 * those the lexer puts in the set-operator token.
 */
class ChainNode
{
	/** The queries of the chain (SelectNode or ChainNode), in source order. */
	protected ObjectList parts = new ObjectList(4);

	/** operators.get(i) joins parts[i] and parts[i + 1]. */
	protected IntList operators = new IntList(3);

	protected ChainNode(SelectNode left, int operator, SelectNode right)
	{
		parts.add(left);
		addAt(operator, right);
	}

	protected ChainNode(ChainNode left, int operator, SelectNode right)
	{
		parts.add(left);
		addAt(operator, right);
	}

	protected ChainNode(ChainNode left, int operator, ChainNode right)
	{
		parts.add(left);
		addAt(operator, right);
	}

	/** Appends a query with the operator that joins it to the current last part. */
	protected void addAt(int operator, SelectNode right)
	{
		operators.add(operator);
		parts.add(right);
	}

	/** Appends a parenthesised chain with the operator that joins it to the current last part. */
	protected void addAt(int operator, ChainNode right)
	{
		operators.add(operator);
		parts.add(right);
	}
}
