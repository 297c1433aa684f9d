/*
 * Shows a small overlay toast near the bottom of the screen with the given message and one
 * promotional line picked at random from a string array. show adds it to the window manager, and
 * after 3000 ms fadeOut lowers the window alpha from 1 to 0 over 1200 ms and removes the view when
 * the animation ends. Tapping the promotional line logs an event and opens an index page for a
 * subcategory derived from the picked line's position.
 */
package cn.velnebex.aider.dotalegend.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;

import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class FinishToast extends LinearLayout {

	private WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	private WindowManager.LayoutParams layoutParams;
	private TextView adText;

	public FinishToast(Context context,String msg) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.window_friend_toast, this);
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layoutParams = new WindowManager.LayoutParams();
        // The overlay takes no key focus and lets touches outside it pass to the windows behind.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // Copies the WRAP_CONTENT size set on the view just above, so the window fits its content;
        // with bottom gravity, y = 100 lifts it 100 px above the bottom edge.
        layoutParams.width = getLayoutParams().width;
        layoutParams.height = getLayoutParams().height;
        layoutParams.x = 0;
        layoutParams.y = 100;

		
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_toast));
        int padding= getResources().getDimensionPixelOffset(R.dimen.common_child_offset);
        setPadding(padding, padding,padding, padding);
        
        TextView resultText = (TextView) findViewById(R.id.result_text);
        resultText.setText(msg);
        
        
        adText=(TextView) findViewById(R.id.ad_text);
        Random random=new Random();
        String[] texts = getResources().getStringArray(R.array.friend_toast_ads);
        // The remainder can be negative, so abs keeps the index in range: nextInt -7 with three
        // texts gives -1, which becomes index 1. The array must not be empty, because % by zero
        // throws.
        final int index= Math.abs(random.nextInt() % texts.length);
        adText.setText(texts[index]);
        
        adText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Indexes 0 and 1 map to themselves and any later index maps to 3; for example
				// index 2 opens subcategory 3.
				int subCateId=index>1?3:index;
				MobclickAgent.onEvent(FinishToast.this.getContext(), "speed_ad",String.valueOf(subCateId));
				PageLauncher.openIndex(FinishToast.this.getContext(), subCateId,true);
			}
		});
		
	}
	

	/**
	 * 显示窗口
	 */
	public final void show() {		        
        windowManager.addView(this, layoutParams);
        // postDelayed runs the fade on this view's handler 3000 ms after the add.
        this.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fadeOut();
			}
		}, 3000);
		
	}

	public final void fadeOut(){
		// The animation changes nothing on the view itself; applyTransformation serves as a
		// per-frame callback that lowers the window alpha, for example to 0.75 at interpolatedTime
		// 0.25.
		Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                // 透明度随动画进度从 1 降到 0
            	layoutParams.alpha = 1 - interpolatedTime;
                try {
                	windowManager.updateViewLayout(FinishToast.this, layoutParams);
                } catch (Exception ignored) {
                }
            }
        };
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is removed only once the fade has finished.
                windowManager.removeView(FinishToast.this);
                destroyDrawingCache();
            }
        });
        anim.setDuration(1200);

        // Starting the animation on adText is what drives the frames, but the whole window fades,
        // not just the text.
        adText.startAnimation(anim);
	}
	
}
