package com.valsalia.global;

/**
 * Receiver of the delayed events of a {@link TimerQueue}.
 */
public interface StateListener {

	/**
	 * Called on the queue's thread when an event scheduled for this listener is due.
	 *
	 * @param state  The state code given to {@link TimerQueue#schedule}.
	 */
	void handleEvent(int state);

	/**
	 * @param state  A state code.
	 * @return <code>true</code> if the listener can handle the state now
	 */
	boolean isEventEnabled(int state);
}
