/*
 * Checks that GameSpeedHackedException.outerInvoke raises its exception on a thread other than the
 * caller's, carrying the given message. The test catches it through the default uncaught-exception
 * handler.
 */
package mobi.renvafen.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameSpeedHackedExceptionTest {

    @Test
    public void outerInvokeThrowsOnAnotherThread() throws Exception {
        final BlockingQueue<Object[]> thrown = new ArrayBlockingQueue<>(1);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The one-slot queue receives the thread and the error. The previous handler is restored
        // in finally, so other tests keep theirs.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.add(new Object[]{thread, error}));
        try {
            GameSpeedHackedException.outerInvoke("speed x4");
            // Waits up to five seconds; if nothing arrives, caught is null and the test fails on
            // the next line.
            Object[] caught = thrown.poll(5, TimeUnit.SECONDS);

            assertNotSame(Thread.currentThread(), caught[0]);
            assertTrue(caught[1] instanceof GameSpeedHackedException);
            assertEquals("speed x4", ((Throwable) caught[1]).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
