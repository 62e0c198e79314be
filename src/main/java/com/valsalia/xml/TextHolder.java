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
     * writeUTF throws on a null text, and readState must read one UTF string back in the same
     * order.
     */
    private synchronized void writeState(ObjectOutputStream obs) throws IOException {
        obs.writeUTF(text);
    }

    private synchronized void readState(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        text = ois.readUTF();
    }
} // end of class
