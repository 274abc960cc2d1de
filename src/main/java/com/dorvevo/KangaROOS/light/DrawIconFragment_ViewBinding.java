/*
 * Wires DrawIconFragment's views: the constructor looks up the add button and the list in the
 * inflated layout and routes add-button clicks to onViewClicked, and unbind undoes all of it.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.tubb.smrv.SwipeMenuListView;

public class DrawIconFragment_ViewBinding implements Unbinder {
  private DrawIconFragment target;

  private View addTvView;

  public DrawIconFragment_ViewBinding(final DrawIconFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the layout has no view with this id, so a mismatch between layout
    // and fragment shows up as soon as binding runs.
    view = Utils.findRequiredView(source, R.id.add_tv, "field 'mAddTv' and method 'onViewClicked'");
    target.mAddTv = Utils.castView(view, R.id.add_tv, "field 'mAddTv'", AppTextView.class);
    addTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked();
      }
    });
    target.mLv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mLv'", SwipeMenuListView.class);
  }

  @Override
  public void unbind() {
    DrawIconFragment target = this.target;
    // A second unbind throws; clearing the click listener drops the view's reference to the
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAddTv = null;
    target.mLv = null;

    addTvView.setOnClickListener(null);
    addTvView = null;
  }
}
