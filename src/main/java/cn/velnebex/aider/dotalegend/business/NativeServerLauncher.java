/*
 * Starts a native executable from the app's library directory and keeps it running. startServer()
 * executes it, and reconnectTask connects a LocalSocket to "<package>:emos_svr" 200 ms later. The
 * task then blocks reading until the server ends, executes it again, makes a fresh socket and
 * loops. A failed connection restarts the server up to five times in a row, and a successful one
 * restores that budget. Construction calls MainApp.getInstance(), so the app object must already
 * exist.
 */
package cn.velnebex.aider.dotalegend.business;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 用来启动并维护native守护进程
 */
public final class NativeServerLauncher {
    private static NativeServerLauncher instance = null;

    private String serverArgs[] = null;
    private LocalSocket socket = null;
    /**
     * Restart budget for consecutive failed connections; reset to 5 on every successful connect.
     */
    private int retryCount = 5;

    public static NativeServerLauncher getInstance()
    {
        if(instance == null)
        {
            instance = new NativeServerLauncher();
        }

        return instance;
    }

    private Runtime runtime = Runtime.getRuntime();
    private String packageName = MainApp.getInstance().getPackageName();
    /**
     * Field initializers run before the constructor body, so packageName is already set when
     * serverArgs is built.
     */
    private String serverName = String.format("%s:emos_svr", packageName);

    public NativeServerLauncher()
    {
        socket = new LocalSocket();
        if(serverArgs == null)
        {
            // The library directory sits beside the files directory, with "mylib" and then
            // "mylibs" as fallbacks; if none exists, list() returns null and serverArgs stays
            // null, so startServer() does nothing.
            final String dataPath = MainApp.getInstance().getFilesDir().getParent();
            File libPath = new File(dataPath, "lib");

            if(!libPath.isDirectory())
            {
                libPath = new File(dataPath, "mylib");

                if(!libPath.isDirectory())
                {
                    libPath = new File(dataPath, "mylibs");
                }
            }

            String[] libFiles = libPath.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if(filename.contains("gif"))
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
            });

            if((libFiles != null) && (libFiles.length != 0))
            {
                serverArgs = new String[3];
                // The first name not containing "gif" becomes the executable; File.list() order is
                // unspecified, so the directory should hold one such file.
                serverArgs[0] = libPath.getAbsolutePath() + File.separator + libFiles[0];
                serverArgs[1] = packageName;
                serverArgs[2] = String.valueOf(DeviceUtil.isMiui() ? 10 : 1);
            }
        }
    }

    /**
     * Returns false instead of throwing when the connection fails, logging the message.
     */
    public final boolean connect()
    {
        boolean isConnected = true;
        try
        {
            socket.connect(new LocalSocketAddress(serverName));
        } catch (IOException ex) {
            CrashLogger.logError("client connect error:" + ex.getMessage());
            isConnected = false;
        }

        return isConnected;
    }

    public final void startServer()
    {
        // Skipped when already connected or when no executable was found; an exec failure is
        // logged, but the reconnect is still scheduled and so uses up a retry.
        if(!socket.isConnected() && serverArgs != null)
        {
            try {
                runtime.exec(serverArgs, null, null);
            } catch (IOException e) {
                CrashLogger.logError("exec server io-error:" + e.getMessage());
            }
            ThreadUtils.runDelayed(200L, reconnectTask);
        }
    }

    //子任务
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            boolean isConnected = connect();

            if(isConnected)
            {
                retryCount = 5;
                try {
                    //阻塞直到服务端断开,再重新启动服务端
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // A line sent by the server also ends the wait, and the server is executed
                    // again in that case too.
                    reader.readLine();
                    runtime.exec(serverArgs, null, null);
                } catch (IOException ex) {
                    CrashLogger.logError("client block error:" + ex.getMessage());
                }

                try {
                    socket.close();
                } catch (IOException ex) {
                    CrashLogger.logError("client close error:" + ex.getMessage());
                }

                // A closed LocalSocket cannot reconnect, so a fresh one is made before the next
                // attempt.
                socket = new LocalSocket();
                ThreadUtils.runDelayed(200L, reconnectTask);
            }
            else
            {
                // Post-decrement: from 5, the checks pass for 5, 4, 3, 2 and 1, giving five
                // restarts; at 0 the check fails and the loop stops until startServer() is called
                // again.
                if(retryCount-- > 0)
                {
                    startServer();
                }
            }
        }
    };
}
