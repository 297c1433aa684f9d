/*
 * Changes the logged-in user's password. onClick checks the three fields in order, then sends a
 * ResetUserPinRequest carrying MD5 hashes of the old and new passwords. The request callback posts
 * one message whose arg1 marks success or failure. handleMessage hides the loading dialog, then
 * either shows a success toast and closes the page, or shows the server's message or a generic
 * failure text.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.ResetUserPinRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.util.Md5Utils;

public class MyResetPwdPage extends BaseActivity {
    private final int msgReset;
    private final int resultFail;
    private final int resultSuccess;
    private EditText confirmPwdEdit;
    private EditText newPwdEdit;
    private EditText oldPwdEdit;

    /**
     * msgReset and resultSuccess are both 0, and resultFail is 1. handleMessage switches on these
     * literal values, so changing a field here needs the matching case label changed too.
     */
    public MyResetPwdPage() {
        this.msgReset = 0;
        this.resultSuccess = 0;
        this.resultFail = 1;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                hideDownloadDialog();
                // arg1 carries the outcome; obj holds the result on success and the exception on
                // failure.
                switch (msg.arg1) {
                    case 0:
                        showToast(0, MainApp.getInstance().getResources().getString(R.string.account_reset_pwd_success));
                        finish();
                        break;
                    case 1:
                        Object ex = msg.obj;
                        // Only an ApiStatusException's own message is shown; any other exception
                        // falls back to the generic reset-failure string.
                        if (!(ex instanceof ApiStatusException)) {
                            showToast(1, MainApp.getInstance().getResources().getString(R.string.account_reset_pwd_fail));
                            break;
                        }
                        showToast(1, ((ApiStatusException) ex).getMessage());
                        break;
                }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        boolean inputValid = true;
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.reset_btn:
                // The checks run in a fixed order, and only the first failing one sets its error
                // and focus. For example, old "abc123" with new "abc12" passes the empty checks
                // but fails the six-character minimum. New "abc123" would instead fail as
                // identical to the old password, and new "abcdef" with confirm "abcdeg" fails the
                // final match check.
                if (this.oldPwdEdit.getText().toString().length() == 0) {
                    this.oldPwdEdit.setError(getString(R.string.error_old_pwd_null));
                    this.oldPwdEdit.requestFocus();
                    inputValid = false;
                } else if (this.newPwdEdit.getText().toString().length() == 0) {
                    this.newPwdEdit.setError(getString(R.string.error_new_pwd_null));
                    this.newPwdEdit.requestFocus();
                    inputValid = false;
                } else if (this.newPwdEdit.getText().toString().length() < 6) {
                    this.newPwdEdit.setError(getString(R.string.error_pwd_too_simple));
                    this.newPwdEdit.requestFocus();
                    inputValid = false;
                } else if (this.oldPwdEdit.getText().toString().equals(this.newPwdEdit.getText().toString())) {
                    this.newPwdEdit.setError(getString(R.string.error_pwd_same));
                    this.newPwdEdit.requestFocus();
                    inputValid = false;
                } else if (this.confirmPwdEdit.getText().toString().length() == 0) {
                    this.confirmPwdEdit.setError(getString(R.string.error_confirm_pwd_null));
                    this.confirmPwdEdit.requestFocus();
                    inputValid = false;
                } else if (!this.confirmPwdEdit.getText().toString().equals(this.newPwdEdit.getText().toString())) {
                    this.confirmPwdEdit.setError(getString(R.string.error_pwd_different));
                    this.confirmPwdEdit.requestFocus();
                    inputValid = false;
                }
                // inputValid starts true, so reaching this point with it still true means every
                // check passed.
                if (inputValid) {
                    showDownloadDialog();
                    ResetUserPinRequest resetRequest = new ResetUserPinRequest();
                    // Both passwords are sent only as MD5 hashes; the confirm field is never sent.
                    resetRequest.getTypedParam().setNewPwd(Md5Utils.md5(this.newPwdEdit.getText().toString())).setOldPwd(Md5Utils.md5(this.oldPwdEdit.getText().toString()));
                    resetRequest.send(new Callback() {
                        @Override
                        public final void onSuccess(BasePojo result) {
                            Message msg = new Message();
                            msg.what = msgReset;
                            msg.arg1 = resultSuccess;
                            msg.obj = result;
                            MyResetPwdPage.this.handler.sendMessage(msg);
                        }

                        @Override
                        public final void onFailure(Exception ex) {
                            Message msg = new Message();
                            msg.what = msgReset;
                            msg.arg1 = resultFail;
                            msg.obj = ex;
                            MyResetPwdPage.this.handler.sendMessage(msg);
                            CrashLogger.logError("reset pwd server error:" + ex.getMessage());
                        }
                    });
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPageLayout(MainApp.getInstance().getResources().getString(R.string.page_title_my_reset_pwd), R.layout.main_reset_password,
                new int[]{R.drawable.go_back_icon});
        this.oldPwdEdit = (EditText) findViewById(R.id.old_pwd_edit);
        this.newPwdEdit = (EditText) findViewById(R.id.new_pwd_edit);
        this.confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_edit);
        findViewById(R.id.reset_btn).setOnClickListener(this);
    }
}
