/*
 * Registers a new account from an email address and a password typed twice. The register button
 * stays usable only while the protocol box is checked; a click validates the fields, asks the user
 * to confirm the email, then sends the request with the password's MD5 hash and a nickname cut
 * from the address. The network callback posts a Message to the page's handler, and handleMessage
 * turns it into a result dialog. Closing that dialog after success broadcasts a page-close action
 * and finishes; after failure it only hides the dialog.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.RegisterUserInfoRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.AttentionDialog;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.util.Md5Utils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class RegisterPage extends BaseActivity {
  /**
   * registerMessage goes in Message.what and the result codes in arg1, so sharing the value 0 does
   * not clash.
   */
  private final int registerMessage = 0;
  private final int successResult = 0;
  private final int failResult = 1;
  private EmailAutoCompleteTextView accountEdit;
  private EditText passwordEdit, confirmPwdEdit;
  private CheckBox protocolCheck;
  Button registerBtn;
  private AttentionDialog dialog;
  /**
   * Decides what the result dialog's button does; set in handleMessage before the dialog is shown.
   */
  private boolean registerSucceeded;

  private void showDialog(String title, String content, String btnTitle) {
    if (isFinishing() == false) {
      // Only one result dialog exists at a time; an earlier one is dismissed before the new one is
      // built.
      if (dialog != null) {
        dialog.dismiss();
      }
      dialog = new AttentionDialog(this);
      dialog.setTitleText(title)
          .setContent(content)
          .setCancel(btnTitle,
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (registerSucceeded) {
                    LocalBroadcastManager manager =
                        LocalBroadcastManager.getInstance(RegisterPage.this);
                    Intent intent = new Intent("local.CLOSE_PAGE_ACTION");
                    manager.sendBroadcast(intent);
                    finish();
                  } else {
                    RegisterPage.this.dialog.hide();
                  }

                }
              }).show();
    }

  }

  @Override
  public boolean handleMessage(Message inMsg) {
    String content = null, title = null;
    switch (inMsg.what) {
    case registerMessage:
      // The progress dialog opened when the request was sent is closed for both outcomes.
      hideDownloadDialog();

      switch (inMsg.arg1) {
      case failResult:
        registerSucceeded = false;
        Exception e = (Exception) inMsg.obj;
        StringBuilder sb = new StringBuilder();
        sb.append("error receive:");
        sb.append(e.getMessage());
        // An ApiStatusException shows its own message to the user; any other failure shows the
        // generic server-down text.
        if (inMsg.obj instanceof ApiStatusException) {
          title = getText(R.string.account_register_fail).toString();
          content = ((Exception) inMsg.obj).getMessage();
          showDialog(title, content, getText(R.string.control_cancel).toString());
        } else {
          title = getText(R.string.account_register_fail).toString();
          content = getText(R.string.state_server_is_down).toString();
          showDialog(title, content, getText(R.string.control_cancel).toString());
        }
        break;
      case successResult:
        AccountInfo accountInfo = (AccountInfo) inMsg.obj;
        // Account data is stored and a user-state broadcast sent before the dialog appears, so
        // other screens update while it is still open.
        ImageLoader.saveUserInfo(accountInfo);
        
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("local.USER_STATE_CHANGE_ACTION");
        manager.sendBroadcast(intent);

        registerSucceeded = true;
        title = getText(R.string.account_register_success).toString();
        content =
            getText(R.string.account_account).toString() + accountEdit.getText().toString();
        showDialog(title, content, getText(R.string.control_confirm).toString());
        break;
      }

      break;
    default:
      break;
    }

    // Returning false reports the message as not consumed.
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.first_mixed_btn:
      finish();
      break;

    case R.id.register_btn:
      MobclickAgent.onEvent(this, "register_button");
      // Final so both dialog listeners below can record "yes" or "no" under the same key.
      final HashMap<String, String> map = new HashMap<String, String>();

      boolean inputValid = true;

      // Checks stop at the first failing field, which gets the error and focus; for example, a
      // valid email with a 5-character password fails the 6-character minimum and the confirm
      // field is not examined.
      if (accountEdit.isEmailInvalid()) {
        accountEdit.setError(getString(R.string.error_email_format_not_match));
        accountEdit.requestFocus();
        inputValid = false;
      } else if (passwordEdit.getText().toString().length() == 0) {
        passwordEdit.setError(getText(R.string.error_password_null));
        passwordEdit.requestFocus();
        inputValid = false;
      } else if (passwordEdit.getText().toString().length() < 6) {
        passwordEdit.setError(getText(R.string.error_pwd_too_simple));
        passwordEdit.requestFocus();
        inputValid = false;
      } else if (confirmPwdEdit.getText().toString().length() == 0) {
        confirmPwdEdit.setError(getString(R.string.error_confirm_pwd_null));
        confirmPwdEdit.requestFocus();
        inputValid = false;
      } else if (confirmPwdEdit.getText().toString()
          .equals(passwordEdit.getText().toString()) == false) {
        confirmPwdEdit.setError(getString(R.string.error_pwd_different));
        confirmPwdEdit.requestFocus();
        inputValid = false;
      }

      if (inputValid) {
        ConfirmDialog confirmDialog =
            new ConfirmDialog(RegisterPage.this)
                .setTitleText(MainApp.getInstance().getResources()
                    .getString(R.string.dialog_title_confirm_email))
                .setContent(MainApp.getInstance().getResources()
                    .getString(R.string.account_email) + ": " + accountEdit.getText())
                .setConfirmListener(new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    map.put("type", "yes");
                    MobclickAgent.onEvent(RegisterPage.this, "account_button", map);

                    // The request starts only after the user confirms the email; cancelling just
                    // logs "no".
                    showDownloadDialog();
                    RegisterUserInfoRequest registerUserInfoRequest =
                        new RegisterUserInfoRequest();
                    registerUserInfoRequest.getTypedParam().setAccountName(accountEdit.getText().toString());
                    // Only the MD5 hash from Md5Utils is placed in the request, not the typed
                    // password.
                    registerUserInfoRequest.getTypedParam().setPwdEncrypt(Md5Utils.md5(passwordEdit.getText().toString()));
                    String account = accountEdit.getText().toString();
                    String userName = account.substring(0, account.indexOf("@"));
                    if (userName.length() > 20) {
                      userName = userName.substring(0, 20);
                    }
                    
                    registerUserInfoRequest.getTypedParam().setNickName(userName);
                    
                    // The callback builds a Message for each outcome and sends it through handler,
                    // so the dialog work runs in handleMessage.
                    registerUserInfoRequest.send(new Callback<AccountInfo>() {
                      @Override
                      public void onSuccess(BasePojo result) {
                        AccountInfo accountInfo = (AccountInfo) result;
                        Message msg = new Message();
                        msg.what = registerMessage;
                        msg.arg1 = successResult;
                        msg.obj = accountInfo;
                        handler.sendMessage(msg);

                      }

                      @Override
                      public void onFailure(Exception e) {
                        Message msg = new Message();
                        msg.what = registerMessage;
                        msg.arg1 = failResult;
                        msg.obj = e;
                        handler.sendMessage(msg);
                      }
                    });
                  }
                });
        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            map.put("type", "no");
            MobclickAgent.onEvent(RegisterPage.this, "account_button", map);
          }

        });

        confirmDialog.show();
      }

      break;

    case R.id.protocol_text:
      PageLauncher.openWebApp(this, getString(R.string.account_register_protocol),
          false, "service-clause");
      break;

    default:
      break;

    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupPageLayout(
        MainApp.getInstance().getResources().getString(R.string.page_title_register),
        R.layout.main_register, new int[] {
            R.drawable.go_back_icon
        });

    accountEdit = (EmailAutoCompleteTextView) findViewById(R.id.account_edit);
    passwordEdit = (EditText) findViewById(R.id.pwd_edit);
    confirmPwdEdit = (EditText) findViewById(R.id.confirm_pwd_edit);
    protocolCheck = (CheckBox) findViewById(R.id.protocol_check);
    registerBtn = (Button) findViewById(R.id.register_btn);
    registerBtn.setOnClickListener(this);
    findViewById(R.id.protocol_text).setOnClickListener(this);

    // The register button follows the protocol box, so registration cannot be started while it is
    // unchecked.
    protocolCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        registerBtn.setEnabled(isChecked);
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The result dialog is dismissed so it does not stay attached after the page closes.
    if (dialog != null) {
      dialog.dismiss();
    }
  }

}
