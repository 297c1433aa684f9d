/*
 * Callback told whether a page load succeeded, after BrowserLayer stops its refresh.
 */
package cn.velnebex.aider.dotalegend.webview;

public interface LoadEndListener {
    void onLoadEnd(boolean isLoadSuccess);
}
