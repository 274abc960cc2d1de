package com.dorvevo.KangaROOS.widget.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.dorvevo.KangaROOS.widget.tablayout.listener.OnTabSelectListener;

/**
 * A horizontal strip of tabs tied to a ViewPager: tapping a tab shows its page, and paging
 * highlights the current tab. Tabs are AppTextViews, so ViewUtil.updateViewLanguage relabels
 * them when the language changes.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private static final int SELECTED_COLOR = Color.rgb(255, 136, 0);
    private static final int UNSELECTED_COLOR = Color.GRAY;

    private final LinearLayout mTabsContainer;
    private ViewPager mViewPager;
    /**
     * String array the tab labels come from, so a language change relabels them.
     */
    private int mArrayId;
    private OnTabSelectListener mListener;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tabs share the full width when they fit, and scroll when they do not.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setArrayId(int arrayId) {
        mArrayId = arrayId;
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    /**
     * Builds one tab per title, labelled from the array set by setArrayId, and follows the pager's
     * page changes. Call it after the pager has its adapter.
     */
    public void setViewPager(ViewPager viewPager, String[] titles) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        for (int i = 0; i < titles.length; i++) {
            AppTextView tab = new AppTextView(getContext());
            tab.setTextByArrayAndIndex(mArrayId, i);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setOnClickListener(mTabClickListener);
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        updateTabSelection(mViewPager.getCurrentItem());
    }

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mTabsContainer.indexOfChild(v);
            if (mViewPager.getCurrentItem() != position) {
                // setCurrentItem calls onPageSelected, which moves the highlight.
                mViewPager.setCurrentItem(position);
                mListener.onTabSelect(position);
            } else {
                mListener.onTabReselect(position);
            }
        }
    };

    private void updateTabSelection(int position) {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            AppTextView tab = (AppTextView) mTabsContainer.getChildAt(i);
            boolean selected = i == position;
            tab.setTextColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTabSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
