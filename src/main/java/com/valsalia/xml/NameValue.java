/*
 * Pairs a name and a value; a null name is stored as the empty string, while the value is kept as
 * given, null included.
 */
package com.valsalia.xml;

/**
 * name/value pair
 */

public class NameValue {
    public NameValue(String name, String value) {
        if (name == null) {
            this.name = "";
        }
        else {
            this.name = name;
        }

        this.value = value;
    }

    protected String name;

    protected String value;
}
