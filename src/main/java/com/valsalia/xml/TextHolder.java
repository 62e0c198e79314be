package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * simply wraps a string object
 */

class TextHolder implements Serializable {
    /**
     * Returns the wrapped text as is, which may be null.
     */
    public String toString() {
        return text;
    }

    /*
    * constructor
    */
    TextHolder(String t) {
        text = t;
    }

    /*
    * members
    */
    transient String text;

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream obs) throws IOException {
		obs.defaultWriteObject();
        obs.writeObject(text);
    }

    private synchronized void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
        text = (String) ois.readObject();
    }
} // end of class
