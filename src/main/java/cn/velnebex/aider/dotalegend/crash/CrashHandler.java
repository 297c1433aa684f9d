package cn.velnebex.aider.dotalegend.crash;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;
import cn.velnebex.aider.dotalegend.util.AppInfo;
import cn.velnebex.aider.dotalegend.util.StreamUtils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide handler for uncaught exceptions. It shows a toast and writes device info and stack
 * traces to a crash log. Then it hands off to the previous handler, or ends the process if there
 * was none.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Created eagerly, so getInstance never returns null. It has no effect until init installs it.
     */
    private static CrashHandler instance = new CrashHandler();
    private Map<String, String> deviceInfo = new HashMap<String, String>(); // device info
    /**
     * Uses dashes only, so the formatted time has no colons or spaces.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    Context context; // application context

    private CrashHandler() {

    }

    /**
     * get single instance of CrashHandler
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * dump crash info to file
     * 
     * @return path of the written log, or null if writing failed
     */
    private String writeCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer(); // put device info to log file first of all
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // printStackTrace already lists the causes of ex. This loop then appends each cause again
        // as its own full trace.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        // Only the traces go to logcat. The device info is written to the file only.
        CrashLogger.logError(result);
        String path = null;
        FileOutputStream fos = null;

        try { // save log file
            long timestamp = System.currentTimeMillis();

            // Both the formatted time and the millisecond timestamp are handed to FileStorage,
            // which builds the target from them.
            StorageTarget dest = FileStorage.openCrashLog(dateFormat.format(new Date()), timestamp);
            fos = dest.outputStream;
            fos.write(sb.toString().getBytes());
            fos.close();

            path = dest.path;
        } catch (Exception e) {
            CrashLogger.logError("an error occured while writing file...\n" + e.getMessage());
        } finally {
            StreamUtils.closeQuietly(fos);
        }
        return path;
    }

    /**
     * initialize CrashHandler
     * 
     * @param context
     *            application context
     */
    public final void init(Context context) {
        this.context = context;
        // Must be read before this handler replaces it, so the previous handler can still be
        // chained to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); // get default exception handler
        Thread.setDefaultUncaughtExceptionHandler(this); // set current exception handler as default
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // A null ex skips the toast and the log, but still reaches the hand-off or kill step
        // below.
        if (ex != null) {
            // show a toast from a thread with its own looper
            new Thread() {
                @Override
                public final void run() {
                    Looper.prepare();
                    Toast.makeText(context, context.getString(R.string.state_error_quite), Toast.LENGTH_SHORT).show();
                    Looper.loop();

                }
            }.start();

            // Filled at crash time, so repeated crashes overwrite the same keys.
            deviceInfo.put("versionName", AppInfo.getVersionName()); // get app version
            deviceInfo.put("versionCode", String.valueOf(AppInfo.getVersionCode()));
            // Reads every static field of android.os.Build by reflection. A field whose value is
            // null throws on toString, and is logged and skipped.
            for (Field field : Build.class.getDeclaredFields()) { // get device info
                try {
                    field.setAccessible(true);
                    deviceInfo.put(field.getName(), field.get(null).toString()); // assemble device info
                } catch (Exception e) {
                    CrashLogger.logError("an error occured when collect crash info:\n" + e.getMessage());
                }
            }

            writeCrashLog(ex);

        }

        // On this path nothing waits for the toast.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            // Gives the toast thread about 2 seconds to show before the process is killed.
            try { // Sleep to wait toast
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                CrashLogger.logError("error : " + e.getMessage());
            }
            android.os.Process.killProcess(android.os.Process.myPid()); // kill the app with main thread, that is,
            // quite the difference with finish which
            // only finish the current activity and other
            // activities are still in memory
            System.exit(1); // exit the JVM
        }
    }

}
