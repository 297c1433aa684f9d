/*
 * Takes a call's result as any number of values at once.
 */
package cn.velnebex.aider.dotalegend.webview.callback;

/** Receives the result of a call, e.g. a page's JavaScript callback. */
public interface ResultCallback {
    void sendResult(Object... data);
}
