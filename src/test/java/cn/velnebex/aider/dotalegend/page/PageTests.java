package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import backend.Store;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;
import cn.velnebex.aider.dotalegend.webview.bridge.JsHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the content tests share: a session the server knows, the page's web views, its HostApp calls. */
public final class PageTests {
    /** A function argument of a HostApp call: the id the page keeps it under. */
    public static final class Fn {
        final int id;

        public Fn(int id) {
            this.id = id;
        }
    }

    /** User 1 logged in as a login answer leaves it: the server holds the session, the app the account. */
    public static void login(Store store) {
        store.sessions.put("content-sid", 1);
        ImageLoader.saveUserInfo(new AccountInfo(1, "content-sid", "editor@example.com", "Editor", "", "http://127.0.0.1:18231/img/head.png", "",
                0, 0, 0, 0, 0, 1, 0, 0, 1, 1));
    }

    /** The web views of the page's browser layers (a layer's row is its web view's parent). */
    public static List<BaseWebView> webViews(Activity page) {
        List<BaseWebView> list = new ArrayList<BaseWebView>();
        collect(page.getWindow().getDecorView(), list);
        return list;
    }

    private static void collect(View v, List<BaseWebView> list) {
        if (v instanceof BrowserLayer) {
            ListAdapter a = ((BrowserLayer) v).getAdapter();
            if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
            list.add((BaseWebView) a.getView(0, null, (BrowserLayer) v).findViewById(R.id.webview_content));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), list);
        }
    }

    /** The first view of the given class on the page (sections are views of their own class). */
    public static <T extends View> T find(Activity page, Class<T> type) {
        return find(page.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the newest of the app's own toasts (BaseActivity.showToast puts up a toast window). */
    public static String lastToast() {
        String text = null;
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST)
                text = ((TextView) v.findViewById(R.id.content_text)).getText().toString();
        return text;
    }

    public static String text(int id) {
        return MainApp.getInstance().getString(id);
    }

    public static String lastUrl(BaseWebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /** HostApp.method(args...) as the page's script sends it through prompt(); returns the prompt's answer. */
    public static JSONObject call(BaseWebView wv, String method, Object... args) throws Exception {
        JSONArray types = new JSONArray(), values = new JSONArray();
        for (Object a : args) {
            types.put(a instanceof String ? "string" : a instanceof Number ? "number" : a instanceof Boolean ? "boolean"
                    : a instanceof JSONObject ? "object" : a instanceof JSONArray ? "array" : a instanceof Fn ? "function" : "null");
            values.put(a instanceof Fn ? ((Fn) a).id : a == null ? JSONObject.NULL : a);
        }
        String message = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        return new JSONObject(JsHelper.handlePrompt(wv, message));
    }

    /** The page fetched as the web view asks for it; the answer must be 200. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
