/*
 * Binds MicroPhoneActivity's views for ButterKnife. Each required view is looked up by id under
 * the source view, cast to its field type and stored straight into the target's package-visible
 * fields. The back button gets a debouncing click listener that calls target.onClick. unbind
 * reverses all of this and may run only once.
 */
package com.dorvevo.KangaROOS.music;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.service.record.visualizer.VisualizerView;
import com.dorvevo.KangaROOS.widget.international.AppCheckBox;

public class MicroPhoneActivity_ViewBinding implements Unbinder {
  private MicroPhoneActivity target;

  /**
   * Kept so unbind can still remove the click listener after target.mBackBtn has been nulled.
   */
  private View backBtnView;

  /**
   * Uses the activity's decor view as the lookup root, so the whole window is searched.
   */
  public MicroPhoneActivity_ViewBinding(MicroPhoneActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MicroPhoneActivity_ViewBinding(final MicroPhoneActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.back_btn, "field 'mBackBtn' and method 'onClick'");
    target.mBackBtn = Utils.castView(view, R.id.back_btn, "field 'mBackBtn'", ImageView.class);
    backBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
    target.mVisualizerView = Utils.findRequiredViewAsType(source, R.id.visualizerView, "field 'mVisualizerView'", VisualizerView.class);
    target.mMicroPhoneSwitch = Utils.findRequiredViewAsType(source, R.id.micro_phone_switch, "field 'mMicroPhoneSwitch'", AppCheckBox.class);
  }

  @Override
  public void unbind() {
    MicroPhoneActivity target = this.target;
    // A second unbind fails here instead of touching fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBackBtn = null;
    target.mVisualizerView = null;
    target.mMicroPhoneSwitch = null;

    backBtnView.setOnClickListener(null);
    backBtnView = null;
  }
}
