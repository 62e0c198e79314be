/*
 * An abstract delayed-close handle that passes its constructor arguments unchanged to
 * AbstractHandle and leaves changeState to subclasses.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

public abstract class StateHandle extends AbstractHandle {

    protected StateHandle(String name, String path, int lockMode, int option,
                          int delay) throws SQLException {
        super(name, path, lockMode, option, delay);
    }

    public abstract boolean changeState(int newState) throws SQLException;

}
