package com.valsalia.sql;

import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.HashTable;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;

import java.sql.SQLException;

/**
 * Manages a list of tables and a list of aliases.
 */
public class TableRegistry
{
	private HashTable tables = new HashTable(2, true);

	private HashTable aliases = new HashTable(50, true);

	public TableRegistry()
	{
	}

	public synchronized int addTable(boolean ignore, String name, Object header) throws SQLException
	{
		Object obj = tables.get(name);
		// With ignore set, an existing name is kept and 0 is returned; without it, the header is
		// replaced.
		if (obj != null && ignore)
			return 0;
		tables.put(name, header);
		return 1;
	}

	public synchronized int dropTable(boolean ignore, String name) throws SQLException
	{
		// The table is looked up here and then removed from the map; 1 means it was found and
		// dropped.
		if (tables.find(name) == null)
		{
			if (ignore)
				return 0;
			throw SQLState.SQLException("Failed to drop table " + name + " because it doesn't exist.",
					212992);
		}
		tables.remove(name);
		return 1;
	}

	public synchronized Object findTable(String name) throws SQLException
	{
		Object result = null;
		if (this.tables.size() > 0)
		{
			Object[] names = tables.keys();
			for (int i = 0; i < names.length; ++i)
			{
				// Stored names are treated as patterns and the lookup name is matched against
				// them, so the first match in key order wins.
				if (matchesPattern(name, (String) names[i]))
				{
					result = this.tables.get(names[i]);
					break;
				}
			}
		}

		return result;
	}

	/** Adds an alias into this context. */
	public synchronized int addAlias(boolean ignore, String name, Object header) throws SQLException
	{
		Object obj = aliases.get(name);
		if (obj != null && ignore)
			return 0;
		aliases.put(name, header);
		return 1;
	}

	/** Find a table by alias. */
	public synchronized Object findAlias(String name)
	{
		return aliases.get(name);
	}

	/** Checks if there is a wildcard in the name of table. */
	public static final boolean hasWildcard(String name)
	{
		return (name.indexOf('*') >= 0) || (name.indexOf('?') >= 0);
	}

	/*
	 * Matches the name against a pattern with '*' and '?' wildcards.
	 */
	private final static boolean matchesPattern(String name, String pattern) throws SQLException
	{
		Character escape = null;
		// Literal SQL LIKE wildcards are escaped before '*' and '?' are turned into '%' and '_',
		// so only the shell-style wildcards match loosely.
		if (pattern.indexOf('%') >= 0)
		{
			escape = new Character('\\');
			pattern = StringCodec.replace(pattern, "%", "\\%");
		}
		if (pattern.indexOf('_') >= 0)
		{
			if (escape == null)
				escape = new Character('\\');
			pattern = StringCodec.replace(pattern, "_", "\\_");
		}

		if (pattern.indexOf('*') >= 0)
			pattern = StringCodec.replace(pattern, "*", "%");
		if (pattern.indexOf('?') >= 0)
			pattern = StringCodec.replace(pattern, "?", "_");

		// Only an exact Boolean.TRUE counts as a match, so a null result means no match.
		return BinaryOperation.createLike(name, pattern, escape, null).evaluate(32, null) == Boolean.TRUE;
	}
}
