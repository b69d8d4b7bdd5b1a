/*
 * Models one row of the side drawer list: it names the row layout and view type, builds a
 * ViewHolder that looks up the icon and title views, and bindView fills them and sets the row
 * height. A row with an empty title is sized as a short spacer, and any other title as a normal
 * entry.
 */
package app.drawer;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.materialdrawer.model.AbstractDrawerItem;

import com.android.freevpn.MyApplication;

import garuda.android.vpn.R;

import java.util.List;

public final class DrawerItem extends AbstractDrawerItem<DrawerItem, DrawerItem.ViewHolder> {
    public final String title;
    public final int iconRes;

    @Override
    public int getType() {
        // Every DrawerItem reports the same type id, so the list treats all rows, spacer included,
        // as one view type and may reuse any holder for any row.
        return R.id.title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drawer_item;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        View view = holder.itemView;
        view.setTag(this);
        TextView textView = holder.title;
        if (textView != null) {
            textView.setText(this.title);
        }
        ImageView imageView = holder.icon;
        if (imageView != null) {
            imageView.setImageResource(this.iconRes);
        }
        View rowView;
        ViewGroup.LayoutParams destParams;
        float destHeight;
        // the empty-titled item is a spacer and gets a smaller height
        if ("".equals(this.title)) {
            rowView = holder.itemView;
            if (rowView == null) {
                return;
            }
            destParams = rowView.getLayoutParams();
            if (destParams == null) {
                return;
            }
            destHeight = 30.0f;
        } else {
            rowView = holder.itemView;
            if (rowView == null) {
                return;
            }
            destParams = rowView.getLayoutParams();
            if (destParams == null) {
                return;
            }
            destHeight = 45.0f;
        }
        Resources resources = MyApplication.getInstance().getResources();
        // Heights are in dp and are converted to pixels by screen density, then truncated by the
        // int cast. At density 1.5 a normal row is 45 × 1.5 = 67.5, stored as 67 px, and a spacer
        // is 30 × 1.5 = 45 px.
        destParams.height = (int) (destHeight * resources.getDisplayMetrics().density);
    }

    public DrawerItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new DrawerItem.ViewHolder(view);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View view) {
            super(view);
            // Either lookup gives null if the inflated layout lacks that id, which is why bindView
            // checks both fields before using them.
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title);
        }
    }
}
