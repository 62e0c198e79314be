/*
 * Keeps an ordered, growable list of attribute records, each an AttributeNode holding namespace
 * URI, local name, qualified name, value and type, addressed by index in insertion order. Entries
 * live in a backing array that ensureCapacity grows by doubling, and count marks how many leading
 * slots are in use, with spare slots past it. Lookups are linear scans that use null-aware
 * equality and return the first hit. The index getters return null for a bad index, while replace,
 * remove and the setters throw ArrayIndexOutOfBoundsException. Both fields are transient, so
 * serialization writes the array and count by hand.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * growable list of XML attributes
 */

public class AttributeList implements Serializable {
    /**
     * Rejects a second attribute with the same qualified name by throwing XmlException(2, "1",
     * ...) before anything is stored. Namespace URI and local name play no part in this check, and
     * add itself does no check, so callers that call add directly can store duplicates.
     */
    public void addAttribute(String uri, String lname, String name, String type, String value)
            throws XmlException {
        if (indexOfName(name) >= 0) {
            throw new XmlException(2, "1", "duplicate attribute '" + name + "'");
        }

        add(uri, lname, name, type, value);
    }

    /**
     * A null value matches only a null pattern, so looking up a null name finds an entry whose
     * name is null.
     */
    private static boolean equalsSafe(String value, String pattern) {
        if (value == null) {
            return pattern == null;
        }
        else {
            return value.equals(pattern);
        }
    }

    /**
     * Null until the first append, and may be longer than count after growth.
     */
    private transient AttributeNode[] entries;

    /**
     * Entries 0 to count-1 are the nodes in use.
     */
    private transient int count;

    public int getCount() {
        return count;
    }

    /**
     * Catching every exception turns an out-of-range index, or a null array before the first
     * append, into a null result instead of an error; the other index getters follow the same
     * pattern.
     */
    public String getNamespace(int index) {
        try {
            return entries[index].namespaceUri;
        } catch (Exception e) {
        }
        return null;
    }

    public String getLocalName(int index) {
        try {
            return entries[index].localName;
        } catch (Exception e) {
        }
        return null;
    }

    public String getName(int index) {
        try {
            return entries[index].name;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads attributeType, the field that add and setValue write the value into; each node keeps
     * its value in attributeType and its type in attributeValue, and every method here keeps to
     * that mapping.
     */
    public String getValue(int index) {
        try {
            return entries[index].attributeType;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads attributeValue, where add and setType store the type.
     */
    public String getType(int index) {
        try {
            return entries[index].attributeValue;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Matches on namespace URI and local name together and ignores the qualified name; returns the
     * first matching index, or -1 when nothing matches.
     */
    public int indexOf(String uri, String lname) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].namespaceUri, uri) && equalsSafe(entries[i].localName, lname)) {
                return i;
            }
        }

        return -1;
    }

    public int indexOfName(String name) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].name, name)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan as indexOf, but a null result cannot tell a missing attribute from one whose value
     * is null.
     */
    public String findValue(String uri, String lname) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].namespaceUri, uri) && equalsSafe(entries[i].localName, lname)) {
                return entries[i].attributeType;
            }
        }

        return null;
    }

    public String findValueByName(String name) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].name, name)) {
                return entries[i].attributeType;
            }
        }

        return null;
    }

    public String findType(String uri, String lname) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].namespaceUri, uri) && equalsSafe(entries[i].localName, lname)) {
                return entries[i].attributeValue;
            }
        }

        return null;
    }

    public String findTypeByName(String name) {
        for (int i = 0; i < count; i++) {
            if (equalsSafe(entries[i].name, name)) {
                return entries[i].attributeValue;
            }
        }

        return null;
    }

    /*
    * constructor
    */
    public AttributeList() {
        // A new list allocates nothing; ensureCapacity creates the array on the first append.
        count = 0;
        entries = null;
    }

    public AttributeList(AttributeList attributes) {
        // Fields start at their defaults (null array, count 0), so the clear inside copyFrom has
        // nothing to null out.
        copyFrom(attributes);
    }

    /**
     * Nulls only the used slots so removed nodes can be garbage collected, and keeps the array so
     * later appends reuse its capacity.
     */
    public void clear() {
        if (entries != null) {
            for (int i = 0; i < count; i++) {
                entries[i] = null;
            }
        }

        count = 0;
    }

    /*
    * copy and add elements
    */
    public void copyFrom(AttributeList attributes) {
        clear();
        // When the source is empty the existing array is kept, already emptied by clear.
        count = attributes.getCount();

        if (count > 0) {
            // Sized exactly to the source count, so after copying 3 entries the next append grows
            // the array from 3 to 6.
            entries = new AttributeNode[count];

            for (int i = 0; i < count; i++) {
                // Builds fresh nodes rather than sharing the source's, so later setters on either
                // list do not affect the other; reading through the source's getters carries the
                // value and type mapping across unchanged.
                entries[i] = new AttributeNode(attributes.getName(i), attributes.getNamespace(i),
                        attributes.getLocalName(i));
                entries[i].attributeType = attributes.getValue(i);
                entries[i].attributeValue = attributes.getType(i);
            }
        }
    }

    /**
     * No duplicate check; AttributeNode's constructor takes the qualified name first, then uri and
     * local name.
     */
    public void add(String uri, String lname, String name, String type, String value) {
        AttributeNode e = new AttributeNode(name, uri, lname);
        e.attributeType = value;
        e.attributeValue = type;
        appendNode(e);
    }

    /**
     * Stores the caller's node itself, so a later setter called on this list also changes the
     * caller's node.
     */
    public void appendNode(AttributeNode e) {
        ensureCapacity(count + 1);
        entries[count] = e;
        count++;
    }

    /*
    * replace element
    */
    public void replace(int index, String uri, String lname, String name, String type,
            String value) {
        // Checked against count rather than the array length, because the array may have spare
        // slots past count that a plain array store would accept without error.
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        // Replaces the whole node rather than mutating it, so a list that shares the old node
        // through appendNode is not altered.
        entries[index] = new AttributeNode(name, uri, lname);
        entries[index].attributeType = value;
        entries[index].attributeValue = type;
    }

    /*
    * remove element
    */
    public void remove(int index) {
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        // Shifts the tail one slot left; e.g. count 4 and remove(1) copies entries 2 and 3 into
        // slots 1 and 2, then slot 3 is nulled. Removing the last entry needs no copy.
        if (index < (count - 1)) {
            System.arraycopy(entries, index + 1, entries, index, count - index - 1);
        }

        // Clears the last slot, which after the shift holds a reference that is now also stored
        // one slot lower.
        entries[count - 1] = null;
        count--;
    }

    /*
    * setters
    */
    public void setNamespace(int index, String determinedNamespace) {
        // Same check as replace: an index at or past count is rejected even when the array has
        // room there.
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        entries[index].namespaceUri = determinedNamespace;
    }

    public void setLocalName(int index, String determinedLocalName) {
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        entries[index].localName = determinedLocalName;
    }

    public void setName(int index, String determinedName) {
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        entries[index].name = determinedName;
    }

    public void setValue(int index, String newValue) {
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        entries[index].attributeType = newValue;
    }

    public void setType(int index, String newType) {
        if ((index < 0) || (index >= count)) {
            throwIllegalIndex(index);
        }

        entries[index].attributeValue = newType;
    }

    /*
    * ensure capacity
    */
    private void ensureCapacity(int b) {
        // A request of zero or less never allocates.
        if (b <= 0) {
            return;
        }

        int m;

        // An empty array is treated like a missing one, so growth starts from 10; doubling a
        // length of 0 would stay 0 and never reach b.
        if ((entries != null) && (entries.length != 0)) {
            if (entries.length >= b) {
                return;
            }

            m = entries.length;
        } else {
            m = 10;
        }

        // Doubles until the size reaches b; e.g. length 10 and b 11 gives 20, and a null array
        // with b 25 gives 10, 20, 40.
        for (; m < b; m *= 2) {
            ;
        }

        AttributeNode[] dem = new AttributeNode[m];

        // Only the used prefix is copied; the spare slots of the new array start null.
        if (count > 0) {
            System.arraycopy(entries, 0, dem, 0, count);
        }

        entries = dem;
    }

    /**
     * Always throws; the message carries the rejected index.
     */
    private void throwIllegalIndex(int index) throws ArrayIndexOutOfBoundsException {
        String msg = "Attempt to modify attribute at illegal index: " + index;

        throw new ArrayIndexOutOfBoundsException(msg);
    }

    /**
     * Writes the whole backing array, spare slots included, followed by count; readObject reads
     * them back in the same order.
     */
    private synchronized void writeObject(ObjectOutputStream obs) throws IOException {
		obs.defaultWriteObject();
        obs.writeObject(entries);
        obs.writeInt(count);
    }

    private synchronized void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
		// Reads entries before count, matching writeObject; the array comes back with its spare
		// slots, so the capacity survives the round trip.
		ois.defaultReadObject();
        entries = (AttributeNode[]) ois.readObject();
        count = ois.readInt();
    }
}
