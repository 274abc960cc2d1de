/*
 * List adapter that shows each saved drawing as a disabled DrawView preview inside a swipe row
 * with Edit and Delete buttons. getView reuses row views through a ViewHolder, highlights the row
 * at selectedIndex, and passes taps to an OnMenuClickListener as row positions. The listener is
 * optional: taps with no listener only close the swipe menu.
 */
package com.dorvevo.KangaROOS.light;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.BaseAdapter;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.List;

public class DrawIconAdapter extends BaseAdapter<DrawView.DrawListData> {
    private OnMenuClickListener menuClickListener;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;

    public DrawIconAdapter(Context context) {
        super(context);
    }

    public DrawIconAdapter(Context context, List<DrawView.DrawListData> list) {
        super(context, list);
    }

    public void setMenuClickListener(OnMenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    /**
     * Redraws the list at once so the highlight moves to the new row.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.draw_icon_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reused rows must reset their background either way, or a recycled view would keep an old
        // highlight.
        if (position == selectedIndex) {
            holder.content.setBackgroundResource(R.drawable.item_bg);
        } else {
            holder.content.setBackgroundColor(KANGAROOS.getInstance().color(android.R.color.transparent));
        }
        // The preview takes no touch input and shows no pressed state of its own.
        holder.drawView.setClickable(false);
        holder.drawView.setPressed(false);
        holder.drawView.setEnabled(false);

        // Listeners are installed again on every bind because a recycled row may now show a
        // different position, and the captured position must match it.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null)
                    menuClickListener.onItemClick(position);
            }
        });
        holder.btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null)
                    menuClickListener.onItemDeleteClick(position);
                // The swipe menu closes after Edit or Delete even when no listener is set.
                holder.content.smoothCloseMenu();
            }
        });
        holder.btEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuClickListener != null)
                    menuClickListener.onItemEditClick(position);
                holder.content.smoothCloseMenu();
            }
        });
        // The preview draws from the cells saved in this DrawListData.
        DrawView.DrawListData item = getItem(position);
        holder.drawView.setData(item.listData);
        return convertView;
    }

    public interface OnMenuClickListener {
        void onItemDeleteClick(int position);

        void onItemEditClick(int position);

        void onItemClick(int position);
    }

    static class ViewHolder {
        @BindView(R.id.draw_view)
        DrawView drawView;
        @BindView(R.id.btEdit)
        TextView btEdit;
        @BindView(R.id.btDelete)
        TextView btDelete;
        @BindView(R.id.content)
        SwipeHorizontalMenuLayout content;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
