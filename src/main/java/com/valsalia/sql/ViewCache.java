package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;

/**
 * The view definitions of one catalog: the stored views read from the catalog's view file, and
 * the temporary views of the connection.
 */
class ViewCache {

	/** The view file: one CREATE VIEW statement a line. */
	BlockLock file;

	/** The SQL of the stored views; a dropped view leaves a null slot. */
	final ObjectList statements = new ObjectList();

	/** Qualified view name to its slot in statements. */
	final ObjectIntMap nameIndex = new ObjectIntMap(16, true);

	/** Qualified name to the SQL of the temporary views. */
	final HashTable temporaryViews = new HashTable(16, true);

	/** Modification time of the view file when it was read last. */
	long lastModified;
}
