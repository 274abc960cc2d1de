/*
 * The constructor binds mTextEt and connects save_tv and cancel_tv to their handlers. It keeps
 * both views so unbind can remove the listeners later.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

/**
 * Binds TextDialog's EditText and routes save_tv and cancel_tv clicks to it.
 */
public class TextDialog_ViewBinding implements Unbinder {
  private TextDialog target;

  private View saveTvView;

  private View cancelTvView;

  public TextDialog_ViewBinding(final TextDialog target, View source) {
    this.target = target;

    View view;
    target.mTextEt = Utils.findRequiredViewAsType(source, R.id.text_et, "field 'mTextEt'", EditText.class);
    // save_tv has no field, so the view is kept only in saveTvView.
    view = Utils.findRequiredView(source, R.id.save_tv, "method 'onSaveClicked'");
    saveTvView = view;
    // The debounce keeps a double tap from saving the text twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSaveClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_tv, "method 'onCancelClicked'");
    cancelTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCancelClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TextDialog target = this.target;
    // Only the first unbind is allowed; a second one throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the EditText, then detaches both listeners.
    target.mTextEt = null;

    saveTvView.setOnClickListener(null);
    saveTvView = null;
    cancelTvView.setOnClickListener(null);
    cancelTvView = null;
  }
}
