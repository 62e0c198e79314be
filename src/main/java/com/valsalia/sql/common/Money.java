package com.valsalia.sql.common;

import java.math.BigDecimal;

/**
 * A currency value (SQL type 1112): a whole number of ten-thousandths, as Access stores it.
 */
public final class Money extends Number implements Comparable<Money> {

	private static final long serialVersionUID = 1L;

	/** The value in units of 1/10000. */
	private final long units;

	public Money(long units) {
		this.units = units;
	}

	/** @return the value with four decimals, e.g. 123456 units give 12.3456 */
	public BigDecimal toBigDecimal() {
		return BigDecimal.valueOf(units, 4);
	}

	public int intValue() {
		return (int) longValue();
	}

	public long longValue() {
		return units / 10000;
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	public double doubleValue() {
		return units / 10000.0;
	}

	public int compareTo(Money o) {
		return Long.compare(units, o.units);
	}

	public boolean equals(Object o) {
		return o instanceof Money && ((Money) o).units == units;
	}

	public int hashCode() {
		return Long.hashCode(units);
	}

	public String toString() {
		return toBigDecimal().toPlainString();
	}
}
