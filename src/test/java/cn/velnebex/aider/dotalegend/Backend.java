package cn.velnebex.aider.dotalegend;

import static org.junit.Assert.fail;

import backend.BackendServer;
import backend.Store;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** The server stand-in, started once per test JVM on the port of the app's host settings. */
public final class Backend {
    private static BackendServer server;

    public static synchronized Store store() {
        if (server == null) {
            server = BackendServer.start(18231);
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 15 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
