/*
 * Static helpers shared by the page tests. Login and seeding run against the Store returned by
 * Backend.started(). Web views are found by walking view trees down to BrowserLayer rows, and
 * HostApp calls reach them through BrowserChromeClient.onJsPrompt, using a JSON message built as
 * the page's script builds it. Toasts and floating windows are read from the window manager's
 * shadow, because the app adds them as windows of its own. Gallery images are served through the
 * content resolver's shadow; fastServer swaps ThreadUtils' ioPool for a direct executor, and
 * normalServer sets it back to null.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.LoginRequest;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.util.Md5Utils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.BrowserChromeClient;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.google.common.util.concurrent.MoreExecutors;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the page tests share: a login, the page's web views and its HostApp calls, the app's own toasts, windows and
 * dialogs, and images picked from the gallery.
 */
public final class PageTests {
    /** A function argument of a HostApp call: the id the page keeps it under. */
    public static final class Fn {
        /**
         * The id is sent in place of the function itself; call puts it into the args array with
         * the type "function".
         */
        final int id;

        public Fn(int id) {
            this.id = id;
        }
    }

    /** Logs in the seed user through the app's login request, as LoginSybPage does: the server holds the session, the app the account. */
    public static void logIn() throws Exception {
        // The password goes out as its MD5, the same form the Store's pwd fields hold.
        LoginRequest login = new LoginRequest();
        login.getRequestParam().setAccountName("editor@example.com");
        login.getRequestParam().setPassword(Md5Utils.md5("123456"));
        // The one-element array lets the anonymous callback hand the account out; onFailure
        // records nothing, so a refused login shows up only as the wait below not being met.
        final AccountInfo[] user = new AccountInfo[1];
        login.send(new Callback<AccountInfo>() {
            public void onSuccess(BasePojo result) {
                user[0] = (AccountInfo) result;
            }

            public void onFailure(Exception e) {
            }
        });
        Backend.await(() -> user[0] != null);
        ImageLoader.saveUserInfo(user[0]);
    }

    /** The server started (Backend.started()) and the seed user logged in; returns the server's Store. */
    public static Store startedAndLoggedIn() throws Exception {
        // The server has to be up before logIn sends its request, hence this order.
        Store store = Backend.started();
        logIn();
        return store;
    }

    /** A reply (a floor) by user uid under post primaryId, stored as the reply job stores it. */
    public static void reply(Store store, long primaryId, int uid, String content) {
        Store.Post reply = new Store.Post();
        // primaryId ties the reply to its post; a reply gets no title, type or images here.
        reply.id = store.nextId();
        reply.primaryId = primaryId;
        reply.uid = uid;
        reply.content = content;
        store.posts.add(reply);
    }

    /** The activity the intent names, opened and drawn to pathPrefix + its simple name + ".png". */
    public static Activity openScreen(Intent intent, String pathPrefix) throws Exception {
        // The class is loaded from the intent's component name, so the intent has to name its
        // component explicitly; setup takes the activity through create, start and resume and
        // makes it visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(pathPrefix + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /** The web views of the page's browser layers (a layer's row is its web view's parent). */
    public static List<BaseWebView> webViews(Activity page) {
        return webViews(page.getWindow().getDecorView());
    }

    /** The web views of the browser layers under view (a page's, or a window's the app adds itself). */
    public static List<BaseWebView> webViews(View view) {
        List<BaseWebView> list = new ArrayList<BaseWebView>();
        collect(view, list);
        return list;
    }

    private static void collect(View v, List<BaseWebView> list) {
        if (v instanceof BrowserLayer) {
            // A BrowserLayer is a list; a header-wrapped adapter is unwrapped, so position 0 is
            // the layer's first own row and not a header.
            ListAdapter a = ((BrowserLayer) v).getAdapter();
            if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
            // The web view is taken from row 0's webview_content; the search does not go inside a
            // BrowserLayer, so nested layers are not collected.
            list.add((BaseWebView) a.getView(0, null, (BrowserLayer) v).findViewById(R.id.webview_content));
        } else if (v instanceof ViewGroup) {
            // Children are visited depth-first in index order, so the list follows view-tree
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), list);
        }
    }

    /** The web view of the page's first browser layer. */
    public static BaseWebView webView(Activity page) {
        // Throws IndexOutOfBoundsException when the page has no browser layer.
        return webViews(page).get(0);
    }

    /** The first view of the given class on the page (sections are views of their own class). */
    public static <T extends View> T find(Activity page, Class<T> type) {
        return find(page.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // A match on the view itself returns before its children are searched, so the first match
        // in depth-first order wins; null when none matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The windows the app adds itself (its toasts, the floating windows), oldest first. */
    public static List<View> appWindows() {
        // The cast holds because Robolectric shadows the window service with
        // ShadowWindowManagerImpl; only views added through that manager are listed.
        return ((ShadowWindowManagerImpl) Shadow.extract(MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The text of the newest of the app's own toasts (BaseActivity.showToast puts up a toast window, not a Toast). */
    public static String lastToast() {
        List<View> views = appWindows();
        // Walks from the newest window back, skipping floating windows, and reads content_text of
        // the first TYPE_TOAST window; returns null when no toast is up.
        for (int i = views.size() - 1; i >= 0; i--)
            if (((WindowManager.LayoutParams) views.get(i).getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST)
                return ((TextView) views.get(i).findViewById(R.id.content_text)).getText().toString();
        return null;
    }

    /** The texts in the windows the app adds itself: its toasts, the floating windows. ShadowToast sees none of them. */
    public static String windowTexts() {
        StringBuilder texts = new StringBuilder();
        // Each text ends with a newline, so texts from neighbouring views do not run together in
        // contains checks.
        for (View view : appWindows()) texts(view, texts);
        return texts.toString();
    }

    private static void texts(View view, StringBuilder into) {
        if (view instanceof TextView) {
            into.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** Whether the app has shown the text of string id in a toast (or another window of its own). */
    public static boolean shown(int id) {
        // Every app window counts, old or new, so a text shown earlier and still in a window also
        // passes.
        return windowTexts().contains(text(id));
    }

    /** The text of a view of the newest dialog shown. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null when no dialog has been shown, when the latest one is no longer showing, or
        // when it has no view with that id.
        TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public static String text(int id) {
        return MainApp.getInstance().getString(id);
    }

    public static String lastUrl(BaseWebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /** HostApp.method(args...) as the page's script sends it: the prompt message through BrowserChromeClient.onJsPrompt, and its parsed answer. */
    public static JSONObject call(BaseWebView wv, String method, Object... args) throws Exception {
        JSONArray types = new JSONArray(), values = new JSONArray();
        for (Object a : args) {
            // Each argument gets a type name by its Java class; anything unmatched, such as an
            // Integer or a Long, is "number".
            types.put(a == null ? "null" : a instanceof Fn ? "function" : a instanceof String ? "string"
                    : a instanceof Boolean ? "boolean" : a instanceof JSONObject ? "object" : a instanceof JSONArray ? "array" : "number");
            // A null argument goes in as JSONObject.NULL, so the array keeps its position; an Fn
            // goes in as its bare id.
            values.put(a == null ? JSONObject.NULL : a instanceof Fn ? ((Fn) a).id : a);
        }
        // The answer is read right after onJsPrompt returns, so only a reply given during that
        // call is seen; the listener itself does nothing.
        JsPromptResult result = new JsPromptResult(r -> { });
        // For example, reportOpinion(0,1) becomes
        // {"method":"reportOpinion","types":["number","number"],"args":[0,1]}.
        String message = new JSONObject().put("method", method).put("types", types).put("args", values).toString();
        // onJsPrompt has to return true, meaning the client took the prompt as a HostApp call.
        assertTrue(BrowserChromeClient.getInstance().onJsPrompt(wv, wv.getUrl(), message, "", result));
        return new JSONObject(result.getStringResult());
    }

    /**
     * Runs the first HostApp call of the loaded page that starts with call (e.g. "reportOpinion(0,1") as the page
     * does, a function argument kept as callback 1. Returns the prompt's answer.
     */
    public static JSONObject pageCall(BaseWebView web, String call) throws Exception {
        // The reload function is rewritten as {"fn":1} so that the written arguments parse as
        // JSON; it then becomes Fn(1) below.
        String html = html(web).replace("function(){location.reload()}", "{\"fn\":1}");
        int at = html.indexOf("HostApp." + call);
        if (at < 0) throw new AssertionError("the page has no call " + call + ": " + html);
        // The arguments run from the first '(' after the match to the next ')', so the written
        // arguments must hold no ')' of their own.
        int open = html.indexOf('(', at);
        // Wrapping the arguments in brackets parses them as one JSON array: "0,1" gives [0,1].
        JSONArray written = new JSONArray("[" + html.substring(open + 1, html.indexOf(')', open)) + "]");
        Object[] args = new Object[written.length()];
        for (int i = 0; i < args.length; i++) {
            Object a = written.get(i);
            // A JSON null becomes a Java null, which call then sends with the type "null".
            args[i] = a instanceof JSONObject && ((JSONObject) a).has("fn") ? new Fn(1) : JSONObject.NULL.equals(a) ? null : a;
        }
        // at + 8 skips "HostApp.", which is 8 characters, leaving the method name up to the '(',
        // e.g. "reportOpinion".
        return call(web, html.substring(at + 8, open), args);
    }

    /** The page fetched as the web view asks for it (spaces encoded as a browser does); the answer must be 200. */
    public static String fetch(String url) throws Exception {
        // Only spaces are encoded; the url is the assert message, so a failure names the page.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        in.close();
        // The body is decoded as UTF-8.
        return out.toString("UTF-8");
    }

    /** The page the web view loaded last, as the server answers it, its entities decoded. */
    public static String html(BaseWebView web) throws Exception {
        return html(lastUrl(web));
    }

    /** The page at url as the server answers it, its entities decoded. */
    public static String html(String url) throws Exception {
        // &amp; is decoded last, so "&amp;lt;" turns into "&lt;" and not into "<".
        return fetch(url).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** A small image of the given format ("png" or "jpg") as the gallery serves it at the returned content uri. */
    public static Uri image(String name, String format) throws Exception {
        // The name becomes the last path segment, so distinct names give distinct URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        byte[] bytes = bytes(format);
        // A supplier gives a fresh stream on each open, so the page can read the same image more
        // than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    public static byte[] bytes(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 RGB image with one red pixel at (3, 3); if ImageIO has no writer for the
        // format name, nothing is written and the array comes back empty.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A fast server: each upload has answered before the page goes on, while reading the image at uri takes a moment. */
    public static void fastServer(Uri uri, String format) throws Exception {
        // With a direct executor, work handed to ioPool runs on the calling thread, so each upload
        // finishes before the call that started it returns.
        ReflectionHelpers.setStaticField(ThreadUtils.class, "ioPool", MoreExecutors.newDirectExecutorService());
        byte[] bytes = bytes(format);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                // Every open of uri sleeps one second before answering, which makes reading the
                // image the slow step; the supplier cannot throw a checked exception, so an
                // interrupt is rethrown unchecked.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(bytes);
        });
    }

    public static void normalServer() {
        // Undoes fastServer by setting ioPool back to null.
        ReflectionHelpers.setStaticField(ThreadUtils.class, "ioPool", null);
    }

    /** Picks uri in the picker dialog the page has just shown (gallery, request code 1). */
    public static void pick(Activity page, Uri uri) {
        // The picker has to be the latest dialog; the result is returned against the intent that
        // was started, so it carries that intent's request code.
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.local_btn).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
