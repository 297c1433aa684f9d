/*
 * Dialog that pages through a poster's tag images in a ViewFlow with a circle indicator.
 * showForPoster shows the dialog, then either serves the list from an in-memory cache keyed by
 * poster id or requests it. Success and failure both post message 1 to the handler, and its
 * showPosters call fills the adapter or shows a failure text. Built views are tagged with the
 * current poster id so recycled pages from another poster are rebuilt.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.image.ImageLoader;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.ImageInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.PagedListPojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.TagImageListRequest;
import cn.velnebex.aider.dotalegend.ui.viewflow.CircleFlowIndicator;
import cn.velnebex.aider.dotalegend.ui.viewflow.ViewFlow;
import cn.velnebex.aider.dotalegend.ui.widget.DetectImageView;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * show views in viewFlow
 */
public final class TagImageDialog extends LayoutDialog implements Handler.Callback, View.OnClickListener {
	private TextView loadingText;
	private final Handler handler = new Handler(this);

	private ViewFlow viewFlow;
	private CircleFlowIndicator indicator;

	private final int mode;
	private long posterId;
	private long primaryId;
	private final int gameId;
	private int screenWidth;
	private View.OnClickListener dismissListener;
	/**
	 * Lists per poster id, kept for the dialog's lifetime with no eviction, so reopening a poster
	 * skips the request.
	 */
	private HashMap<Long, List<ImageInfo>> listCache;

	private ImageAdapter adapter;
	/**
	 * Page to open on, passed to setAdapter in showPosters.
	 */
	private int position;

	public TagImageDialog(Context context, long primaryId, int gameId) {
		super(context, R.layout.dialog_view_tagimage, true);
		mode = 1;
		// 实现透明背景
		Window window = getWindow();
		window.setBackgroundDrawableResource(R.color.common_transparent_black_bg_color);
		// The context must be an Activity, because it is cast for the screen-width lookup whose
		// result becomes the image load width.
		screenWidth = DeviceUtil.getScreenWidth((Activity) context);
		listCache = new HashMap<Long, List<ImageInfo>>();
		this.primaryId = primaryId;
		this.gameId = gameId;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			showPosters();
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			// Close hides rather than dismisses, keeping the views, adapter and cache for the next
			// showForPoster; tapping an image dismisses instead.
			hide();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewFlow = (ViewFlow) findViewById(R.id.main_viewflow);
		indicator = (CircleFlowIndicator) findViewById(R.id.bottom_indicator);
		loadingText = (TextView) findViewById(R.id.loading_text);
		findViewById(R.id.close_btn).setOnClickListener(this);
		dismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		adapter = new ImageAdapter();
	}

	public final void showForPoster(int type, final long posterId, int pos) {
		// show must come first: on first use it triggers onCreate, which finds loadingText and
		// creates the adapter used below.
		super.show();
		if (loadingText != null) {
			loadingText.setText(getContext().getText(R.string.xlistview_header_hint_loading));
			loadingText.setVisibility(View.VISIBLE);
			// Switching poster empties the adapter and reattaches it so the previous poster's
			// images disappear while the new list loads; reopening the same poster keeps its
			// pages.
			if (this.posterId != posterId) {
				int oldSize = adapter.items.size();
				adapter.items.clear();
				if (oldSize > 0) {
					adapter.notifyDataSetChanged();
				}
				viewFlow.setAdapter(adapter);
			}
		}
		// Assigned after the comparison above, which needs the previous poster id.
		this.position = pos;
		this.posterId = posterId;
		if (listCache.containsKey(this.posterId)) {// 已有缓存
			showPosters();
			return;
		}
		TagImageListRequest request = new TagImageListRequest();
		request.getRequestParam()
				.setGameId(gameId).setPosterId(this.posterId).setPrimaryId(primaryId).setType(type);
		request.send(new cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback<PagedListPojo<ImageInfo>>() {
			@Override
			public final void onSuccess(BasePojo result) {
				@SuppressWarnings("unchecked")
				PagedListPojo<ImageInfo> pojo = (PagedListPojo<ImageInfo>) result;
				// Cached under the poster asked for, which may no longer be the one on show.
				if (pojo != null && pojo.list != null) {
					listCache.put(posterId, pojo.list);
				}
				// Posted even when the result holds no list, so showPosters can show the failure
				// text.
				handler.sendEmptyMessage(1);
			}

			@Override
			public final void onFailure(Exception e) {
				handler.sendEmptyMessage(1);
			}
		});
	}

	private void showPosters() {
		List<ImageInfo> list = listCache.get(posterId);
		// A missing or empty list counts as a failure and leaves the loading text visible with the
		// failure message.
		if (list == null || list.size() == 0) {
			loadingText.setText(getContext().getString(R.string.data_load_failed));
		} else {
			loadingText.setVisibility(View.GONE);
			// show image list
			adapter.items.clear();
			for (ImageInfo image : list) {
				adapter.items.add(image);
			}
			// Example: pos 2 with five images opens the flow on the third image.
			viewFlow.setAdapter(adapter, position);
			viewFlow.setFlowIndicator(indicator);
		}
	}

	final class ImageAdapter extends BaseAdapter {
		public List<ImageInfo> items = new ArrayList<ImageInfo>();

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public final long getItemId(int pos) {
			return pos;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rebuilds when there is no view or the recycled view was made for another poster id;
			// a view already made for the current poster is returned as is, without reloading.
			if (v == null || ((Long) v.getTag()).longValue() != posterId) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.item_view_tagimg, null);
				ImageInfo image = (ImageInfo) getItem(position);
				if (image == null) {
					v = null;
				} else {
					ImageLoader loader = ImageLoader.getInstance();
					final ProgressBar progress = (ProgressBar) v.findViewById(R.id.loading_progress);
					final DetectImageView imageView = (DetectImageView) v.findViewById(R.id.main_image);
					imageView.setOnClickListener(dismissListener);
					v.setOnClickListener(dismissListener);
					imageView.setImageChangeListener(new DetectImageView.OnImageChangeListener() {
						@Override
						public final void onImageChanged() {
							progress.setVisibility(View.GONE);
						}
					});
					loader.display(image.imgUrl, imageView, screenWidth);
				}
				// The tag records the poster id this view was built for, which the check above
				// compares.
				v.setTag(posterId);
			}
			return v;
		}
	}
}
