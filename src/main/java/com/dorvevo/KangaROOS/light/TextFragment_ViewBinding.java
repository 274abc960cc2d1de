package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

/**
 * Binds mLv from the inflated text tab. unbind nulls it and may run only once.
 */
public class TextFragment_ViewBinding implements Unbinder {
  private TextFragment target;

  public TextFragment_ViewBinding(TextFragment target, View source) {
    this.target = target;

    target.mLv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mLv'", ListView.class);
  }

  @Override
  public void unbind() {
    TextFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLv = null;
  }
}
