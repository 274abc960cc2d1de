/*
 * Backs the icon list: each IconItem pairs a drawable for the row with the data strings sent when
 * it is chosen, and one row at a time can be highlighted.
 */
package com.dorvevo.KangaROOS.light;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.BaseAdapter;

import java.util.List;

public class IconAdapter extends BaseAdapter<IconAdapter.IconItem> {
    /**
     * Index of the highlighted row; -1, the start value, matches no position, so at first no row
     * is highlighted.
     */
    private int selectedIndex = -1;

    public static class IconItem {
        public int iconId;
        public List<String> data;

        public IconItem(int iconId, List<String> data) {
            this.iconId = iconId;
            this.data = data;
        }
    }

    public IconAdapter(Context context) {
        super(context);
    }

    public IconAdapter(Context context, List<IconItem> dataSet) {
        super(context, dataSet);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Redraws the visible rows so the old highlight is cleared and the new one shown.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a fresh view gets a holder stored in its tag, and a reused view hands
        // its holder back.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.icon_adapter_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IconItem iconItem = getItem(position);
        holder.iv.setBackgroundResource(iconItem.iconId);
        // Both branches set a background, because a recycled row may still carry the highlight of
        // the position it showed before.
        if (position == selectedIndex) {
            holder.outLayout.setBackgroundResource(R.drawable.item_bg);
        } else {
            holder.outLayout.setBackgroundColor(KANGAROOS.getInstance().color(android.R.color.transparent));
        }
        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.iv)
        ImageView iv;
        @BindView(R.id.out_layout)
        RelativeLayout outLayout;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
