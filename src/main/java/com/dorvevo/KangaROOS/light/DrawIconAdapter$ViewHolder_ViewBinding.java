/*
 * Fills a DrawIconAdapter.ViewHolder with the preview DrawView, the Edit and Delete buttons and
 * the swipe layout of one inflated row, by looking up each required id. unbind clears these
 * fields.
 */
package com.dorvevo.KangaROOS.light;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

public class DrawIconAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DrawIconAdapter.ViewHolder target;

  public DrawIconAdapter$ViewHolder_ViewBinding(DrawIconAdapter.ViewHolder target, View source) {
    this.target = target;

    target.drawView = Utils.findRequiredViewAsType(source, R.id.draw_view, "field 'drawView'", DrawView.class);
    target.btEdit = Utils.findRequiredViewAsType(source, R.id.btEdit, "field 'btEdit'", TextView.class);
    target.btDelete = Utils.findRequiredViewAsType(source, R.id.btDelete, "field 'btDelete'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", SwipeHorizontalMenuLayout.class);
  }

  @Override
  public void unbind() {
    DrawIconAdapter.ViewHolder target = this.target;
    // Throws on a second call, so each binding must be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawView = null;
    target.btEdit = null;
    target.btDelete = null;
    target.content = null;
  }
}
