package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.sql.SQLException;

import org.junit.Test;

import com.valsalia.global.TimerQueue;

/**
 * Shared handles with delayed close, and the query-timeout monitor.
 */
public class PoolAndTimeoutTest {

	static int closes = 0;

	static class Shared extends Handle {
		static final KeyedPool pool = new KeyedPool(new PoolFactory() {
			public Object create(String key, int protocol, Object address, int options, CacheSettings s,
					Object previous) throws SQLException {
				return new Shared(key);
			}
		});

		Shared(String key) throws SQLException {
			super(key, "path/" + key, 3, 0, 5000);
		}

		protected KeyedPool getPool() {
			return pool;
		}

		protected void closeResources() {
			closes++;
		}
	}

	private static Shared get(String key, CacheSettings s) throws SQLException {
		return (Shared) Shared.pool.getOrCreate(key, 0, null, 3, s);
	}

	@Test
	public void idleHandleClosesAfterTheDelay() throws Exception {
		CacheSettings s = new CacheSettings(0, null, null, null);
		Shared a = get("db", s);
		Shared b = get("db", s);
		assertSame(a, b);
		assertEquals("db", a.getName());
		assertEquals("path/db", a.getTableName());
		a.release(3, 150);
		assertFalse(a.isIdle());
		b.release(3, 150);
		assertTrue(a.isIdle());
		// reused before the delay is over: stays open
		Shared c = get("db", s);
		assertSame(a, c);
		Thread.sleep(400);
		assertFalse(a.isClosed());
		c.release(3, 150);
		assertTrue(Shared.pool.contains("db"));
		Thread.sleep(600);
		assertTrue(a.isClosed());
		assertEquals(1, closes);
		assertFalse(Shared.pool.contains("db"));
		try {
			a.ensureOpen();
			fail("closed");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
		Shared d = get("db", s);
		assertNotSame(a, d);
		// a negative delay closes at once
		d.release(3, -1);
		assertTrue(d.isClosed());
		assertEquals(2, closes);
	}

	@Test
	public void timeoutMonitorAbortsTheStatement() throws Exception {
		TimerQueue timer = new TimerQueue();
		TimeoutTask task = new TimeoutTask("select * from t");
		timer.schedule(task, 1, 100, false);
		task.flush();
		Thread.sleep(400);
		try {
			task.flush();
			fail("timed out");
		} catch (SQLException e) {
			assertEquals("S1T00", e.getSQLState());
			assertTrue(e.getMessage().indexOf("select * from t") >= 0);
		}

		TimeoutTask done = new TimeoutTask("");
		timer.schedule(done, 1, 100, false);
		done.cancel();
		Thread.sleep(400);
		done.flush();
		assertFalse(done.isTimedOut());
	}
}
