/*
 * Shows a swipeable guide with one page per image in the user_guide_images array. The pages are
 * built once in onCreate and handed to GuidePageAdapter. Only the last page reveals the explore
 * layout, and its button opens the index page with a slide animation and finishes the guide.
 */
package cn.velnebex.aider.dotalegend.page;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;

import java.util.ArrayList;

public class UserGuidePage extends Activity implements View.OnClickListener {

	private ArrayList<View> guideViews;

	/**
	 * Every page view is inflated up front, so the adapter never inflates; an empty array yields
	 * no pages and no explore button.
	 */
	private void initGuideViews() {
		guideViews = new ArrayList<View>();

		final LayoutInflater inflater = getLayoutInflater();
		final TypedArray imageArr = getResources().obtainTypedArray(R.array.user_guide_images);
		final int count = imageArr.length();
		for (int i = 0; i < count; i++) {
			View guideView = inflater.inflate(R.layout.user_guide_item, null);
			ImageView imageView = (ImageView)guideView.findViewById(R.id.image);
			imageView.setImageDrawable(imageArr.getDrawable(i));

			// With 4 images this matches i == 3, the final page only.
			if (i == count - 1) {
				Button exploreBtn = (Button)guideView.findViewById(R.id.expore_btn);
				exploreBtn.setOnClickListener(this);

				View exploreLayout = guideView.findViewById(R.id.expore_layout);
				exploreLayout.setVisibility(View.VISIBLE);
			}

			guideViews.add(guideView);
		}
		// The TypedArray is released once all of its drawables have been read.
		imageArr.recycle();
	}

	@Override
	public void onClick(View v) {
		PageLauncher.openIndex(this, 0, false);

		overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViewPager viewPager = new ViewPager(this);
		setContentView(viewPager);

		initGuideViews();
		viewPager.setAdapter(new GuidePageAdapter(guideViews));
	}

	/**
	 * Serves the prebuilt views by position, and each view doubles as its own page key.
	 */
	protected class GuidePageAdapter extends PagerAdapter {

		private ArrayList<View> views;

		public GuidePageAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returning the view itself as the key is what lets isViewFromObject compare by
			// identity.
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
