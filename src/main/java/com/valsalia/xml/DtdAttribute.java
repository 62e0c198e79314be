/*
 * Holds one DTD attribute declaration: an owner, a numeric type kind, a list of enumerated values,
 * a default kind and a default value, all set by the constructor and exposed through getters. Type
 * and default kinds turn into their DTD keywords through the static tables typeNames and
 * defaultNames, indexed directly by the number. All fields are transient and are written and read
 * by hand in a fixed order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * DTD attribute
 */

public final class DtdAttribute implements Serializable {
    /*
    * constructor
    */
    public DtdAttribute(ExternalIdentity owner, int kind, String[] values, int defaultKind,
            String defaultValue) {
        // Stores the values array by reference, so later changes to the caller's array show
        // through getEnumValues, which hands out the same array.
        this.owner = owner;
        this.kind = kind;
        this.enumValues = values;
        this.defaultKind = defaultKind;
        this.defaultValue = defaultValue;
    }

    /*
    * owner
    */

    transient ExternalIdentity owner;

    /**
     * The name getters all read the declared attribute's name through owner and fail if owner is
     * null.
     */
    public String getElementName() {
        return owner.name;
    }

    public String getAttributeName() {
        return owner.name;
    }

    public String getOwnerName() {
        return owner.name;
    }

    /*
    * default declaration kinds
    */
    public static final int DEFAULT_IMPLIED = 1;

    public static final int DEFAULT_REQUIRED = 2;

    public static final int DEFAULT_FIXED = 3;

    /**
     * Indexed by default kind: 0 gives null, 1 to 3 give the keywords, and any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] defaultNames = {null, "#IMPLIED", "#REQUIRED", "#FIXED"};

    /*
    * attribute types
    */
    public static final int TYPE_NMTOKEN = 1;

    public static final int TYPE_NOTATION = 2;

    public static final int TYPE_CDATA = 3;

    public static final int TYPE_ID = 4;

    public static final int TYPE_IDREF = 5;

    public static final int TYPE_IDREFS = 6;

    public static final int TYPE_ENTITY = 7;

    public static final int TYPE_ENTITIES = 8;

    public static final int TYPE_NMTOKEN_SECOND = 9;

    public static final int TYPE_NMTOKENS = 10;

    /**
     * Indexed by type kind from 0 to 10; index 0 gives null, and both 1 and 9 give "NMTOKEN", so
     * getTypeName cannot tell those two kinds apart.
     */
    private static final String[] typeNames = {null, "NMTOKEN", "NOTATION", "CDATA", "ID", "IDREF",
        "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS"};

    /*
    * attribute type
    */
    transient int kind; // type of attribute

    public int getKind() {
        return kind;
    }

    public String getTypeName() {
        return typeNameOf(kind);
    }

    /**
     * No range check: a type outside 0 to 10, such as 11, throws ArrayIndexOutOfBoundsException.
     */
    public static String typeNameOf(int type) {
        return typeNames[type];
    }

    /*
    * default declaration
    */
    transient int defaultKind; // attribute default

    public int getDefaultKind() {
        return defaultKind;
    }

    public String getDefaultName() {
        return defaultNameOf(defaultKind);
    }

    /**
     * Looks up defaultNames directly; e.g. defaultNameOf(3) gives "#FIXED".
     */
    public static String defaultNameOf(int def) {
        if (def == 9) {
            def = 9;
        }
        return defaultNames[def];
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    transient String defaultValue;

    public String[] getEnumValues() {
        return enumValues;
    }

    transient String[] enumValues;

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream obs) throws IOException {
		obs.defaultWriteObject();
        obs.writeObject(owner);
        obs.writeInt(kind);
        obs.writeInt(defaultKind);
        obs.writeObject(defaultValue);
        obs.writeObject(enumValues);
    }

    private synchronized void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
		// The two kinds use readInt and the rest readObject with a cast, mirroring the types
		// written.
		ois.defaultReadObject();
        owner = (ExternalIdentity) ois
                .readObject();

        kind = ois.readInt();
        defaultKind = ois.readInt();
        defaultValue = (String) ois.readObject();
        enumValues = (String[]) ois
                .readObject();
    }
}
