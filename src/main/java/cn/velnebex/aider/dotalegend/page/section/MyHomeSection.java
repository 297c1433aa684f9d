/*
 * Profile section inflated from `item_myhome` through `BaseView`. It routes its buttons' clicks to
 * `onClick`, which records an analytics event and opens the matching page; the message and praise
 * buttons also broadcast a local read action. Four red-dot views are shown and hidden by callers
 * and can be queried together. `refreshUserInfo` fills the name and id and starts an async
 * head-image load whose result comes back through `handleMessage`.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.page.CommentHubPage;
import cn.velnebex.aider.dotalegend.page.MyEditPage;
import cn.velnebex.aider.dotalegend.page.PosterHubPage;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.util.ImageLoader;

import com.umeng.analytics.MobclickAgent;

public class MyHomeSection extends BaseView {

	private View posterRedDot;
	private View commentRedDot;
	private View msgRedDot;
	private View praiseRedDot;

	private final int defaultType = 0;
	private final int secondaryType = 1;

	public MyHomeSection(Context context) {
		super(context, R.layout.item_myhome);
		initViews();
	}

	public MyHomeSection(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.item_myhome);
		initViews();
	}

	public MyHomeSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, R.layout.item_myhome);
		initViews();
	}

	/**
	 * This view is the click listener for every button, so each id here needs a case in `onClick`.
	 */
	private void initViews() {
		findViewById(R.id.edit_info_btn).setOnClickListener(this);
		findViewById(R.id.poster_btn).setOnClickListener(this);
		findViewById(R.id.comment_btn).setOnClickListener(this);
		findViewById(R.id.favorite_btn).setOnClickListener(this);
		findViewById(R.id.head_image_view).setOnClickListener(this);
		findViewById(R.id.praise_btn).setOnClickListener(this);
		findViewById(R.id.msg_btn).setOnClickListener(this);

		posterRedDot = findViewById(R.id.poster_redot);
		commentRedDot = findViewById(R.id.comment_redot);
		msgRedDot = findViewById(R.id.msg_redot);
		praiseRedDot = findViewById(R.id.praise_redot);
	}

	@Override
	public final void onFirstShow() {
		// When nobody is logged in, the name, id and head views keep their layout defaults.
		if (MainApp.getInstance().isLoggedIn()) {
			refreshUserInfo();
		}
	}

	public final void showPosterDot() {
		posterRedDot.setVisibility(View.VISIBLE);
	}

	public final void showCommentDot() {
		commentRedDot.setVisibility(View.VISIBLE);
	}

	public final void showMsgDot() {
		msgRedDot.setVisibility(View.VISIBLE);
	}

	public final void showPraiseDot() {
		praiseRedDot.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// For `what` 1, a non-null `Bitmap` in `obj` replaces the head image, and a null `obj`
		// leaves the default icon set by `refreshUserInfo`.
		switch (msg.what) {
		case 0:
			StorageTarget target = (StorageTarget) msg.obj;
			new StringBuilder("file(").append(target.path).append(
					") not exist on local storage");
			break;
		case 1:
			if (msg.obj != null) {
				((ImageView) findViewById(R.id.head_image_view))
						.setImageBitmap((Bitmap) msg.obj);
			}
			break;
		default:
			break;
		}
		return false;
	}

	public final void hidePosterDot() {
		posterRedDot.setVisibility(View.GONE);
	}

	public final void hideCommentDot() {
		commentRedDot.setVisibility(View.GONE);
	}

	public final void hideMsgDot() {
		msgRedDot.setVisibility(View.GONE);
	}

	public final void hidePraiseDot() {
		praiseRedDot.setVisibility(View.GONE);
	}

	/**
	 * True only when all four dots are `GONE`; a dot made `INVISIBLE` elsewhere counts as shown.
	 */
	public final boolean allDotsHidden() {
		return (posterRedDot.getVisibility() == View.GONE
				&& commentRedDot.getVisibility() == View.GONE
				&& msgRedDot.getVisibility() == View.GONE && praiseRedDot
				.getVisibility() == View.GONE);
	}

	/**
	 * Needs a logged-in user, because getAccount() is read without a null check. onFirstShow guards
	 * the call with isLoggedIn().
	 */
	public final void refreshUserInfo() {
		AccountInfo user = MainApp.getInstance().getAccount();

		((TextView) findViewById(R.id.nickname_text)).setText(user.nickName);
		((TextView) findViewById(R.id.user_id_text)).setText("（ID："
				+ user.uid + "）");

		((ImageView) findViewById(R.id.head_image_view))
				.setImageResource(R.drawable.default_head_icon);
		// The default icon is set first so the previous image does not stay visible while this
		// load runs; the bitmap arrives later via `messageHandler`.
		ImageLoader.loadImageAsync(user.uid, user.headIcon, messageHandler);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the head image falls through to the same edit page as the edit button.
		case R.id.head_image_view:
		case R.id.edit_info_btn: {
			MobclickAgent.onEvent(getContext(), "user_modify");
			Context context = getContext();
			Intent intent = new Intent(context, MyEditPage.class);
			// Each started page opens without a transition animation.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;
		}
		case R.id.favorite_btn:
			MobclickAgent.onEvent(getContext(), "user_collect");
			PageLauncher.openMyCollect(getContext());
			break;
		case R.id.msg_btn:
			MobclickAgent.onEvent(getContext(), "user_message");
			PageLauncher.openWebApp(getContext(), MainApp.getInstance()
					.getResources().getString(R.string.page_title_msg),
					false, "my-notice");
			// Sent after the notice page is opened, through the process-local broadcast manager
			// only.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
					new Intent("local.NEW_CUSTOM_READ_ACTION"));
			break;
		case R.id.praise_btn:
			MobclickAgent.onEvent(getContext(), "user_like");
			PageLauncher.openWebApp(getContext(),
					MainApp.getInstance().getResources()
							.getString(R.string.page_title_praise), false,
					"my-votes");

			// Same pattern as the message button, with the praise read action.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
					new Intent("local.NEW_PRAISE_READ_ACTION"));
			break;
		case R.id.comment_btn: {
			MobclickAgent.onEvent(getContext(), "user_comment");
			Context context = getContext();
			Intent intent = new Intent(context, CommentHubPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;
		}
		case R.id.poster_btn: {
			MobclickAgent.onEvent(getContext(), "user_posts");
			Context context = getContext();
			Intent intent = new Intent(context, PosterHubPage.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

}
