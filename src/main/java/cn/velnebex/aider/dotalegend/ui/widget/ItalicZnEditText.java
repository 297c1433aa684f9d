/*
 * Shows a monospace typeface while the field is empty and the normal default typeface once it
 * holds text, switching back when it is cleared again. Both constructors set up the two typefaces
 * and attach one text watcher that makes every switch after each edit.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 能自动在等宽字体和正常字体之间切换的EditText
 */
public class ItalicZnEditText extends EditText {
    /**
     * Typeface used while the field is empty; it is also set before any text arrives.
     */
    private Typeface monospaceTypeface;
    /**
     * Typeface used while the field holds at least one character.
     */
    private Typeface normalTypeface;

    /**
     * Runs initTypeface, so a field inflated from layout starts in monospace.
     */
    public ItalicZnEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public ItalicZnEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    /**
     * Must run once per instance, since each call adds another watcher.
     */
    private void initTypeface() {
        this.normalTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        this.monospaceTypeface = Typeface.MONOSPACE;
        // Starts in monospace because a new field is empty.
        this.setTypeface(this.monospaceTypeface);
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                // Switches only when the current typeface is still the monospace one, so later
                // keystrokes in a non-empty field do not set the typeface again.
                if ((s.length() > 0)
                        && (ItalicZnEditText.this.getTypeface() != null)
                        && ItalicZnEditText.this.getTypeface().equals(
                        ItalicZnEditText.this.monospaceTypeface)) {
                    ItalicZnEditText.this.setTypeface(ItalicZnEditText.this.normalTypeface,
                            Typeface.NORMAL);
                } else if (s.length() == 0) {
                    // Deleting the last character brings back monospace.
                    ItalicZnEditText.this.setTypeface(ItalicZnEditText.this.monospaceTypeface,
                            Typeface.NORMAL);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }
        });
    }
}
