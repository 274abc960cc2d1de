/*
 * Binds MusicDialog's count label, list and close button for ButterKnife. Each required view is
 * looked up by id and assigned to the dialog's package-visible fields. The close button gets a
 * debouncing click listener that calls target.onClick. unbind nulls the fields, detaches that
 * listener and throws if called twice.
 */
package com.dorvevo.KangaROOS.music;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.international.AppTextView;

public class MusicDialog_ViewBinding implements Unbinder {
  private MusicDialog target;

  private View closeTvView;

  /**
   * Searches from the dialog window's decor view, so the dialog's content must already be set for
   * the required views to be found.
   */
  public MusicDialog_ViewBinding(MusicDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public MusicDialog_ViewBinding(final MusicDialog target, View source) {
    this.target = target;

    View view;
    target.mNumberTv = Utils.findRequiredViewAsType(source, R.id.number_tv, "field 'mNumberTv'", AppTextView.class);
    target.mLv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mLv'", ListView.class);
    view = Utils.findRequiredView(source, R.id.close_tv, "field 'mCloseTv' and method 'onClick'");
    target.mCloseTv = Utils.castView(view, R.id.close_tv, "field 'mCloseTv'", AppTextView.class);
    closeTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    MusicDialog target = this.target;
    // A repeated unbind fails here rather than clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumberTv = null;
    target.mLv = null;
    target.mCloseTv = null;

    closeTvView.setOnClickListener(null);
    closeTvView = null;
  }
}
