package com.valsalia.sql.access;

/**
 * What an ACE complex column (attachment, multi-value) or append-only memo column needs: the row of
 * MSysComplexColumns and the hidden flat table that holds its values.
 */
class TableDefinition
{
	/** Name of the column (the value column of the flat table for a memo history). */
	String columnName;
	/** The hidden table holding the values, and its MSysObjects Id. */
	String flatTableName;
	int flatTableId;
	/** Columns of the flat table: the version of a memo history, the order and the owning row. */
	String versionColumn;
	String orderColumn;
	String referenceColumn;
	/** Ids of the MSysComplexColumns row. */
	int conceptualTableId;
	int complexTypeId;
	int complexId;
	/** JDBC type of the values. */
	int dataType;
	/** Column whose value keys the complex values of a row, and the source of a default key. */
	String targetName;
	String defaultSource;
	com.valsalia.concurrent.CacheSettings settings;
}
