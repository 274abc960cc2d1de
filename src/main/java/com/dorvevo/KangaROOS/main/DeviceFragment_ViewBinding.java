/*
 * Binds DeviceFragment's list and refresh-layout fields to views found by id in the fragment's
 * layout, and sends back-button clicks to onViewClicked through a debouncing listener. The
 * back-button view is kept so unbind can detach its listener. Unbind clears the fields and throws
 * if called a second time.
 */
package com.dorvevo.KangaROOS.main;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

public class DeviceFragment_ViewBinding implements Unbinder {
  private DeviceFragment target;

  private View viewBackBtn;

  public DeviceFragment_ViewBinding(final DeviceFragment target, View source) {
    this.target = target;

    target.mLv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mLv'", ListView.class);
    target.mPullRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mPullRefreshLayout'", SwipeRefreshLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.back_btn, "method 'onViewClicked'");
    viewBackBtn = view;
    // The debouncing listener suppresses rapid repeated clicks before calling onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    DeviceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLv = null;
    target.mPullRefreshLayout = null;

    viewBackBtn.setOnClickListener(null);
    viewBackBtn = null;
  }
}
