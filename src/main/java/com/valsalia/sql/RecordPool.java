package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.WaitQueue;

import java.sql.SQLException;

/**
 * Keeps track of the pending handlers and the active record keys of a table.
 */
public class RecordPool {
    private RecordTable owner;

    protected int capacity;

    private WaitQueue pendingItems = new WaitQueue();

    protected ObjectList activeItems = new ObjectList();

    protected IntObjectMap index = new IntObjectMap();

    public RecordPool(RecordTable table) throws SQLException {
        this.owner = table;
        // The capacity is read from the owner once, at construction.
        this.capacity = owner.getCapacity(true,
                3000);
    }

    /*
     * 
     * @return Returns the capacity.
     */
    protected int getCapacity() {
        return capacity;
    }

    /*
     * put pending into pending list
     */
    protected void addPending(ChangeHandler pd) {
        pendingItems.add(pd);
    }

    /*
     * remove requestor from pending list
     */
    protected void removePending(ChangeHandler req) {
        // Removal and the empty check share one lock. The pool stops listening to the owner once
        // the last pending handler is gone.
        synchronized (pendingItems) {
            pendingItems.removeElement(req);
            // if no clients waiting on results
            if (pendingItems.size() == 0) {
                owner.removeDataListener(this);
            }
        }
    }

    /**
     * Whether no record key is active.
     */
    protected boolean isIdle() {
        // This uses the same lock as registerActive, so size checks never see a half-done
        // registration.
        synchronized (activeItems) {
            return activeItems.size() == 0;
        }
    }

    /**
     * Registers a key whose number lies within the capacity and is not yet
     * registered.
     */
    protected void registerActive(RecordKey key) {
        synchronized (activeItems) {
            // Only numbers from 1 to capacity are accepted. Zero, negative or larger numbers, and
            // numbers already registered, are ignored. The list and the index are updated
            // together.
            if (key.number <= capacity && key.number > 0) {
                if (index.get(key.number)== null) {
                    activeItems.add(key);
                    index.put(key.number, key);
                }
            }
        }
    }
}
