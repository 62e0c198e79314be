package com.valsalia.xml;

import com.valsalia.global.ObjectList;

/**
 * The values bound to a name.
 */
class ValueSet {
	protected ObjectList values;

	protected ValueSet(ObjectList values) {
		this.values = values;
	}
}
