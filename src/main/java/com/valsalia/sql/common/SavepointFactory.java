package com.valsalia.sql.common;

import java.sql.Savepoint;

/**
 * Builds the java.sql.Savepoint objects handed to applications.
 */
public final class SavepointFactory {

	private SavepointFactory() {
	}

	/**
	 * @param id   the savepoint id
	 * @param name the savepoint name; an unnamed savepoint has a generated name, which the
	 *             connection uses to roll back to it
	 * @return a savepoint answering both its id and its name
	 */
	public static Savepoint create(final int id, final String name) {
		return new SavepointValue(id, name);
	}

	/**
	 * A savepoint that can be sent to a server (the RMI form of the remote driver).
	 */
	private static final class SavepointValue implements Savepoint, java.io.Serializable {

		private static final long serialVersionUID = 1L;

		private final int id;

		private final String name;

		SavepointValue(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getSavepointId() {
			return id;
		}

		public String getSavepointName() {
			return name;
		}

		public String toString() {
			return "Savepoint [id=" + id + ", name=" + name + "]";
		}
	}
}
