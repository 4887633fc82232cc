/*
 * Both helpers alternate a 20 ms real sleep, which gives background threads time to run, with 100
 * ms of simulated main-looper time, so that results posted back to the main thread are delivered.
 */
package biz.telderia.buildminecraft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Lets the main looper run while the app's background work (AsyncTasks, threads) finishes. */
final class Wait {
    private Wait() {
    }

    static void until(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, and the test fails once 30 s of wall time
        // have passed.
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper for a while, for work that is expected to leave no trace. */
    static void settle(int millis) throws Exception {
        // Each round counts as 120 ms (20 slept plus 100 idled), so settle(500) runs five rounds.
        for (int t = 0; t < millis; t += 120) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
