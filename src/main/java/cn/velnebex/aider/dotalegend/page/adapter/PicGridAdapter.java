/*
 * Backs a grid of pictures for a post being edited, holding PostEditPage.EditDataWrapper items
 * that supply a bitmap and take an index. Outside edit mode the grid shows one extra trailing cell
 * with a cross icon, so the last position maps to no item and getItemAt and getItem return null
 * there. In edit mode every cell is a picture. Each delete button and image is tagged with its
 * position, so a listener set through setDeleteListener can tell which cell was clicked.
 */
package cn.velnebex.aider.dotalegend.page.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.PostEditPage;

import java.util.ArrayList;

public final class PicGridAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    ArrayList<PostEditPage.EditDataWrapper> items = new ArrayList<PostEditPage.EditDataWrapper>();
    boolean editMode;
    View.OnClickListener deleteListener;

    public PicGridAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        context = ctx;
    }

    public ArrayList<PostEditPage.EditDataWrapper> getItems() {
        return this.items;
    }

    /**
     * Removes the item without notifying the grid and without changing the indices stored on the
     * remaining items; the view updates only after a later notify.
     */
    public void removeItem(int position) {
        this.items.remove(position);
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;
    }

    public void addItem(PostEditPage.EditDataWrapper edit) {
        // The stored index is the item's list position at insertion, e.g. the third picture added
        // gets index 2.
        edit.setIndex(items.size());
        items.add(edit);
        this.notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        // Notifies only on a real change, because switching mode adds or removes the trailing add
        // cell.
        if (editMode != this.editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public int getSize() {
        return items.size();
    }

    // Outside edit mode one extra cell is shown at the end for adding a picture.
    @Override
    public int getCount() {
        return editMode ? items.size() : items.size() + 1;
    }

    public PostEditPage.EditDataWrapper getItemAt(int position) {
        // With 2 items outside edit mode getCount is 3, so position 2 is the add cell and gives
        // null, while positions 0 and 1 give items.
        return !editMode && position == getCount() - 1 ? null : items.get(position);
    }

    @Override
    public Object getItem(int i) {
        return !editMode && i == getCount() - 1 ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void clearItems() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PicViewHolder holder;
        if (view == null) {
            holder = new PicViewHolder();
            view = inflater.inflate(R.layout.item_pic_gridview, viewGroup, false);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.del_btn);
            holder.imageView = (ImageView) view.findViewById(R.id.pic_img);
            view.setTag(holder);
        } else {
            holder = (PicViewHolder) view.getTag();
        }

        // Before layout the grid's height is 0, so the width is set only once a height exists;
        // each image is 52% of the grid height wide, e.g. a 200 px grid gives 104 px.
        if (viewGroup.getHeight() > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
            params.width = (int) (0.52F * viewGroup.getHeight());
        }

        // The add cell hides its delete button with INVISIBLE, which keeps the button's space, so
        // the cell lays out the same as a picture cell.
        if (!editMode && i == getCount() - 1) {
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imageView.setImageResource(R.drawable.addpic_cross_icon);
            holder.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setImageBitmap(items.get(i).getBitmap());
        }
        // Tags are reset on every bind because a recycled cell would otherwise keep the position
        // of the cell it showed before.
        holder.deleteButton.setTag(i);
        holder.imageView.setTag(i);
        if (deleteListener != null) {
            holder.deleteButton.setOnClickListener(deleteListener);
        }
        return view;
    }

    public static final class PicViewHolder {
        ImageButton deleteButton;
        public ImageView imageView;
    }
}
