/*
 * Unit tests, needing no servers. They check how RetryStrategy's run count is bounded and that
 * RoundRobinSelector hands out in turn and refuses an empty list. They also check that
 * RestInvoker.replacePlaceHolder fills {name} parts and removes used arguments from the map.
 */
package com.cytavex.dubbox.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.dubbo.rpc.RpcException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import org.junit.Test;

public class RulesTest {

	/** Runs a strategy whose condition is asked with the number of runs so far; returns that number. */
	private static int runs(int times, long timeout, long pause, IntPredicate condition) {
		// An array so the anonymous strategy can change the count.
		int[] count = {0};
		RetryStrategy strategy = new RetryStrategy(times) {
			public boolean getCondition() {
				return condition.test(count[0]);
			}
			public Object redo() {
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				// Each run returns the new count, so getResult equals the number of runs.
				return ++count[0];
			}
		};
		strategy.setTimeout(timeout);
		strategy.execute();
		assertEquals(count[0], strategy.getResult());
		return count[0];
	}

	@Test
	public void retryRunsOnceThenIsBoundedByCountTimeoutAndCondition() {
		// A false condition stops after the first run.
		assertEquals(1, runs(3, -1, 0, n -> false));
		// An always-true condition with 3 retries gives 1 + 3 = 4 runs.
		assertEquals(4, runs(3, -1, 0, n -> true));
		// No retry count here, so the 100 ms timeout against 30 ms runs must end it; the range
		// allows for timing jitter.
		int timed = runs(0, 100, 30, n -> true);
		assertTrue("runs " + timed, timed >= 2 && timed <= 5);
		// True after one run and false after two, so it stops at 2.
		assertEquals(2, runs(10, -1, 0, n -> n < 2));
	}

	@Test
	public void roundRobinHandsOutInTurnAndRefusesEmptyList() {
		RoundRobinSelector selector = new RoundRobinSelector(Arrays.asList("a", "b"));
		assertEquals(Arrays.asList("a", "b", "a"), Arrays.asList(selector.get(), selector.get(), selector.get()));
		assertThrows(RpcException.class, () -> new RoundRobinSelector(Collections.emptyList()));
	}

	@Test
	public void placeholdersAreFilledAndTakenOutOfTheArguments() {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("id", 7);
		args.put("n", "x");
		args.put("rest", "kept");
		// id and n are filled and removed from the map, and the absent {missing} becomes "null";
		// rest is untouched.
		assertEquals("u/7/x/null", RestInvoker.replacePlaceHolder("u/{id}/{n}/{missing}", args));
		assertEquals(Collections.singletonMap("rest", "kept"), args);
	}
}
