package com.valsalia.sql;

import com.valsalia.codec.RowPosition;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ByteConverter;
import com.valsalia.sql.common.ColumnInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A table computed by the query itself: a subquery in FROM (the parser knows it by the index of
 * the subquery at its level), or a table built by a subclass (pivot, unpivot, table function).
 * Its rows are read from the result set the subclass or the executor provides.
 */
class DerivedTable extends RowSource
{
	/** The index of the subquery at its level (ParseNode.operands), or -1. */
	protected int subqueryIndex = -1;

	protected CacheSettings settings;

	/** The result columns, set by initColumns. */
	private Object[] columns;

	/** The row limit, 0 for none. */
	protected int maxRows;

	/** A FROM-list subquery; the subquery's plan is operands[subqueryIndex] of its level. */
	protected DerivedTable(int subqueryIndex, CacheSettings settings)
	{
		super(null);
		this.subqueryIndex = subqueryIndex;
		this.settings = settings;
	}

	/** A table built by a subclass under the given name. */
	protected DerivedTable(String name, CacheSettings settings) throws SQLException
	{
		super(name);
		this.settings = settings;
	}

	/**
	 * Sets the result columns. A column of this table is used as given; any other ColumnInfo (the
	 * description a pivot gives) becomes a column of this table whose ordinal is its position in
	 * the rows.
	 */
	protected void initColumns(Object[] columns, boolean readOnly, String encoding) throws SQLException
	{
		Object[] handles = new Object[columns.length];
		for (int i = 0; i < columns.length; i++)
		{
			if (!(columns[i] instanceof ColumnInfo)
					|| columns[i] instanceof FieldDescriptor && ((FieldDescriptor) columns[i]).source == this)
			{
				handles[i] = columns[i];
				continue;
			}
			ColumnInfo info = (ColumnInfo) columns[i];
			String name = info.getName() != null ? info.getName() : info.getLabel();
			FieldDescriptor column = new FieldDescriptor(this, this, i, name, info, getName());
			column.setLabel(info.getLabel() != null ? info.getLabel() : name);
			handles[i] = column;
		}
		this.columns = handles;
	}

	protected void setMaxRows(int maxRows) throws SQLException
	{
		this.maxRows = maxRows;
	}

	/** Lets a subclass rewrite the query that reads this table; the default keeps it. */
	protected SelectNode rewrite(SelectNode select) throws SQLException
	{
		return select;
	}

	/** The rows of this table; null until a subclass or the executor provides them. */
	protected ResultSet getResultSet() throws SQLException
	{
		return null;
	}

	private ResultSet rows() throws SQLException
	{
		ResultSet rs = getResultSet();
		if (rs == null)
			throw new SQLException("The derived table " + getName() + " has no rows yet.");
		return rs;
	}

	public int countRows(boolean load) throws SQLException
	{
		ResultSet rs = getResultSet();
		if (rs == null)
			return 0;
		int current = rs.getRow();
		rs.last();
		int count = rs.getRow();
		if (current > 0)
			rs.absolute(current);
		else
			rs.beforeFirst();
		return count;
	}

	public byte[] saveState() throws SQLException
	{
		byte[] state = new byte[4];
		ByteConverter.writeValue(rows().getRow(), state, 0, 4);
		return state;
	}

	public boolean restoreState(byte[] bookmark) throws SQLException
	{
		int row = ByteConverter.readInt(bookmark, 0, 4);
		ResultSet rs = rows();
		if (row <= 0)
		{
			rs.beforeFirst();
			return false;
		}
		return rs.absolute(row);
	}

	public boolean moveTo(RowPosition pos) throws SQLException
	{
		throw new SQLException("Positioning is not supported on the derived table " + getName() + ".");
	}

	public int getRowNumber() throws SQLException
	{
		ResultSet rs = getResultSet();
		return rs == null ? 0 : rs.getRow();
	}

	public void beforeFirst() throws SQLException
	{
		rows().beforeFirst();
	}

	public void skipToEnd() throws SQLException
	{
		rows().afterLast();
	}

	public boolean moveBy(int count) throws SQLException
	{
		return rows().relative(count);
	}

	/** Reads the column of the current row; mode is the evaluation mode of the caller. */
	public Object resolveValue(FieldDescriptor vi, int mode, String encoding) throws SQLException
	{
		return rows().getObject(vi.getOrdinal() + 1);
	}

	protected void release(int deep) throws SQLException
	{
		columns = null;
	}

	protected int getColumnCount() throws SQLException
	{
		return columns == null ? 0 : columns.length;
	}

	protected FieldDescriptor getColumn(int idx)
	{
		return (FieldDescriptor) columns[idx];
	}

	protected FieldDescriptor findColumn(String name) throws SQLException
	{
		for (int i = 0; columns != null && i < columns.length; i++)
		{
			FieldDescriptor column = (FieldDescriptor) columns[i];
			if (name.equalsIgnoreCase(column.getName())
					|| column.getLabel() != null && name.equalsIgnoreCase(column.getLabel()))
				return column;
		}
		return null;
	}
}
