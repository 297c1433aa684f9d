/*
 * Shows a titled list whose adapter, item click listener and title are set through chained setters
 * before the dialog is first shown; onCreate wires them into the ListView. Lists with more than
 * three entries get a fixed height so the dialog does not grow with its content.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;

public final class SelectDialog extends LayoutDialog {
    private BaseAdapter adapter;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;
    private TextView titleView;
    private String title;
    /**
     * Height used when the list is capped, converted through DisplayUtil.dipToPx.
     */
    private int listHeight = 219;

    public SelectDialog(Context context) {
        super(context, R.layout.dialog_select, true);
    }

    public SelectDialog setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /**
     * Must be called before the dialog is created, since onCreate reads the adapter's count.
     */
    public SelectDialog setAdapter(BaseAdapter adapter) {

        this.adapter = adapter;
        return this;
    }

    public SelectDialog setTitleText(String s) {
        this.title = s;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.content_list);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(title);
        listView.setAdapter(adapter);
        // The listener is passed on unchanged; this class never dismisses the dialog when an item
        // is picked.
        listView.setOnItemClickListener(itemClickListener);
        // Limit the list height when there are more than three entries
        if (adapter.getCount() > 3) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Four or more entries fix the height at 219 before conversion, while three or fewer
            // keep the layout's own height.
            params.height = DisplayUtil.dipToPx(getContext(),listHeight);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listView.setLayoutParams(params);
        }
    }
}
