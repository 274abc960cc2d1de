/*
 * Binds the drawing screen's views to the DrawActivity fields and routes taps on delete, save,
 * cancel and both zoom buttons to its onViewClicked. The constructor looks up each view by id,
 * casts it to the field's type and installs the click handlers. unbind clears the fields and
 * detaches those handlers, and it may run only once per binding.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.dorvevo.KangaROOS.widget.international.AppTextView;

public class DrawActivity_ViewBinding implements Unbinder {
  private DrawActivity target;

  /**
   * Each clickable view is kept here so unbind can remove its click listener later.
   */
  private View deleteViewRef;

  private View saveViewRef;

  private View cancelViewRef;

  private View decreaseViewRef;

  private View increaseViewRef;

  /**
   * Uses the window's decor view as the lookup root, so the layout must already be set with
   * setContentView.
   */
  public DrawActivity_ViewBinding(DrawActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DrawActivity_ViewBinding(final DrawActivity target, View source) {
    this.target = target;

    target.mGridView = Utils.findRequiredViewAsType(source, R.id.draw_view, "field 'mGridView'", DrawView.class);
    target.mDrawCb = Utils.findRequiredViewAsType(source, R.id.draw_cb, "field 'mDrawCb'", CheckBox.class);
    View view;
    // A required lookup throws when the id is missing from the layout, so a layout change that
    // removes a view fails here rather than later.
    view = Utils.findRequiredView(source, R.id.delete_cb, "field 'mDeleteCb' and method 'onViewClicked'");
    target.mDeleteCb = Utils.castView(view, R.id.delete_cb, "field 'mDeleteCb'", ImageView.class);
    deleteViewRef = view;
    // DebouncingOnClickListener ignores further taps until the current one is handled, so a quick
    // double tap on Save cannot save twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mEraserCb = Utils.findRequiredViewAsType(source, R.id.eraser_cb, "field 'mEraserCb'", CheckBox.class);
    target.mDragCb = Utils.findRequiredViewAsType(source, R.id.drag_cb, "field 'mDragCb'", CheckBox.class);
    target.mZoomTv = Utils.findRequiredViewAsType(source, R.id.zoom_tv, "field 'mZoomTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.save_tv, "field 'saveTv' and method 'onViewClicked'");
    target.saveTv = Utils.castView(view, R.id.save_tv, "field 'saveTv'", AppTextView.class);
    saveViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottom_layout, "field 'bottomLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.cancel_tv, "field 'cancelTv' and method 'onViewClicked'");
    target.cancelTv = Utils.castView(view, R.id.cancel_tv, "field 'cancelTv'", AppTextView.class);
    cancelViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.topLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'topLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.zoom_decrease_img, "field 'zoomDecreaseImg' and method 'onViewClicked'");
    target.zoomDecreaseImg = Utils.castView(view, R.id.zoom_decrease_img, "field 'zoomDecreaseImg'", ImageView.class);
    decreaseViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.zoom_increase_img, "field 'zoomIncreaseImg' and method 'onViewClicked'");
    target.zoomIncreaseImg = Utils.castView(view, R.id.zoom_increase_img, "field 'zoomIncreaseImg'", ImageView.class);
    increaseViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    DrawActivity target = this.target;
    // A second call throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGridView = null;
    target.mDrawCb = null;
    target.mDeleteCb = null;
    target.mEraserCb = null;
    target.mDragCb = null;
    target.mZoomTv = null;
    target.saveTv = null;
    target.bottomLayout = null;
    target.cancelTv = null;
    target.topLayout = null;
    target.zoomDecreaseImg = null;
    target.zoomIncreaseImg = null;

    // Listeners are removed so the views no longer hold a reference back to the activity.
    deleteViewRef.setOnClickListener(null);
    deleteViewRef = null;
    saveViewRef.setOnClickListener(null);
    saveViewRef = null;
    cancelViewRef.setOnClickListener(null);
    cancelViewRef = null;
    decreaseViewRef.setOnClickListener(null);
    decreaseViewRef = null;
    increaseViewRef.setOnClickListener(null);
    increaseViewRef = null;
  }
}
