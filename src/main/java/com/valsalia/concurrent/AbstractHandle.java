package com.valsalia.concurrent;

import com.valsalia.global.TimerQueue;
import com.valsalia.global.StateListener;

import java.sql.SQLException;

/**
 * Handle that reacts to state events and can be closed with a delay.
 */
public abstract class AbstractHandle extends BaseHandle implements StateListener {

    protected final static int STATE_IDLE = 1;
    protected final static int STATE_ACTIVE = 2;
    protected final static int STATE_SUSPENDED = 3;
    protected final static int STATE_CLOSING = 4;

    private static transient Object LOCK = new Object();
    protected static final int STATE_DEFAULT = STATE_IDLE;

    protected boolean pooled = true;
    private int defaultTimeout;

    // Delayed-close queues: one for pooled handles and one for the others.
    private static transient TimerQueue primaryQueue = null;
    private static transient TimerQueue secondaryQueue = null;

    protected AbstractHandle(String name, String path, int lockMode, int option,
                             int delay) throws SQLException {
        super(name, path, lockMode, option);
        defaultTimeout = delay;
    }

    /**
     * Schedule this object to be closed.
     *
     * @param timeout  Timeout close value in milliseconds, <code>0</code> will
     * use the default timeout and a negative value will perform an immediate close.
     * @throws SQLException
     */
    protected void scheduleClose(int timeout) throws SQLException {
        // A zero timeout means the delay given at construction; a negative result, given or from
        // that default, closes at once instead of scheduling.
        if (timeout == 0) {
            timeout = defaultTimeout;
        }
        if (timeout < 0) {
            // Perform immediate close.
            forceClose();
        }
        else {
            TimerQueue queue = null;
            // This protects against two threads creating the two queues.
            synchronized (LOCK) {
                // The pooled flag chooses the queue, and the same flag is passed on with the
                // schedule.
                if (pooled) {
                    if (primaryQueue == null) {
                        primaryQueue = new TimerQueue();
                    }
                    queue = primaryQueue;
                }
                else {
                    if (secondaryQueue == null) {
                        secondaryQueue = new TimerQueue();
                    }
                    queue = secondaryQueue;
                }
            }
            // Scheduled outside the lock; the queue later delivers STATE_IDLE to this handle after
            // timeout milliseconds.
            queue.schedule(this, STATE_IDLE, timeout, pooled);
        }
    }

    /**
     * Closes the object now when an idle event can be handled (it is no longer in use, or its
     * container is closing).
     */
    public synchronized void handleEvent(int state) {
        // Only an idle event closes the handle, and only when isEventEnabled allows it; other
        // states are ignored here.
        if (isEventEnabled(state)) {
            if (state == STATE_IDLE) {
                try {
                    forceClose();
                }
                catch (SQLException ex) {
                }
            }
        }
    }

    /**
     * @param state  State change to handle.
     * @return  <code>true</code> if the state can be handled,
     *      <code>false</code> otherwise.
     */
    public boolean isEventEnabled(int state) {
        // Idle is accepted only when the container is closing or the handle is not in use; every
        // other state is always accepted.
        if (state == STATE_IDLE) {
            return (container.isClosing() || (!isInUse()));
        }
        return true;
    }

}
