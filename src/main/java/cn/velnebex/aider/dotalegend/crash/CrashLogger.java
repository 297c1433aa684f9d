/*
 * Logs an error message to the Android error log under one fixed tag, prefixed with the simple
 * class name, method and line number of a stack frame picked by its fixed depth.
 */
package cn.velnebex.aider.dotalegend.crash;

import android.util.Log;

public final class CrashLogger {

    public static void logError(String msg) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement ste = stackTraceElements[4];
        String className = ste.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);

        String code = className + "." + ste.getMethodName() + '#' + ste.getLineNumber();

        Log.e("jdoe", "from code:" + code + '\n' + msg);
    }

}
