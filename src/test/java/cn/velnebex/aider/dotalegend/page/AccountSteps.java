package cn.velnebex.aider.dotalegend.page;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the account tests share: reading the app's own toasts and dialogs, and a login as a user does it. */
public final class AccountSteps {

    /** The text of the newest toast BaseActivity.showToast put up (a toast window, not a Toast). */
    public static String lastToast() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(MainApp.getInstance().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (((WindowManager.LayoutParams) views.get(i).getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST) {
                return ((TextView) views.get(i).findViewById(R.id.content_text)).getText().toString();
            }
        }
        return null;
    }

    /** The text of a view of the newest dialog shown. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** Logs in through LoginSybPage, as a user does, and waits until the app holds the account. */
    public static void logIn(String email, String password) throws Exception {
        LoginSybPage page = Robolectric.buildActivity(LoginSybPage.class).setup().get();
        ((TextView) page.findViewById(R.id.account_edit)).setText(email);
        ((TextView) page.findViewById(R.id.password_edit)).setText(password);
        page.findViewById(R.id.login_btn).performClick();
        Backend.await(() -> MainApp.getInstance().isLoggedIn() && email.equals(MainApp.getInstance().getAccount().accountName));
    }
}
