/*
 * Runs a started and bound Android service that scans for BLE devices through BleManager, connects
 * to them and writes command data to them, and keeps a foreground notification while it runs.
 * Other parts of the app reach it through EventAgent. Data events put string lists on the
 * dataStrings queue, and DataSendingThread takes each list and writes it to every device in
 * mBleDeviceMap on the shared executor. Connection callbacks keep mBleDeviceMap and
 * mSendDataEnableMap in step and post status events back. Addresses of successful connections are
 * saved through CacheManager so isNeedAutoConnect can answer after a restart. onCreate loads that
 * list and starts the sender thread, and onDestroy stops the thread through isExit.
 */
package com.dorvevo.KangaROOS.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.fastble.BleManager;
import com.dorvevo.KangaROOS.fastble.callback.BleGattCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleNotifyCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleScanCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleWriteCallback;
import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.fastble.exception.BleException;
import com.dorvevo.KangaROOS.fastble.scan.BleScanRuleConfig;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.umeng.analytics.MobclickAgent;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleService extends Service {
    private static final String TAG = BleService.class.getSimpleName();
    /**
     * Cache key under which the ConnectSuccessAddress list is read in onCreate and rewritten after
     * each successful connect or active disconnect.
     */
    public static final String CONNECT_SUCCESS_ADDRESS_KEY = "CONNECT_SUCCESS_ADDRESS_KEY";
    /**
     * Service UUID used as the scan filter in initBleManager and for notify and write;
     * UUID_CHARACTER below is the characteristic inside it that both receives writes and sends
     * notifications.
     */
    public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTER = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * Names passed to the scan rule in initBleManager; a scanned device is reported only if it
     * satisfies that rule's name and service UUID filters.
     */
    public static final String KangaROOS = "KangaROOS";
    public static final String COOLLED = "CoolLED";
    public static final String COOLLED536 = "CoolLED536";
    /**
     * Message what used when onCharacteristicChanged forwards notified data to the main-thread
     * handler.
     */
    private static final int msg_check_response = 0x000001;
    /**
     * Static and public so other classes can read and set it; every non-music data event below
     * sets it false, after which MusicDataEvent data is dropped until something sets it true
     * again.
     */
    public static boolean isMusic = false;
    /**
     * Saved list of MAC addresses that have connected at least once; assigned only in onCreate,
     * and never null after it.
     */
    private ConnectSuccessAddress mConnectSuccessAddress;
    /**
     * Loop flag of DataSendingThread; set only in exitToClearData and never reset, so a service
     * instance sends nothing once onDestroy has run.
     */
    private boolean isExit = false;
    /**
     * Notification id used by both BleService and GrayInnerService in startForeground.
     */
    private static final int GRAY_SERVICE_ID = 1001;

    /**
     * Returned from onBind so bound clients can call connectDevice, startSearchDevice and the
     * other public methods directly on this instance.
     */
    public class ServiceBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CLog.i(TAG, "onCreate");
        // Registers the @Subscribe onEvent methods below with the event bus; onDestroy unregisters
        // them.
        EventAgent.register(this);
        initBleManager();
        // Restores the addresses saved by saveConnectSuccessAddress; a null result, as on first
        // run, becomes an empty list so later code needs no null checks.
        mConnectSuccessAddress = (ConnectSuccessAddress) CacheManager.readObject(CONNECT_SUCCESS_ADDRESS_KEY);
        if (mConnectSuccessAddress == null) {
            mConnectSuccessAddress = new ConnectSuccessAddress(new ArrayList<String>());
        }
        CLog.i(TAG, "mConnectSuccessAddress>>>" + mConnectSuccessAddress);
        // One sender thread per service instance; it keeps polling until exitToClearData sets
        // isExit.
        DataSendingThread dataSendingThread = new DataSendingThread();
        dataSendingThread.start();
    }

    private void initBleManager() {
        // Configures the shared BleManager: 5 reconnect attempts spaced by 1000, and 5 * 1000 as
        // both connect timeout and per-operation timeout.
        BleManager.getInstance()
                .enableLog(false)
                .setReConnectCount(5, 1000)
                .setConnectOverTime(5 * 1000)
                .setOperateTimeout(5 * 1000);
        // Scan filter: only devices advertising UUID_SERVICE and matching the name rule over the
        // three constants are reported; autoConnect is off and a scan stops after 5 * 1000.
        UUID[] uuid = new UUID[1];
        uuid[0] = UUID.fromString(UUID_SERVICE);
        String[] name = {BleService.KangaROOS, BleService.COOLLED, BleService.COOLLED536};
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(uuid)
                .setDeviceName(false, name)
                .setAutoConnect(false)
                .setScanTimeOut(5 * 1000)
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CLog.i(TAG, "onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both branches post BindBleServiceEvent and go foreground with the same notification;
        // only from JELLY_BEAN_MR2 on is GrayInnerService started as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CLog.i(TAG, "onStartCommand");
            EventAgent.post(new BindBleServiceEvent());
            startForeground(GRAY_SERVICE_ID, getNotification());
        } else {
            CLog.i(TAG, "onStartCommand");
            EventAgent.post(new BindBleServiceEvent());
            startService(new Intent(this, GrayInnerService.class));
            startForeground(GRAY_SERVICE_ID, getNotification());
            CLog.i(TAG, "onStartCommand");
        }
        // START_STICKY asks the system to recreate the service after it is killed; this method
        // never reads the intent, so a null intent on restart does no harm here.
        return START_STICKY;
    }

    private Notification getNotification() {
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens MainActivity.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        // From Android O a notification must name a channel, so the "default" channel is created
        // first; creating a channel whose id already exists is allowed and does not add a second
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default";
            String channelName = "default";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, notificationChannel.getId())
                    .setContentTitle(KANGAROOS.getInstance().string(R.string.app_name))
                    .setContentText(KANGAROOS.getInstance().string(R.string.app_is_running))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(activity)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(KANGAROOS.getInstance().string(R.string.app_name))
                    .setContentText(KANGAROOS.getInstance().string(R.string.app_is_running))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(activity)
                    .build();
        }
        return notification;
    }

    @Override
    public void onLowMemory() {
        CLog.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CLog.i(TAG, "onUnbind");
        EventAgent.post(new UnBindServiceEvent());
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        CLog.i(TAG, "onRebind");
        super.onRebind(intent);
    }


    /**
     * Marker events with no fields: UnBindServiceEvent is posted from onUnbind and
     * BindBleServiceEvent from each onStartCommand.
     */
    public static class UnBindServiceEvent {

    }

    public static class BindBleServiceEvent {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.i(TAG, "onDestroy");
        // isExit is set and the maps and queue emptied first, so the sender thread stops queuing
        // writes. Purging the handler then drops a pending setBleResponse from onConnectSuccess
        // before BleManager is destroyed.
        exitToClearData();
        EventAgent.unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        BleManager.getInstance().destroy();
    }

    private void exitToClearData() {
        // Lets DataSendingThread leave its loop within about one 100 ms poll.
        isExit = true;
        mConnectSuccessMap.clear();
        mSendDataEnableMap.clear();
        mBleDeviceMap.clear();
        dataStrings.clear();
    }

    private final ServiceBinder mBinder = new ServiceBinder();

    /**
     * Built on the main looper, so processMessage and the delayed setBleResponse call in
     * onConnectSuccess both start on the main thread.
     */
    private final BleHandler mHandler = new BleHandler(this);

    /**
     * Holds the service weakly so queued messages do not keep a destroyed service reachable; a
     * message handled after the service is collected is dropped.
     */
    private static class BleHandler extends Handler {
        WeakReference<BleService> mService;

        public BleHandler(BleService service) {
            super(Looper.getMainLooper());
            mService = new WeakReference<BleService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleService mainService = mService.get();
            if (mainService != null) {
                mainService.processMessage(msg);
            }
        }
    }

    /**
     * Dispatches on msg.what; msg_check_response messages carry the notified data as a
     * List<String> in msg.obj.
     */
    private void processMessage(Message msg) {
        switch (msg.what) {
            case msg_check_response:
                break;
        }
    }


    // Concurrent: the sender thread iterates them while connects and disconnects change them.
    private Map<String, BleDevice> mBleDeviceMap = new ConcurrentHashMap<>();
    private Map<String, Boolean> mSendDataEnableMap = new ConcurrentHashMap<>();
    private Map<String, Boolean> mConnectSuccessMap = new HashMap<>();


    /**
     * Outgoing command lists waiting for DataSendingThread. The queue is unbounded; addDataStrings
     * fills it, and each non-music data event and exitToClearData empty it.
     */
    private BlockingQueue<List<String>> dataStrings = new LinkedBlockingQueue<>();

    /**
     * Posted while scanning; bleDevice is null for START_SEARCH and SCAN_FINISHED and set for
     * ON_LE_SCAN and SCANNING.
     */
    public static class SearchDeviceEvent {
        public static final int START_SEARCH = 1;
        public static final int ON_LE_SCAN = 2;
        public static final int SCANNING = 3;
        public static final int SCAN_FINISHED = 4;
        public BleDevice bleDevice;
        public int status;

        public SearchDeviceEvent(BleDevice bleDevice, int status) {
            this.bleDevice = bleDevice;
            this.status = status;
        }

        @Override
        public String toString() {
            if (bleDevice != null) {
                return "SearchDeviceEvent{" +
                        "bleDevice=" + bleDevice.getName() +
                        ">>>>" + bleDevice.getMac() +
                        ">>>" + bleDevice.getRssi() +
                        ">>>>" + bleDevice.getScanRecord() +
                        "status>>>" + status +
                        '}';
            } else {
                return "SearchDeviceEvent{" +
                        "status>>>" + status +
                        '}';
            }

        }
    }

    /**
     * Posted from the connect callbacks; CONNECT_FAILURE is used both for a failed connect and for
     * every disconnect, active or not.
     */
    public static class BleDeviceConnectEvent {
        public static final int START_CONNECT = 1;
        public static final int CONNECT_SUCCESS = 2;
        public static final int CONNECT_FAILURE = 3;
        public BleDevice bleDevice;
        public int status;

        public BleDeviceConnectEvent(BleDevice bleDevice, int status) {
            this.bleDevice = bleDevice;
            this.status = status;
        }

        @Override
        public String toString() {
            if (bleDevice != null) {
                return "SearchDeviceEvent{" +
                        "bleDevice=" + bleDevice.getName() +
                        ">>>>" + bleDevice.getMac() +
                        ">>>" + bleDevice.getRssi() +
                        ">>>>" + bleDevice.getScanRecord() +
                        "status>>>" + status +
                        '}';
            } else {
                return "SearchDeviceEvent{" +
                        "status>>>" + status +
                        '}';
            }

        }
    }

    /**
     * 开始连接设备
     *
     * @param bleDevice
     */
    public void connectDevice(final BleDevice bleDevice) {
        // BleManager calls back here; the fail, success and disconnect callbacks each post
        // CheckDeviceEvent, so subscribers get a fresh CheckConnectedDeviceEvent count.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                CLog.i(TAG, "onStartConnect>>addresses>>" + bleDevice.getMac());
                EventAgent.post(new BleDeviceConnectEvent(bleDevice, BleDeviceConnectEvent.START_CONNECT));
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                EventAgent.post(new CheckDeviceEvent());
                CLog.i(TAG, "onConnectFail>>addresses>>" + bleDevice.getMac());
                // Dropping both entries takes the device out of the write targets; a send task
                // already queued checks mSendDataEnableMap again before writing.
                if (mBleDeviceMap.containsKey(bleDevice.getMac())) {
                    mBleDeviceMap.remove(bleDevice.getMac());
                }
                if (mSendDataEnableMap.containsKey(bleDevice.getMac())) {
                    mSendDataEnableMap.remove(bleDevice.getMac());
                }
                EventAgent.post(new BleDeviceConnectEvent(bleDevice, BleDeviceConnectEvent.CONNECT_FAILURE));
            }

            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                EventAgent.post(new CheckDeviceEvent());
                CLog.i(TAG, "onConnectSuccess>>addresses>>" + bleDevice.getMac());
                EventAgent.post(new BleDeviceConnectEvent(bleDevice, BleDeviceConnectEvent.CONNECT_SUCCESS));
                // Notification is enabled 100 ms after the connect, via the main handler and then
                // the executor in setBleResponse; onDestroy cancels it if it is still pending.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBleResponse(bleDevice, UUID_SERVICE, UUID_CHARACTER);
                    }
                }, 100);
                // Entering the device in both maps makes it a write target for DataSendingThread
                // and makes isDeviceConnectedSuccess true.
                mBleDeviceMap.put(bleDevice.getMac(), bleDevice);
                mSendDataEnableMap.put(bleDevice.getMac(), true);
                // Recording the MAC makes isNeedAutoConnect return true for this device from now
                // on, also after the service restarts.
                saveConnectSuccessAddress(bleDevice.getMac());
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                EventAgent.post(new CheckDeviceEvent());
                CLog.i(TAG, "onDisConnected>>addresses>>" + bleDevice.getMac() + ">>isActiveDisConnected>>>" + isActiveDisConnected);
                if (mBleDeviceMap.containsKey(bleDevice.getMac())) {
                    mBleDeviceMap.remove(bleDevice.getMac());
                }
                if (mSendDataEnableMap.containsKey(bleDevice.getMac())) {
                    mSendDataEnableMap.remove(bleDevice.getMac());
                }
                EventAgent.post(new BleDeviceConnectEvent(bleDevice, BleDeviceConnectEvent.CONNECT_FAILURE));
                // Only an active disconnect removes the saved address; a device that drops out on
                // its own stays in the list and isNeedAutoConnect still reports it.
                if (isActiveDisConnected) {
                    removeDisConnectedAddress(bleDevice.getMac());
                }
            }
        });
    }

    /**
     * 设备开始搜索
     */
    public void startSearchDevice() {
        // The scan is started from an executor thread; results reach subscribers only as
        // SearchDeviceEvent posts from BleManager's callbacks.
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                CLog.i(TAG, "startSearchDevice");
                BleManager.getInstance().scan(new BleScanCallback() {
                    @Override
                    public void onScanStarted(boolean success) {
                        CLog.i(TAG, "onScanStarted>>>>>" + success);
                        EventAgent.post(new SearchDeviceEvent(null, SearchDeviceEvent.START_SEARCH));
                    }

                    @Override
                    public void onLeScan(BleDevice bleDevice) {
                        super.onLeScan(bleDevice);
                        SearchDeviceEvent searchDeviceEvent = new SearchDeviceEvent(bleDevice, SearchDeviceEvent.ON_LE_SCAN);
                        CLog.i(TAG, "onLeScan>>>>>" + searchDeviceEvent.toString());
                        EventAgent.post(searchDeviceEvent);
                    }

                    @Override
                    public void onScanning(BleDevice bleDevice) {
                        SearchDeviceEvent searchDeviceEvent = new SearchDeviceEvent(bleDevice, SearchDeviceEvent.SCANNING);
                        CLog.i(TAG, "onScanning>>>>>" + searchDeviceEvent.toString());
                        EventAgent.post(searchDeviceEvent);
                    }

                    // scanResultList itself is not forwarded; subscribers get only the
                    // SCAN_FINISHED status with a null device.
                    @Override
                    public void onScanFinished(List<BleDevice> scanResultList) {
                        SearchDeviceEvent searchDeviceEvent = new SearchDeviceEvent(null, SearchDeviceEvent.SCAN_FINISHED);
                        CLog.i(TAG, "onScanFinished>>>>>" + searchDeviceEvent.toString());
                        EventAgent.post(searchDeviceEvent);
                    }
                });
            }
        });
    }

    /**
     * 设备响应
     *
     * @param bleDevice
     * @param serviceUUID
     * @param characterUUID
     */
    private void setBleResponse(final BleDevice bleDevice, final String serviceUUID, final String characterUUID) {
        // Subscribes to notifications from the characteristic on the executor; incoming data is
        // then handed to the main-thread handler.
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                BleManager.getInstance().notify(bleDevice, serviceUUID, characterUUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        CLog.i(TAG, "onNotifySuccess>>>" + bleDevice.getMac());
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // A failed subscription is reported and logged, but not retried; the
                        // device stays connected and writable.
                        KANGAROOS.reportError(exception.toString());
                        CLog.i(TAG, "onNotifyFailure>>>" + exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        CLog.i(TAG, "onCharacteristicChanged>>> " + bleDevice.getMac() + "Data>>>" + LightUtils.bytesToHexString(data));
                        // Empty notifications are skipped; non-empty data is turned into a list of
                        // strings by LightUtils.
                        if (!TextUtils.isEmpty(LightUtils.bytesToHexString(data))) {
                            List<String> dataString = Arrays.asList(LightUtils.bytesToHexStrings(data));
                            CLog.i(TAG, "onCharacteristicChanged>>> " + bleDevice.getMac() + "DataString>>>" + dataString.toString());
                            // Arrays.asList gives a fixed-size view backed by the array, so the
                            // strings are copied into an ArrayList before the list is passed to
                            // another thread in the message.
                            List<String> tempString = new ArrayList<>();
                            for (String string : dataString) {
                                tempString.add(string);
                            }
                            Message message = new Message();
                            message.obj = tempString;
                            message.what = msg_check_response;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * 断开连接
     *
     * @param bleDevice
     */
    public void disConnectDevice(BleDevice bleDevice) {
        // Disconnects only when BleManager reports the device connected. Removing it from the maps
        // and posting the event happen in the onDisConnected callback of connectDevice, not here.
        if (BleManager.getInstance().isConnected(bleDevice)) {
            BleManager.getInstance().disconnect(bleDevice);
        }
        CLog.i(TAG, "disConnectDevice>>addresses>>" + bleDevice.getMac());
    }

    /**
     * Runs on the executor: adds the address only if absent, then rewrites the whole list.
     * Example: saving A when the list is [A, B] leaves [A, B] and still writes it to the cache.
     */
    private void saveConnectSuccessAddress(final String address) {
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (!mConnectSuccessAddress.addresses.contains(address)) {
                    mConnectSuccessAddress.addresses.add(address);
                }
                CacheManager.writeObject(mConnectSuccessAddress, CONNECT_SUCCESS_ADDRESS_KEY);
            }
        });
    }

    /**
     * synchronized covers only the submit; the list change and cache write run later in the
     * executor task, alongside tasks queued by saveConnectSuccessAddress.
     */
    private synchronized void removeDisConnectedAddress(final String address) {
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (mConnectSuccessAddress.addresses.contains(address)) {
                    mConnectSuccessAddress.addresses.remove(address);
                }
                CacheManager.writeObject(mConnectSuccessAddress, CONNECT_SUCCESS_ADDRESS_KEY);
            }
        });
    }

    /**
     * 判断该设备之前是否连接成功过，以决定是否需要自动重连
     *
     * @param bleDevice
     * @return
     */
    public boolean isNeedAutoConnect(BleDevice bleDevice) {
        // Reads the saved list, so the answer holds across restarts: true only for a MAC that has
        // connected and has not been actively disconnected since.
        if (mConnectSuccessAddress != null) {
            if (mConnectSuccessAddress.addresses.contains(bleDevice.getMac()))
                return true;
        }
        return false;
    }

    /**
     * Serializable holder written to and read from CacheManager; as long as only
     * saveConnectSuccessAddress adds to addresses, each MAC appears at most once.
     */
    public static class ConnectSuccessAddress implements Serializable {
        private static final long serialVersionUID = 8859591075828554409L;

        public ConnectSuccessAddress(List<String> addresses) {
            this.addresses = addresses;
        }

        public List<String> addresses;

        @Override
        public String toString() {
            return "ConnectSuccessAddress{" +
                    "addresses=" + addresses +
                    '}';
        }
    }

    /**
     * offer on an unbounded LinkedBlockingQueue does not block; the list is queued as given,
     * without a copy, so the caller must not change it afterwards.
     */
    private void addDataStrings(List<String> strings) {
        dataStrings.offer(strings);
    }

    /**
     * Drains the outgoing queue until isExit is set by exitToClearData in onDestroy. Each wait
     * for a command ends after 100 ms, so the loop sees isExit turn true without spinning. Each
     * dequeued list is sent to every device in mBleDeviceMap, one executor task per device, so
     * writes to different devices are not ordered against each other.
     */
    class DataSendingThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!isExit) {
                if (dataStrings != null) {
                    try {
                        // A null result means 100 ms passed with nothing queued; continue goes
                        // back to the isExit check.
                        final List<String> finalStrings = dataStrings.poll(100, TimeUnit.MILLISECONDS);
                        if (finalStrings == null) {
                            continue;
                        }
                        // The ConcurrentHashMap iterator tolerates connects and disconnects during
                        // the loop, but it may miss a device added while the loop runs, which then
                        // does not get this list.
                        for (final Map.Entry<String, BleDevice> tempEntry : mBleDeviceMap.entrySet()) {
                            // Each device gets its own task, so a slow write to one device does
                            // not hold up this thread or the writes to the others.
                            KANGAROOS.getInstance().getExecutorService().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Devices get an entry here only in onConnectSuccess, and it
                                    // is always true; onConnectFail and onDisConnected remove it
                                    // together with the mBleDeviceMap entry, which may happen
                                    // before this task runs.
                                    if (Boolean.TRUE.equals(mSendDataEnableMap.get(tempEntry.getKey()))) {
                                        CLog.i(TAG, "sending data to blueAddress>>>" + tempEntry.getKey() + "data>>" + finalStrings.toString());
                                        // The queued strings are converted back into one byte
                                        // array by LightUtils, once per device task.
                                        BleManager.getInstance().write(
                                                tempEntry.getValue(),
                                                BleService.UUID_SERVICE,
                                                UUID_CHARACTER,
                                                LightUtils.fromListStringToByteArray(finalStrings),
                                                true,
                                                true,
                                                0,
                                                new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        CLog.i(TAG, "onWriteSuccess>>>>address" + tempEntry.getKey() + "write success, current: " + current + " total: " + total);
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        CLog.i(TAG, "onWriteFailure>>>>address" + tempEntry.getKey() + "exception>>>" + exception.toString());
                                                        KANGAROOS.reportError(exception.toString());
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is reported and the loop carries on; only isExit ends it.
                        MobclickAgent.reportError(KANGAROOS.getInstance(), e);
                    }
                }
            }
        }
    }

    /**
     * Serializable holder for one text string; ListTextItem groups several of them.
     */
    public static class TextItem implements Serializable {
        private static final long serialVersionUID = 3542121895930851688L;
        public TextItem(String text) {
            this.text = text;
        }

        public String text;

        @Override
        public String toString() {
            return "TextItem{" +
                    "text='" + text + '\'' +
                    '}';
        }
    }

    public static class ListTextItem implements Serializable {
        private static final long serialVersionUID = -1258471125411102681L;
        /**
         * Starts empty so the no-argument constructor yields a usable list; the other constructor
         * keeps the given list itself.
         */
        public List<TextItem> textItems = new ArrayList<>();

        public ListTextItem() {
        }

        public ListTextItem(List<TextItem> textItems) {
            this.textItems = textItems;
        }

        @Override
        public String toString() {
            return "ListTextItem{" +
                    "textItems=" + textItems +
                    '}';
        }
    }

    /**
     * Unlike the other data events, music frames are added without clearing the queue, so they
     * pile up behind each other. They are dropped, and the queue emptied, when isMusic is false or
     * no device is connected.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(PlayService.MusicDataEvent event) {
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        if (!BleService.isMusic) {
            dataStrings.clear();
            return;
        }
        CLog.i(TAG, "onEvent>>>PlayService.MusicDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(IconDataEvent event) {
        // Each non-music command takes the same steps: stop playback, turn isMusic off so later
        // music frames are dropped, and clear pending frames so the command is not sent behind
        // them. It is then queued only if at least one device is connected.
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>IconFragment.IconDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    public static class CheckDeviceEvent {

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(CheckDeviceEvent event) {
        // mBleDeviceMap holds only devices whose connect succeeded and that have not failed or
        // disconnected since, so the size is the number of live connections.
        int connectedDeviceNumber = mBleDeviceMap.size();
        CLog.i(TAG, "onEvent(CheckDeviceEvent event) connectedDeviceNumber: " + connectedDeviceNumber);
        EventAgent.post(new CheckConnectedDeviceEvent(connectedDeviceNumber));
    }

    public static class CheckConnectedDeviceEvent {

        public CheckConnectedDeviceEvent(int number) {
            this.number = number;
        }

        public int number;


        @Override
        public String toString() {
            return "CheckConnectedDeviceEvent{" +
                    "number=" + number +
                    '}';
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(TextDataEvent event) {
        // Same steps as the IconDataEvent handler, for text data.
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>TextFragment.TextDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(BeginTransferEvent event) {
        // Same steps as the IconDataEvent handler, for data posted as BeginTransferEvent.
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>MainActivity.BeginTransferEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SwitchDataEvent event) {
        // Same steps as the IconDataEvent handler; the switch, speed, brightness, mode and draw
        // handlers below differ only in the event type and log text.
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>LightFragment.SwitchDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SpeedDataEvent event) {
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>LightFragment.SpeedDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(BrightDataEvent event) {
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>LightFragment.BrightDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(ModeDataEvent event) {
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>LightFragment.ModeDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(DrawDataEvent event) {
        EventAgent.post(new PlayService.StopPlayEvent());
        BleService.isMusic = false;
        dataStrings.clear();
        CLog.i(TAG, "isMusic>>>" + BleService.isMusic);
        CLog.i(TAG, "onEvent>>>LightFragment.ModeDataEvent" + event.toString());
        if (!isDeviceConnectedSuccess()) {
            dataStrings.clear();
            return;
        }
        addDataStrings(event.data);
    }

    /**
     * Each data event below carries one command as a list of strings; its handler above queues
     * that list unchanged for DataSendingThread.
     */
    public static class DrawDataEvent {
        public List<String> data;

        public DrawDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class ModeDataEvent {
        public List<String> data;

        public ModeDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class BrightDataEvent {
        public List<String> data;

        public BrightDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class SpeedDataEvent {
        public List<String> data;

        public SpeedDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class SwitchDataEvent {
        public List<String> data;

        public SwitchDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class TextDataEvent {
        public List<String> data;

        public TextDataEvent(List<String> data) {
            this.data = data;
        }
    }

    public static class IconDataEvent {
        public List<String> data;

        public IconDataEvent(List<String> data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "IconDataEvent{" +
                    "data=" + data +
                    '}';
        }
    }

    public static class BeginTransferEvent {
        public List<String> data;

        public BeginTransferEvent(List<String> data) {
            this.data = data;
        }
    }

    /**
     * Data is queued only when this is true; a device counts from onConnectSuccess until a fail or
     * disconnect callback removes it.
     */
    private boolean isDeviceConnectedSuccess() {
        return !mBleDeviceMap.isEmpty();
    }


    /**
     * 以相同 ID 启动前台后立即停止，用于配合 BleService 的前台通知
     */
    public static class GrayInnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // startForeground and then stopForeground(true) removes this service's notification
            // again, and stopSelf ends the service right after, so it does not outlive this call.
            startForeground(GRAY_SERVICE_ID, getNotification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }


        /**
         * Builds the same notification as BleService.getNotification, with this service as the
         * context.
         */
        private Notification getNotification() {
            Notification notification;
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "default";
                String channelName = "default";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(this, notificationChannel.getId())
                        .setContentTitle(KANGAROOS.getInstance().string(R.string.app_name))
                        .setContentText(KANGAROOS.getInstance().string(R.string.app_is_running))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(activity)
                        .build();
            } else {
                notification = new Notification.Builder(this)
                        .setContentTitle(KANGAROOS.getInstance().string(R.string.app_name))
                        .setContentText(KANGAROOS.getInstance().string(R.string.app_is_running))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(activity)
                        .build();
            }
            return notification;
        }
    }
}
