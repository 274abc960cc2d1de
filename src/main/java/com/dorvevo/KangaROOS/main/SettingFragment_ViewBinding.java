/*
 * Looks up SettingFragment's six bound views in the inflated root and stores them in its fields.
 * It also routes clicks on the connect and language rows to the fragment's onViewClicked, which
 * tells them apart by view id. unbind clears the fields and both click listeners, and it can run
 * only once.
 */
package com.dorvevo.KangaROOS.main;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.widget.international.AppTextView;

public class SettingFragment_ViewBinding implements Unbinder {
  private SettingFragment target;

  private View connectLayoutView;
  private View languageLayoutView;

  public SettingFragment_ViewBinding(final SettingFragment target, View source) {
    this.target = target;

    target.topLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'topLayout'", RelativeLayout.class);
    target.mCountTv = Utils.findRequiredViewAsType(source, R.id.count_tv, "field 'mCountTv'", AppTextView.class);
    View view;
    // One lookup serves both the field and the click binding; castView then checks the type.
    view = Utils.findRequiredView(source, R.id.connect_layout, "field 'mConnectLayout' and method 'onViewClicked'");
    target.mConnectLayout = Utils.castView(view, R.id.connect_layout, "field 'mConnectLayout'", LinearLayout.class);
    // Kept so unbind can remove the listener from this exact view.
    connectLayoutView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks. The anonymous class holds the
    // final target, which is why unbind removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mCurrentLanguage = Utils.findRequiredViewAsType(source, R.id.current_language, "field 'mCurrentLanguage'", AppTextView.class);
    view = Utils.findRequiredView(source, R.id.language_layout, "field 'mLanguageLayout' and method 'onViewClicked'");
    target.mLanguageLayout = Utils.castView(view, R.id.language_layout, "field 'mLanguageLayout'", LinearLayout.class);
    languageLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.mVersionTv = Utils.findRequiredViewAsType(source, R.id.version_tv, "field 'mVersionTv'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topLayout = null;
    target.mCountTv = null;
    target.mConnectLayout = null;
    target.mCurrentLanguage = null;
    target.mLanguageLayout = null;
    target.mVersionTv = null;

    // Removing the listeners drops the rows' references to the fragment through the anonymous
    // listener classes.
    connectLayoutView.setOnClickListener(null);
    connectLayoutView = null;
    languageLayoutView.setOnClickListener(null);
    languageLayoutView = null;
  }
}
