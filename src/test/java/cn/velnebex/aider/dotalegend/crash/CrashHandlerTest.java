/*
 * Checks that an uncaught exception on any thread leaves a report in the crash folder and still
 * reaches the handler that was the default before CrashHandler.init ran. A recording handler is
 * installed first, a worker thread throws, and the test joins the worker before reading the
 * report's name, device details and exception chain. It then waits for the error toast that is
 * posted after the report is written.
 */
package cn.velnebex.aider.dotalegend.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 30: an uncaught exception leaves its report under the app folder's crash/. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionWritesCrashLogAndHandsOn() throws Exception {
        Backend.started();
        MainApp app = MainApp.getInstance();
        // On a device the runtime's own handler comes before the app's; here it records instead of killing.
        final Throwable[] handedOn = new Throwable[1];
        // Installed before init, so it is the handler the crash handler hands on to; installed
        // after, it would replace the crash handler itself.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(app);

        final IllegalStateException crash = new IllegalStateException("boom", new ArithmeticException("cause"));
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // The uncaught handler runs on the dying worker before it ends, so after join both the
        // report and the hand-off are done.
        worker.join();

        assertSame(crash, handedOn[0]);
        // The crash folder sits beside the folder of transit files: it is the transit file's
        // grandparent joined with "crash".
        File[] logs = new File(FileStorage.createTransitFile("probe", null).getParentFile().getParentFile(), "crash").listFiles();
        assertEquals(1, logs.length);
        // The name is the prefix, a run of digits and dashes, a dash, more digits, then ".log".
        assertTrue(logs[0].getName().matches("qinger-crash-[0-9-]+-[0-9]+\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log, log.contains("versionCode=") && log.contains("MODEL="));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom") && log.contains("java.lang.ArithmeticException: cause"));
        // The toast comes later on the main thread, so it is polled for instead of asserted at
        // once.
        Backend.await(() -> app.getString(R.string.state_error_quite).equals(ShadowToast.getTextOfLatestToast()));
    }
}
