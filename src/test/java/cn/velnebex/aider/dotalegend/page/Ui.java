package cn.velnebex.aider.dotalegend.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.LoginRequest;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.util.Md5Utils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.bridge.JsHelper;

import com.google.common.util.concurrent.MoreExecutors;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the post, debate and filter tests do as a user and as a page: log in, pick images, run page calls. */
public final class Ui {

    /** Logs in the seed user through the app's login request, as LoginSybPage does. */
    public static void login() throws Exception {
        LoginRequest login = new LoginRequest();
        login.getRequestParam().setAccountName("editor@example.com");
        login.getRequestParam().setPassword(Md5Utils.md5("123456"));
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

    /** A small image of the given format ("png" or "jpg") as the gallery serves it at the returned content uri. */
    public static Uri image(String name, String format) throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        byte[] bytes = bytes(format);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    public static byte[] bytes(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A fast server: each upload has answered before the page goes on, while reading the image at uri takes a moment. */
    public static void fastServer(Uri uri, String format) throws Exception {
        ReflectionHelpers.setStaticField(ThreadUtils.class, "ioPool", MoreExecutors.newDirectExecutorService());
        byte[] bytes = bytes(format);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ByteArrayInputStream(bytes);
        });
    }

    public static void normalServer() {
        ReflectionHelpers.setStaticField(ThreadUtils.class, "ioPool", null);
    }

    /** Picks uri in the picker dialog the page has just shown (gallery, request code 1). */
    public static void pick(Activity page, Uri uri) {
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.local_btn).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Whether the app has shown the text of string id in a toast (or another window of its own). */
    public static boolean shown(int id) {
        return Backend.windowTexts().contains(text(id));
    }

    public static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static BaseWebView webView(Activity page) {
        return (BaseWebView) page.findViewById(R.id.webview_content);
    }

    /** The page the web view loaded last, as the server answers it. */
    public static String html(BaseWebView web) throws Exception {
        // spaces encoded as a browser does
        InputStream in = new URL(shadowOf(web).getLastLoadedUrl().replace(" ", "%20")).openStream();
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return html.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Runs the first HostApp call of the loaded page that starts with call (e.g. "reportOpinion(0,1") as the page
     * does: through the prompt bridge, a function argument kept as callback 1. Returns the prompt's answer.
     */
    public static JSONObject pageCall(BaseWebView web, String call) throws Exception {
        String html = html(web).replace("function(){location.reload()}", "{\"fn\":1}");
        int at = html.indexOf("HostApp." + call);
        if (at < 0) {
            throw new AssertionError("the page has no call " + call + ": " + html);
        }
        int open = html.indexOf('(', at);
        JSONArray args = new JSONArray("[" + html.substring(open + 1, html.indexOf(')', open)) + "]");
        JSONArray types = new JSONArray();
        for (int i = 0; i < args.length(); i++) {
            Object a = args.get(i);
            boolean fn = a instanceof JSONObject && ((JSONObject) a).has("fn");
            if (fn) {
                args.put(i, 1);
            }
            types.put(fn ? "function" : a instanceof String ? "string" : a instanceof Number ? "number" : a instanceof Boolean ? "boolean"
                    : a instanceof JSONArray ? "array" : a instanceof JSONObject ? "object" : "null");
        }
        String name = html.substring(at + 8, open);
        return new JSONObject(JsHelper.handlePrompt(web, new JSONObject().put("method", name).put("types", types).put("args", args).toString()));
    }
}
