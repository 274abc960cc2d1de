package com.dorvevo.KangaROOS.widget.tablayout.listener;

/**
 * Told when a tab of a SlidingTabLayout is tapped: onTabSelect when it was not the current one,
 * onTabReselect when it already was.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
