/*
 * Shows the forum as a web layer filtered by post type, with the types offered in a popup under
 * the navigation bar. A checked type is stored in selectedType and in the intent's type extra
 * before the layer refreshes. onResume later uses that extra to reload the types from MainApp and
 * reselect the type. setPostTypes fills the popup and chooses the title-bar buttons from the
 * gameId extra. When a post edit ends, the local broadcast either refreshes the current type or
 * switches to the new post's type.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.ui.widget.PostTypePopup;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ForumDetailPage extends BaseActivity {

	private List<PostType> postTypes;
	PostTypePopup filterTabs;
	int selectedType;
	BrowserLayer forumLayer;

	@Override
	protected final void handleLocalBroadcast(Context context, Intent intent) {
		super.handleLocalBroadcast(context, intent);

		String action = intent.getAction();
		if (action.equals("local.POST_EDIT_END_ACTION")) {
			int lastType = intent.getIntExtra("type", 0);
			if (filterTabs != null) {
				// Refreshes directly when the new post's type is already selected; otherwise
				// checkByTag switches the popup to that type.
				if (filterTabs.getSelectedTag() == lastType) {
					forumLayer.refresh();
				} else {
					filterTabs.checkByTag(lastType);
				}
			}
		}
	}

	public final void setPostTypes(List<PostType> postTypes) {
		Serializable extra = getIntent().getSerializableExtra("gameId");
		// A missing gameId counts as -1, so only an explicit 0 drops the post button. The same
		// default is used when opening the editor.
		int gameId = extra == null ? -1 : (Integer) extra;

		if (gameId == 0) {
			setImageBtnResources(new int[] { R.drawable.go_back_icon });
		} else {
			setImageBtnResources(R.drawable.go_back_icon, R.string.control_post);
		}
		this.postTypes = postTypes;
		// The popup is refilled and the stored selectedType is applied again, so the selection
		// carries over to the new list.
		filterTabs.setPostTypes(this.postTypes);
		filterTabs.checkByTag(selectedType);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_title_text:
			filterTabs.toggle();
			break;
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.second_mixed_btn:
			// Posting requires login; a logged-out user gets the login page and no editor.
			if (!MainApp.getInstance().isLoggedIn()) {
				PageLauncher.openLoginPage(this, false);
				return;
			}
			MobclickAgent.onEvent(this, "forum_post");
			// The cast needs postTypes to be an ArrayList. That holds for the list made in
			// onCreate and for any ArrayList passed to setPostTypes.
			ArrayList<PostType> types = (ArrayList<PostType>) postTypes;
			Serializable extra = getIntent().getSerializableExtra("gameId");
			int gameId = extra == null ? -1 : (Integer) extra;

			Intent intent = new Intent(this, PostEditPage.class);
			intent.putExtra("PostTypes", types);
			intent.putExtra("gameId", gameId);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			this.startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		forumLayer = new BrowserLayer(this, "forum");
		forumLayer.setWebPageType(1);
		setupPage(
				MainApp.getInstance().getResources().getString(R.string.popwin_all),
				forumLayer,
				new int[] { R.drawable.go_back_icon });

		postTypes = new ArrayList<PostType>();
		filterTabs = new PostTypePopup(this, getNavigateBar(), 10);
		filterTabs.setPostTypes(postTypes);
		// selectedType is still 0 here. The checked listener is registered below, after this first
		// check, so this call cannot reach it.
		filterTabs.checkByTag(selectedType);
		attachPage();
		filterTabs.setCheckedListener(new OnCheckedChangeListener() {

			@Override
			public final void onCheckedChanged(CompoundButton btn, boolean checked) {
				int type = (Integer) btn.getTag();
				// Checking the already selected type again does nothing, so there is no duplicate
				// refresh or analytics event.
				if (type != selectedType) {
					selectedType = type;
					setTitle(btn.getText().toString());
					selectTitle();
					// Written into the intent so onResume can restore this type.
					getIntent().putExtra("type", type);
					forumLayer.refresh();

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("type", String.valueOf(type));
					MobclickAgent.onEvent(ForumDetailPage.this, "forum_category", params);

					if (filterTabs.isShowing()) {
						filterTabs.toggle();
					}
				}
			}
		});

		filterTabs.setItemClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				ForumDetailPage.this.getTitleView().performClick();
			}
		});

		registerLocalAction("local.POST_EDIT_END_ACTION");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Serializable extra = getIntent().getSerializableExtra("type");
		int type = extra == null ? 0 : (Integer) extra;

		// Type 0 is the start state and is left alone. Any other saved type reloads the list from
		// MainApp and checks that type again.
		if (type != 0) {
			List<PostType> types = MainApp.getInstance().getPostTypes();
			setPostTypes(types);
			filterTabs.checkByTag(type);
		}
	}
}
