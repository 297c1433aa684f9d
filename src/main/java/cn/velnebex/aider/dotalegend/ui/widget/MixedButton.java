package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;

/**
 * 图文都有的按钮
 *
 */
public class MixedButton extends RelativeLayout {

    private View activeView;
    private ImageView imageView;
    private TextView textView;

    public MixedButton(Context context) {
        this(context, null);
    }

    public MixedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the children that setButtonRes, setTextColor and setTextSize use; the
        // one-argument constructor comes through here too.
        LayoutInflater.from(context).inflate(R.layout.widget_mixed_button, this, true);
        imageView = (ImageView) findViewById(R.id.mix_img_view);
        textView = (TextView) findViewById(R.id.mix_txt_view);
    }

    /**
     * 设置资源来启用显的view
     *
     * @param res
     */
    public void setButtonRes(int res) {
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        // A string resource shows the text view. Any other resource type is loaded as a drawable
        // into the image view.
        if ("string".equals(getContext().getResources().getResourceTypeName(res))) {
            textView.setText(getContext().getString(res));
            activeView = textView;
        } else {
            imageView.setClickable(true);
            // A tap on the image goes to the layout's listener until setOnClickListener gives the
            // image its own.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callOnClick();
                }
            });
            imageView.setImageDrawable(getResources().getDrawable(res));
            activeView = imageView;
        }
        // The visible child takes this layout's id.
        activeView.setId(getId());
        this.setVisibility(View.VISIBLE);
        activeView.setVisibility(View.VISIBLE);
    }

    /**
     * 设置文字中显示的颜色值
     *
     * @param color
     */
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * 设置文字中显示的字号大小
     *
     * @param size
     */
    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // A listener set before setButtonRes is set only on the layout, because activeView is still
        // null then; setButtonRes hands the image's taps on to it.
        if (activeView != null) {
            activeView.setOnClickListener(l);
        }
    }
}
