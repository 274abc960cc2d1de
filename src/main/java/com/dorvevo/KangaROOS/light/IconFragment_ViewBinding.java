/*
 * Sets IconFragment's list field from the inflated layout, throwing if R.id.lv is missing or not a
 * ListView, and clears it on unbind, which may run only once.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

public class IconFragment_ViewBinding implements Unbinder {
  private IconFragment target;

  public IconFragment_ViewBinding(IconFragment target, View source) {
    this.target = target;

    target.mLv = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mLv'", ListView.class);
  }

  @Override
  public void unbind() {
    IconFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLv = null;
  }
}
