/*
 * A key holding a long that equals any LongKey or Number with the same long value, such as Integer
 * 5 or Double 5.7 for 5.
 */
package com.valsalia.concurrent;

class LongKey extends KeyBase {
        long value;
        LongKey(long value) {
			this.value = value;
		}

		public boolean equals(Object obj) {
			if (obj != null) {
			        if (obj instanceof LongKey) {
					return (value == ((LongKey)obj).value);
				}
				if (obj instanceof Number) {
					return (value == ((Number)obj).longValue());
				}
			}
			return false;
		}

}
