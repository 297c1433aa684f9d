/*
 * Draws widgets built without XML into bitmaps and checks what they render or report.
 * ScaleRadioButton's red dot appears and vanishes with setRedDotStyle, a MixedButton passes its
 * inner child's click to its own listener, a RoundedImgView draws its colour, and an
 * EmailAutoCompleteTextView accepts a multi-part address. hasColor does the pixel search for every
 * drawing check.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.velnebex.aider.dotalegend.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScaleRadioButtonTest {

    // The "me" tab shows its red dot only while a dot style is set.
    @Test
    public void redDotFollowsStyle() {
        Context context = RuntimeEnvironment.getApplication();
        ScaleRadioButton tab = new ScaleRadioButton(context);
        tab.setText("Me");
        tab.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 120, 60);
        // The dot counts as shown when any single pixel exactly matches this resource colour.
        int red = context.getResources().getColor(R.color.red);

        assertFalse(hasColor(tab, red));
        tab.setRedDotStyle(1);
        assertTrue(hasColor(tab, red));
        tab.setRedDotStyle(0);
        assertFalse(hasColor(tab, red));
    }

    // Widgets made in code: a top-bar button whose listener came first, a round image of a plain
    // colour, and an address field given a dotted, hyphenated address.
    @Test
    public void widgetsMadeInCodeWork() {
        Context context = RuntimeEnvironment.getApplication();
        MixedButton button = new MixedButton(context);
        View[] clicked = new View[1];
        button.setOnClickListener(v -> clicked[0] = v);
        // The listener is set before setButtonRes. A click on child 0 must still reach it, and it
        // must receive the MixedButton itself as the view.
        button.setButtonRes(R.drawable.go_back_icon);
        button.getChildAt(0).performClick();
        assertSame(button, clicked[0]);

        RoundedImgView round = new RoundedImgView(context);
        round.setImageDrawable(new ColorDrawable(Color.BLUE));
        round.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        round.layout(0, 0, 60, 60);
        assertTrue(hasColor(round, Color.BLUE));

        EmailAutoCompleteTextView email = new EmailAutoCompleteTextView(context);
        email.setText("first.last@mail.example-site.com");
        assertFalse(email.isEmailInvalid());
    }

    /**
     * Draws the view at its laid-out size into an ARGB_8888 bitmap, then scans every pixel for an
     * exact match and returns on the first hit. The view must be laid out first, because a width
     * of 0 makes createBitmap throw.
     */
    private static boolean hasColor(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
