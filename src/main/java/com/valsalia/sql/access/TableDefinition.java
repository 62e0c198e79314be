package com.valsalia.sql.access;

/**
 * Plain holder for table metadata with no checks.
 */
class TableDefinition
{
	String tableName;
	int rowCount;
	int columnCount;
	int indexCount;
	int recordSize;
	int tableFlags;
	String filePath;
	String encoding;
	String ownerName;
	String schemaName;
	com.valsalia.concurrent.CacheSettings context;
}
