package com.valsalia.sql;

/**
 * Per-row state a table keeps in a work area (QueryResult.states), such as the parsed layout of a
 * record.
 */
public interface Restorable {

	/**
	 * Forgets the state: the row it described has been replaced.
	 */
	void markClosed();

	/**
	 * Takes over the state of another object of the same class.
	 */
	void restoreFrom(Object other);
}
