/*
 * Wires MusicFragment to its layout: it looks up each view by id, stores it in the matching
 * fragment field, and routes the six buttons' clicks to onClick. The clicks go through
 * ButterKnife's DebouncingOnClickListener, which drops rapid repeat clicks. Required lookups throw
 * if an id is missing or has the wrong view type. unbind clears the fields and listeners and may
 * run only once; MusicFragment calls it in onDestroy after saving the seek-bar state.
 */
package com.dorvevo.KangaROOS.music;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorvevo.KangaROOS.R;

public class MusicFragment_ViewBinding implements Unbinder
{
    /**
     * Nulled by unbind, which is how a second unbind is detected.
     */
    private MusicFragment target;

    /**
     * These hold the clickable views only so that unbind can remove their listeners.
     */
    private View menuBtnView;
    private View startBtnView;
    private View prePlayBtnView;
    private View nextPlayBtnView;
    private View musicSettingView;
    private View microPhoneBtnView;

    public MusicFragment_ViewBinding(MusicFragment target, View source)
    {
        this.target = target;

        target.mCurrentPlayTv = Utils.findRequiredViewAsType(source, R.id.current_play_tv, "field 'mCurrentPlayTv'", TextView.class);
        target.mPlayProgressBar = Utils.findRequiredViewAsType(source, R.id.play_progress_bar, "field 'mPlayProgressBar'", SeekBar.class);
        target.mTotalPlayTv = Utils.findRequiredViewAsType(source, R.id.total_play_tv, "field 'mTotalPlayTv'", TextView.class);
        // Reused for each clickable view: first found as a plain View, then cast to its field
        // type.
        View view;
        // The description string is used only in the exception message when the id is not in the
        // layout.
        view = Utils.findRequiredView(source, R.id.menu_btn, "field 'mMenuBtn' and method 'onClick'");
        target.mMenuBtn = Utils.castView(view, R.id.menu_btn, "field 'mMenuBtn'", ImageButton.class);
        menuBtnView = view;
        // Each listener captures target and forwards to the one shared onClick, which tells the
        // buttons apart by view id.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.start_btn, "field 'mStartBtn' and method 'onClick'");
        target.mStartBtn = Utils.castView(view, R.id.start_btn, "field 'mStartBtn'", ImageButton.class);
        startBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.pre_play_btn, "field 'mPrePlayBtn' and method 'onClick'");
        target.mPrePlayBtn = Utils.castView(view, R.id.pre_play_btn, "field 'mPrePlayBtn'", ImageButton.class);
        prePlayBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.next_play_btn, "field 'mNextPlayBtn' and method 'onClick'");
        target.mNextPlayBtn = Utils.castView(view, R.id.next_play_btn, "field 'mNextPlayBtn'", ImageButton.class);
        nextPlayBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
        target.mCircleImage = Utils.findRequiredViewAsType(source, R.id.circle_image, "field 'mCircleImage'", ImageView.class);
        target.mRoundImage = Utils.findRequiredViewAsType(source, R.id.round_image, "field 'mRoundImage'", ImageView.class);
        target.mCircleLayout = Utils.findRequiredViewAsType(source, R.id.circle_layout, "field 'mCircleLayout'", RelativeLayout.class);
        target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
        target.music_name = Utils.findRequiredViewAsType(source, R.id.music_name, "field 'music_name'", TextView.class);
        view = Utils.findRequiredView(source, R.id.music_setting, "field 'music_setting' and method 'onClick'");
        target.music_setting = Utils.castView(view, R.id.music_setting, "field 'music_setting'", ImageButton.class);
        musicSettingView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.micro_phone_btn, "field 'microPhoneBtn' and method 'onClick'");
        target.microPhoneBtn = Utils.castView(view, R.id.micro_phone_btn, "field 'microPhoneBtn'", ImageView.class);
        microPhoneBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View clickedView)
            {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind()
    {
        MusicFragment target = this.target;
        // A second unbind fails here instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, the fragment's view fields are null, which is why MusicFragment checks them
        // before use.
        target.mCurrentPlayTv = null;
        target.mPlayProgressBar = null;
        target.mTotalPlayTv = null;
        target.mMenuBtn = null;
        target.mStartBtn = null;
        target.mPrePlayBtn = null;
        target.mNextPlayBtn = null;
        target.mCircleImage = null;
        target.mRoundImage = null;
        target.mCircleLayout = null;
        target.progressLayout = null;
        target.music_name = null;
        target.music_setting = null;
        target.microPhoneBtn = null;

        // Removing the listeners drops their references to the fragment, and the click path with
        // them.
        menuBtnView.setOnClickListener(null);
        menuBtnView = null;
        startBtnView.setOnClickListener(null);
        startBtnView = null;
        prePlayBtnView.setOnClickListener(null);
        prePlayBtnView = null;
        nextPlayBtnView.setOnClickListener(null);
        nextPlayBtnView = null;
        musicSettingView.setOnClickListener(null);
        musicSettingView = null;
        microPhoneBtnView.setOnClickListener(null);
        microPhoneBtnView = null;
    }
}
