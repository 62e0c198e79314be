package com.valsalia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerQueueTest {

	@Test(timeout = 10000)
	public void eventFiresAfterItsDelay() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		final AtomicInteger seen = new AtomicInteger();
		StateListener target = new StateListener() {
			public void handleEvent(int state) {
				seen.set(state);
				fired.countDown();
			}

			public boolean isEventEnabled(int state) {
				return true;
			}
		};
		long start = System.nanoTime();
		new TimerQueue().schedule(target, 7, 400, false);
		assertFalse("fired before the delay", fired.await(150, TimeUnit.MILLISECONDS));
		assertTrue("did not fire", fired.await(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(400));
		assertEquals(7, seen.get());
	}

	@Test(timeout = 10000)
	public void addRunsTasksAndSweepStopsWorkers() throws Exception {
		ParserOptions pool = new ParserOptions(1, 4);
		final CountDownLatch done = new CountDownLatch(3);
		for (int i = 0; i < 3; i++) {
			pool.add(done::countDown);
		}
		assertTrue("tasks did not run", done.await(5, TimeUnit.SECONDS));
		assertTrue(pool.size() >= 1);
		pool.sweep();
		long end = System.currentTimeMillis() + 5000;
		while (pool.size() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("workers still alive after sweep", 0, pool.size());
		final CountDownLatch again = new CountDownLatch(1);
		pool.add(again::countDown);
		assertTrue("pool not usable after sweep", again.await(5, TimeUnit.SECONDS));
	}
}
