/*
 * One shared WebChromeClient that hands JavaScript prompt() calls to JsHelper.handlePrompt and
 * returns its text to the page, confirms alert() at once without a dialog, and suppresses console
 * messages. Once loading passes 25 percent, it injects JsHelper.injectScript a single time per
 * BaseWebView, using the view's injected flag to avoid repeats.
 */
package cn.velnebex.aider.dotalegend.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.velnebex.aider.dotalegend.webview.bridge.JsHelper;

public final class BrowserChromeClient extends WebChromeClient {

    private static BrowserChromeClient instance;

    public static BrowserChromeClient getInstance() {
        if (null == instance) {
            instance = new BrowserChromeClient();
        }
        return instance;
    }

    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult js2JavaPromptResult) {
        String content = JsHelper.handlePrompt(webView, message);
        js2JavaPromptResult.confirm(content);
        // Returning true tells WebView the prompt is handled, so no native dialog is shown.
        return true;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView webView, String url, String message, JsResult js2JavaResult) {
        js2JavaResult.confirm();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        // The cast requires every WebView using this client to be a BaseWebView.
        final BaseWebView browser = (BaseWebView) webView;
        if (progress > 25 && !browser.isInjectedJS()) {
            browser.injectJs(JsHelper.injectScript);
            browser.setIsInjectedJS(true);
        }
        super.onProgressChanged(webView, progress);
    }
}
