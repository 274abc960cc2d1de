package com.dorvevo.KangaROOS.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.fastble.callback.BleGattCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleNotifyCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleScanCallback;
import com.dorvevo.KangaROOS.fastble.callback.BleWriteCallback;
import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.fastble.exception.BleException;
import com.dorvevo.KangaROOS.fastble.scan.BleScanRuleConfig;
import com.dorvevo.KangaROOS.fastble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for, connects to and talks with BLE devices over Android's own API (BluetoothLeScanner,
 * BluetoothGatt). One instance for the app; its Context is the Application.
 * <p>
 * Time-outs and retries run on a main-looper Handler. GATT allows one outstanding request per
 * connection, so notify and write requests for a device wait in that device's queue and each
 * starts when the previous one was answered (or timed out).
 */
public class BleManager {

    /** The Client Characteristic Configuration descriptor that switches notifications on. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The payload of one write with the default MTU of 23 (3 bytes go to the ATT header). */
    private static final int PACKET_SIZE = 20;

    private static final BleManager sInstance = new BleManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Connections being made or made, by MAC. A failed or ended connection leaves the map. */
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();
    private int mReConnectCount = 0;
    private long mReConnectInterval = 0;
    private long mConnectOverTime = 10 * 1000;
    private long mOperateTimeout = 5 * 1000;
    /** The running scan, null when none runs. Guarded by this. */
    private Scan mScan;

    public static BleManager getInstance() {
        return sInstance;
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * A failed connect attempt is repeated up to count more times, intervalMs after the failure.
     */
    public BleManager setReConnectCount(int count, long intervalMs) {
        mReConnectCount = count;
        mReConnectInterval = intervalMs;
        return this;
    }

    /** How long one connect attempt (link and service discovery) may take, in milliseconds. */
    public BleManager setConnectOverTime(long timeMs) {
        mConnectOverTime = timeMs;
        return this;
    }

    /** How long a notify or write request may wait for the device's answer, in milliseconds. */
    public BleManager setOperateTimeout(long timeMs) {
        mOperateTimeout = timeMs;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) KANGAROOS.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Scans with the scan rule until its time-out. A scan started while another runs replaces it;
     * the replaced one reports nothing more. A scan that cannot start (Bluetooth off) reports
     * onScanStarted(false) and then finishes at once with no devices.
     */
    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            BleLog.w("scan: Bluetooth is off");
            callback.onScanStarted(false);
            callback.onScanFinished(new ArrayList<BleDevice>());
            return;
        }
        Scan scan = new Scan(scanner, mScanRule, callback);
        synchronized (this) {
            if (mScan != null) {
                mScan.stop();
            }
            mScan = scan;
        }
        callback.onScanStarted(true);
        mHandler.postDelayed(scan.mTimeout, scan.mRule.getScanTimeOut());
        // Robolectric's scanner hands its stored results over inside startScan, a phone later on
        // the main thread; either way onScanStarted has been called already.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(buildScanFilters(scan.mRule), settings, scan);
        BleLog.i("scan started");
    }

    /**
     * One filter per (service UUID, name) pair, so a device must advertise one of the services
     * under one of the names. The stack matches names only exactly: fuzzy names are checked in
     * Scan.onScanResult instead. No rule at all gives null, which both the stack and Robolectric
     * read as "every device".
     */
    private static List<ScanFilter> buildScanFilters(BleScanRuleConfig rule) {
        UUID[] uuids = rule.getServiceUuids();
        String[] names = rule.isFuzzy() ? new String[0] : rule.getDeviceNames();
        if (uuids.length == 0 && names.length == 0) {
            return null;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : uuids.length == 0 ? new UUID[]{null} : uuids) {
            for (String name : names.length == 0 ? new String[]{null} : names) {
                ScanFilter.Builder builder = new ScanFilter.Builder().setDeviceName(name);
                if (uuid != null) {
                    builder.setServiceUuid(new ParcelUuid(uuid));
                }
                filters.add(builder.build());
            }
        }
        return filters;
    }

    /**
     * Connects with the scan rule's autoConnect flag. onStartConnect comes first; success means
     * the services were discovered. Each failed or timed-out attempt is retried per
     * setReConnectCount before onConnectFail.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Connection connection = new Connection(bleDevice, callback);
        // A new connect replaces an earlier one to the same device, which reports nothing more.
        Connection old = mConnections.put(bleDevice.getMac(), connection);
        if (old != null) {
            old.close();
        }
        callback.onStartConnect();
        connection.attempt();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        Connection connection = mConnections.get(mac);
        return connection != null && connection.mConnected;
    }

    /**
     * Subscribes to a characteristic: enables it locally and writes ENABLE_NOTIFICATION_VALUE to
     * its descriptor 0x2902. Values it sends later reach callback.onCharacteristicChanged.
     */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection == null || !connection.mConnected) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected: " + bleDevice.getMac()));
            return;
        }
        connection.enqueue(new NotifyOperation(connection, uuidService, uuidNotify, callback));
    }

    /**
     * Writes data to a characteristic, in packets of 20 bytes when split is true. With
     * sendNextWhenLastSuccess each packet goes out once the device acknowledged the previous
     * one, otherwise intervalBetweenTwoPackage ms after it.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection == null || !connection.mConnected) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "not connected: " + bleDevice.getMac()));
            return;
        }
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "no data to write"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        int size = split ? PACKET_SIZE : data.length;
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        connection.enqueue(new WriteOperation(connection, uuidService, uuidWrite, packets,
                sendNextWhenLastSuccess, intervalBetweenTwoPackage, callback));
    }

    /**
     * Asks the device to disconnect; onDisConnected(true, ...) follows when the stack confirms.
     * A connection still being made is dropped silently.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Stops the scan and closes every connection without reporting to their callbacks.
     */
    public void destroy() {
        Scan scan;
        synchronized (this) {
            scan = mScan;
            mScan = null;
        }
        if (scan != null) {
            scan.stop();
        }
        for (Connection connection : mConnections.values()) {
            connection.close();
        }
        mConnections.clear();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One scan: reports each result, remembers the devices by MAC and ends at its time-out.
     */
    private class Scan extends ScanCallback {
        final BluetoothLeScanner mScanner;
        final BleScanRuleConfig mRule;
        final BleScanCallback mCallback;
        /** Devices in the order first seen, by MAC. Guarded by this. */
        final Map<String, BleDevice> mFound = new LinkedHashMap<>();
        boolean mStopped = false;
        final Runnable mTimeout = this::finish;

        Scan(BluetoothLeScanner scanner, BleScanRuleConfig rule, BleScanCallback callback) {
            mScanner = scanner;
            mRule = rule;
            mCallback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result);
            if (!fuzzyNameMatches(device.getName())) {
                return;
            }
            boolean first;
            synchronized (this) {
                if (mStopped) {
                    return;
                }
                first = !mFound.containsKey(device.getMac());
                if (first) {
                    mFound.put(device.getMac(), device);
                }
            }
            mCallback.onLeScan(device);
            if (first) {
                mCallback.onScanning(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("onScanFailed: " + errorCode);
            finish();
        }

        private boolean fuzzyNameMatches(String name) {
            if (!mRule.isFuzzy() || mRule.getDeviceNames().length == 0) {
                return true;
            }
            for (String part : mRule.getDeviceNames()) {
                if (name != null && name.contains(part)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Stops the radio scan once; false when it was stopped already.
         */
        synchronized boolean stop() {
            if (mStopped) {
                return false;
            }
            mStopped = true;
            mHandler.removeCallbacks(mTimeout);
            // The scanner refuses stopScan once Bluetooth is off, and then scans no more anyway.
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                mScanner.stopScan(this);
            }
            return true;
        }

        void finish() {
            if (!stop()) {
                return;
            }
            synchronized (BleManager.this) {
                if (mScan == this) {
                    mScan = null;
                }
            }
            List<BleDevice> found;
            synchronized (this) {
                found = new ArrayList<>(mFound.values());
            }
            BleLog.i("scan finished, devices: " + found.size());
            mCallback.onScanFinished(found);
        }
    }

    /**
     * One device's GATT connection: its attempts, its state and its queue of requests. It is the
     * GattCallback of its BluetoothGatt, so the stack's answers arrive here (on a binder thread on
     * a phone, on the calling thread under Robolectric).
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice mDevice;
        final BleGattCallback mCallback;
        volatile BluetoothGatt mGatt;
        /** True from services discovered until the link ends. */
        volatile boolean mConnected = false;
        /** True once closed: late answers of the stack are ignored. */
        volatile boolean mClosed = false;
        boolean mActiveDisconnect = false;
        int mRetries = 0;
        final Queue<Operation> mOperations = new LinkedList<>();
        /** The request waiting for the device's answer, null when none. Guarded by this. */
        Operation mCurrent;
        /** The subscribers of notifying characteristics, by characteristic UUID. */
        final Map<UUID, BleNotifyCallback> mNotifyCallbacks = new ConcurrentHashMap<>();
        final Runnable mConnectTimeout = () -> attemptFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timed out"));
        final Runnable mRetry = this::attempt;
        final Runnable mOperationTimeout = () -> {
            Operation operation;
            synchronized (this) {
                operation = mCurrent;
            }
            if (operation != null) {
                operation.fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer from the device"));
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            mDevice = device;
            mCallback = callback;
        }

        synchronized void attempt() {
            if (mClosed) {
                return;
            }
            BleLog.i("connect attempt " + (mRetries + 1) + " to " + mDevice.getMac());
            mHandler.postDelayed(mConnectTimeout, mConnectOverTime);
            Context context = KANGAROOS.getInstance();
            BluetoothDevice device = mDevice.getDevice();
            // TRANSPORT_LE (API 23) keeps dual-mode phones from trying classic Bluetooth.
            if (Build.VERSION.SDK_INT >= 23) {
                mGatt = device.connectGatt(context, mScanRule.isAutoConnect(), this, BluetoothDevice.TRANSPORT_LE);
            } else {
                mGatt = device.connectGatt(context, mScanRule.isAutoConnect(), this);
            }
        }

        /**
         * Closes this attempt's client (a phone allows only a few) and retries, or gives up.
         */
        void attemptFailed(BleException exception) {
            synchronized (this) {
                if (mClosed || mConnected) {
                    return;
                }
                mHandler.removeCallbacks(mConnectTimeout);
                if (mGatt != null) {
                    mGatt.close();
                    mGatt = null;
                }
                if (mRetries < mReConnectCount) {
                    mRetries++;
                    BleLog.w("connect failed, retrying: " + exception);
                    mHandler.postDelayed(mRetry, mReConnectInterval);
                    return;
                }
                mClosed = true;
            }
            mConnections.remove(mDevice.getMac(), this);
            mCallback.onConnectFail(mDevice, exception);
        }

        void disconnect() {
            BluetoothGatt gatt;
            synchronized (this) {
                mActiveDisconnect = true;
                gatt = mConnected ? mGatt : null;
                if (gatt == null) {
                    close();
                }
            }
            if (gatt == null) {
                mConnections.remove(mDevice.getMac(), this);
                return;
            }
            // The stack answers with STATE_DISCONNECTED, which reports onDisConnected(true).
            gatt.disconnect();
        }

        /**
         * Ends this connection for good: no timers, no queued requests, the client closed.
         */
        synchronized void close() {
            mClosed = true;
            mConnected = false;
            mHandler.removeCallbacks(mConnectTimeout);
            mHandler.removeCallbacks(mRetry);
            mHandler.removeCallbacks(mOperationTimeout);
            mOperations.clear();
            mCurrent = null;
            mNotifyCallbacks.clear();
            if (mGatt != null) {
                mGatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleLog.i("onConnectionStateChange " + mDevice.getMac() + " status " + status + " newState " + newState);
            if (mClosed) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!mConnected && !gatt.discoverServices()) {
                    attemptFailed(new BleException(BleException.ERROR_CODE_GATT, "service discovery refused"));
                }
                return;
            }
            boolean wasConnected;
            boolean active;
            synchronized (this) {
                wasConnected = mConnected;
                active = mActiveDisconnect;
                if (wasConnected) {
                    close();
                }
            }
            if (!wasConnected) {
                attemptFailed(new BleException(BleException.ERROR_CODE_GATT, "link lost while connecting, gatt status " + status));
                return;
            }
            mConnections.remove(mDevice.getMac(), this);
            mCallback.onDisConnected(active, mDevice, gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mClosed) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                attemptFailed(new BleException(BleException.ERROR_CODE_GATT, "service discovery failed, gatt status " + status));
                return;
            }
            synchronized (this) {
                if (mConnected) {
                    return;
                }
                mHandler.removeCallbacks(mConnectTimeout);
                mConnected = true;
            }
            BleLog.i("connected to " + mDevice.getMac());
            mCallback.onConnectSuccess(mDevice, gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Operation operation = current();
            if (operation != null) {
                operation.onCharacteristicWrite(status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Operation operation = current();
            if (operation != null) {
                operation.onDescriptorWrite(status);
            }
        }

        /** Before API 33 the value is read from the characteristic. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            deliver(characteristic.getUuid(), characteristic.getValue());
        }

        /** From API 33 the stack calls this one instead, with the value. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            deliver(characteristic.getUuid(), value);
        }

        private void deliver(UUID uuid, byte[] value) {
            BleNotifyCallback callback = mNotifyCallbacks.get(uuid);
            if (callback != null) {
                callback.onCharacteristicChanged(value);
            }
        }

        private synchronized Operation current() {
            return mCurrent;
        }

        void enqueue(Operation operation) {
            synchronized (this) {
                mOperations.add(operation);
            }
            startNext();
        }

        /**
         * Starts the next queued request unless one is waiting for its answer.
         */
        void startNext() {
            Operation operation;
            synchronized (this) {
                if (mClosed || mCurrent != null) {
                    return;
                }
                operation = mOperations.poll();
                if (operation == null) {
                    return;
                }
                mCurrent = operation;
                restartOperationTimeout();
            }
            operation.start();
        }

        synchronized void restartOperationTimeout() {
            mHandler.removeCallbacks(mOperationTimeout);
            mHandler.postDelayed(mOperationTimeout, mOperateTimeout);
        }

        /**
         * Ends the given request if it is the current one; false if it ended already (a late
         * answer after its time-out, say), so it reports only once.
         */
        synchronized boolean claim(Operation operation) {
            if (mCurrent != operation) {
                return false;
            }
            mCurrent = null;
            mHandler.removeCallbacks(mOperationTimeout);
            return true;
        }

        BluetoothGattCharacteristic findCharacteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGatt gatt = mGatt;
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }
    }

    /**
     * One GATT request of a connection, answered through its onXxxWrite methods.
     */
    private abstract static class Operation {
        final Connection mConnection;
        final String mUuidService;
        final String mUuidCharacteristic;

        Operation(Connection connection, String uuidService, String uuidCharacteristic) {
            mConnection = connection;
            mUuidService = uuidService;
            mUuidCharacteristic = uuidCharacteristic;
        }

        abstract void start();

        void onCharacteristicWrite(int status) {
        }

        void onDescriptorWrite(int status) {
        }

        /** Reports the failure (once) and lets the next request start. */
        abstract void fail(BleException exception);
    }

    private static class NotifyOperation extends Operation {
        final BleNotifyCallback mCallback;
        BluetoothGattCharacteristic mCharacteristic;

        NotifyOperation(Connection connection, String uuidService, String uuidCharacteristic, BleNotifyCallback callback) {
            super(connection, uuidService, uuidCharacteristic);
            mCallback = callback;
        }

        @Override
        @SuppressWarnings("deprecation")
        void start() {
            BluetoothGatt gatt = mConnection.mGatt;
            mCharacteristic = mConnection.findCharacteristic(mUuidService, mUuidCharacteristic);
            if (gatt == null || mCharacteristic == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "no characteristic " + mUuidCharacteristic));
                return;
            }
            if (!gatt.setCharacteristicNotification(mCharacteristic, true)) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "setCharacteristicNotification refused"));
                return;
            }
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "no descriptor 0x2902 on " + mUuidCharacteristic));
                return;
            }
            // Registered before the descriptor write, so a value sent right after it is not lost.
            mConnection.mNotifyCallbacks.put(mCharacteristic.getUuid(), mCallback);
            boolean sent;
            if (Build.VERSION.SDK_INT >= 33) {
                sent = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                sent = gatt.writeDescriptor(descriptor);
            }
            if (!sent) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "descriptor write refused"));
            }
        }

        @Override
        void onDescriptorWrite(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "descriptor write failed, gatt status " + status));
                return;
            }
            if (mConnection.claim(this)) {
                mCallback.onNotifySuccess();
                mConnection.startNext();
            }
        }

        @Override
        void fail(BleException exception) {
            if (!mConnection.claim(this)) {
                return;
            }
            if (mCharacteristic != null) {
                mConnection.mNotifyCallbacks.remove(mCharacteristic.getUuid(), mCallback);
            }
            mCallback.onNotifyFailure(exception);
            mConnection.startNext();
        }
    }

    private class WriteOperation extends Operation {
        final List<byte[]> mPackets;
        final boolean mSendNextWhenLastSuccess;
        final long mInterval;
        final BleWriteCallback mCallback;
        BluetoothGattCharacteristic mCharacteristic;
        /** Packets handed to the stack, and packets it acknowledged. Guarded by mConnection. */
        int mSent = 0;
        int mAcked = 0;
        final Runnable mSendNext = this::sendNext;

        WriteOperation(Connection connection, String uuidService, String uuidCharacteristic, List<byte[]> packets,
                       boolean sendNextWhenLastSuccess, long interval, BleWriteCallback callback) {
            super(connection, uuidService, uuidCharacteristic);
            mPackets = packets;
            mSendNextWhenLastSuccess = sendNextWhenLastSuccess;
            mInterval = interval;
            mCallback = callback;
        }

        @Override
        void start() {
            mCharacteristic = mConnection.findCharacteristic(mUuidService, mUuidCharacteristic);
            if (mCharacteristic == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "no characteristic " + mUuidCharacteristic));
                return;
            }
            sendNext();
        }

        @SuppressWarnings("deprecation")
        void sendNext() {
            byte[] packet;
            synchronized (mConnection) {
                if (mConnection.mCurrent != this || mSent >= mPackets.size()) {
                    return;
                }
                packet = mPackets.get(mSent++);
                mConnection.restartOperationTimeout();
            }
            BluetoothGatt gatt = mConnection.mGatt;
            boolean sent;
            if (gatt == null) {
                sent = false;
            } else if (Build.VERSION.SDK_INT >= 33) {
                sent = gatt.writeCharacteristic(mCharacteristic, packet, mCharacteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            } else {
                mCharacteristic.setValue(packet);
                sent = gatt.writeCharacteristic(mCharacteristic);
            }
            if (!sent) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "characteristic write refused"));
                return;
            }
            boolean more;
            synchronized (mConnection) {
                more = mSent < mPackets.size();
            }
            if (!mSendNextWhenLastSuccess && more) {
                mHandler.postDelayed(mSendNext, mInterval);
            }
        }

        @Override
        void onCharacteristicWrite(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "characteristic write failed, gatt status " + status));
                return;
            }
            int current;
            synchronized (mConnection) {
                if (mConnection.mCurrent != this || mAcked >= mSent) {
                    return;
                }
                current = ++mAcked;
            }
            int total = mPackets.size();
            if (current < total) {
                mCallback.onWriteSuccess(current, total, mPackets.get(current - 1));
                if (mSendNextWhenLastSuccess) {
                    sendNext();
                }
            } else if (mConnection.claim(this)) {
                mCallback.onWriteSuccess(current, total, mPackets.get(current - 1));
                mConnection.startNext();
            }
        }

        @Override
        void fail(BleException exception) {
            if (!mConnection.claim(this)) {
                return;
            }
            mHandler.removeCallbacks(mSendNext);
            mCallback.onWriteFailure(exception);
            mConnection.startNext();
        }
    }
}
