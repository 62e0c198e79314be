/*
 * Describes one column: its position, name and display label, the Column schema it belongs to,
 * type information kept by Index, and an extra string. buildLookup turns an array of these into an
 * ObjectIntMap from names, labels and table-qualified keys to array positions. On the way it sets
 * the qualified flag on columns whose names clash across schemas, so that toString prefixes them.
 * createMetaColumns builds fixed column sets for metadata results, and custom writeObject and
 * readObject serialize the fields in a fixed order.
 */
package com.valsalia.sql.common;

import com.valsalia.global.ColumnMetadata;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectIntMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Describes a column.
 */
public class ColumnInfo extends Index implements ColumnMetadata,Serializable{
	
	/**
	 * Free-form text; every column built by createMetaColumns receives the caller's extra string,
	 * and it is serialized last.
	 */
	private String extra = null;
	
	public final void setExtra(String extra) {
		this.extra = extra;
	}

	public final String getExtra() {
		return extra;
	}

	/**
	 * Name and label both start as columnLabel; the remaining type arguments go through the Index
	 * setters.
	 */
	public ColumnInfo(Column schema,
		int ordinal,
		String columnLabel,
		int type,
		int nullable,
		int displaySize,
		int precision,
		int scale,String extra) {
		
		this.schema = schema;
		this.ordinal = ordinal;
		this.name = columnLabel;
		this.label = columnLabel;
		setType(type);
		setNullable(nullable);
		setDisplaySize(displaySize);
		setPrecision(precision);
		setScale(scale);
		
		setExtra(extra);
	}

	/**
	 * Takes its type information from index via copyTypeInfo instead of separate arguments.
	 */
	public ColumnInfo(Column schema, int ordinal, String columnLabel, Index index) {
		this.schema = schema;
		this.ordinal = ordinal;
		this.name = columnLabel;
		this.label = columnLabel;
		copyTypeInfo(index);
	}

	public ColumnInfo() {
	}

	/**
	 * Builds a new object through copyFrom rather than Object.clone. qualified and javaClassName
	 * are not copied, so a clone starts unqualified and recomputes its class name from the type.
	 */
	protected Object clone() {
		ColumnInfo nc = new ColumnInfo();
		nc.copyFrom(this);
		return nc;
	}

	public void copyFrom(ColumnInfo other) {
		super.copyTypeInfo(other);
		this.extra = other.extra;

		// The schema reference is shared, not copied, so both objects point at the same Column.
		this.schema = other.schema;
		this.ordinal = other.ordinal;
		this.name = other.name;
		this.label = other.label;
	}
    
	/**
	 * -1 marks a column with no position; isUnresolved treats any negative ordinal as unresolved.
	 */
	private int ordinal = -1;
	private String name = null;
	private String label = null;
	private Column schema;
	/**
	 * Shared empty Column returned by getSchema when schema is null, so its callers never see
	 * null.
	 */
	private static final Column emptySchema = new Column("");
	/**
	 * When true, toString prefixes the label with the schema qualifier; buildLookup sets it for
	 * names that clash across schemas.
	 */
	private boolean qualified = false;
	private static final long serialVersionUID = 7632469809955703455L;
	
	public int getOrdinal() {
		return ordinal;
	}

	public Column getSchema() {
		if (schema == null) {
			return emptySchema;
		} else {
			return schema;
		}
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		label = value;
	}

	public void setQualified(boolean q) {
		qualified = q;
	}

	
	public boolean isUnresolved() {
		// A column built with a null schema is judged by the shared empty Column's table name,
		// together with its ordinal.
		Column c = getSchema();
		return (c.getTableName() == null)
			|| (c.getTableName().length() == 0)
			|| (ordinal < 0);
	}

	private String javaClassName;

	public void setJavaClassName(String className) {
		javaClassName = className;
	}

	public String getJavaClassName() {
		// Computed lazily from the SQL type on first use unless setJavaClassName supplied a value;
		// typeToJavaClass may give null or an empty string for some types.
		if (javaClassName == null) {
			javaClassName = SqlTypeUtil.typeToJavaClass(getType());
		}
		return javaClassName;
	}

	/** custom serialization method. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order here must match readObject exactly, since the stream carries no field names.
		// javaClassName is not written and is rebuilt on demand after reading.
		out.writeInt(ordinal);
		if (schema == null) {
			out.writeObject(null);
		} else {
			// A clone of the schema is written rather than the shared instance.
			out.writeObject(schema.clone());
		}
		out.writeObject(name);
		out.writeObject(label);
		out.writeBoolean(qualified);

		// write type info
		out.writeInt(getNullable());
		out.writeInt(getType());
		out.writeInt(getDisplaySize());
		out.writeInt(getPrecision());
		out.writeInt(getScale());
		
		out.writeObject(getExtra());
	}

	/** custom deserialization method. */
	
	private void readObject(ObjectInputStream in)throws IOException,
		ClassNotFoundException {
		
		// Reads back in the order writeObject used, with nullable read before type.
		ordinal = in.readInt();
		schema = (Column) in.readObject();
		name = (String) in.readObject();
		label = (String) in.readObject();
		qualified = in.readBoolean();

		// read type info
		setNullable(in.readInt());
		setType(in.readInt());
		
		setDisplaySize(in.readInt());
		setPrecision(in.readInt());
		setScale(in.readInt());
		
		setExtra((String)in.readObject());
	}

	/**
	 * label always be "CATALOG.NAME" or "NAME". 
	 */
	public String toString() {
		// Example: with qualified set and a schema whose qualifier is T1, label ID prints as
		// T1.ID; otherwise just ID.
		if (schema != null && qualified) {
			return schema.getQualifier() + "." + label;
		}
		return label;
	}
	
	/**
	 * @return Returns a
	StringBuffer that can be used to generate the hash key for this column or
	index.
	 */
	public StringBuffer appendKey(StringBuffer size) {
		// The qualifier is lowercased so keys ignore its case. The ordinal is appended as a single
		// char, so ordinal 3 adds the character with code 3 and the key does not grow with the
		// number.
		if (schema != null) {
			size.append(schema.getQualifier().toLowerCase());
			size.append('.');
		}
		size.append((char) getOrdinal());
		return size;
	}
	
	/**
	 * Hashes the key built by appendKey, so columns with the same lowercased qualifier and ordinal
	 * share a hash code.
	 */
	public int hashCode()  {
		StringBuffer size = new StringBuffer();
		appendKey(size);
		return size.toString().hashCode();
	}

	/**
	 * Build a lookup table for the specified columns. This table allows to
	 * find a column by catalog, schema table name and column name.
	 */
	public static final ObjectIntMap buildLookup(ColumnInfo[] columns) {
		int len = columns.length;
		// Sized at sixteen times the column count, so three columns start with 48, leaving space
		// for the plain, qualified and label keys each column may add.
		ObjectIntMap m = new ObjectIntMap(len << 4, true);
		
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo c = columns[i];

			// no info
			if (c == null) {
				// Null entries get no keys, and their positions stay unmapped.
				continue;
			}

			// getSchema never returns null, so the alias and table-name keys below can always read
			// from it.
			Column schema = c.getSchema();
 
			// test for duplicate
			int dup = m.put(c.getName(), i);
			boolean qualifyName = true;

			if (dup >= 0) {
				if (c != columns[dup]) {
					ColumnInfo dupc = columns[dup];
					// Schemas are compared by reference, not equals, so two distinct Column
					// objects for one table count as different schemas.
					if (schema != dupc.getSchema()) {
						// columns are in different schemas
						if (dupc.getLabel().equalsIgnoreCase(c.getName())
							&& dupc.getLabel().equalsIgnoreCase(c.getLabel())) {
							dupc.setQualified(true);
						}
						c.setQualified(true);
					} else {
						// same schema, so no qualified key
						qualifyName = false;
					}
				}
				//create an explicit lookup for the first one, too
				m.put(c.getName(), dup);
			} else {
				// A column arriving already qualified is swapped for a clone, which copyFrom
				// leaves unqualified. The original object is left unchanged, and c then points at
				// the clone.
				if (c.qualified) { // initially qualified, so replace
					columns[i] = (ColumnInfo) c.clone();
					columns[i].setLabel(c.getLabel()); 
					c = columns[i];
				}
			}

			// create qualified lookup for name
			if (qualifyName) {
				// The qualified key uses the schema alias when set, else the table name, for
				// example T1.ID.
				if (schema.getAlias() != null) {
					m.put(schema.getAlias() + "." + c.getName(), i);
				} else {
					m.put(schema.getTableName() + "." + c.getName(), i);
				}
			}

			// also handle explicit label, if any
			if (!c.getLabel().equalsIgnoreCase(c.getName())) {
				dup = m.put(c.getLabel(), i);
				boolean qualifyLabel = true;

				if (dup >= 0) { // duplicate definition found
					// test for duplicate table
					ColumnInfo dupc = columns[dup];
					// The same object appears twice in the array.
					if (c == dupc) { // identical
						qualifyLabel = false; // don't construct qualified keys
						c.setQualified(false);
					} else {
						if (schema == dupc.getSchema()) {
							// this column is in same schema, so don't build a qualified
							// key
							qualifyLabel = false;
						} else {
							// this column in different schemas
							if (dupc.getLabel().equalsIgnoreCase(
								c.getLabel())) {
								dupc.setQualified(true);

							}
							c.setQualified(true);
						}
					}
				} else {
					// A label not seen before means this column needs no qualifier.
					c.setQualified(false);
				}

				if (qualifyLabel) {
					if (schema.getAlias() != null) {
						m.put(schema.getAlias() + "." + c.getLabel(), i);
					} else {
						m.put(schema.getTableName() + "." + c.getLabel(), i);
					}
				}
			}
		}

		// Finally, put the string descriptions and the explicit labels
		// into the map, now that all name qualifications are set.
		for (int i = 0; i < columns.length; i++) {
			// Runs only after all flags are final, so a qualified column adds its qualifier.label
			// form; later entries overwrite earlier ones for the same string.
			if (columns[i] != null) m.put(columns[i].toString(), i);
		}
		for (int i = 0; i < columns.length; i++) {
			// This pass compares case-sensitively, so a label that differs from its name only in
			// case is keyed here too, and the last column with a given label wins.
			if (columns[i] != null && !columns[i].getLabel().equals(columns[i].getName())) {
				m.put(columns[i].getLabel(), i);
			}
		}

		return m;
	}
	
	
	/**
	 * Any code other than the six cases returns null, so callers must check the result. Every
	 * column gets a null schema, which getSchema turns into the shared empty Column, and an
	 * ordinal equal to its array slot.
	 */
	public static ColumnInfo[] createMetaColumns(int which, CacheSettings c,String extra) throws SQLException{
		
		ColumnInfo[] cic = null;
		
		switch(which){

			case 1: { // schemas
				cic = new ColumnInfo[2];
				cic[0] = new ColumnInfo(null, 0, "TABLE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable,  128, 0, 0,extra);
				cic[1] = new ColumnInfo(null, 1, "TABLE_CATALOG", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
			}break;
			
			case 21: { // tables
				// these database types get an extra ORDINAL_POSITION column
				if (c.dbType == 12 || c.dbType == 11) {
					cic = new ColumnInfo[11];
					cic[10] = new ColumnInfo(null, 10, "ORDINAL_POSITION", Types.INTEGER, DatabaseMetaData.columnNoNulls,
							11, 0, 0,extra);
				} else {
					cic = new ColumnInfo[10];
				}
				
				// VARCHAR columns here use display size 128, except REMARKS at 254; SMALLINT
				// columns use 6 and INTEGER columns 11.
				cic[0] = new ColumnInfo(null, 0, "TABLE_CAT", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[2] = new ColumnInfo(null, 2, "TABLE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[3] = new ColumnInfo(null, 3, "TABLE_TYPE", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[4] = new ColumnInfo(null, 4, "REMARKS", Types.VARCHAR, DatabaseMetaData.columnNullable,
						254, 0, 0,extra);
				cic[5] = new ColumnInfo(null, 5, "TYPE_CAT", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[6] = new ColumnInfo(null, 6, "TYPE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[7] = new ColumnInfo(null, 7, "TYPE_NAME", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[8] = new ColumnInfo(null, 8, "SELF_REFERENCING_COL_NAME", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[9] = new ColumnInfo(null, 9, "REF_GENERATION", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
			}break;
			
			case 31: { // columns
				// 18 columns:
				int i;
				cic = new ColumnInfo[18];
				// cic[++i] increments i before the right side is evaluated, so slot and ordinal
				// agree: the second entry is slot 1 with ordinal 1, and the eighteenth is slot 17.
				cic[i = 0] = new ColumnInfo(null, i, "TABLE_CAT", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "TABLE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "TABLE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "COLUMN_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "DATA_TYPE", Types.SMALLINT, DatabaseMetaData.columnNoNulls, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "TYPE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "COLUMN_SIZE", Types.INTEGER, DatabaseMetaData.columnNullable, 11, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "BUFFER_LENGTH", Types.INTEGER, DatabaseMetaData.columnNullable, 11, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "DECIMAL_DIGITS", Types.SMALLINT, DatabaseMetaData.columnNullable, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "NUM_PREC_RADIX", Types.SMALLINT, DatabaseMetaData.columnNullable, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "NULLABLE", Types.SMALLINT, DatabaseMetaData.columnNoNulls, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "REMARKS", Types.VARCHAR, DatabaseMetaData.columnNullable, 254, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "COLUMN_DEF", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "SQL_DATA_TYPE", Types.SMALLINT, DatabaseMetaData.columnNoNulls, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "SQL_DATETIME_SUB", Types.SMALLINT, DatabaseMetaData.columnNullable, 6, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "CHAR_OCTET_LENGTH", Types.INTEGER, DatabaseMetaData.columnNullable, 11, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "ORDINAL_POSITION", Types.INTEGER, DatabaseMetaData.columnNoNulls, 11, 0, 0,extra);
				cic[++i] = new ColumnInfo(null, i, "IS_NULLABLE", Types.VARCHAR, DatabaseMetaData.columnNullable, 128, 0, 0,extra);
			}break;
			
			case 22: { // table privileges
				cic = new ColumnInfo[7];
				cic[0] = new ColumnInfo(null, 0, "TABLE_CAT", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[2] = new ColumnInfo(null, 2, "TABLE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[3] = new ColumnInfo(null, 3, "GRANTOR", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[4] = new ColumnInfo(null, 4, "GRANTEE", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						254, 0, 0,extra);
				cic[5] = new ColumnInfo(null, 5, "PRIVILEGE", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[6] = new ColumnInfo(null, 6, "IS_GRANTABLE", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
			}break;
			
			case 32: { // column privileges
				cic = new ColumnInfo[8];
				cic[0] = new ColumnInfo(null, 0, "TABLE_CAT", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[1] = new ColumnInfo(null, 1, "TABLE_SCHEM", Types.VARCHAR, DatabaseMetaData.columnNullable,
						128, 0, 0,extra);
				cic[2] = new ColumnInfo(null, 2, "TABLE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[3] = new ColumnInfo(null, 3, "COLUMN_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[4] = new ColumnInfo(null, 4, "GRANTOR", Types.VARCHAR, DatabaseMetaData.columnNullable,
						64, 0, 0,extra);
				cic[5] = new ColumnInfo(null, 5, "GRANTEE", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						64, 0, 0,extra);
				cic[6] = new ColumnInfo(null, 6, "PRIVILEGE", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						64, 0, 0,extra);
				cic[7] = new ColumnInfo(null, 7, "IS_GRANTABLE", Types.VARCHAR, DatabaseMetaData.columnNullable,
						3, 0, 0,extra);
			}break;
			
			case 41: { // best row identifier
				cic = new ColumnInfo[8];
				cic[0] = new ColumnInfo(null, 0, "SCOPE", Types.SMALLINT, DatabaseMetaData.columnNullable,
						6, 0, 0,extra);
				cic[1] = new ColumnInfo(null, 1, "COLUMN_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[2] = new ColumnInfo(null, 2, "DATA_TYPE", Types.SMALLINT, DatabaseMetaData.columnNoNulls,
						6, 0, 0,extra);
				cic[3] = new ColumnInfo(null, 3, "TYPE_NAME", Types.VARCHAR, DatabaseMetaData.columnNoNulls,
						128, 0, 0,extra);
				cic[4] = new ColumnInfo(null, 4, "COLUMN_SIZE", Types.INTEGER, DatabaseMetaData.columnNullable,
						11, 0, 0,extra);
				cic[5] = new ColumnInfo(null, 5, "BUFFER_LENGTH", Types.INTEGER, DatabaseMetaData.columnNullable,
						11, 0, 0,extra);
				cic[6] = new ColumnInfo(null, 6, "DECIMAL_DIGITS", Types.SMALLINT, DatabaseMetaData.columnNoNulls, 6, 0, 0,extra);
				cic[7] = new ColumnInfo(null, 7, "PSEUDO_COLUMN", Types.SMALLINT, DatabaseMetaData.columnNoNulls, 6, 0, 0,extra);
			}break;
		}

		return cic;
	}
	
	
	
}
