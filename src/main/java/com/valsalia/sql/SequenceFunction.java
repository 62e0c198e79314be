/*
 * Expression that yields the next or current value of a named sequence. The constructor resolves
 * the name to a Column, looks up the sequence through SequenceManager, fails if it does not exist
 * and builds the cache key. evaluate then reads the shared SequenceGenerator under its lock.
 * forName recognizes the dotted and call forms of NEXTVAL and CURRVAL.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.Expression;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;
import java.sql.Types;

public class SequenceFunction implements Expression {
	int connId;
	BlockLock sequence;
	String sequenceName;
	int functionCode; // 149: NEXTVAL, otherwise CURRVAL

	protected SequenceFunction(AbstractConnection conn, int functionCode, Object seqName_) throws SQLException {
		this.functionCode = functionCode;
		if (seqName_ instanceof ColumnRef) {
			seqName_ = ((ColumnRef) seqName_).getName();
		}
		Column seqName;
		if (seqName_ instanceof Column) {
			seqName = (Column) seqName_;
		} else if (seqName_ instanceof String) {
			String seqName_1 = (String) seqName_;
			// A name such as cat.seq splits at the first dot into catalog cat and name seq. A name
			// with no dot, or one starting with a dot, is used whole.
			int index = seqName_1.indexOf('.');
			if (index > 0 && index < seqName_1.length()) {
				String catalogName = seqName_1.substring(0, index);
				String tableName = seqName_1.substring(index + 1);
				seqName = new Column(catalogName, null, tableName, null);
			} else {
				seqName = new Column(seqName_1);
			}
		} else {
			throw SQLState.SQLException((functionCode == 149 ? "NEXTVAL" : "CURRVAL")
					+ " function expects a string parameter but you used " + seqName_ + ".",
					270336);
		}

		// The value of conn.getTimeout() is kept and folded into the cache key below.
		this.connId = conn.getTimeout();
		this.sequence = SequenceManager.getSequenceFile(conn, seqName);
		if (!this.sequence.exists()) {
			throw SQLState.SQLException(
					"Failed to get sequence " + sequence + " because it doesn't exist.", 212992);
		}
		this.sequenceName = TableHandle.cacheKeyOf(sequence, connId);
	}

	/**
	 * @return NEXTVAL or CURRVAL of the sequence that a name calls for (s.NEXTVAL, s.CURRVAL,
	 *     NEXTVAL('s'), CURRVAL('s')), or null when the name calls for none
	 */
	static SequenceFunction forName(AbstractConnection conn, String name) throws SQLException {
		String upper = name.toUpperCase();
		// NEXTVAL (149) is tried before CURRVAL (150). For s.nextval the upper-cased text ends
		// with .NEXTVAL and is longer than 8 characters, so s is the name. For CURRVAL('s') the
		// text inside the parentheses starts with a quote, so it loses its first and last
		// characters.
		for (int code = 149; code <= 150; code++) {
			String function = code == 149 ? "NEXTVAL" : "CURRVAL";
			if (upper.endsWith("." + function) && name.length() > function.length() + 1) {
				return new SequenceFunction(conn, code, name.substring(0, name.length() - function.length() - 1));
			}
			if (upper.startsWith(function + "(") && upper.endsWith(")")) {
				String sequence = name.substring(function.length() + 1, name.length() - 1).trim();
				if (sequence.length() > 1 && sequence.charAt(0) == '\'') {
					sequence = sequence.substring(1, sequence.length() - 1);
				}
				return new SequenceFunction(conn, code, sequence);
			}
		}
		return null;
	}

	public Object evaluate(int row, String msgLabel) throws SQLException {
		SequenceGenerator seq = SequenceManager.getSequence(this);
		synchronized (seq) {
			Number value;
			if (functionCode == 149) {

				// An empty buffer is refilled from the stored state before the first value is
				// taken. CURRVAL skips this and returns whatever currentValue holds, the value
				// last taken.
				if (seq.values.size() == 0) {
					SequenceManager.readSequenceState(this, seq);
				}
				// Each NEXTVAL takes the first buffered value off the buffer.
				seq.currentValue = (Number) seq.values.removeAt(0);
			}
			value = seq.currentValue;

			return value;
		}

	}

	public StringBuffer appendTo(StringBuffer sb) {
		return sb;
	}

	/**
	 * Returns the same instance, so copies share connection id, sequence and name.
	 */
	public Object clone() {
		return this;
	}

	public int getSqlType() {
		try {
			return SequenceManager.getSequence(this).sqlType;
		} catch (SQLException e) {
			return Types.BIGINT;
		}
	}

	/**
	 * TINYINT is 1 byte, SMALLINT 2 and INTEGER 4; every other type, including the BIGINT fallback
	 * of getSqlType, is 8.
	 */
	public int sizeOf(int index) throws SQLException {
		switch (getSqlType()) {
		case Types.TINYINT:
			return 1;
		case Types.INTEGER:
			return 4;
		case Types.SMALLINT:
			return 2;
		}
		return 8;
	}

}
