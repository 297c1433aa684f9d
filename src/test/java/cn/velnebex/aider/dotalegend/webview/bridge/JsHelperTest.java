/*
 * Calls BrowserChromeClient.onJsPrompt directly with the JSON a page would send and catches the
 * answer string through a JsPromptResult receiver. It then clicks the confirm dialog the call
 * raised and reads the callback URL loaded into the web view. A second call shows a failing method
 * being answered with code 500.
 */
package cn.velnebex.aider.dotalegend.webview.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.BrowserChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A page's HostApp call through the prompt bridge, and the answer back through a JS callback. */
@RunWith(RobolectricTestRunner.class)
public class JsHelperTest {

    @Test
    public void promptCallReachesTheBridgeAndItsCallbackReturnsToThePage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseWebView webView = new BaseWebView(activity, null);
        final String[] answer = new String[1];
        // The receiver keeps the prompt's string result, which is the JSON answer with its code
        // and result. The same receiver serves both calls, so answer[0] always holds the latest
        // answer.
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });

        // what HostApp.confirm('Delete', 'Sure?', function (ok) {...}) sends, the function kept as 7
        String call = "{\"method\":\"confirm\",\"types\":[\"string\",\"string\",\"function\"],\"args\":[\"Delete\",\"Sure?\",7]}";
        BrowserChromeClient.getInstance().onJsPrompt(webView, "http://127.0.0.1:18231/page/my-poster", call, "", result);
        assertEquals(200, new JSONObject(answer[0]).getInt("code"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking confirm sends callback id 7, state 0 and true back to the page through a
        // javascript: URL.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals("javascript:HostApp.callback(7, 0 ,true);", shadowOf(webView).getLastLoadedUrl());

        // an exception in the bridge goes back to the page as an error answer
        BrowserChromeClient.getInstance().onJsPrompt(webView, "", "{\"method\":\"showFloatGuideDetail\",\"types\":[\"number\",\"boolean\"],\"args\":[3,true]}", "", result);
        // showFloatGuideDetail, called with an empty page URL from a plain activity, fails inside
        // the bridge, and the failure comes back as code 500 rather than a crash.
        assertEquals(500, new JSONObject(answer[0]).getInt("code"));
    }
}
