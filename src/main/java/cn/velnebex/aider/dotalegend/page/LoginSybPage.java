/*
 * Runs the account login screen. onClick checks the email and password fields and sends a
 * LoginRequest with the password MD5-hashed. The request callback does not touch views; it posts a
 * message to the page's handler. handleMessage then either stores the returned account, drops the
 * cached head image, broadcasts a user-state change and closes the page, or shows a failure
 * dialog. The page also closes when a local close-page broadcast arrives, and onCreate logs an
 * analytics event whenever either input gains focus.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.LoginRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;
import cn.velnebex.aider.dotalegend.page.dialog.FindBackPwdDialog;
import cn.velnebex.aider.dotalegend.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.util.Md5Utils;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

public class LoginSybPage extends BaseActivity {
    private EmailAutoCompleteTextView accountEdit;
    private EditText passwordEdit;

    /**
     * Message codes posted by the login callback. handleMessage switches on the literal values 2
     * and 3 rather than on these fields, so a change here needs the matching case label changed
     * too.
     */
    private final int msgLoginSuccess;
    private final int msgLoginFail;

    public LoginSybPage() {
        this.msgLoginSuccess = 2;
        this.msgLoginFail = 3;
    }

    @Override
    protected final void handleLocalBroadcast(Context context, Intent intent) {
        super.handleLocalBroadcast(context, intent);
        // onCreate registers only this action, so only it finishes the page; any other action is
        // left to the base class.
        if (intent.getAction().equals("local.CLOSE_PAGE_ACTION")) {
            finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                Object result = msg.obj;
                hideDownloadDialog();
                AccountInfo user = (AccountInfo) result;
                // When saveUserInfo reports success, the stored head image file for this uid is
                // deleted so that a later load does not pick up the old file.
                if (ImageLoader.saveUserInfo(user)) {
                    StorageTarget target = FileStorage.openHeadImage(String.valueOf(user.uid));
                    if (target.exists) {
                        new File(target.path).delete();
                    }
                }
                // A local broadcast tells other pages that the logged-in user changed, before this
                // page closes.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                showToast(0, MainApp.getInstance().getResources().getString(R.string.account_login_success));
                finish();
                break;
            case 3:
                Object ex = msg.obj;
                hideDownloadDialog();
                // The dialog is built only while the activity is still alive. If the page is
                // already finishing, the failure is dropped silently, because showing a dialog on
                // a finishing activity can fail.
                if (!isFinishing()) {
                    final AttentionDialog attentionDialog = new AttentionDialog(this);
                    attentionDialog.setTitleText(getText(R.string.account_login_fail).toString());
                    // A server status error carries a message that is shown as it is. Any other
                    // exception gets the generic server-is-down text instead.
                    if (ex instanceof ApiStatusException) {
                        attentionDialog.setContent(((ApiStatusException) ex).getMessage());
                    } else {
                        attentionDialog.setContent(getString(R.string.state_server_is_down));
                    }
                    attentionDialog.setCancel(getText(R.string.control_close).toString(), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            attentionDialog.dismiss();
                        }
                    });
                    attentionDialog.show();
                    break;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                return;
            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(this, "syblogin_register");
                Intent intent = new Intent(this, RegisterPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return;
            // Validation stops at the first problem. A malformed email sets an error and takes
            // focus; then an empty password sets an error. The loading dialog shows and the
            // request goes out only when both checks pass.
            case R.id.login_btn:
                MobclickAgent.onEvent(this, "syblogin_login");
                if (this.accountEdit.isEmailInvalid()) {
                    this.accountEdit.setError(getString(R.string.error_email_format_not_match));
                    this.accountEdit.requestFocus();
                    return;
                } else if (this.passwordEdit.getText().toString().length() == 0) {
                    this.passwordEdit.setError(getString(R.string.error_password_null));
                    return;
                } else {
                    showDownloadDialog();
                    LoginRequest loginRequest = new LoginRequest();
                    loginRequest.getRequestParam().setAccountName(this.accountEdit.getText().toString());
                    // The account name is sent exactly as typed, while the password is sent only
                    // as its MD5 hash. An empty password never reaches this line.
                    loginRequest.getRequestParam().setPassword(Md5Utils.md5(this.passwordEdit.getText().toString()));
                    // Each callback wraps its result in a Message for the page's handler. All UI
                    // changes, including hiding the loading dialog shown above, therefore happen
                    // in handleMessage.
                    loginRequest.send(new Callback<AccountInfo>() {
                        @Override
                        public final void onSuccess(BasePojo result) {
                            AccountInfo user = (AccountInfo) result;
                            Message msg = new Message();
                            msg.what = msgLoginSuccess;
                            msg.obj = user;
                            LoginSybPage.this.handler.sendMessage(msg);
                        }

                        @Override
                        public final void onFailure(Exception ex) {
                            Message msg = new Message();
                            msg.what = msgLoginFail;
                            msg.obj = ex;
                            LoginSybPage.this.handler.sendMessage(msg);
                        }
                    });
                    return;
                }
            // Opens the password-recovery dialog over this page instead of starting a new page.
            case R.id.forget_pwd_txt:
                MobclickAgent.onEvent(this, "login_forgot");
                new FindBackPwdDialog(this).show();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title and layout. The int array holds the header's back-icon and register-label
        // resources.
        setupPageLayout(MainApp.getInstance().getResources().getString(R.string.page_title_login), R.layout.main_syb_login,
                new int[]{R.drawable.go_back_icon, R.string.control_register});
        // Subscribes to the close-page action, which handleLocalBroadcast answers by finishing.
        registerLocalAction("local.CLOSE_PAGE_ACTION");
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.forget_pwd_txt).setOnClickListener(this);
        this.accountEdit = (EmailAutoCompleteTextView) findViewById(R.id.account_edit);
        this.passwordEdit = (EditText) findViewById(R.id.password_edit);
        // Each field logs the same analytics event, tagged with a type of email or password, every
        // time it gains focus, not only the first time. Losing focus logs nothing.
        this.accountEdit.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HashMap<String, String> params = new HashMap();
                    params.put("type", "email");
                    MobclickAgent.onEvent(LoginSybPage.this, "login_mugi", params);
                }
            }
        });
        this.passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    HashMap<String, String> params = new HashMap();
                    params.put("type", "password");
                    MobclickAgent.onEvent(LoginSybPage.this, "login_mugi", params);
                }
            }
        });
    }
}
