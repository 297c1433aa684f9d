/*
 * Email input that suggests full addresses by completing the part after "@" from a fixed suffix
 * list. Filtering works only on the "@..." tail. The adapter shows each suggestion as the typed
 * local part plus a suffix, and replaceText builds the chosen address the same way, so all three
 * split the text at the first "@". When focus is lost, the text is checked against emailPattern.
 * The typeface is monospace while the field is empty and regular once text is typed.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.R;

import java.util.regex.Pattern;

public class EmailAutoCompleteTextView extends AutoCompleteTextView {

    private Context context;

    /**
     * 邮箱后缀
     */
    private final String [] suffixes={"@163.com",
            "@qq.com",
            "@gmail.com",
            "@hotmail.com"};

    private final Pattern emailPattern = Pattern.compile("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+$");

    private View.OnFocusChangeListener focusListener;

    /**
     * Use this instead of setOnFocusChangeListener: init installs the view's own focus listener,
     * which calls this one first, and replacing that listener would drop the suggestions and the
     * format check.
     */
    public final void setFocusChangeListener(View.OnFocusChangeListener l) {
        focusListener = l;
    }

    Typeface regularTypeface;
    Typeface monospaceTypeface;


    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        this.context = context;
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        this.context = context;
    }

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        init(context);
        this.context = context;
    }

    public final boolean isEmailInvalid() {
        String email = this.getText().toString();
        // An empty field counts as invalid, since the pattern needs at least one character before
        // "@".
        return email == null || !emailPattern.matcher(email).find();
    }

    private void init(final Context context) {
        setDropDownBackgroundResource(R.drawable.auto_edit_dropdown_bg_selector);
        setAdapter(new EmailSuffixAdapter(context, suffixes ));
        setThreshold(1);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (focusListener != null) focusListener.onFocusChange(v, hasFocus);

                if (hasFocus) {
                    String email = EmailAutoCompleteTextView.this.getText().toString();
                    if (!TextUtils.isEmpty(email))
                        EmailAutoCompleteTextView.this.performFiltering(email, 0);
                }
                else {
                    String inputText = ((EmailAutoCompleteTextView) v).getText().toString();

                    // Leaving the field empty also fails the pattern and shows the toast.
                    if (inputText != null && !emailPattern.matcher(inputText).find()) {
                        Toast.makeText(context, context.getString(R.string.error_email_format_not_match), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        regularTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        monospaceTypeface = Typeface.MONOSPACE;
        setTypeface(monospaceTypeface);

        addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void afterTextChanged(Editable s) {
                // The equals check switches to regular only on the first change that leaves text,
                // not on every keystroke; clearing the field goes back to monospace.
                if (s.length() > 0 && getTypeface() != null && getTypeface().equals(monospaceTypeface)) {
                    setTypeface(regularTypeface, Typeface.NORMAL);
                }
                else if (s.length() == 0) {
                    setTypeface(monospaceTypeface, Typeface.NORMAL);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setDropDownWidth(this.getMeasuredWidth());
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String inputText = text.toString();
        int index = inputText.indexOf("@");
        // Without "@", plain local-part characters filter on "@" alone, which lists every suffix,
        // and anything else closes the dropdown. With "@", the tail is used, so "abc@q" filters on
        // "@q" and keeps "@qq.com".
        if(index == -1){
            if (inputText.matches("^[a-zA-Z0-9_.+-]+$"))
                super.performFiltering("@", keyCode);
            else
                dismissDropDown();
        }
        else{
            super.performFiltering(inputText.substring(index), keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        String originalText = this.getText().toString();
        int index = originalText.indexOf("@");
        String localPart = index!=-1?originalText.substring(0, index):originalText;
        super.replaceText(localPart + text);
    }

    private final class EmailSuffixAdapter extends ArrayAdapter<String> {

        public EmailSuffixAdapter(Context context, String[] objects) {
            super(context, R.layout.item_auto_complete, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_auto_complete, null);
            }

            TextView suffixTextView = ((TextView) convertView.findViewById(R.id.content_textView));
            String originalText = EmailAutoCompleteTextView.this.getText().toString();
            int index = originalText.indexOf("@");
            String localPart = (index != -1) ? originalText.substring(0, index) : originalText;
            suffixTextView.setText(localPart + getItem(position));
            return convertView;
        }

    }

}
