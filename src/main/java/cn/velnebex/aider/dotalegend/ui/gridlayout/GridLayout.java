/*
 * Subclasses the platform GridLayout so that layouts can set orientation, row and column counts,
 * default margins, alignment mode and the order flags through the app's own styleable. The
 * one-argument constructor applies none of them.
 */
package cn.velnebex.aider.dotalegend.ui.gridlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import cn.velnebex.aider.dotalegend.R;

/**
 * The platform GridLayout, configured from the app's own GridLayout attributes (columnCount and
 * the rest, in R.styleable.GridLayout's order). GridLayout.LayoutParams is the platform's.
 */
public class GridLayout extends android.widget.GridLayout {

    public GridLayout(Context context) {
        super(context);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout);
        // Only the attributes given in XML are applied; the rest keep the platform defaults.
        for (int i = 0; i < a.getIndexCount(); i++) {
            // getIndex yields the styleable index of an attribute present in XML, so comparing it
            // with the R.styleable constants picks the setter; the fallback values passed to
            // getInt and getBoolean only matter if reading fails.
            int attr = a.getIndex(i);
            if (attr == R.styleable.GridLayout_orientation) {
                // The integer from XML goes straight to the platform setter, so it must be one of
                // the values that setter accepts.
                setOrientation(a.getInt(attr, HORIZONTAL));
            } else if (attr == R.styleable.GridLayout_rowCount) {
                setRowCount(a.getInt(attr, UNDEFINED));
            } else if (attr == R.styleable.GridLayout_columnCount) {
                setColumnCount(a.getInt(attr, UNDEFINED));
            } else if (attr == R.styleable.GridLayout_useDefaultMargins) {
                setUseDefaultMargins(a.getBoolean(attr, false));
            } else if (attr == R.styleable.GridLayout_alignmentMode) {
                setAlignmentMode(a.getInt(attr, ALIGN_MARGINS));
            } else if (attr == R.styleable.GridLayout_rowOrderPreserved) {
                setRowOrderPreserved(a.getBoolean(attr, true));
            } else if (attr == R.styleable.GridLayout_columnOrderPreserved) {
                setColumnOrderPreserved(a.getBoolean(attr, true));
            }
        }
        // recycle hands the TypedArray back for reuse, so it must not be read afterwards.
        a.recycle();
    }
}
