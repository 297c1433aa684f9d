/*
 * Asks for an email address and sends a request to recover the account PIN for it. On confirm the
 * address is validated, a loading dialog is shown, a FindUserPinRequest with the address as
 * account name is sent, and this dialog closes straight away. The request callbacks later post to
 * the main thread, where they close the loading dialog and show a success or error message. Cancel
 * just closes the dialog.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.FindUserPinRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;

public final class FindBackPwdDialog extends LayoutDialog implements View.OnClickListener {
    /**
     * The construction context, used to build the loading dialog.
     */
    private final Context context;
    LoadingDialog loadingDialog;
    private EmailAutoCompleteTextView emailInput;
    public FindBackPwdDialog(Context context) {
        super(context, R.layout.dialog_find_back_pwd, false);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // An invalid address shows an inline error and moves focus to the field; nothing
                // is sent and the dialog stays open.
                if (emailInput.isEmailInvalid()) {
                    emailInput.setError(getContext().getString(R.string.error_email_format_not_match));
                    emailInput.requestFocus();
                    return;
                }
                loadingDialog.show();
                FindUserPinRequest request = new FindUserPinRequest();
                request.getRequestParam().setAccountName(emailInput.getText().toString());
                // Both callback branches hand their work to ThreadUtils.postToMain before touching
                // views or showing toasts.
                request.send(new Callback() {
                    @Override
                    public void onSuccess(final BasePojo responseJson) {
                        ThreadUtils.postToMain(new Runnable() {
                            public void run() {
                                // A BaseActivity context shows the success message through its own
                                // showToast; any other context gets a short system toast.
                                if (getContext() instanceof BaseActivity) {
                                    ((BaseActivity) getContext()).showToast(0,
                                            MainApp.getInstance().getResources().getString(R.string.account_find_pin_success));
                                } else {
                                    Toast.makeText(getContext(),
                                            getContext().getString(R.string.account_find_pin_success), Toast.LENGTH_SHORT).show();
                                }
                                loadingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        ThreadUtils.postToMain(new Runnable() {
                            public void run() {
                                loadingDialog.dismiss();
                                // The generic server-down text is shown unless the failure is an
                                // ApiStatusException, whose message is shown instead.
                                String error = getContext().getString(R.string.state_server_is_down);
                                if (e instanceof ApiStatusException) {
                                    error = e.getMessage();
                                }
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // falls through: close this dialog once the request is sent
            case R.id.cancel_btn:
                // Reached by cancel and by confirm after sending; dismissing does not stop the
                // request, whose callbacks still use this dialog's context and loading dialog.
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailInput = (EmailAutoCompleteTextView) findViewById(R.id.binded_email);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
         // Built in onCreate, so it exists before any button click can arrive.
         loadingDialog= new LoadingDialog(context,false);
    }
}
