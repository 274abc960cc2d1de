/*
 * Hosts the app's four pages in one container and switches between them by hiding every page
 * already added and then showing or adding the requested one, all in one transaction. It starts on
 * the device page with the bottom menu hidden. The menu's radio buttons select the light, music
 * and setting pages, and the last of these is remembered so the back key can return to it from the
 * device page. Once BLE and location setup succeeds it starts BleService, and it stops the service
 * when destroyed. Language-change events refresh the texts of the whole view tree.
 */
package com.dorvevo.KangaROOS.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseActivity;
import com.dorvevo.KangaROOS.light.LightFragment;
import com.dorvevo.KangaROOS.music.MusicFragment;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.widget.international.AppRadioButton;
import com.dorvevo.KangaROOS.widget.international.ViewUtil;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.ServiceUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Preference key that onCreate sets to false each time this activity is created.
     */
    public static final String FIRST = "FIRST";
    @BindView(R.id.menu_group)
    RadioGroup mMenuGroup;
    @BindView(R.id.light_btn)
    AppRadioButton mLightBtn;
    @BindView(R.id.music_btn)
    AppRadioButton mMusicBtn;
    @BindView(R.id.setting_btn)
    AppRadioButton mSettingBtn;

    /**
     * Tags let showFragment find a page that was already added and reuse it instead of adding
     * another instance.
     */
    private static final String LIGHT_FRAGMENT = "light";

    private static final String MUSIC_FRAGMENT = "music";

    private static final String SETTING_FRAGMENT = "setting";

    private static final String DEVICE_FRAGMENT = "device";

    /**
     * Page ids for showFragment. Only LIGHT, MUSIC and SETTING are ever stored in mCurrentPage;
     * DEVICE never is.
     */
    private static final int LIGHT = 1;
    private static final int MUSIC = 2;
    private static final int SETTING = 3;
    private static final int DEVICE = 4;
    /**
     * Last menu page shown, which showMainPage returns to. It starts as LIGHT even though the
     * first page shown is DEVICE, so the first return from the device page lands on the light
     * page.
     */
    private int mCurrentPage = LIGHT;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventAgent.register(this);
        // Binding must come before the next line, because mMenuGroup stays null until ButterKnife
        // fills it.
        ButterKnife.bind(this);
        mMenuGroup.setOnCheckedChangeListener(this);
        // The first screen is the device page, so the menu is hidden and mCurrentPage keeps LIGHT.
        showFragment(DEVICE);
        KANGAROOS.getInstance().savePreference(FIRST, false);
        // When this succeeds, the initBleLocationSuccess override below starts the BLE service.
        initBleAndLocation();
    }

    @Override
    public void initBleLocationSuccess() {
        super.initBleLocationSuccess();
        CLog.i(TAG, "initBleLocationSuccess");
        startBleService();
    }

    private void startBleService() {
        CLog.i(TAG, "startBleService");
        Intent intent = new Intent(this, BleService.class);
        // Started through the application context; onDestroy stops it again through
        // stopBleService.
        getApplicationContext().startService(intent);
    }

    private void stopBleService() {
        // Stops the service only if it is currently running.
        if (ServiceUtils.isServiceRunning(this, BleService.class.getName())) {
            CLog.i(TAG, "stopBleService");
            Intent intent = new Intent(this, BleService.class);
            getApplicationContext().stopService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventAgent.unregister(this);
        // Ties the service's lifetime to this activity.
        stopBleService();
    }

    /**
     * Time of the back press that last showed the exit toast. At 0, the first press is always far
     * outside the 2000 ms window.
     */
    private long mFirstClickTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { //监控/拦截/屏蔽返回键
            long secondClickTime = System.currentTimeMillis();
            if (mMenuGroup.getVisibility() == View.VISIBLE) {
                // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
                // ms gives 1500, which is within 2000, so the activity finishes. A press at 12500
                // ms instead gives 2500, shows the toast again and restarts the window.
                if ((secondClickTime - mFirstClickTime) > 2000) {
                    mFirstClickTime = secondClickTime;
                    KANGAROOS.toastSafe(KANGAROOS.getInstance().string(R.string.click_one_more_time_and_exit_strs));
                } else {
                    finish();
                }
                return true;
            } else {
                showMainPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the three menu buttons switch pages; any other id is ignored.
        switch (checkedId) {
            case R.id.light_btn:
                showFragment(LIGHT);
                break;
            case R.id.music_btn:
                showFragment(MUSIC);
                break;
            case R.id.setting_btn:
                showFragment(SETTING);
                break;
        }
    }


    /**
     * Every page found by its tag is hidden first, so at most one tagged page stays visible after
     * the commit. Pages are created lazily on first request. An unknown index hides all pages and
     * shows none.
     */
    private void showFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment lightFragment = fragmentManager.findFragmentByTag(LIGHT_FRAGMENT);
        Fragment musicFragment = fragmentManager.findFragmentByTag(MUSIC_FRAGMENT);
        Fragment settingFragment = fragmentManager.findFragmentByTag(SETTING_FRAGMENT);
        Fragment devicesFragment = fragmentManager.findFragmentByTag(DEVICE_FRAGMENT);

        if (null != lightFragment) {
            transaction.hide(lightFragment);
        }
        if (null != musicFragment) {
            transaction.hide(musicFragment);
        }
        if (null != settingFragment) {
            transaction.hide(settingFragment);
        }
        if (null != devicesFragment) {
            transaction.hide(devicesFragment);
        }

        switch (index) {
            case LIGHT:
                mMenuGroup.setVisibility(View.VISIBLE);
                if (null == lightFragment) {
                    transaction.add(R.id.container_layout, new LightFragment(), LIGHT_FRAGMENT);
                } else {
                    transaction.show(lightFragment);
                }
                mCurrentPage = index;
                break;
            case MUSIC:
                mMenuGroup.setVisibility(View.VISIBLE);
                if (null == musicFragment) {
                    transaction.add(R.id.container_layout, new MusicFragment(), MUSIC_FRAGMENT);
                } else {
                    transaction.show(musicFragment);
                }
                mCurrentPage = index;
                break;
            case SETTING:
                mMenuGroup.setVisibility(View.VISIBLE);
                if (null == settingFragment) {
                    transaction.add(R.id.container_layout, new SettingFragment(), SETTING_FRAGMENT);
                } else {
                    transaction.show(settingFragment);
                }
                mCurrentPage = index;
                break;
            case DEVICE:
                // The menu is hidden on the device page, and mCurrentPage is left unchanged so
                // showMainPage can go back to the previous menu page.
                mMenuGroup.setVisibility(View.GONE);
                if (null == devicesFragment) {
                    transaction.add(R.id.container_layout, new DeviceFragment(), DEVICE_FRAGMENT);
                } else {
                    transaction.show(devicesFragment);
                }
                break;
            default:
                break;
        }
        // Unlike commit, this does not throw when called after the activity has saved its state;
        // the cost is that the change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Lets hosted fragments open the device page; SettingFragment's connect row calls this.
     */
    public void showDeviceFragment() {
        showFragment(DEVICE);
    }

    /**
     * The back key calls this to leave the device page.
     */
    public void showMainPage() {
        showFragment(mCurrentPage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseActivity.ChangeLanguageEvent event) {
        // Runs on the main thread and walks the content view tree to reapply texts in the new
        // language.
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content));
    }
}
