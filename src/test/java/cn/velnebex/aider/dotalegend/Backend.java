/*
 * Shares one backend server per test JVM and lets tests wait for asynchronous app work. store
 * starts the server on its first call, retrying while the port is taken, and returns its Store.
 * started also waits for MainApp's start-up task, and await pumps the Robolectric main looper
 * until a condition holds.
 */
package cn.velnebex.aider.dotalegend;

import static org.junit.Assert.fail;

import backend.BackendServer;
import backend.Store;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/**
 * The server stand-in, started once per test JVM on the port of the app's host settings. Each test
 * class runs in a JVM of its own and holds one test: MainApp and the pages keep statics that a
 * second test in the same JVM would inherit.
 */
public final class Backend {
    /**
     * Null until store succeeds; it is set only under the class lock, so later calls reuse it.
     */
    private static BackendServer server;

    public static synchronized Store store() throws InterruptedException {
        // Another test JVM on this machine may hold the port for a while: wait for it.
        for (long end = System.currentTimeMillis() + 600000; server == null; ) {
            try {
                server = BackendServer.start(18231);
            } catch (IllegalStateException taken) {
                // Retries once a second for up to ten minutes (600000 ms); past that the port
                // error is rethrown.
                if (System.currentTimeMillis() > end) {
                    throw taken;
                }
                Thread.sleep(1000);
            }
        }
        return server.store();
    }

    /**
     * The server started and MainApp's start-up task done (it ends with the game sync): tests act
     * after it, as a user does, so that it does not overwrite what they set.
     */
    public static Store started() throws Exception {
        Store store = store();
        await(() -> MainApp.getInstance().getGameInfo() != null);
        return store;
    }

    /** Runs the main looper until the condition holds: requests answer on pool threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Fails after 30 seconds. Each pass idles the main looper so that results posted back to
        // the main thread run, and the 20 ms sleep gives the pool threads time between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 30 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
