/*
 * Static helpers that build explicit intents for the app's pages and start them with transition
 * animation suppressed, plus two login gates. checkLogin and checkLoginWithEvent return true only
 * when the user is logged out and the context is an Activity; in that case they show a notice
 * dialog whose button opens the login page, and callers treat true as "stop here". With any other
 * context the gates return false, so the caller goes on even when logged out. Openers taking
 * isNewTask add FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
 * non-Activity context.
 */
package cn.velnebex.aider.dotalegend.page.launch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.ForumDetailPage;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.IndexPage;
import cn.velnebex.aider.dotalegend.page.LoginPlazaPage;
import cn.velnebex.aider.dotalegend.page.MyCollectPage;
import cn.velnebex.aider.dotalegend.page.NewsCommentPage;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.page.WebAppPage;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;

import com.umeng.analytics.MobclickAgent;

public final class PageLauncher {

    /**
     * The title, the URL flag and the URL travel under the string keys "title", "is_free_url" and
     * "flexible_url".
     */
    public static void openWebApp(Context context, String viewTitle, boolean isFreeUrl, String pageUrl) {
        Intent intent = new Intent(context, WebAppPage.class);
        intent.putExtra("title", viewTitle);
        intent.putExtra("is_free_url", isFreeUrl);
        intent.putExtra("flexible_url", pageUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Returns true when a login prompt was shown, meaning the caller should abort its action.
     */
    public static boolean checkLogin(Context context) {
        boolean result = false;

        // A dialog needs an Activity window, so non-Activity contexts skip the prompt and get
        // false.
        if (!MainApp.getInstance().isLoggedIn() && context instanceof Activity) {
            result = true;

            final Context activity = context;

            final AttentionDialog dialog = new AttentionDialog(activity, (byte) 0);
            dialog.setTitleText(activity.getText(R.string.dialog_title_system_msg).toString());
            dialog.setContent(activity.getText(R.string.state_not_login).toString());

            // setCancel registers the dialog's single button, which opens the login page and then
            // closes the dialog.
            dialog.setCancel(activity.getText(R.string.control_confirm).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // The context is known to be an Activity here, so no new task is requested.
                    PageLauncher.openLoginPage(activity, false);
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        return result;
    }

    /**
     * The same gate as checkLogin, except that the button opens the login plaza carrying the event
     * name, and closing the dialog in any way reports that event with the label "unlogin".
     */
    public static boolean checkLoginWithEvent(Context context, final String event) {
        boolean result = false;

        if (!MainApp.getInstance().isLoggedIn() && context instanceof Activity) {
            result = true;

            final Context activity = context;

            final AttentionDialog dialog = new AttentionDialog(activity, (byte) 0);
            dialog.setTitleText(activity.getText(R.string.dialog_title_system_msg).toString());
            dialog.setContent(activity.getText(R.string.state_not_login).toString());

            dialog.setCancel(activity.getText(R.string.control_confirm).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    openLoginPlaza(activity, event, false);
                    dialog.dismiss();
                }
            });
            // This also fires after the button's own dismiss, so each prompt shown reports
            // "unlogin" whether the user confirmed or backed out.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface di) {
                    MobclickAgent.onEvent(activity, event, "unlogin");
                }
            });

            dialog.show();
        }

        return result;
    }

    /**
     * 打开我的收藏界面
     */
    public static void openMyCollect(Context context) {

        // The collection page opens only when checkLogin returns false, that is, when the user is
        // logged in or the context is not an Activity.
        if (!checkLogin(context)) {
            Intent intent = new Intent(context, MyCollectPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the same page as openLoginPage but also passes the event name under
     * LoginPlazaPage.eventNameKey.
     */
    public static void openLoginPlaza(Context context, String event, boolean isNewTask) {
        Intent intent = new Intent(context, LoginPlazaPage.class);
        intent.putExtra(LoginPlazaPage.eventNameKey, event);
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void openLoginPage(Context context, boolean isNewTask) {
        Intent intent = new Intent(context, LoginPlazaPage.class);
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Because newsId is a boxed Long, Java picks the Serializable overload of putExtra, so the
     * value is stored as a Serializable and not as a primitive long extra.
     */
    public static void openGuideDetail(Context context, Long newsId, boolean isNewTask) {
        Intent intent = new Intent(context, GuideDetailPage.class);
        intent.putExtra("newsId", newsId);
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The boxed posterId and posterType are stored through putExtra's Serializable overload, while
     * posterGameId is stored as a plain int.
     */
    public static void openPosterDetail(Context context, Long posterId, String posterTitle, Integer posterType, int posterGameId) {
        Intent intent = new Intent(context, PosterDetailPage.class);
        intent.putExtra("posterId", posterId);
        intent.putExtra("posterTitle", posterTitle);
        intent.putExtra("posterType", posterType);
        // -1 means "no game", and the extra is left out entirely in that case.
        if (posterGameId != -1) {
            intent.putExtra("posterGameId", posterGameId);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void openNewsComment(Context context, Long newsId) {
        Intent intent = new Intent(context, NewsCommentPage.class);
        intent.putExtra("newsId", newsId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * subpageIndex is an Integer, so it lands as a Serializable extra under "index_tab_idx".
     */
    public static void openIndex(Context context, Integer subpageIndex, boolean isNewTask) {
        Intent intent = new Intent(context, IndexPage.class);
        intent.putExtra("index_tab_idx", subpageIndex);
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void openForumDetail(Context context, Integer forumId, Integer posterType) {
        Intent intent = new Intent(context, ForumDetailPage.class);
        intent.putExtra("forumId", forumId);
        // The posterType argument is stored under the key "gameId".
        intent.putExtra("gameId", posterType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
