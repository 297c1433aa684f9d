/*
 * Collects a suggestion or request text plus a contact email, checks them and sends them with a
 * SubmitSuggestionRequest. onCreate picks the title and hint from the "submit_type" extra and
 * wires the submit button, whose enabled state follows the trimmed text length. A click runs
 * submitSuggest, whose request callback turns the outcome into a Message for handler.
 * handleMessage then hides the dialog and shows a toast, and it closes the page only on success.
 */
package cn.velnebex.aider.dotalegend.page;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.SubmitSuggestionRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.ui.widget.EmailAutoCompleteTextView;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

import java.io.Serializable;

public class SuggestPage extends BaseActivity {

	/**
	 * Assigned last in onCreate, so only submitSuggest reads it, after creation.
	 */
	private MainApp app;

	private EditText suggestEdit;
	private EmailAutoCompleteTextView emailEdit;
	Button submitButton;

	/**
	 * Value of Message.what for every request outcome; arg1 then carries codeSuccess or
	 * codeServerDown.
	 */
	private final int msgResult = 0;
	private final int codeSuccess = 5, codeServerDown = 6;

	/**
	 * Checks run in order and stop at the first failure: "abc" (3 characters after trim) fails the
	 * length rule before the email is looked at, and an empty email is reported before its format
	 * is tested.
	 */
	private void submitSuggest() {
		if (suggestEdit.getText().toString().trim().length() < 5) {
			showToast(1, MainApp.getInstance().getResources().getString(R.string.state_not_enough));
			return;
		}
		if (TextUtils.isEmpty(emailEdit.getText().toString())) {
			showToast(1, MainApp.getInstance().getResources().getString(R.string.error_email_permit_empty));
			return;
		}
		if (emailEdit.isEmailInvalid()) {
			showToast(1, MainApp.getInstance().getResources().getString(R.string.error_email_format_not_match));
			return;
		}

		showDownloadDialog();

		SubmitSuggestionRequest request = new SubmitSuggestionRequest();
		request.getTypedParam();
		// The uid is attached only for a logged-in account, so anonymous submissions go without
		// it.
		if (app.isLoggedIn()) {
			request.getTypedParam().setUid(app.getAccount().uid);
		}
		if (emailEdit.getText().length() != 0) {
			request.getTypedParam().setEmail(emailEdit.getText().toString());
		}
		request.getTypedParam().setSuggest(suggestEdit.getText().toString());
		request.getTypedParam().setImei(DeviceUtil.getDeviceId());
		request.getTypedParam().setModel(Build.MODEL);
		// Neither callback touches views; both post a Message with what set to msgResult and leave
		// the UI work to handleMessage.
		request.send(new Callback() {

			@Override
			public void onSuccess(BasePojo obj) {
				final Message msg = new Message();
				msg.what = msgResult;
				msg.arg1 = codeSuccess;
				msg.obj = obj;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(Exception ex) {
				// No obj is attached on failure; the exception text goes only to CrashLogger.
				final Message msg = new Message();
				msg.what = msgResult;
				msg.arg1 = codeServerDown;
				handler.sendMessage(msg);
				CrashLogger.logError("submit suggest server error:" + ex.getMessage());
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case msgResult:
				// The progress dialog from submitSuggest is hidden for either outcome before the
				// toast.
				hideDownloadDialog();
				switch (msg.arg1) {
					case codeSuccess:
						showToast(0, MainApp.getInstance().getResources().getString(R.string.state_send_message_success));
						// Only a successful send closes the page; after a server failure the typed
						// text stays for another try.
						finish();
						break;
					case codeServerDown:
						showToast(1, MainApp.getInstance().getResources().getString(R.string.state_server_is_down));
						break;
				}
				break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.first_mixed_btn:
				finish();
				break;
			// The second header button and the layout's submit button share the same submit path.
			case R.id.second_mixed_btn:
			case R.id.submit_button:
				submitSuggest();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Serializable type = getIntent().getSerializableExtra("submit_type");
		// A missing extra counts as 1, which selects suggestion mode; any other Integer selects
		// request mode with its own title and hint. A present extra must be an Integer for the
		// cast.
		boolean isSuggest = (type == null ? 1 : (Integer)type) == 1;
		if (isSuggest) {
			setupPageLayout(getString(R.string.page_title_suggest), R.layout.main_suggest,
					new int[] {R.drawable.go_back_icon, R.drawable.send_icon});
		} else {
			setupPageLayout(getString(R.string.page_title_reqmore), R.layout.main_suggest,
					new int[] {R.drawable.go_back_icon, R.drawable.send_icon});
		}

		suggestEdit = (EditText) findViewById(R.id.suggest_edit);
		emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.email_edit);

		submitButton = (Button) findViewById(R.id.submit_button);
		submitButton.setOnClickListener(this);
		suggestEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				int curNum = text.length();
				// Mirrors the first check in submitSuggest: "  abcd " trims to 4 characters and
				// keeps the button disabled, while "abcde" enables it.
				submitButton.setEnabled(curNum >= 5);
			}
		});
		if (!isSuggest) {
			suggestEdit.setHint(getString(R.string.suggest_require_hint));
		}

		app = MainApp.getInstance();
	}
}
