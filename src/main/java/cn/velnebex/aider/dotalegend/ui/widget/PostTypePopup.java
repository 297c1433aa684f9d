/*
 * Drop-down panel under an anchor view that offers post types as a grid of single-choice radio
 * buttons. setPostTypes rebuilds the grid; each button carries its type id as a tag and a
 * CheckedListener that enforces single choice and updates selectedName, which getSelectedTag and
 * getSelectedName read back. toggle slides the grid in or out, and the window closes once the
 * slide-out ends. Mode 10 lists every type plus an "all" entry; other modes list only types whose
 * permit flag is false.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;
import cn.velnebex.aider.dotalegend.ui.gridlayout.GridLayout;

import java.util.List;

public final class PostTypePopup {

	private int mode;
	/**
	 * Ids for generated buttons keep rising across rebuilds, so they stay distinct for
	 * CheckedListener's id comparison.
	 */
	private int nextId = 1000;
	private Context context;
	private View anchor;
	private Animation slideIn;
	private Animation slideOut;
	private List<PostType> postTypes;
	private PopupWindow popupWindow;
	private final int maxColumns = 4;
	/**
	 * This field, grid and checkedListener are package-visible so CheckedListener can read and
	 * update them.
	 */
	String selectedName;
	GridLayout grid;
	CompoundButton.OnCheckedChangeListener checkedListener;

	public PostTypePopup(Context context, View anchor, int mode) {
		this.context = context;
		this.anchor = anchor;
		this.mode = mode;
		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		LinearLayout contentLayout = (LinearLayout) inflater.inflate(R.layout.select_poster_type, null);
		grid = (GridLayout) contentLayout.findViewById(R.id.menu_grid);
		// Holds the "all" label until a button is checked.
		selectedName = this.context.getString(R.string.popwin_all);
		final int width = ViewGroup.LayoutParams.MATCH_PARENT;
		final int height = ViewGroup.LayoutParams.MATCH_PARENT;
		popupWindow = new PopupWindow(contentLayout, width, height, false);
		// The window animation is turned off because the grid itself runs the slide animations.
		popupWindow.setAnimationStyle(0);
		slideIn = AnimationUtils.loadAnimation(this.context, R.anim.top_menu_slide_in);
		slideOut = AnimationUtils.loadAnimation(this.context, R.anim.top_menu_slide_out);
		slideOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissal is posted, so it runs after this animation callback returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						popupWindow.dismiss();
					}
				});
			}
		});
	}

	public final void toggle() {
		if (popupWindow.isShowing()) {
			grid.startAnimation(slideOut);
		} else {
			popupWindow.showAsDropDown(anchor, 0, 0);
			grid.startAnimation(slideIn);
		}
	}

	public final void checkByTag(int tag) {
		// A tag of -1 means no preselection; tags are boxed type ids, so findViewWithTag matches
		// an Integer equal to tag.
		if (tag != -1) {
			RadioButton rb = (RadioButton) grid.findViewWithTag(tag);
			if (rb != null) {
				rb.setChecked(true);
			}
		}
	}

	public final void setItemClickListener(View.OnClickListener listener) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			grid.getChildAt(i).setOnClickListener(listener);
		}
		// The listener is also set on the grid and the full-screen content, so taps on empty space
		// reach the same listener as taps on items.
		grid.setOnClickListener(listener);
		popupWindow.getContentView().setOnClickListener(listener);
	}

	public final void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
		checkedListener = listener;
	}

	public final void setPostTypes(List<PostType> postTypes) {
		grid.removeAllViews();
		this.postTypes = postTypes;
		if (this.postTypes != null) {
			int itemCount = 0;
			// In mode 10 an "all" entry with type id 0 is inserted at the front of the caller's
			// own list, unless an entry with that name is already there.
			if (mode == 10) {
				int index = 0;
				while (index < this.postTypes.size()) {
					PostType pt = this.postTypes.get(index);
					if (pt.getTypeName().equals(context.getString(R.string.popwin_all))) {
						break;
					}
					++index;
				}
				if (index >= this.postTypes.size()) {
					PostType pt = new PostType();
					pt.setTypeId(0);
					pt.setTypeName(context.getString(R.string.popwin_all));
					pt.setPermit(true);
					this.postTypes.add(0, pt);
				}
				itemCount = this.postTypes.size();
			} else {
				// Other modes count only types whose permit flag is false, matching the skip in
				// the build loop below.
				for (PostType p : this.postTypes) {
					if (!p.isPermit()) {
						itemCount += 1;
					}
				}
			}
			// At most maxColumns columns; fewer items use fewer columns in the spacing sum.
			final int columnCount = itemCount < maxColumns ? itemCount : maxColumns;
			// Horizontal space taken by the side paddings and the gaps between columns
		    float spacing = context.getResources().getDimension(
		    		R.dimen.select_type_left_right_padding_offset) * 2;
		    spacing += context.getResources().getDimension(
		    		R.dimen.select_type_right_margin_offset) * (columnCount - 1);
			// The width is always divided by maxColumns, so a short row keeps full-size items; for
			// example, 1080 px minus 80 px of spacing gives items 250 px wide, and heightRatio
			// makes them 113 px tall.
			final int itemWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels - spacing) / maxColumns);
			float heightRatio = 0.4520548f;
			int index = 0;
			for (int i = 0; i < this.postTypes.size(); i++) {
				PostType type = this.postTypes.get(i);
				if (mode != 10 && type.isPermit()) {
					continue;
				}
				final CheckedListener listener = new CheckedListener(this);
				RadioButton rb = new RadioButton(context);
				rb.setButtonDrawable(android.R.color.transparent);
				rb.setGravity(Gravity.CENTER);
				rb.setTextColor(context.getResources().getColor(R.color.black));
				rb.setBackgroundResource(R.drawable.pop_menu_item_bg_selector);
				rb.setPadding(5, 0, 5, 0);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						context.getResources().getDimension(R.dimen.common_title_text_size));
				rb.setSingleLine();
				rb.setMaxEms(8);
				rb.setText(type.getTypeName());
				rb.setId(nextId++);
				rb.setTag(type.getTypeId());
				rb.setOnCheckedChangeListener(listener);
				GridLayout.LayoutParams params = new GridLayout.LayoutParams();
				params.height = (int) (itemWidth * heightRatio);
				params.width = itemWidth;
				int rightMargin = (int) context.getResources().getDimension(R.dimen.select_type_right_margin_offset);
				int bottomMargin = (int) context.getResources().getDimension(R.dimen.select_type_bottom_margin_offset);
				// Items in the last row get no bottom margin: with 6 items in 4 columns, (5/4)*4 =
				// 4, so indices 4 and 5 drop it.
				if (itemCount < columnCount || index >= ((itemCount - 1) / columnCount) * columnCount) {
					params.setMargins(0, 0, rightMargin, 0);
				} else {
					params.setMargins(0, 0, rightMargin, bottomMargin);
				}
				rb.setLayoutParams(params);
				grid.addView(rb);
				// Counts only the buttons actually added, so the last-row test matches positions
				// in the grid.
				index++;
			}
		}
	}

	public final boolean isShowing() {
		return popupWindow.isShowing();
	}

	public final void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public final String getSelectedName() {
		return selectedName;
	}

	public final int getSelectedTag() {
		int selectedTag = 0;
		// Returns the checked button's type id, or 0 when none is checked, which is also the id of
		// the inserted "all" entry.
		for (int i = 0; i < grid.getChildCount(); i++) {
			RadioButton rb = (RadioButton) grid.getChildAt(i);
			if (rb.isChecked()) {
				selectedTag = (Integer) rb.getTag();
				break;
			}
		}
		return selectedTag;
	}
}
