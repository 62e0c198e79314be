/*
 * Field descriptor that also carries a transient index into its source, which copyFrom and clone
 * preserve.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.Index;

public class IndexedFieldDescriptor extends FieldDescriptor {
	transient int sourceIndex;

	public IndexedFieldDescriptor(Lob source, int index, Column table, int fieldIndex, String field, Index fi,
			String tableName) {
		super(source, table, fieldIndex, field, fi, tableName);
		sourceIndex = index;
	}

	protected IndexedFieldDescriptor() {
	}

	/**
	 * The sample must be an IndexedFieldDescriptor; a plain FieldDescriptor fails the cast with
	 * ClassCastException.
	 */
	public void copyFrom(FieldDescriptor sample) {
		super.copyFrom(sample);
		sourceIndex = ((IndexedFieldDescriptor) sample).sourceIndex;
	}

	public Object clone() {
		IndexedFieldDescriptor clone = new IndexedFieldDescriptor();
		clone.copyFrom(this);
		return clone;
	}

}
