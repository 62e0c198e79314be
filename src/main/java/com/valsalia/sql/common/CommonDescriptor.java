package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteArrayStream;

import java.sql.SQLException;

/**
 * An event of the server for the remote consoles, or a command of a console for the server: a
 * code (see ConnectionProperties; a console receives the events negated), the ids of the service,
 * connection and entry it is about, and a value.
 * <P>
 * On the wire it is an event frame of ConnectionBase: [int length][EVENT_FRAME][int code][value],
 * where the value is the ids alone when there is no value, else Object[]{ids, value}.
 */
public class CommonDescriptor {

	public final int type;

	public final int[] ids;

	public final Object value;

	public CommonDescriptor(int type, int[] ids, Object value) {
		this.type = type;
		this.ids = ids;
		this.value = value;
	}

	/**
	 * Reads a descriptor from an event frame without its length and marker: [int code][value].
	 */
	public static CommonDescriptor read(GrowableByteArrayStream buffer) throws SQLException {
		Object data = GrowableByteArrayStream.readValue(buffer.getBuffer(), 4, buffer.size() - 4);
		if (data instanceof Object[]) {
			Object[] pair = (Object[]) data;
			return new CommonDescriptor(buffer.readInt(0), (int[]) pair[0], pair[1]);
		}
		return new CommonDescriptor(buffer.readInt(0), (int[]) data, null);
	}

	/**
	 * Writes a whole event frame into the buffer, replacing what it holds.
	 */
	public static void writeDescriptor(GrowableByteArrayStream buffer, int type, int[] ids, Object value)
			throws SQLException {
		buffer.reset();
		buffer.setCount(4);
		buffer.writeByte(ConnectionBase.EVENT_FRAME);
		buffer.writeInt(type);
		buffer.writeObject(value == null ? (Object) ids : new Object[] { ids, value });
		buffer.setInt(0, buffer.size());
	}

	/**
	 * Same as {@link #writeDescriptor}; a value that can't be written is sent as its text.
	 */
	public static void writeError(GrowableByteArrayStream buffer, int type, int[] ids, Object value)
			throws SQLException {
		try {
			writeDescriptor(buffer, type, ids, value);
		}
		catch (SQLException e) {
			writeDescriptor(buffer, type, ids, String.valueOf(value));
		}
	}
}
