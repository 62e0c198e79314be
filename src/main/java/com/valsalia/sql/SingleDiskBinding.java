package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;

/**
 * A disk binding with one value of the expression per row.
 */
public class SingleDiskBinding extends DiskBinding {

	public SingleDiskBinding(int kind, String name, Object expression, CacheSettings settings) {
		super(kind, name, expression, settings);
	}
}
