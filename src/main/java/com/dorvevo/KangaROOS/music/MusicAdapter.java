package com.dorvevo.KangaROOS.music;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.BaseAdapter;
import com.dorvevo.KangaROOS.service.ScanService;

import java.util.List;

/**
 * Rows of MusicDialog's song list: number and title, with the file path below. The row at index
 * (the playing song) has its title in red.
 */
public class MusicAdapter extends BaseAdapter<ScanService.SongBean> {
    /**
     * -1 highlights no row.
     */
    private int index = -1;

    public MusicAdapter(Context context, List<ScanService.SongBean> dataSet) {
        super(context, dataSet);
    }

    /**
     * Callers redraw the list themselves (MusicDialog calls notifyDataSetChanged).
     */
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_item, parent, false);
        }
        TextView titleTv = convertView.findViewById(R.id.music_title_tv);
        TextView pathTv = convertView.findViewById(R.id.music_path_tv);
        ScanService.SongBean songBean = getItem(position);
        titleTv.setText((position + 1) + ". " + songBean.title);
        pathTv.setText(songBean.path);
        // Both branches set the colour because rows are recycled.
        titleTv.setTextColor(KANGAROOS.getInstance().color(position == index
                ? android.R.color.holo_red_light : android.R.color.black));
        return convertView;
    }
}
