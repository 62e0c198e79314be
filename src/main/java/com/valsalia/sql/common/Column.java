package com.valsalia.sql.common;

/**
 * A qualified table name as written in SQL: [catalog.][schema.]name [alias], with the remarks a
 * table carries. Base of the table and row-source classes that stand for a table in a query.
 */
public class Column implements Cloneable, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private String remarks;

	/** The result-set type and option flags of the table; set by subclasses that have them. */
	protected int type, flags;

	public Column()
	{
	}

	public Column(String name)
	{
		this.name = name;
	}

	public Column(String catalog, String schema, String name, String alias)
	{
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.alias = alias;
	}

	public String getName()
	{
		return name;
	}

	/** The bare table name; the same as getName(). */
	public String getTableName()
	{
		return name;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	/** The catalog; the same as getCatalog(). */
	public String getCatalogName()
	{
		return catalog;
	}

	public void setCatalogName(String catalog)
	{
		this.catalog = catalog;
	}

	/** The schema; the same as getSchema(). */
	public String getSchemaName()
	{
		return schema;
	}

	public void setSchemaName(String schema)
	{
		this.schema = schema;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/** The name the query uses for this table: the alias when given, else the name. */
	public String getReference()
	{
		return alias != null ? alias : name;
	}

	/** The qualifier of this table's columns in SQL text: the alias when given, else the name. */
	public String getQualifier()
	{
		return getReference();
	}

	public String getRemarks()
	{
		return remarks;
	}

	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}

	public int getType()
	{
		return type;
	}

	public int getFlags()
	{
		return flags;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}

	/**
	 * A table or row source is sent (as the table of a result column, see ColumnInfo) as its name
	 * alone.
	 */
	protected Object writeReplace()
	{
		if (getClass() == Column.class)
			return this;
		Column name = new Column(catalog, schema, this.name, alias);
		name.remarks = remarks;
		name.type = type;
		name.flags = flags;
		return name;
	}

	/** The name as written: catalog.schema.name, with empty parts left out. */
	public String toString()
	{
		StringBuffer text = new StringBuffer();
		if (catalog != null)
			text.append(catalog).append('.');
		if (schema != null)
			text.append(schema).append('.');
		else if (catalog != null)
			text.append('.');
		text.append(name);
		return text.toString();
	}
}
