/*
 * Keeps a typed list behind a list adapter: getCount, getItem and getItemId read it directly, and
 * each add or remove changes it, then calls notifyDataSetChanged so the views redraw. Subclasses
 * build rows with mInflater.
 */
package com.dorvevo.KangaROOS.adapter;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a typed data set; subclasses write getView. Every change redraws the list.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    private List<T> mDataSet;

    public BaseAdapter(Context context) {
        this(context, null);
    }

    public BaseAdapter(Context context, List<T> dataSet) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty ArrayList, so no method needs a null check; a given list is
        // kept as the same object.
        mDataSet = dataSet != null ? dataSet : new ArrayList<T>();
    }

    /**
     * The live list: changes made to it show after notifyDataSetChanged.
     */
    public List<T> getDataSet() {
        return mDataSet;
    }

    public void addData(T item) {
        mDataSet.add(item);
        notifyDataSetChanged();
    }

    public void addData(List<T> items) {
        mDataSet.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first equal item; with no match nothing changes, yet the redraw still runs.
     */
    public void remove(T item) {
        mDataSet.remove(item);
        notifyDataSetChanged();
    }

    public void removeAll() {
        mDataSet.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public T getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items before it change.
        return position;
    }
}
