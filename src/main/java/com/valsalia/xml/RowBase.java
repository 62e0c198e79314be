package com.valsalia.xml;

/**
 * A full-text extension option: the option's name and its content, as a query gives them.
 */
class RowBase {
	protected String name;
	protected String content;

	protected RowBase(String name, String content) {
		this.name = name;
		this.content = content;
	}
}
