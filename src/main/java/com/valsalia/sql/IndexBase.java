package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ExpressionUtil;

import java.sql.SQLException;

/**
 * A temporary index on a key expression: its definition (fdef) and, once built, its index file
 * (index). The key expression is one expression or value, or an Object[] of them, one per key
 * unit.
 */
abstract class IndexBase {

	/** The index file; null until it is built. */
	protected IndexFile index;

	/** The definition: kind, name, key expression and, once built, the key layout. */
	protected FieldDefinition fdef = new FieldDefinition();

	/** The connection settings the temporary file is made with. */
	protected CacheSettings cfg;

	/**
	 * @param type the index kind (FieldDefinition.type: 1 plain, 2 unique, 4 primary key)
	 * @param name the index name
	 * @param ep the key expression
	 */
	protected IndexBase(int type, String name, Object ep, CacheSettings cfg) throws SQLException {
		fdef.type = type;
		fdef.setIndexName(name);
		fdef.rawData = ep;
		fdef.expression = ExpressionUtil.toSqlString(ep);
		this.cfg = cfg;
	}

	/**
	 * The key expression.
	 */
	protected Object getValue() {
		return fdef.rawData;
	}
}
