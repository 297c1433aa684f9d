/*
 * Declares no methods; BrowserLayer only passes instances on to its web view.
 */
package cn.velnebex.aider.dotalegend.webview;

public interface LinkClickListener {
}
