package com.valsalia.sql;

import com.valsalia.global.HashTable;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The connection properties looked up without regard to the case of their names; export and
 * import (CSV and XML files) take their options from here.
 */
public class PropertyMap {

	private final HashTable values = new HashTable(32, true);

	/**
	 * Adds every property; a name already present gets the new value.
	 */
	public void load(Properties properties) {
		if (properties == null) {
			return;
		}
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = properties.getProperty(key);
			if (value != null) {
				values.put(key, value);
			}
		}
	}

	/**
	 * @return the value of the property, or null
	 */
	public String getProperty(String name) {
		return (String) values.get(name);
	}

	/**
	 * @return the value of the property, or defaultValue when it is not set
	 */
	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public void setProperty(String name, String value) {
		if (value == null) {
			values.remove(name);
		}
		else {
			values.put(name, value);
		}
	}
}
