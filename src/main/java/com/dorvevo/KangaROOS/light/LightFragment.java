/*
 * Main light-control screen: an on/off switch, brightness and speed bars, mode arrows and a
 * three-page pager of icon, text and drawing lists. Each control posts a BleService event built by
 * LightUtils. Brightness, speed and mode are kept in preferences and restored in initView. The add
 * button is shown only on the text and drawing pages and opens the matching editor.
 */
package com.dorvevo.KangaROOS.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.adapter.FragmentAdapter;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.dorvevo.KangaROOS.widget.tablayout.SlidingTabLayout;
import com.dorvevo.KangaROOS.widget.tablayout.listener.OnTabSelectListener;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.util.ArrayList;
import java.util.List;

public class LightFragment extends BaseFragment {
    /**
     * Preference keys for the last brightness, speed and mode index.
     */
    private static String SPEED_536 = "SPEED_536";
    private static String BRIGHT_536 = "BRIGHT_536";
    private static String MODE_536 = "MODE_536";
    String[] modeArrayString;
    /**
     * Index into modeArrayString of the current mode; it starts at 0 and is loaded from MODE_536
     * when a mode was saved.
     */
    int modeIndex = 0;
    Unbinder unbinder;
    @BindView(R.id.switch_cb)
    CheckBox mSwitchCb;
    @BindView(R.id.mode_left_iv)
    ImageView mModeLeftIv;
    @BindView(R.id.mode_tv)
    AppTextView mModeTv;
    @BindView(R.id.mode_right_iv)
    ImageView mModeRightIv;
    @BindView(R.id.bright_seek_bar)
    SeekBar mBrightSeekBar;
    @BindView(R.id.speed_seek_bar)
    SeekBar mSpeedSeekBar;
    @BindView(R.id.bright_increase_iv)
    ImageView brightIncreaseIv;
    @BindView(R.id.bright_decrease_iv)
    ImageView brightDecreaseIv;
    @BindView(R.id.speed_increase_iv)
    ImageView speedIncreaseIv;
    @BindView(R.id.speed_decrease_iv)
    ImageView speedDecreaseIv;
    @BindView(R.id.tab_layout)
    SlidingTabLayout mTabLayout;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.add_tv)
    AppTextView addTv;
    /**
     * Kept so the add button can hand the text page's list to TextDialog; drawIconFragment is set
     * alongside it.
     */
    DrawIconFragment drawIconFragment;
    TextFragment textFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.light_fragment, null);
        unbinder = ButterKnife.bind(this, inflate);
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void initView() {
        // Missing values fall back to 0 for speed and brightness and -1 for mode, and those
        // defaults mean nothing is restored below.
        int speed = KANGAROOS.getInstance().readInt(SPEED_536, 0);
        int bright = KANGAROOS.getInstance().readInt(BRIGHT_536, 0);
        int mode = KANGAROOS.getInstance().readInt(MODE_536, -1);
        mTabLayout.setArrayId(R.array.mode_title_string);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new IconFragment());
        textFragment = new TextFragment();
        fragments.add(textFragment);
        drawIconFragment = new DrawIconFragment();
        fragments.add(drawIconFragment);
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(fragmentAdapter);
        // The limit equals the page count, three, so the pager keeps every page instead of
        // dropping off-screen ones.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mTabLayout.setArrayId(R.array.mode_title_string);
        mTabLayout.setViewPager(mViewPager, getResources().getStringArray(R.array.mode_title_string));
        // This listener and onPageSelected below apply the same rule: position 0, the icon page,
        // hides the add button, and positions 1 and 2 show it.
        mTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                if (position != 0)
                    addTv.setVisibility(View.VISIBLE);
                else
                    addTv.setVisibility(View.GONE);

            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position != 0)
                    addTv.setVisibility(View.VISIBLE);
                else
                    addTv.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSwitchCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Clears the music flag before posting the on/off command, as changeMode and the
                // item taps in the icon and drawing pages do.
                BleService.isMusic=false;
                EventAgent.post(new BleService.SwitchDataEvent(LightUtils.getSwitchDataString(isChecked)));
            }
        });
        mBrightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so user drags and setProgress calls alike are saved and
                // sent, including the restore in initView; the speed bar below works the same way.
                KANGAROOS.getInstance().savePreference(BRIGHT_536, progress);
                EventAgent.post(new BleService.BrightDataEvent(LightUtils.getBrightDataString(progress)));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                KANGAROOS.getInstance().savePreference(SPEED_536, progress);
                EventAgent.post(new BleService.SpeedDataEvent(LightUtils.getSpeedDataString(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Loaded here because changeMode wraps at its length; the arrows can only be tapped after
        // initView has run.
        modeArrayString = getResources().getStringArray(R.array.mode_string);
        // The listeners are already attached, so restoring a value that differs from the bar's
        // current progress also saves it again and posts it. A saved 0 is skipped, leaving the bar
        // as the layout sets it.
        if (bright > 0)
            mBrightSeekBar.setProgress(bright);
        if (speed > 0)
            mSpeedSeekBar.setProgress(speed);
        // With no saved mode, modeIndex stays 0 and mModeTv keeps the layout's text.
        if (mode >= 0) {
            modeIndex = mode;
            mModeTv.setTextByArrayAndIndex(R.array.mode_string, mode);
        }


    }


    @OnClick({R.id.mode_left_iv, R.id.mode_right_iv, R.id.add_tv})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.mode_left_iv:
                changeMode(false);
                break;
            case R.id.mode_right_iv:
                changeMode(true);
                break;

            case R.id.add_tv:
                // On the text page TextDialog opens with the text list, position -1 and
                // textFragment; on the drawing page DrawActivity starts without drawing data. Page
                // 0 hides this button, so nothing happens there.
                if (mViewPager.getCurrentItem() == 1)
                    TextDialog.showDialog(getActivity(), textFragment.getListTextItem(), -1, textFragment);
                else if (mViewPager.getCurrentItem() == 2)
                    DrawActivity.start(getActivity());
        }
    }

    // The right arrow steps back through the modes, the left arrow forward, both wrapping around.
    private void changeMode(boolean isRight) {
        // Example with five modes: right from index 0 wraps to 4, and left from 4 wraps to 0. The
        // new index is saved before it is sent.
        if (isRight) {
            if (modeIndex == 0) {
                modeIndex = modeArrayString.length - 1;
            } else {
                modeIndex--;
            }
        } else {
            if (modeIndex == modeArrayString.length - 1) {
                modeIndex = 0;
            } else {
                modeIndex++;
            }
        }
        KANGAROOS.getInstance().savePreference(MODE_536, modeIndex);
        mModeTv.setTextByArrayAndIndex(R.array.mode_string, modeIndex);
        BleService.isMusic=false;

        // The value passed is one-based: index 0 is sent as 1, and the last index as the array
        // length.
        EventAgent.post(new BleService.ModeDataEvent(LightUtils.getModeDataString(modeIndex + 1)));
    }
}
