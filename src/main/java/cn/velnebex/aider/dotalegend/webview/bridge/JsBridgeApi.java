/*
 * Static entry points that pages inside a BaseWebView call through the bridge. Every method takes
 * the calling WebView first and uses its context to reach the hosting screen. Navigation methods
 * either build an Intent with fixed extra keys and FLAG_ACTIVITY_NO_ANIMATION or hand off to
 * PageLauncher. Page-specific methods check the context's Activity type and throw an Exception
 * naming the feature when the page does not offer it. JsCallback arguments carry results back to
 * the page, and those kept for repeated firing are marked permanent before being handed on. The
 * remaining methods read app, account, device or plugin state and return it directly.
 */
package cn.velnebex.aider.dotalegend.webview.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.entity.ItemDraft;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.JsonUtil;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.dotalegend.media.CoolPlayer;
import cn.velnebex.aider.dotalegend.media.FloatVideoWindow;
import cn.velnebex.aider.dotalegend.media.VideoPlayInfo;
import cn.velnebex.aider.dotalegend.page.CommentHubPage;
import cn.velnebex.aider.dotalegend.page.DebatePage;
import cn.velnebex.aider.dotalegend.page.ForumDetailPage;
import cn.velnebex.aider.dotalegend.page.GuideListPage;
import cn.velnebex.aider.dotalegend.page.GuideSubCatePage;
import cn.velnebex.aider.dotalegend.page.IndexPage;
import cn.velnebex.aider.dotalegend.page.PostEditPage;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.SuggestPage;
import cn.velnebex.aider.dotalegend.page.VideoCommentPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.VideoDisplayPage;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.base.BottomInputActivity;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.plug.PlugManager;
import cn.velnebex.aider.dotalegend.plug.PluginInfo;
import cn.velnebex.aider.dotalegend.plug.PluginLoader;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.window.CenterDialog;
import cn.velnebex.aider.dotalegend.window.FloatCircle;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * 桥梁api实现类 
 */
public class JsBridgeApi {
    /**
     * 返回到前一页
     * @param wv
     */
    public static void goBack(WebView wv){
        // Only an Activity context can be finished, so any other context makes this call do
        // nothing.
        if(wv.getContext() instanceof Activity) {
            ((Activity) wv.getContext()).finish();
        }
    }
    /**
     * 打开一个web应用界面
     * @param wv
     */
    public static void go2WebAppPage(WebView wv, String appUrl, String title){
        // PageLauncher takes context, title, a flag and then the URL, which is not the order this
        // method receives them in.
        PageLauncher.openWebApp(wv.getContext(), title, true, appUrl);
    }

    /**
     * 跳往回音页面
     * @param wv
     * @param primaryId
     */
    public static void go2ReplyCommentPage(WebView wv, long posterId, long primaryId){
        // The extra keys posterId and primaryId, with boxed Long values, are what this Intent
        // carries. Every hand-built Intent in this class also adds FLAG_ACTIVITY_NO_ANIMATION, so
        // the new screen appears without a transition.
        Context context = wv.getContext();
        Intent intent = new Intent(context, ReplyCommentPage.class);
        intent.putExtra("posterId", Long.valueOf(posterId));
        intent.putExtra("primaryId", Long.valueOf(primaryId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 跳往视频页面
     * @param wv
     * @param videoId
     */
    public static void go2VideoDetailPage(WebView wv, long videoId, String videoSrc, String videoTitle){
        // go2VideoDisplayPage sends these same three keys (videoId, videoTitle, video_src) to a
        // different screen, so the two key sets stay in step.
        Context context = wv.getContext();
        Intent intent = new Intent(context, VideoDetailPage.class);
        intent.putExtra("videoId", Long.valueOf(videoId));
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("video_src", videoSrc);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Opens SuggestPage with submit_type stored as a plain int extra rather than a boxed Long like
     * most other extras here.
     */
    public static void go2ReqMoreGuidePage(WebView wv){
        Context context = wv.getContext();
        Intent intent = new Intent(context, SuggestPage.class);
        intent.putExtra("submit_type", 2);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * @param wv
     * @param primaryId
     * @param primaryType
     */
    public static void go2PostEditPage(WebView wv, long primaryId, String primaryTitle, int primaryType) {
        // The editor opens only when PageLauncher.checkLogin returns false; a true result leaves
        // the page where it is. confirmLogin returns that same value to the page.
        if (!PageLauncher.checkLogin(wv.getContext())) {
            Context context = wv.getContext();
            Intent intent = new Intent(context, PostEditPage.class);
            intent.putExtra("primary_id", Long.valueOf(primaryId));
            intent.putExtra("primary_title", primaryTitle);
            intent.putExtra("primary_type", Integer.valueOf(primaryType));
            // isFromNeedGuide is always true from this entry point, whatever the page passes.
            intent.putExtra("isFromNeedGuide", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    public static boolean confirmLogin(WebView wv) {
        return PageLauncher.checkLogin(wv.getContext());
    }

    /**
     * 显示状态图片
     *
     * @param wv
     * @param type
     */
    public static void showStateImage(WebView wv, int type) {
        ((BaseWebView) wv).showStateImage(type);
    }

    /**
     * 通知选中内容变化
     *
     * @param wv
     */
    public static void selectionChanged(WebView wv, String text, String frameOffset, boolean isTitleSelected) throws Exception {
        // The selection handler comes from the BaseWebView itself. A page whose view has none gets
        // an Exception instead of a silent no-op, and a plain WebView fails earlier at the cast.
        if (((BaseWebView) wv).getSelectionHandler() != null)
            ((BaseWebView) wv).getSelectionHandler().onSelectionChanged(text, frameOffset, isTitleSelected);
        else throw new Exception("selectionChanged not support at this page");

    }

    /**
     * 启用长按选取
     *
     * @param wv
     * @param onSelectStart
     * @param onSelectionChanged
     * @param onSelectionStop
     * @param onCopyCallback
     * @param setContentWidthCallback
     */
    public static void enableLongPressSelection(
            WebView wv, JsCallback onSelectStart, JsCallback onSelectionChanged,
            JsCallback onSelectionStop, JsCallback onCopyCallback,
            JsCallback setContentWidthCallback
    ) {
        // All five callbacks are marked permanent before they are handed over, because the
        // selection code fires them repeatedly. Without this step their results would carry state
        // 0 instead of 1.
        onSelectStart.markPermanent();
        onSelectionChanged.markPermanent();
        onSelectionStop.markPermanent();
        onCopyCallback.markPermanent();
        setContentWidthCallback.markPermanent();
        ((BaseWebView) wv).enableLongPressSelection(onSelectStart, onSelectionChanged, onSelectionStop, onCopyCallback,
                setContentWidthCallback);
    }

    /**
     * 更改内容宽度
     *
     * @param wv
     * @param width
     */
    public static void setContentWidth(WebView wv, int width) throws Exception {
        // This uses the same guard as selectionChanged: the width goes to the selection handler,
        // and a view without one raises an Exception.
        if (((BaseWebView) wv).getSelectionHandler() != null)
            ((BaseWebView) wv).getSelectionHandler().setContentWidth(width);
        else throw new Exception("setContentWidth not support at this page");
    }

    /**
     * 根据游戏id跳到帖子列表页
     *
     * @param wv
     * @param gameId
     */
    public static void go2ForumDetailPage(WebView wv, int gameId) {
        // The single-id form uses the app's own game id from MainApp as the host game id. The
        // three-argument overload below lets the page supply both ids.
        PageLauncher.openForumDetail(wv.getContext(), Integer.valueOf(gameId), Integer.valueOf(MainApp.getInstance().getGameId()));
    }

    public static void go2ForumDetailPage(WebView wv, int gameId, int hostGameId) {
        PageLauncher.openForumDetail(wv.getContext(), Integer.valueOf(gameId), Integer.valueOf(hostGameId));
    }

    /**
     * gameId and categoryId are boxed as Integer extras, and gameName travels alongside them
     * unchanged.
     */
    public static void go2GuideCatePage(WebView wv, int gameId, String gameName, int categoryId) {
        Context context = wv.getContext();
        Intent intent = new Intent(context, GuideListPage.class);
        intent.putExtra("gameId", Integer.valueOf(gameId));
        intent.putExtra("gameName", gameName);
        intent.putExtra("categoryId", Integer.valueOf(categoryId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 跳转到争论页面
     *
     * @param wv
     * @param primaryId
     * @param primaryType
     */
    public static void go2DebatePage(WebView wv, final long primaryId, final String primaryTitle, final int primaryType,
                                     final int gameId) {
        Context context = wv.getContext();
        Intent intent = new Intent(context, DebatePage.class);
        intent.putExtra("posterId", Long.valueOf(primaryId));
        intent.putExtra("posterTitle", primaryTitle);
        intent.putExtra("posterType", Integer.valueOf(primaryType));
        // A gameId of -1 means none was given, so the posterGameId extra is left out entirely
        // rather than stored as -1.
        if (gameId != -1) {
            intent.putExtra("posterGameId", gameId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 提交某三端争论选项的票数
     *
     * @param wv
     * @param postId
     * @param voteType
     */
    public static void reportOpinion(WebView wv, final long postId, final int voteType, final JsCallback callback) throws Exception {
        // The callback is marked permanent only on a DebatePage, right before the vote is
        // submitted. On any other page an Exception is thrown and the callback is left untouched.
        if (wv.getContext() instanceof DebatePage) {
            callback.markPermanent();
            ((DebatePage) wv.getContext()).submitVote(postId, voteType, callback);
        } else throw new Exception("setPopupTypeList not support at this page");
    }

    /**
     * 设置弹出的帖子类型列表
     *
     * @param wv
     * @param popupTypeList
     */
    public static void setPopupTypeList(WebView wv, JSONArray popupTypeList) throws Exception {
        if (wv.getContext() instanceof ForumDetailPage) {
            // The whole list is built before setPostTypes is reached. If an element is not an
            // object, for example the second of three entries being a number, getJSONObject throws
            // at index 1 and the page's setter is never called.
            List<PostType> postTypeList = new ArrayList<>();
            for (int index = 0; index < popupTypeList.length(); index++) {
                postTypeList.add(new PostType(popupTypeList.getJSONObject(index)));
            }
            ((ForumDetailPage) wv.getContext()).setPostTypes(postTypeList);
        } else throw new Exception("setPopupTypeList not support at this page");
    }

    /**
     * 跳到视频播放界面
     *
     * @param wv
     * @param videoId
     * @param title
     * @param videoSrc
     */
    public static void go2VideoDisplayPage(WebView wv, long videoId, String title, String videoSrc) {
        Context context = wv.getContext();
        Intent intent = new Intent(context, VideoDisplayPage.class);
        intent.putExtra("videoId", Long.valueOf(videoId));
        intent.putExtra("videoTitle", title);
        intent.putExtra("video_src", videoSrc);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 提示弹窗
     *
     * @param wv
     * @param content
     */
    public static void alert(WebView wv, String content) {
        // This uses the system AlertDialog with a fixed system-message title. setCancelable(false)
        // stops the back key and outside taps from closing it, so only the OK button does.
        AlertDialog.Builder builder = new AlertDialog.Builder(wv.getContext());
        builder.setTitle(
                wv.getContext().getString(R.string.dialog_title_system_msg)
        );
        builder.setMessage(content);
        builder.setPositiveButton(
                android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.setCancelable(false).create();
        builder.show();
    }

    public static void testLossTime(WebView wv, long loss) {
        new StringBuilder("HostApp test loss time:").append(System.currentTimeMillis() - loss);
        // Shows the milliseconds elapsed since the page-supplied timestamp; for example, a loss
        // value 1000 ms before now displays 1000.
        alert(wv, String.valueOf(System.currentTimeMillis() - loss));
    }

    public static void go2NewsCommentPage(WebView wv, long newsId) {
        PageLauncher.openNewsComment(wv.getContext(), newsId);
    }

    public static void go2GuideDetailPage(WebView wv, int newsId, String newsTitle, long articleId) {
        PageLauncher.openGuideDetail(wv.getContext(), articleId, false);
    }

    /**
     * 攻略分类单个分类页，要求子分类和攻略分类的描述信息等需要自己完成，按照规定的格式组合
     */
    public static void go2GuideSubCatePage(WebView wv, JSONObject category)
            throws Exception {
        // Any failure inside the block, whether SubCatePojo parsing the category JSON or starting
        // the activity, reaches the caller as one Exception carrying the parse message.
        try {
            Context context = wv.getContext();
            Intent intent = new Intent(context, GuideSubCatePage.class);
            intent.putExtra("subCatePojo", new SubCatePojo(category));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (Exception e) {
            throw new Exception("json parse failed, maybe format error or array length short");
        }
    }

    public static void viewTagImgDetail(WebView wv, long tagId, int tagType) throws Exception {
        // PosterDetailPage is checked before DebatePage; each has its own showTagImages, and any
        // other screen gets an Exception.
        if (wv.getContext() instanceof PosterDetailPage){
            ((PosterDetailPage)wv.getContext()).showTagImages(tagId, tagType);
        }else if(wv.getContext() instanceof DebatePage){
            ((DebatePage)wv.getContext()).showTagImages(tagId, tagType);
        }else throw new Exception("viewTagImgDetail not support at this page");
    }

    public static void commentReposter(WebView wv, long posterId, long toCommentId, JsCallback cbSetText) throws Exception {
        // BottomInputActivity hosts the bottom comment input. This method and the reply, comment,
        // favorite and vote methods below only forward their arguments to it, and they throw when
        // the page is not one.
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).commentReposter(posterId, toCommentId, cbSetText);
        }else throw new Exception("commentReposter not support at this page");

    }

    public static void replyReposterComment(WebView wv, long posterId, long primaryId, long toCommentId, int commAction, String placeholder, JsCallback cbSetCommId) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).replyReposterComment(posterId, primaryId, toCommentId, commAction, placeholder, cbSetCommId);
        } else throw new Exception("replyReposterComment not support at this page");

    }

    /**
     * 设置广告id
     *
     * @param wv
     */
    public static void setAdId(WebView wv, long adId) throws Exception {
        // Only IndexPage accepts an ad id; every other screen raises an Exception.
        if (wv.getContext() instanceof IndexPage) {
            ((IndexPage) wv.getContext()).setAdId(adId);
        } else throw new Exception("setAdId not support at this page");
    }

    public static void go2PosterDetailPage(WebView wv, final long postId, final String postTitle, final int postType) {
        // When the page supplies no game id, -1 is passed; the five-argument overload forwards the
        // page's own value instead.
        PageLauncher.openPosterDetail(wv.getContext(), postId, postTitle, postType, -1);
    }

    public static void go2PosterDetailPage(WebView wv, final long postId, final String postTitle, final int postType, int postGameId) {
        PageLauncher.openPosterDetail(wv.getContext(), postId, postTitle, postType, postGameId);
    }

    public static void statEvent(WebView wv, String eventName) {
        // The event name from the page goes straight to MobclickAgent with no checking.
        MobclickAgent.onEvent(wv.getContext(), eventName);
    }

    public static void statEvent(WebView wv, String eventName, JSONObject keyPairs) {
        // The JSON object's pairs are flattened by JsonUtil.toMap into the string map handed to
        // the agent.
        MobclickAgent.onEvent(wv.getContext(), eventName, JsonUtil.toMap(keyPairs));
    }

    /**
     * 确认框
     *
     * @param wv
     * @param msg
     * @param callback 包含确认数据，如果点确认就返回true， 否则返回false
     */
    public static void confirm(final WebView wv, String title, String msg, final JsCallback callback) {
        // The callback is not marked permanent, so it reports with state 0: true from the confirm
        // button and false from cancel.
        new ConfirmDialog(wv.getContext())
                .setTitleText(title)
                .setContent(msg)
                .setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.sendResult(true);
                    }
                })
                .setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.sendResult(false);
                    }
                })
                .show();
    }

    public static void toast(WebView wv, String msg) {
        Toast.makeText(wv.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void toast(WebView wv, String msg, int duration) {
        // duration is handed straight to Toast, so the page is expected to pass Toast.LENGTH_SHORT
        // or Toast.LENGTH_LONG.
        Toast.makeText(wv.getContext(), msg, duration).show();
    }

    /**
     * 中间弹窗，显示攻略详情
     *
     * @param wv
     */
    public static void showFloatGuideDetail(final WebView wv, long articleId, boolean isTextMode) throws Exception {
        // When FloatCircle has no centre dialog, an Exception is thrown and nothing is opened.
        CenterDialog dialog = FloatCircle.getDialog();
        if (dialog != null) {
            dialog.showNewsDetail(articleId, isTextMode);
        } else throw new Exception("center dialog is null");
    }

    /**
     * 中间弹窗，显示某分类下攻略列表
     *
     * @param wv
     */
    public static void showFloatSubcate(final WebView wv, JSONObject category) throws Exception {
        // The null-dialog Exception thrown inside the try is caught by the same catch. As a
        // result, both a missing dialog and bad category JSON reach the caller as the
        // parse-failure message.
        try {
            CenterDialog dialog = FloatCircle.getDialog();
            if (dialog != null) {
                dialog.showSubcates(new SubCatePojo(category));
            } else throw new Exception("center dialog is null");
        } catch (Exception e) {
            throw new Exception("json parse failed, maybe format error or array length short");
        }
    }

    /**
     * 获取最后登录用户的id
     *
     * @param wv
     * @return
     */
    public static int getLoginUid(WebView wv) {
        // Returns 0 when MainApp holds no account, so 0 is what the page sees for no logged-in
        // user.
        final AccountInfo account = MainApp.getInstance().getAccount();
        return account != null ? account.uid : 0;
    }

    public static void uninstallPlug(WebView wv, String plugKey) throws IOException {
        // The package name is the part of plugKey before the first slash; for example,
        // com.a.b/Main gives com.a.b, and a key without a slash is used whole.
        ItemDraft plugDraft = MainApp.getInstance().getDbHelper().getPlugInstalledDao().findByPackageName(plugKey.split("/")[0]);
        new StringBuilder("uninstall result:").append(PlugManager.uninstallPlugin(plugDraft));
    }

    public static void launchPlugZone(final WebView wv, JSONObject plugData, String targetActClassName) throws Exception {
        // The target class name from the page replaces whatever className the plugin JSON produced
        // before PlugManager launches it.
        PluginInfo plugInfo = new PluginInfo(plugData);
        plugInfo.className = targetActClassName;
        new StringBuilder("launch plugin apk packageName:").append(plugInfo.packageName).append(" vc:").append(plugInfo.versionCode)
                .append(" targetClsName:").append(plugInfo.className).append(" downloadUrl:").append(plugInfo.downloadUrl);
        PlugManager.launchPlugin(wv.getContext(), plugInfo);
    }

    public static void stopRunningPlug(WebView wv) {
        PlugManager.stopCurrentPlugin();
    }

    public static String getRunningPlug(WebView wv) {
        PluginLoader loader = PlugManager.getCurrentPlugin();
        // Returns null when no plugin is running, and otherwise the running loader's key.
        return loader != null ? loader.getPluginKey() : null;
    }

    public static void preventHostViewTouchMove(WebView wv) {
        // Only the first web view to ask becomes the page's occupying view, and later calls do
        // nothing while one is set. The context must be a BaseActivity or the cast fails.
        if (((BaseActivity) wv.getContext()).getPage().getOccupyWebView() == null) {
            ((BaseActivity) wv.getContext()).getPage().setOccupyAloneWebView((BaseWebView) wv);
        }
    }

    public static boolean isTrafficLimit(WebView wv) {
        // Returns MainApp's mobile-image-blocked flag to the page.
        return MainApp.getInstance().isMobileImageBlocked();
    }

    public static boolean existVerticalScrollbar(WebView wv) {
        return ((BaseWebView) wv).hasVerticalScrollbar();
    }

    public static void setFavoriteInfo(WebView wv, int count, long isFavorite) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).setFavoriteInfo(count, isFavorite);
        } else throw new Exception("setFavoriteInfo not support at this page");
    }

    /**
     * This getter and the ones below return DeviceUtil and DisplayUtil values to the page without
     * change.
     */
    public static String getIMEI(WebView wv) {
        return DeviceUtil.getDeviceId();
    }

    public static String getUUID(WebView wv) {
        return DeviceUtil.getUuid();
    }

    /**
     * 获取SIM卡的IMSI号
     *
     * @param wv
     * @return
     */
    public static String getIMSI(WebView wv) {
        return DeviceUtil.getSubscriberId();
    }

    public static int getOsSdk(WebView wv) {
        return DeviceUtil.getSdkVersion();
    }

    public static int getDeviceDpi(WebView wv) {
        return DisplayUtil.getDpi(wv.getContext());
    }

    /**
     * 快速加群
     *
     * @param wv     web view
     * @param qqGroupKey qq group key
     * @return true/false
     */
    @SuppressWarnings("unused")
    public static boolean fastJoinQQGroup(WebView wv, String qqGroupKey){
        // The group key is appended to a fixed custom-scheme URI. When no installed app handles
        // it, startActivity throws, the catch shows a toast and the method falls through to return
        // false.
        Context context = wv.getContext();
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroupKey));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            Toast.makeText(context, context.getString(R.string.join_qtroop_failed), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 用第三方应用播放
     *
     * @param wv
     * @param videoSrc
     */
    public static void playMediaByThirdApp(WebView wv, String videoSrc) {
        CoolPlayer.openInBrowser(wv.getContext(), videoSrc);
    }

    public static void openVideoWindow(WebView wv, long videoId, String videoTitle, String videoSrc) {
        // The video source goes into the name field, and the floating window always opens with
        // fullscreen set to true.
        VideoPlayInfo playInfo = new VideoPlayInfo();
        playInfo.sourceId = videoId;
        playInfo.title = videoTitle;
        playInfo.name = videoSrc;
        playInfo.fullscreen = true;
        FloatVideoWindow.show(playInfo);
    }

    /**
     * 开始下载任务，包括在通知栏上显示任务状态
     * @param wv
     * @param job
     */
    public static void startDownLoad(WebView wv, JSONObject job) throws Exception {
        // All four keys must be present, or an Exception is thrown. appId must also parse as a
        // decimal int: "12" starts the download, while "x" makes Integer.valueOf throw
        // NumberFormatException before DownloadService is reached.
        HashMap<String, String> jobMap = JsonUtil.toMap(job);
        if (jobMap.containsKey("appId") && jobMap.containsKey("appName") && jobMap.containsKey("downUrl")
                && jobMap.containsKey("iconUrl"))
            DownloadService.startDownloadUnlessActive(
                    wv.getContext(), Integer.valueOf(jobMap.get("appId")), jobMap.get("appName"),
                    jobMap.get("downUrl"), jobMap.get("iconUrl"));
        else throw new Exception("parameter missing");
    }

    public static void setOnScrollBottomListener(WebView wv, int distance, JsCallback callback) {
        // The callback is marked permanent because the listener can fire repeatedly; distance is
        // passed through to BaseWebView unchanged.
        callback.markPermanent();
        ((BaseWebView)wv).setOnScrollBottomListener(distance, callback);
    }

    /**
     * 跳转到评论留言板
     *
     * @param wv
     * @param posterId
     */
    public static void go2VideoCommentPage(WebView wv, long posterId) {
        Context context = wv.getContext();
        Intent intent = new Intent(context, VideoCommentPage.class);
        // The poster id is sent under the videoId key, not under a posterId key.
        intent.putExtra("videoId", Long.valueOf(posterId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 添加新闻评论或者回音
     *
     * @param wv
     * @param primaryId
     * @param toCommentId
     * @param commAction
     * @param placeholder
     * @param cbSetCommId
     */
    public static void replyNewsComment(WebView wv, long primaryId, long toCommentId, int commAction, String placeholder,
                                        JsCallback cbSetCommId) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).replyNewsComment(primaryId, toCommentId, commAction, placeholder, cbSetCommId);
        } else throw new Exception("replyNewsComment not support at this page");
    }

    /**
     * 提示输入评论对象
     * @param wv
     * @param primaryId
     * @param toCommentId
     * @param commAction
     * @param placeholder
     * @param cbSetCommId
     */
    public static void replyWikiComment(WebView wv, long primaryId, long toCommentId, int commAction, String placeholder,
                                        JsCallback cbSetCommId) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).replyWikiComment(primaryId, toCommentId, commAction, placeholder, cbSetCommId);
        } else throw new Exception("replyWikiComment not support at this page");
    }


    public static void commentNow(WebView wv) throws Exception {
        // Opens the bottom input's comment section directly, with no target comment.
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).showCommentSection();
        } else throw new Exception("commentNow not support at this page");
    }

    public static void replyVideoComment(WebView wv, long primaryId, long toCommentId, int commAction, String placeholder,
                                        JsCallback cbSetCommId) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).replyVideoComment(primaryId, toCommentId, commAction, placeholder, cbSetCommId);
        } else throw new Exception("replyVideoComment not support at this page");
    }


    public static void setIssueVoteInfo(WebView wv, int likeCount, int hateCount, int isLike) throws Exception {
        // likeCount, hateCount and isLike are forwarded to the page's setVoteInfo.
        if (wv.getContext() instanceof BottomInputActivity) {
            ((BottomInputActivity) wv.getContext()).setVoteInfo(likeCount, hateCount, isLike);
        } else throw new Exception("setGuideVoteCount not support at this page");
    }

    public static void setOnCommentSuccessListener(WebView wv, JsCallback callback) throws Exception {
        if (wv.getContext() instanceof BottomInputActivity) {
            // The callback is marked permanent before the activity stores it, so each later result
            // carries state 1.
            callback.markPermanent();
            ((BottomInputActivity) wv.getContext()).setOnCommentSuccessListener(callback);
        } else throw new Exception("setOnCommentSuccessListener not support at this page");
    }


    public static void popHubSelectDialog(WebView wv, JsCallback chooseCallback, JsCallback cancelCallback) throws Exception {
        // Only CommentHubPage shows this dialog, and neither callback is marked permanent.
        if (wv.getContext() instanceof CommentHubPage) {
            ((CommentHubPage) wv.getContext()).showSelectDialog(chooseCallback, cancelCallback);
        } else throw new Exception("popHubSelectDialog not support at this page");
    }
}
