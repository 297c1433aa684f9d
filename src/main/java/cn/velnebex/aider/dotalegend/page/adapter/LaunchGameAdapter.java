/*
 * Lists game apps, one row per package identifier string, and shows each app's icon and a label.
 * The label joins the app label, a "v" with the version name, and a channel suffix when one
 * matches. The identifier list is held by reference and swapped as a whole through setItems, which
 * tells the list to redraw. getView reuses rows through a view holder kept in each row's tag.
 */
package cn.velnebex.aider.dotalegend.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.util.PackageUtils;

import java.util.ArrayList;

public final class LaunchGameAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> items;

    /**
     * The list is kept, not copied, so changes the caller makes to it appear at the next redraw; a
     * null list makes getCount throw.
     */
    public LaunchGameAdapter(Context ctx, ArrayList<String> data) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        items = data;
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList<String> data) {
        this.items = data;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids do not follow an app when the list is replaced.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GameViewHolder holder;
        // A new row is inflated and its child views cached in the holder once; recycled rows read
        // the holder back from the tag and skip the view lookups.
        if (view == null) {
            holder = new GameViewHolder();
            view = inflater.inflate(R.layout.item_launch_game, null);
            holder.icon = (ImageView) view.findViewById(R.id.icon_image);
            holder.nameText = (TextView) view.findViewById(R.id.game_name_text);
            view.setTag(holder);
        } else {
            holder = (GameViewHolder) view.getTag();
        }

        String appId = items.get(i);
        holder.icon.setImageDrawable(PackageUtils.getAppIcon(context, appId));
        String gameName = PackageUtils.getAppLabel(context, appId);
        // No space is inserted: label "Game" with version name "1.2" gives "Gamev1.2".
        gameName += "v" + PackageUtils.getVersionName(context, appId);
        // Entries are "packageSuffix`displaySuffix"
        String[] suffixList = context.getResources().getStringArray(R.array.channel_suffix_list);
        // Only the first matching entry is appended, and entries without a backtick split into
        // fewer than two parts and are skipped. Example: entry "_a`(A)" and an appId ending in
        // "_a" turn "Gamev1.2" into "Gamev1.2(A)".
        for (String suffix : suffixList) {
            String[] parts = suffix.split("`");
            if (parts.length >= 2) {
                if (appId != null && appId.endsWith(parts[0])) {
                    gameName += parts[1];
                    break;
                }
            }
        }
        holder.nameText.setText(gameName);
        return view;
    }

    final class GameViewHolder {
        ImageView icon;
        TextView nameText;
    }
}
