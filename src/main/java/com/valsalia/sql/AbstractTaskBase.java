/*
 * An abstract Result that passes its sharing flag and result mode up to Result and leaves
 * stepping, event handling and finishing to subclasses.
 */
package com.valsalia.sql;

import java.sql.SQLException;

abstract class AbstractTaskBase extends Result {

    protected AbstractTaskBase(boolean shared, int resultMode)
    {
        super(shared, resultMode);
    }

	
	protected abstract int runStep(int step, RowSource rows) throws SQLException;

	protected abstract void handleEvent(PendingRequest pendingRequest);

	protected abstract void onFinish();
}
