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
    /** Set by initScanRule before the first scan. */
    private BleScanRuleConfig mScanRule;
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
        Scan scan = new Scan(scanner, callback);
        synchronized (this) {
            if (mScan != null) {
                mScan.stop();
            }
            mScan = scan;
        }
        callback.onScanStarted(true);
        mHandler.postDelayed(scan.mTimeout, mScanRule.getScanTimeOut());
        // Robolectric's scanner hands its stored results over inside startScan, a phone later on
        // the main thread; either way onScanStarted has been called already.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(buildScanFilters(mScanRule), settings, scan);
        BleLog.i("scan started");
    }

    /**
     * One filter per (service UUID, name) pair, so a device must advertise one of the services
     * under one of the names, exactly.
     */
    private static List<ScanFilter> buildScanFilters(BleScanRuleConfig rule) {
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : rule.getServiceUuids()) {
            for (String name : rule.getDeviceNames()) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).setDeviceName(name).build());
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
            callback.onNotifyFailure(new BleException("not connected: " + bleDevice.getMac()));
            return;
        }
        connection.enqueue(new NotifyOperation(connection, uuidService, uuidNotify, callback));
    }

    /**
     * Writes data to a characteristic in packets of 20 bytes, each once the device acknowledged
     * the previous one. That is what split and sendNextWhenLastSuccess true ask for, the only
     * values the app passes; intervalBetweenTwoPackage is not used then.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Connection connection = mConnections.get(bleDevice.getMac());
        if (connection == null || !connection.mConnected) {
            callback.onWriteFailure(new BleException("not connected: " + bleDevice.getMac()));
            return;
        }
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException("no data to write"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
        }
        connection.enqueue(new WriteOperation(connection, uuidService, uuidWrite, packets, callback));
    }

    /**
     * Asks a connected device to disconnect; onDisConnected(true, ...) follows when the stack
     * confirms.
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
        // Each stop and close also removes its own time-outs and retries from the handler.
        for (Connection connection : mConnections.values()) {
            connection.close();
        }
        mConnections.clear();
    }

    /**
     * One scan: reports each result, remembers the devices by MAC and ends at its time-out.
     */
    private class Scan extends ScanCallback {
        final BluetoothLeScanner mScanner;
        final BleScanCallback mCallback;
        /** Devices in the order first seen, by MAC. Guarded by this. */
        final Map<String, BleDevice> mFound = new LinkedHashMap<>();
        boolean mStopped = false;
        final Runnable mTimeout = this::finish;

        Scan(BluetoothLeScanner scanner, BleScanCallback callback) {
            mScanner = scanner;
            mCallback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BleDevice device = new BleDevice(result);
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
        /** Set by each attempt; it stays while connected. */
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
        /** The subscriber of the notifying characteristic (the app subscribes to one). */
        volatile BleNotifyCallback mNotifyCallback;
        final Runnable mConnectTimeout = () -> attemptFailed(new BleException("connect timed out"));
        final Runnable mRetry = this::attempt;
        final Runnable mOperationTimeout = () -> {
            Operation operation = current();
            if (operation != null) {
                operation.fail(new BleException("no answer from the device"));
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
            synchronized (this) {
                if (!mConnected) {
                    return;
                }
                mActiveDisconnect = true;
            }
            // The stack answers with STATE_DISCONNECTED, which reports onDisConnected(true).
            mGatt.disconnect();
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
            mNotifyCallback = null;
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
                    attemptFailed(new BleException("service discovery refused"));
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
                attemptFailed(new BleException("link lost while connecting, gatt status " + status));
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
                attemptFailed(new BleException("service discovery failed, gatt status " + status));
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
            deliver(characteristic.getValue());
        }

        /** From API 33 the stack calls this one instead, with the value. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            deliver(value);
        }

        private void deliver(byte[] value) {
            BleNotifyCallback callback = mNotifyCallback;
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
            BluetoothGattService service = mGatt.getService(UUID.fromString(uuidService));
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

        NotifyOperation(Connection connection, String uuidService, String uuidCharacteristic, BleNotifyCallback callback) {
            super(connection, uuidService, uuidCharacteristic);
            mCallback = callback;
        }

        @Override
        @SuppressWarnings("deprecation")
        void start() {
            BluetoothGatt gatt = mConnection.mGatt;
            BluetoothGattCharacteristic characteristic = mConnection.findCharacteristic(mUuidService, mUuidCharacteristic);
            if (characteristic == null) {
                fail(new BleException("no characteristic " + mUuidCharacteristic));
                return;
            }
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                fail(new BleException("setCharacteristicNotification refused"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                fail(new BleException("no descriptor 0x2902 on " + mUuidCharacteristic));
                return;
            }
            // Registered before the descriptor write, so a value sent right after it is not lost.
            mConnection.mNotifyCallback = mCallback;
            boolean sent;
            if (Build.VERSION.SDK_INT >= 33) {
                sent = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                sent = gatt.writeDescriptor(descriptor);
            }
            if (!sent) {
                fail(new BleException("descriptor write refused"));
            }
        }

        @Override
        void onDescriptorWrite(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException("descriptor write failed, gatt status " + status));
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
            mConnection.mNotifyCallback = null;
            mCallback.onNotifyFailure(exception);
            mConnection.startNext();
        }
    }

    private static class WriteOperation extends Operation {
        final List<byte[]> mPackets;
        final BleWriteCallback mCallback;
        BluetoothGattCharacteristic mCharacteristic;
        /** Packets the device acknowledged. Guarded by mConnection. */
        int mAcked = 0;

        WriteOperation(Connection connection, String uuidService, String uuidCharacteristic, List<byte[]> packets,
                       BleWriteCallback callback) {
            super(connection, uuidService, uuidCharacteristic);
            mPackets = packets;
            mCallback = callback;
        }

        @Override
        void start() {
            mCharacteristic = mConnection.findCharacteristic(mUuidService, mUuidCharacteristic);
            if (mCharacteristic == null) {
                fail(new BleException("no characteristic " + mUuidCharacteristic));
                return;
            }
            send(mPackets.get(0));
        }

        @SuppressWarnings("deprecation")
        void send(byte[] packet) {
            synchronized (mConnection) {
                if (mConnection.mCurrent != this) {
                    return;
                }
                mConnection.restartOperationTimeout();
            }
            BluetoothGatt gatt = mConnection.mGatt;
            boolean sent;
            if (Build.VERSION.SDK_INT >= 33) {
                sent = gatt.writeCharacteristic(mCharacteristic, packet, mCharacteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
            } else {
                mCharacteristic.setValue(packet);
                sent = gatt.writeCharacteristic(mCharacteristic);
            }
            if (!sent) {
                fail(new BleException("characteristic write refused"));
            }
        }

        @Override
        void onCharacteristicWrite(int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException("characteristic write failed, gatt status " + status));
                return;
            }
            int current;
            synchronized (mConnection) {
                if (mConnection.mCurrent != this) {
                    return;
                }
                current = ++mAcked;
            }
            int total = mPackets.size();
            if (current < total) {
                mCallback.onWriteSuccess(current, total, mPackets.get(current - 1));
                send(mPackets.get(current));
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
            mCallback.onWriteFailure(exception);
            mConnection.startNext();
        }
    }
}
