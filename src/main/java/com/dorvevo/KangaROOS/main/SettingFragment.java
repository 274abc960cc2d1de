/*
 * Runs the settings page inside MainActivity: it shows the connected-device count, the current
 * language and the app version. The connect row switches the host to the device page, and the
 * language row calls the host's chooseLanguage. When the page resumes, becomes visible again, or
 * the language changes while BleService is running, it posts CheckDeviceEvent; the
 * CheckConnectedDeviceEvent that comes back updates the count text. It stays on the event bus from
 * attach to detach but holds views only from onCreateView to onDestroyView, so the event handlers
 * check for unbound views.
 */
package com.dorvevo.KangaROOS.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseActivity;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.widget.international.AppTextView;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.ServiceUtils;
import com.xiong.infrastructure.commom.tools.VersionUtil;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingFragment extends BaseFragment {
    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * Set by a cast in onAttach, which fails if the host is not a MainActivity, and cleared in
     * onDetach.
     */
    MainActivity mMainActivity;
    @BindView(R.id.count_tv)
    AppTextView mCountTv;
    @BindView(R.id.top_layout)
    RelativeLayout topLayout;
    @BindView(R.id.connect_layout)
    LinearLayout mConnectLayout;
    @BindView(R.id.current_language)
    AppTextView mCurrentLanguage;
    @BindView(R.id.language_layout)
    LinearLayout mLanguageLayout;
    @BindView(R.id.version_tv)
    TextView mVersionTv;
    Unbinder unbinder;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here rather than with the views, so events can arrive while no views are
        // bound.
        EventAgent.register(this);
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Being shown again through MainActivity's hide/show does not call onResume, so the device
        // count is refreshed here as well.
        if (!hidden) {
            if (ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
                CLog.i(TAG, "onHiddenChanged  CheckDeviceEvent");
                EventAgent.post(new BleService.CheckDeviceEvent());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the first display and returns from the background; the request is posted only
        // while the service runs to answer it.
        if (ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
            CLog.i(TAG, "onResume  CheckDeviceEvent");
            EventAgent.post(new BleService.CheckDeviceEvent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.setting_fragment, null, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onAttach having set mMainActivity, which happens before view creation.
        mCurrentLanguage.setText(mMainActivity.getCurrentLanguage());
        mVersionTv.setText(VersionUtil.getVersionName(getActivity()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields, which the event handlers below test.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventAgent.unregister(this);
        mMainActivity = null;
    }

    @OnClick({R.id.connect_layout, R.id.language_layout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.connect_layout:
                mMainActivity.showDeviceFragment();
                break;
            case R.id.language_layout:
                mMainActivity.chooseLanguage();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleService.CheckConnectedDeviceEvent event) {
        CLog.i(TAG, "onEvent(BleService.CheckConnectedDeviceEvent event)>>>" + event.toString());
        // Events can arrive between onDestroyView, which unbinds the views, and onDetach.
        if (null == mCountTv) {
            return;
        }
        // Example: number 0 shows the un_connect text, while number 2 fills the connect_count
        // format with 2.
        if (event.number == 0) {
            mCountTv.setText(getContext().getResources().getString(R.string.un_connect));
        } else {
            mCountTv.setText(getContext().getResources().getString(R.string.connect_count, event.number));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseActivity.ChangeLanguageEvent event) {
        if (null == mCurrentLanguage) {
            return;
        }
        mCurrentLanguage.setText(mMainActivity.getCurrentLanguage());
        // Asks for the count again so the count text is rebuilt with the new language's strings.
        if (ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
            EventAgent.post(new BleService.CheckDeviceEvent());
        }
    }
}
