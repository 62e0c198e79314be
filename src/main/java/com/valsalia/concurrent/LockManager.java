package com.valsalia.concurrent;

import com.valsalia.global.ObjectList;

/**
 * In-process table of locked regions, keyed by their start offset. Used where the storage has no
 * byte-range locks of its own (SMB through jcifs).
 */
class LockManager {

	private final ObjectList held = new ObjectList();

	LockManager() {
	}

	/**
	 * Takes the lock of key, waiting up to timeout ms (5 ms steps) while another holder has it.
	 *
	 * @return false when the wait ran out
	 */
	boolean tryLock(long key, int timeout) {
		LongKey k = new LongKey(key);
		for (;;) {
			synchronized (held) {
				if (held.indexOf(k) < 0) {
					held.add(k);
					return true;
				}
			}
			if (timeout <= 0) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
			timeout -= 5;
		}
	}

	void unlock(long key) {
		synchronized (held) {
			held.removeElement(new LongKey(key));
		}
	}

	boolean isLocked(long key) {
		synchronized (held) {
			return held.indexOf(new LongKey(key)) >= 0;
		}
	}
}
