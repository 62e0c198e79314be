/*
 * Parse node of type 80 that holds an options column and a nullable strict-mode flag.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.Column;

class SqlOptions extends ParseNode {
	protected Column options;
	protected Boolean strictMode;

	protected SqlOptions(Column options, Boolean strictMode) {
		this.nodeType = 80;
		this.options = options;
		this.strictMode = strictMode;
	}

}
