/*
 * The constructor looks up each view in the inflated layout and stores it in a LightFragment
 * field. It keeps the three clickable views in fields of its own so that unbind can detach their
 * listeners. Every lookup goes through a Utils "required" call, which fails at bind time if the id
 * is missing, using the quoted field text in its message. unbind undoes both steps: first the
 * fragment fields, then the listeners.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.dorvevo.KangaROOS.widget.tablayout.SlidingTabLayout;

/**
 * Fills LightFragment's views from light_fragment and routes the two mode arrows and add_tv to
 * onViewClicked.
 */
public class LightFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null afterwards marks the bindings as cleared.
   */
  private LightFragment target;

  /**
   * Kept here because unbind nulls the fragment's mModeLeftIv before it removes this view's
   * listener.
   */
  private View modeLeftIvView;

  private View modeRightIvView;

  private View addTvView;

  public LightFragment_ViewBinding(final LightFragment target, View source) {
    this.target = target;

    View view;
    target.mSwitchCb = Utils.findRequiredViewAsType(source, R.id.switch_cb, "field 'mSwitchCb'", CheckBox.class);
    // The text names both the field and the handler, so a missing view is reported against both.
    view = Utils.findRequiredView(source, R.id.mode_left_iv, "field 'mModeLeftIv' and method 'onViewClicked'");
    // castView checks that the found view really is an ImageView before it is stored.
    target.mModeLeftIv = Utils.castView(view, R.id.mode_left_iv, "field 'mModeLeftIv'", ImageView.class);
    modeLeftIvView = view;
    // The debounce drops a second tap that comes too soon, so a double tap steps the mode once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Passes the clicked view, so one onViewClicked serves all three clickable views.
        target.onViewClicked(clickedView);
      }
    });
    // The mode label is only looked up; it gets no listener.
    target.mModeTv = Utils.findRequiredViewAsType(source, R.id.mode_tv, "field 'mModeTv'", AppTextView.class);
    view = Utils.findRequiredView(source, R.id.mode_right_iv, "field 'mModeRightIv' and method 'onViewClicked'");
    target.mModeRightIv = Utils.castView(view, R.id.mode_right_iv, "field 'mModeRightIv'", ImageView.class);
    modeRightIvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // The seek bars and the four step icons are bound as plain fields; no listener is set on them
    // here.
    target.mBrightSeekBar = Utils.findRequiredViewAsType(source, R.id.bright_seek_bar, "field 'mBrightSeekBar'", SeekBar.class);
    target.mSpeedSeekBar = Utils.findRequiredViewAsType(source, R.id.speed_seek_bar, "field 'mSpeedSeekBar'", SeekBar.class);
    target.brightIncreaseIv = Utils.findRequiredViewAsType(source, R.id.bright_increase_iv, "field 'brightIncreaseIv'", ImageView.class);
    target.brightDecreaseIv = Utils.findRequiredViewAsType(source, R.id.bright_decrease_iv, "field 'brightDecreaseIv'", ImageView.class);
    target.speedIncreaseIv = Utils.findRequiredViewAsType(source, R.id.speed_increase_iv, "field 'speedIncreaseIv'", ImageView.class);
    target.speedDecreaseIv = Utils.findRequiredViewAsType(source, R.id.speed_decrease_iv, "field 'speedDecreaseIv'", ImageView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", SlidingTabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    // add_tv is bound in the same way as the two arrows and shares their handler.
    view = Utils.findRequiredView(source, R.id.add_tv, "field 'addTv' and method 'onViewClicked'");
    target.addTv = Utils.castView(view, R.id.add_tv, "field 'addTv'", AppTextView.class);
    addTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    LightFragment target = this.target;
    // Unbinding is one-shot; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later call fail at the guard above.
    this.target = null;

    // The views are dropped from the fragment so it does not hold them once its view is gone.
    target.mSwitchCb = null;
    target.mModeLeftIv = null;
    target.mModeTv = null;
    target.mModeRightIv = null;
    target.mBrightSeekBar = null;
    target.mSpeedSeekBar = null;
    target.brightIncreaseIv = null;
    target.brightDecreaseIv = null;
    target.speedIncreaseIv = null;
    target.speedDecreaseIv = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.addTv = null;

    // The listeners are cleared so the views stop holding the fragment.
    modeLeftIvView.setOnClickListener(null);
    modeLeftIvView = null;
    modeRightIvView.setOnClickListener(null);
    modeRightIvView = null;
    addTvView.setOnClickListener(null);
    addTvView = null;
  }
}
