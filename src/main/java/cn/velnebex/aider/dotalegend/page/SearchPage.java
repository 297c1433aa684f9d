/*
 * Builds a search screen where the user types a query, picks one of two search types from a popup
 * radio list, and sees results in an embedded browser layer. onCreate wires the views, loads
 * recent history into HistoryAdapter, and sets searchType and the checked radio from the
 * "selectType" intent extra. The search button and history buttons both end in doSearch. doSearch
 * stores new (type, text) pairs, hides the history grid, shows the result layer, writes "keyword"
 * and "type" extras into the activity's own intent and then refreshes the layer. searchType is
 * shared state: radio changes and history clicks write it, and doSearch reads it.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.db.account.SearchHistoryDao;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PostInfo;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchPage extends BaseActivity {
	private EditText searchEdit;
	private GridView historyGrid;
	private InputMethodManager inputMethodManager;
	
	
	private BrowserLayer resultLayer;
	private SearchHistoryDao historyDao;
			
	
	ImageButton clearButton;
	PopupWindow popupWindow;
	TextView dropSelectText;
	/**
	 * Starts as the "selectType" extra or 1, becomes 1 or 2 when a radio is chosen, and takes the
	 * stored type when a history item is clicked.
	 */
	int searchType;
	
	/**
	 * 将type绑定到RadioButton id
	 */
	private static int radioIdForType(Integer type) {
		Integer[] types = new Integer[]{
				1,
				2
		};
		
		int[] radios = new int[] { 
				R.id.guide_radio,
				R.id.poster_radio 
		};
		
		// types and radios are parallel arrays, so the type's index picks the radio. For example 2
		// gives index 1 and poster_radio, while any value not listed, such as 5 or null, gives -1
		// and falls back to guide_radio.
		int index = Arrays.asList(types).indexOf(type);
		if(index < 0) {
			return R.id.guide_radio;
		}
		else {
			return radios[index];
		}
	}
	
	/**
	 * Shows each history PostInfo as a Button. Every button shares one listener and finds its item
	 * through the position string stored in its tag.
	 */
	final class HistoryAdapter extends BaseAdapter {
		private View.OnClickListener itemClickListener;
		private LayoutInflater inflater;
		private ArrayList<PostInfo> items;

		public HistoryAdapter(Context context, ArrayList<PostInfo> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
			itemClickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The tag is the position written in getView. The click fills the box, puts
					// the cursor at the end, restores the item's type and radio, then searches.
					PostInfo theItem = items.get(Integer.parseInt((String)v.getTag()));
					
					searchEdit.setText(theItem.title);
					searchEdit.setSelection(theItem.title.length());
					
					MobclickAgent.onEvent(SearchPage.this, "search_history");
						
					searchType = theItem.type;
					//check the relative radio button
					((RadioGroup)(popupWindow.getContentView())).check(radioIdForType(searchType));
						
					doSearch(theItem.title);
				}
			};			
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null only for an empty list or position -1; other out-of-range positions
			// throw from ArrayList.get.
			return items.size() == 0 || position == -1 ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup group) {
			Button btItem;
			View convert;
			// Recycled views are reused. New ones are inflated against historyGrid without
			// attaching, so they get grid layout params; the cast below relies on the layout root
			// being a Button.
			if(view == null) {
				convert = inflater.inflate(R.layout.item_search_history, historyGrid, false);
			}
			else {
				convert = view;
			}
			btItem = (Button)convert;
			btItem.setText(items.get(position).title);
			btItem.setTag(String.valueOf(position));
			btItem.setOnClickListener(itemClickListener);
			return convert;
		}
	}

	public final void doSearch(String text) {
		// Empty text only shows a toast: nothing is saved and the result layer is left as it is.
		if (TextUtils.isEmpty(text)) {
			showToast(1, MainApp.getInstance().getResources().getString(R.string.error_search_content_null));
		} else {
			int type = searchType;
			
			// History is deduplicated on the pair, so the same text under the other type is stored
			// as a separate entry.
			if(!historyDao.exists(type, text)) {
				PostInfo item = new PostInfo(type, text);
				historyDao.insert(item);
			}
			
			if(historyGrid.getVisibility() != View.GONE) {
				historyGrid.setVisibility(View.GONE);
			}
			
			if (resultLayer.getVisibility() != View.VISIBLE) {
				resultLayer.setVisibility(View.VISIBLE);
			}
			
			// If encoding fails, the error is logged and the search still runs with whatever
			// "keyword" extra the intent already held.
			try {
				getIntent().putExtra("keyword", URLEncoder.encode(text, "utf-8"));
			}
			catch(UnsupportedEncodingException e) {
				CrashLogger.logError("keyword(" + text + ") encode error!");
			}
			getIntent().putExtra("type", searchType);
			resultLayer.refresh();
			
			// Keeps the keyboard hidden and the window resizing while results are shown.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.clear_btn:
				MobclickAgent.onEvent(this, "search_clear");
				searchEdit.setText("");
				break;
			case R.id.search_btn:
				// 取消输入
				inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				MobclickAgent.onEvent(this, "search_button");
				// Trimming makes spaces-only input count as empty, so it hits the toast branch.
				doSearch(searchEdit.getEditableText().toString().trim());
				break;
			case R.id.first_mixed_btn:
				finish();
				break;
			case R.id.drop_select_text:
			case R.id.drop_select_arrow:
				// Tapping the label or arrow toggles the popup. The negative dip offsets pull it
				// left and up from its default spot below the label.
				if(popupWindow.isShowing()) {
					popupWindow.dismiss();					
				}
				else {
					popupWindow.showAsDropDown(dropSelectText, DisplayUtil.dipToPx(this, -9), DisplayUtil.dipToPx(this, -37));
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupPageLayout(MainApp.getInstance().getResources()
				.getString(R.string.page_title_search), R.layout.main_search, new int[] { R.drawable.go_back_icon });

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		clearButton = (ImageButton)findViewById(R.id.clear_btn);
		resultLayer = (BrowserLayer)findViewById(R.id.search_layer);
		dropSelectText = (TextView)findViewById(R.id.drop_select_text);

		historyDao = MainApp.getInstance().getDbHelper().getSearchHistoryDao();
		ArrayList<PostInfo> dbItems = historyDao.getRecent();
		
		historyGrid = (GridView)findViewById(R.id.history_gridview);
		// Screens that DeviceUtil reports as at least 720 wide get four columns; otherwise the
		// layout's column count stays.
		if(DeviceUtil.getScreenWidth(this) >= 720) {
			historyGrid.setNumColumns(4);
		}
		historyGrid.setAdapter(new HistoryAdapter(this, dbItems));
		
		clearButton.setOnClickListener(this);
		findViewById(R.id.search_btn).setOnClickListener(this);
		dropSelectText.setOnClickListener(this);
		findViewById(R.id.drop_select_arrow).setOnClickListener(this);
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// The clear button hides when the text is empty and reappears on the first
				// character.
				if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				} else if (clearButton.getVisibility() == View.GONE) {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					MobclickAgent.onEvent(SearchPage.this, "search_input");
				}
			}
		});


		RadioGroup rg = (RadioGroup) getLayoutInflater().inflate(R.layout.select_search_type, null);
		Serializable type = getIntent().getSerializableExtra("selectType");
		
		// A missing extra defaults to type 1; a non-Integer extra would fail the cast.
		searchType = type == null ? 1 : (Integer)type;
		int radioId = radioIdForType(searchType);
		
		rg.check(radioId);
		// Copies the checked radio's text so the label matches the starting type.
		dropSelectText.setText(((RadioButton)rg.findViewById(radioId)).getText());
		
		// Made focusable and given a background drawable so a touch outside can dismiss it.
		popupWindow = new PopupWindow(rg, DisplayUtil.dipToPx(this, 95), DisplayUtil.dipToPx(this, 100.5f), true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setOutsideTouchable(true);
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				popupWindow.dismiss();
				
				Integer[] radioIds = new Integer[]{
						R.id.guide_radio,
						R.id.poster_radio
				};
				
				int[] searchTypes = new int[] { 
						1,
						2
				};
				
				// Reverses radioIdForType: the checked id's index in radioIds picks the type, and
				// an unknown id gives 1.
				searchType = Arrays.asList(radioIds).indexOf(checkedId) >= 0 ? 
						searchTypes[Arrays.asList(radioIds).indexOf(checkedId)]
								: 1;
				dropSelectText.setText(((RadioButton)group.findViewById(checkedId)).getText());
				
				HashMap<String, String> map = new HashMap<String, String>();
				// The analytics label is "posts" for type 2 and "news" for anything else.
				if(searchType == 2) {
					map.put("type", "posts");		
				} else {
					map.put("type", "news");
				}
				MobclickAgent.onEvent(SearchPage.this, "search_type", map);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers an onCreate that stopped before the popup was built; dismissing
		// keeps the popup from outliving its window.
		if(popupWindow != null) {
			popupWindow.dismiss();
		}
	}

}
