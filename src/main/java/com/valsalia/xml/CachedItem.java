/*
 * An element whose parsed content can be dropped and rebuilt by re-parsing its range from the
 * source it was read from. release() clears attributes and children and sets evaluated. getValue()
 * restores them for good, while getChildren() and getAttributes() rebuild them into a
 * soft-referenced cache and leave the element released. Every mutator first calls markExpired(),
 * which loads the content and flags the item and all its ancestors so that no later release
 * discards the change. State changes happen under the item's own monitor.
 */
package com.valsalia.xml;

import com.valsalia.global.ValueConverter;
import java.lang.ref.SoftReference;

class CachedItem extends ElementState implements com.valsalia.concurrent.Holder {

    /**
     * Enclosing item; depth() and markExpired() walk this chain up to the root, whose parent is
     * null.
     */
    transient CachedItem parent;
    transient XmlParser loader;
    transient CharSource owner;
    /**
     * True while the content has been released and must be restored from cachedValues or by
     * re-parsing.
     */
    transient boolean evaluated;
    /**
     * Set once the item or one of its descendants has been modified, and never cleared in this
     * class; from then on release() only recurses into the children.
     */
    private transient boolean expired = false;
    /**
     * Soft reference to a two-element array, with attributes at index 0 and children at index 1. A
     * read-only access fills it, so the garbage collector may reclaim it.
     */
    private transient SoftReference cachedValues;
    /** Namespace bindings in scope at the element's start tag, for a re-parse of its range. */
    transient String[] namespaces;

    /**
     * Counts ancestors: a root item returns 0 and its child returns 1.
     */
    protected int depth() {
        CachedItem item = this.parent;
        int i = 0;
        while (item != null) {
            item = item.parent;
            ++i;
        }
        return i;
    }

    protected CachedItem(CachedItem parent, ExternalIdentity id, com.valsalia.xml.XmlParser parser, com.valsalia.parser.Symbol reader) {
        super(id, reader);
        this.parent = parent;
        loader = parser;
        // The source the '<' token was read from: the element's range is re-read from it.
        owner = reader instanceof XmlToken ? ((XmlToken) reader).owner : null;
    }

    // Drops the parsed content so that it is reloaded on demand
    public void release() {
        // A modified item cannot drop its own content, since a re-parse would lose the change, but
        // its unmodified descendants still can.
        if (expired) {
            Object member;
            int i = 0;
            while (hasChildAbove(i)) {
                member = getChild(i);
                if (member instanceof CachedItem) {
                    ((CachedItem) member).release();
                }
                ++i;
            }
        } else if (!evaluated && owner != null) {
            // The content is loaded first and then dropped under the lock. The re-check guards
            // against another thread that released or modified the item in the meantime. Items
            // without an owner source are never released, because nothing could re-read them.
            ensureLoaded();
            synchronized (this) {
                if (!evaluated && !expired) {
                    evaluated = true;
                    cachedValues = null;
                    super.clear();
                }
            }
        }
    }

    public Object getValue() {
        // Only a released, unmodified item needs work. The content is taken back from the soft
        // cache if it survived, otherwise it is re-parsed; in both cases evaluated is cleared, so
        // the item counts as loaded again.
        if (!expired && evaluated) {
            ensureLoaded();
            synchronized (this) {
                if (evaluated) {
                    if (cachedValues != null) {
                        Object[] result = (Object[]) cachedValues.get();
                        if (result != null) {
                            super.setAttributes(result[0]);
                            super.setChildren(result[1]);
                            cachedValues = null;
                            evaluated = false;
                            return this;
                        }
                    }
                    try {
                        loader.parseFromState(this);
                    } catch (XmlException e) {
                        System.out.println(e);
                    }
                    cachedValues = null;
                    evaluated = false;
                }
            }
        }
        return this;
    }

    // Stops lazy releasing for this item and its ancestors before it is modified
    private void markExpired() {
        if (!expired) {
            boolean marked = false;
            synchronized (this) {
                if (!expired) {
                    // The content is loaded before expired is set, because getValue() does nothing
                    // for an expired item and a released item could never be restored afterwards.
                    if (evaluated) {
                        getValue();
                    } else {
                        ensureLoaded();
                    }
                    expired = true;
                    marked = true;
                }
            }
            if (marked) {
                // Ancestors are flagged too: releasing a non-expired ancestor would clear its
                // children, including this modified one, and its re-parse would rebuild the old
                // content.
                CachedItem item = parent;
                while (item != null) {
                    // Each ancestor is marked under its own lock.
                    synchronized (item) {
                        item.expired = true;
                    }
                    item = item.parent;
                }
            }
        }
    }

    public Object getChildren() {
        Object result = super.getChildren();
        SoftReference cached = cachedValues;
        // Unlocked fast paths: the content is already present, or the item is released and its
        // soft cache still holds the array.
        if (result != null) {
            return result;
        } else if (evaluated && cached != null) {
            result = (Object[]) cached.get();
            if (result != null) {
                return ((Object[]) result)[1];
            }
        }
        synchronized (this) {
            if (evaluated) {
                if (cachedValues != null) {
                    Object[] values = (Object[]) cachedValues.get();
                    if (values != null) {
                        return values[1];
                    }
                }
                // On a cache miss the item re-parses into the element, moves the result into a
                // fresh soft cache and clears the element again. A read therefore does not undo
                // the release; only getValue() does.
                try {
                    loader.parseFromState(this);
                    Object[] values = new Object[]{super.getAttributes(), super.getChildren()};
                    cachedValues = new SoftReference(values);
                    super.clear();
                    return values[1];
                } catch (XmlException e) {
                    System.out.println(e);
                }
            }
            // Reached when the item is not released, or after a failed parse; returns whatever the
            // element holds.
            return super.getChildren();
        }
    }

    /**
     * Same protocol as getChildren(), reading index 0 of the cached array.
     */
    protected Object getAttributes() {
        Object result = super.getAttributes();
        SoftReference cached = cachedValues;
        if (result != null) {
            return result;
        } else if (evaluated && cached != null) {
            result = (Object[]) cached.get();
            if (result != null) {
                return ((Object[]) result)[0];
            }
        }
        synchronized (this) {
            if (evaluated) {
                if (cachedValues != null) {
                    result = (Object[]) cachedValues.get();
                    if (result != null) {
                        return ((Object[]) result)[0];
                    }
                }
                try {
                    loader.parseFromState(this);
                    Object[] values = new Object[]{super.getAttributes(), super.getChildren()};
                    cachedValues = new SoftReference(values);
                    super.clear();
                    return values[0];
                } catch (XmlException e) {
                    System.out.println(e);
                }
            }
            return super.getAttributes();
        }
    }

    public boolean equals(Object o) {
        // Items with a non-negative id are equal only when both id and owner source match; content
        // is not compared. Otherwise CachedItems compare children and attributes by value. Another
        // ExternalIdentity with an equal name matches when this item has no content, or when it is
        // an XmlElement with equal content.
        if (this == o) {
            return true;
        } else if (id >= 0 && o instanceof CachedItem) {
            return id == ((CachedItem) o).id && owner == ((CachedItem) o).owner;
        } else if (o instanceof CachedItem) {
            return ValueConverter.valuesEqual(getChildren(), ((CachedItem) o).getChildren()) && ValueConverter.valuesEqual(getAttributes(), ((CachedItem) o).getAttributes());
        } else if (o instanceof ExternalIdentity && super.equals(o)) {
            Object temp = getChildren();
            if (temp == null && getAttributes() == null) {
                return true;
            } else if (o instanceof XmlElement) {
                return ValueConverter.valuesEqual(temp, ((XmlElement) o).getChildren()) && ValueConverter.valuesEqual(getAttributes(), ((XmlElement) o).getAttributes());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void setChildren(Object o) {
        // Every mutator expires the item before delegating, so the change survives later release()
        // calls.
        markExpired();
        super.setChildren(o);
    }

    public void removeChild(Object o) {
        markExpired();
        super.removeChild(o);
    }

    public void appendChild(Object o) {
        markExpired();
        super.appendChild(o);
    }

    public void replaceChild(Object first, Object second) {
        markExpired();
        super.replaceChild(first, second);
    }

    protected void setAttributeValue(String name, String value, int kind, boolean flag) {
        markExpired();
        super.setAttributeValue(name, value, kind, flag);
    }

    protected void renameAttribute(String name, String newName, int kind, boolean flag) {
        markExpired();
        super.renameAttribute(name, newName, kind, flag);
    }

    protected Object removeAttribute(String name, int kind, boolean flag) {
        markExpired();
        return super.removeAttribute(name, kind, flag);
    }

    public void copyAttributes(XmlElement source) {
        markExpired();
        super.copyAttributes(source);
    }
}
