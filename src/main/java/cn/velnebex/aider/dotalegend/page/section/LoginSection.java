/*
 * A login panel with three entries: third-party login through the SINA platform, a link to the
 * account login page and a link to the register page. The SINA path shows a loading dialog,
 * authorizes with the social SDK if needed, fetches the platform user info and posts it with
 * LoginByOtherRequest. The server reply comes back as message 0 or 1 to handleMessage: success
 * saves the account and sends a local broadcast, and failure shows a dialog. The branches that end
 * this flow each hide the loading dialog. initViews also registers a listener so that the host
 * activity's results reach the SDK's SSO handler.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.LoginByOtherRequest;
import cn.velnebex.aider.dotalegend.page.LoginSybPage;
import cn.velnebex.aider.dotalegend.page.RegisterPage;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;
import cn.velnebex.aider.dotalegend.util.ImageLoader;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMInfoAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.io.File;
import java.util.Map;

/**
 * 登陆
 */
public class LoginSection extends BaseView {
    /**
     * The social SDK service used for authorization, user info lookup, removal of an authorization
     * and routing of activity results.
     */
    private UMSocialService socialService;

    public LoginSection(Context context) {
        super(context, R.layout.item_login);
        initViews();
    }

    public LoginSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.item_login);
        initViews();
    }

    public LoginSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.layout.item_login);
        initViews();
    }

    private void initViews() {
        View weiboText = findViewById(R.id.weibo_text);
        weiboText.setOnClickListener(this);
        View sybText = findViewById(R.id.syb_text);
        sybText.setOnClickListener(this);
        View registerText = findViewById(R.id.register_text);
        registerText.setOnClickListener(this);
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        // Authorization through an SSO app returns as an activity result. The SDK finds the
        // handler by request code, and codes with no handler are ignored.
        activity.setResultListener(new BaseActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
            }
        });
    }


    /**
     * 登陆
     */
    public final void loginWithPlatform(final SHARE_MEDIA platform) {
        // Precondition: the platform is already authorized. Otherwise both failure messages are
        // shown and the loading dialog is hidden.
        if (!UMInfoAgent.isOauthed(getContext(), platform)) {
            showMessageById(1, R.string.account_not_authorized);
            showMessageById(1, R.string.account_login_fail);
            hideDownloadDialog();
            return;
        }

        // Asks the SDK for the user's profile on the platform; the answer arrives in onComplete
        // with a status code.
        socialService.getPlatformInfo(getContext(), platform, new SocializeListeners.UMDataListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> platInfo) {
                // Only status 200 with non-null data goes on to the server login. The profile map
                // and the platform's name are sent as they are.
                if (status == 200 && platInfo != null) {
                    LoginByOtherRequest request = new LoginByOtherRequest();
                    request.getRequestParam().setPlatformInfo(platInfo);
                    request.getRequestParam().setPlatformName(platform.toString());
                    request.send(new Callback<AccountInfo>() {
                                @Override
                                public void onSuccess(BasePojo basePojo) {
                                    AccountInfo accountInfo = (AccountInfo) basePojo;
                                    Message msg = new Message();
                                    // Codes 0 and 1 here must match the cases in handleMessage,
                                    // which does the UI work for both outcomes.
                                    msg.what = 0;
                                    msg.obj = accountInfo;
                                    messageHandler.sendMessage(msg);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = e;
                                    messageHandler.sendMessage(msg);
                                    new StringBuilder("login by other request server error:").append(e.getMessage());
                                }
                            });
                } else {
                    new StringBuilder("TestData:")
                            .append(getContext().getText(R.string.state_error_happens))
                            .append(status);
                    // When the lookup fails but an authorization still exists, that authorization
                    // is deleted, so the next tap goes through doOauthVerify instead of reusing
                    // it.
                    if (!UMInfoAgent.isOauthed(getContext(), platform)) {
                        showMessageById(1, R.string.account_not_authorized);
                    } else {
                        socialService.deleteOauth(getContext(), platform, new SocializeListeners.SocializeClientListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onComplete(int status, SocializeEntity socializeEntity) {
                            }
                        });
                    }
                    // These two messages are shown in both branches, followed by hiding the
                    // dialog.
                    showMessageById(1, R.string.account_need_bind_again);
                    showMessageById(1, R.string.account_login_fail);
                    hideDownloadDialog();
                }
            }

        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Login succeeded: hide the loading dialog, save the user, then broadcast the state change.
                Object result = msg.obj;
                // The loading dialog is hidden first, whatever happens to the saved data.
                hideDownloadDialog();
                AccountInfo accountInfo = (AccountInfo) result;
                // Only when saveUserInfo returns true is the head image file stored under that uid
                // deleted, and only if it exists.
                if (ImageLoader.saveUserInfo(accountInfo)) {
                    StorageTarget storageTarget = FileStorage.openHeadImage(String.valueOf(accountInfo.uid));
                    if (storageTarget.exists) {
                        new File(storageTarget.path).delete();
                    }
                }
                // Receivers registered on the local broadcast manager for this action learn that
                // the logged-in user changed.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                showMessageById(0, R.string.account_login_success);
                break;
            case 1:
                Object e = msg.obj;
                hideDownloadDialog();
                // No dialog is shown for an activity that is finishing, since its window may
                // already be gone; the loading dialog has still been hidden.
                if (!((Activity) getContext()).isFinishing()) {
                    final AttentionDialog dialog = new AttentionDialog(getContext());
                    dialog.setTitleText(MainApp.getInstance().getResources().getString(R.string.account_login_fail));
                    // Server status errors show their own message; any other exception shows the
                    // server-down text.
                    if (e instanceof ApiStatusException) {
                        dialog.setContent(((ApiStatusException) e).getMessage());
                    } else {
                        dialog.setContent(MainApp.getInstance().getResources().getString(R.string.state_server_is_down));
                    }
                    // The only button closes the dialog; nothing is retried.
                    dialog.setCancel(MainApp.getInstance().getResources().getString(R.string.control_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weibo_text:
                MobclickAgent.onEvent(getContext(), "login_weibo");
                final SHARE_MEDIA platform = SHARE_MEDIA.SINA;
                // showDownloadDialog runs before either login path.
                showDownloadDialog();
                // An existing authorization skips straight to login. Otherwise the SDK authorizes
                // first, and onComplete calls loginWithPlatform.
                if (UMInfoAgent.isOauthed(getContext(), platform)) {
                    showMessageById(1, R.string.account_authorized);
                    loginWithPlatform(platform);
                    return;
                }
                socialService.doOauthVerify(getContext(), platform, new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        // Cancelling hides the loading dialog without a message.
                        hideDownloadDialog();
                    }

                    @Override
                    public void onComplete(Bundle value, SHARE_MEDIA media) {
                        // A null bundle, or one with no uid, counts as a failed authorization.
                        if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
                            showMessageById(1, R.string.account_authorize_fail);
                            showMessageById(1, R.string.account_login_fail);
                            hideDownloadDialog();
                            return;
                        }
                        showMessageById(0, R.string.account_authorize_success);
                        // Uses the outer platform, which is always SINA here, rather than the
                        // media argument.
                        loginWithPlatform(platform);
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA platform) {
                        // Any SDK error ends the attempt with the login-fail message and no retry.
                        showMessageById(1, R.string.account_login_fail);
                        hideDownloadDialog();
                    }
                });
                break;
            case R.id.syb_text: {
                MobclickAgent.onEvent(getContext(), "login_mugi");
                Context context = getContext();
                Intent intent = new Intent(context, LoginSybPage.class);
                // Both links open their page without a transition animation and do not use the
                // loading dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                break;
            }
            case R.id.register_text: {
                MobclickAgent.onEvent(getContext(), "login_register");
                Context context = getContext();
                Intent intent = new Intent(context, RegisterPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
                break;
            }
        }
    }
}
