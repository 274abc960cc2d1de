/*
 * Lists nearby BLE devices, binds to BleService while resumed and that service is running, and
 * turns taps and service events into connect, disconnect and state updates on a DeviceAdapter.
 * Pull-to-refresh starts a scan and drops rows that are neither connected nor in transition. Scan
 * events from the event bus add new devices, may trigger auto-reconnect and stop the refresh
 * spinner. Connection state is set to CONNECTING_OR_DISCONNECTING before each service request,
 * then corrected by connect events or by checkDeviceStatus after binding. Event-bus registration
 * lasts from onAttach to onDetach.
 */
package com.dorvevo.KangaROOS.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.base.BaseFragment;
import com.dorvevo.KangaROOS.fastble.BleManager;
import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.service.BleService;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.ServiceUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, DeviceAdapter.DeviceClickListener {

    private static final String TAG = DeviceFragment.class.getSimpleName();
    /**
     * Set in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    @BindView(R.id.lv)
    ListView mLv;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout mPullRefreshLayout;

    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected or an UnBindServiceEvent;
     * service calls check it for null first.
     */
    private BleService mService;
    private MainActivity mMainActivity;

    DeviceAdapter mAdapter;

    /**
     * The spinner is shown before onRefresh starts a scan, so a later SCAN_FINISHED hides it;
     * checkDeviceStatus then matches rows already listed to BleManager's connection state.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.i(TAG, "onServiceConnected");
            mService = ((BleService.ServiceBinder) service).getService();
            if (mPullRefreshLayout != null) {
                mPullRefreshLayout.setRefreshing(true);
            }
            onRefresh();
            checkDeviceStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            CLog.i(TAG, "onServiceDisconnected");
            mPullRefreshLayout.setRefreshing(false);
            mService = null;
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cast assumes the host is MainActivity; the back button uses it to return to the main
        // page.
        mMainActivity = (MainActivity) getActivity();
        EventAgent.register(this);
        CLog.i(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventAgent.unregister(this);

        mMainActivity = null;
        CLog.i(TAG, "onDetach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_fragment, null);
        unbinder = ButterKnife.bind(this, view);
        CLog.i(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CLog.i(TAG, "onViewCreated");
        mPullRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mPullRefreshLayout.setOnRefreshListener(this);
        // The fragment itself receives row clicks, disconnect-icon clicks and pull-to-refresh.
        mAdapter = new DeviceAdapter(getActivity());
        mAdapter.setDeviceClickListener(this);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.i(TAG, "onResume");
        // Binds only when no service is held and BleService is already running, so resuming never
        // starts the service on its own.
        if (null == mService && ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
            CLog.i(TAG, "bindService");
            getActivity().bindService(new Intent(getActivity(), BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
        } else {
            CLog.i(TAG, "Ble service is not running,no need to bindService");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.i(TAG, "onPause");
        // Mirrors the onResume condition: unbinds only with a held service that is still running.
        if (null != mService && ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
            CLog.i(TAG, "unbindService");
            getActivity().unbindService(mServiceConnection);
        } else {
            CLog.i(TAG, "Ble service is not running,no need to unbindService");
        }
    }

    @Override
    public void onRefresh() {
        CLog.i(TAG, "onRefresh");
        // Without a service no scan starts, but the list is still pruned below.
        if (null != mService) {
            mService.startSearchDevice();
            CLog.i(TAG, "refreshDevices   startSearchDevice()");
        } else {
            CLog.i(TAG, "refreshDevices   mBtService is null");
        }
        // Rows neither CONNECT_SUCCESS nor CONNECTING_OR_DISCONNECTING are dropped, so failed or
        // unconnected devices come back only if the new scan finds them. Example: rows in states
        // 1, 0, 2 and 3 leave only the first two.
        List<BleDevice> removeDevices = new ArrayList<>();
        for (BleDevice device : mAdapter.getDataSet()) {
            int state = mAdapter.getDeviceState(device.getMac());
            if (state != DeviceAdapter.CONNECT_SUCCESS && state != DeviceAdapter.CONNECTING_OR_DISCONNECTING) {
                removeDevices.add(device);
            }
        }
        if (removeDevices.size() > 0) {
            mAdapter.removeDevices(removeDevices);
        }
    }

    /**
     * Rows in transition keep their state; every other row becomes CONNECT_SUCCESS or
     * CONNECT_FAILURE from BleManager, so UN_CONNECT rows turn into CONNECT_FAILURE, which looks
     * the same on screen.
     */
    private void checkDeviceStatus() {
        if (null != mService) {
            for (BleDevice device : mAdapter.getDataSet()) {
                int state = mAdapter.getDeviceState(device.getMac());
                if (state == DeviceAdapter.CONNECTING_OR_DISCONNECTING) {
                    // leave devices that are still connecting or disconnecting as they are
                } else {
                    if (BleManager.getInstance().isConnected(device.getMac())) {
                        mAdapter.setDeviceState(device.getMac(), DeviceAdapter.CONNECT_SUCCESS);
                    } else {
                        mAdapter.setDeviceState(device.getMac(), DeviceAdapter.CONNECT_FAILURE);
                    }
                }
            }
        }
        // setDeviceState already redraws per row; this call also covers having no service or no
        // rows.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onDisconnectClick(BleDevice device) {
        // Ignores taps while a transition runs, so one disconnect request is not sent twice.
        int state = mAdapter.getDeviceState(device.getMac());
        if (state == DeviceAdapter.CONNECTING_OR_DISCONNECTING) {
            return;
        }
        if (null != mService) {
            // State is set before the request so the spinner shows at once and further taps are
            // ignored until a connect event or status check changes it.
            mAdapter.setDeviceState(device.getMac(), DeviceAdapter.CONNECTING_OR_DISCONNECTING);
            mService.disConnectDevice(device);
        }
        CLog.i(TAG, "onDisconnectClick device: " + device.getMac());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final BleDevice device = mAdapter.getItem(position);
        String address = device.getMac();

        // A device BleManager reports as connected is not reconnected; this check is skipped when
        // no service is bound.
        if (null != mService && BleManager.getInstance().isConnected(address)) {
            CLog.i(TAG, "the device is already connected>>>>" + address);
            return;
        }
        int state = mAdapter.getDeviceState(device.getMac());
        if (state == DeviceAdapter.CONNECTING_OR_DISCONNECTING) {
            CLog.i(TAG, "the device is in CONNECTING_OR_DISCONNECTING>>>>" + address);
            return;
        }
        if (null != mService) {
            CLog.i(TAG, "start connect device>>>>" + address);
            // Same order as disconnect: mark the row in transition, then ask the service to
            // connect.
            mAdapter.setDeviceState(device.getMac(), DeviceAdapter.CONNECTING_OR_DISCONNECTING);
            mService.connectDevice(device);
        }
    }


    /**
     * Wired by DeviceFragment_ViewBinding through a debouncing click listener.
     */
    @OnClick(R.id.back_btn)
    public void onViewClicked(View view) {
        if (view.getId() == R.id.back_btn) {
            mMainActivity.showMainPage();
        }
    }


    /**
     * Lets the service ask an existing fragment to bind; it binds only if BleService is running
     * and no service is held yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleService.BindBleServiceEvent event) {
        if (ServiceUtils.isServiceRunning(getActivity(), BleService.class.getName())) {
            CLog.i(TAG, "onEvent(BindBleServiceEvent event)");
            if (null == mService) {
                CLog.i(TAG, "null == mService need unBindService");
                getActivity().bindService(new Intent(getActivity(), BleService.class), mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
            }
        } else {
            CLog.i(TAG, "onEvent(BindBleServiceEvent event)>>>bleService is not running");
        }
    }

    /**
     * Handled like a service disconnect: the spinner stops and mService is dropped without calling
     * unbindService.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleService.UnBindServiceEvent event) {
        CLog.i(TAG, "onServiceDisconnected");
        if (null != mPullRefreshLayout) {
            mPullRefreshLayout.setRefreshing(false);
        }
        mService = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleService.BleDeviceConnectEvent event) {
        CLog.i(TAG, "onEvent(final BleService.BleDeviceConnectEvent event)>>>" + event.toString());
        // Each event status maps to the adapter state of the same name; other statuses leave the
        // state unchanged.
        switch (event.status) {
            case BleService.BleDeviceConnectEvent.START_CONNECT:
                mAdapter.setDeviceState(event.bleDevice.getMac(), DeviceAdapter.CONNECTING_OR_DISCONNECTING);
                break;
            case BleService.BleDeviceConnectEvent.CONNECT_SUCCESS:
                mAdapter.setDeviceState(event.bleDevice.getMac(), DeviceAdapter.CONNECT_SUCCESS);
                break;
            case BleService.BleDeviceConnectEvent.CONNECT_FAILURE:
                mAdapter.setDeviceState(event.bleDevice.getMac(), DeviceAdapter.CONNECT_FAILURE);
                break;
            default:
                break;
        }
        // setDeviceState already redraws; this covers events with other statuses.
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleService.SearchDeviceEvent event) {
        CLog.i(TAG, "onEvent(final BleService.SearchDeviceEvent event)>>>" + event.toString());
        switch (event.status) {
            case BleService.SearchDeviceEvent.SCANNING:
                if (!mAdapter.contains(event.bleDevice)) {
                    mAdapter.addData(event.bleDevice);
                }
                //如果是自动重连的Mac地址，在这里判断重连
                if (null != mService && (mService.isNeedAutoConnect(event.bleDevice))) {
                    // Auto-connect fires only when the row is neither in transition nor connected,
                    // so repeated scan hits for such a device are ignored; unlike onItemClick the
                    // row is not marked first, which is left to the START_CONNECT event.
                    int state = mAdapter.getDeviceState(event.bleDevice.getMac());
                    if (state != DeviceAdapter.CONNECTING_OR_DISCONNECTING && state != DeviceAdapter.CONNECT_SUCCESS) {
                        mService.connectDevice(event.bleDevice);
                    }
                }
                break;
            case BleService.SearchDeviceEvent.SCAN_FINISHED:
                // Stops the spinner started by a refresh or by service connection.
                if (null != mPullRefreshLayout) {
                    mPullRefreshLayout.setRefreshing(false);
                }
                break;
            default:
                break;
        }
        mAdapter.notifyDataSetChanged();
    }
}
