/*
 * Fills a row holder's icon and outer-layout fields from the row view and clears them again on
 * unbind; a second unbind throws IllegalStateException.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

public class IconAdapter$ViewHolder_ViewBinding implements Unbinder {
  private IconAdapter.ViewHolder target;

  public IconAdapter$ViewHolder_ViewBinding(IconAdapter.ViewHolder target, View source) {
    this.target = target;

    // Both views are required: a row layout without iv or out_layout fails here with an exception
    // rather than later with a null field.
    target.iv = Utils.findRequiredViewAsType(source, R.id.iv, "field 'iv'", ImageView.class);
    target.outLayout = Utils.findRequiredViewAsType(source, R.id.out_layout, "field 'outLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    IconAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv = null;
    target.outLayout = null;
  }
}
