package testutil;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds (background threads post their results to it). */
public final class Wait {
	public static void until(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s of wall-clock time, checked once per loop.
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before the first idle, so one that already holds returns at
		// once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives background threads time before the next idle.
			Thread.sleep(10);
		}
	}
}
