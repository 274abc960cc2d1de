/*
 * Holds the drawing screen's list of DrawItem cells; DrawActivity reads and changes the cells
 * through the addData, getItem, getCount and getDataSet members it inherits.
 */
package com.dorvevo.KangaROOS.light;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorvevo.KangaROOS.adapter.BaseAdapter;
import com.dorvevo.KangaROOS.widget.DrawView;

import java.util.List;

public class DrawAdapter extends BaseAdapter<DrawView.DrawItem> {
    public DrawAdapter(Context context) {
        super(context);
    }

    public DrawAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
