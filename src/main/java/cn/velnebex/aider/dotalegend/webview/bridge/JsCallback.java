/*
 * Holds a page-side callback id so Java code can answer an earlier bridge call. sendResult turns
 * its arguments into a javascript: URL and loads it into the owning BaseWebView, and the
 * constructor's cast means only a BaseWebView can own one.
 */
package cn.velnebex.aider.dotalegend.webview.bridge;

import android.webkit.WebView;

import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.callback.ResultCallback;

import org.json.JSONObject;

/** 
 * javascript异步回调延伸支持类 
 */
public class JsCallback implements ResultCallback {

    // Sequence ID for the Callback registered in JS.
    private int jsCallbackID;

    // State flag passed back to JS with every callback; markPermanent() sets it to 1, so the page
    // keeps the callback for more calls.
    private int state;
    private BaseWebView webView;

    public JsCallback(WebView wv, int id) {
        this.jsCallbackID = id;
        this.webView = (BaseWebView) wv;
    }
    public final void markPermanent() {
        this.state = 1;
    }
    /**
     * 向js返回数据
     * @param data
     */
    public final void sendResult(Object... data) {
        StringBuilder sb = new StringBuilder();
        for(Object o : data) {
            sb.append(",");
            if (o instanceof String) {
                // quoted and escaped as a JS string literal
                sb.append(JSONObject.quote((String) o));
            } else {
                sb.append(String.valueOf(o));
            }
        }
        // do back to js
        String js = String.format("javascript:HostApp.callback(%d, %d %s);", jsCallbackID, state, sb.toString());
        webView.loadJs(js);
    }
}
