package com.dorvevo.KangaROOS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for the tests and the start: grants the app's permissions, turns Bluetooth
 * and location on, launches the manifest's launcher activity, and creates, starts, binds and stops
 * the app's services when the app asks (Robolectric only records those requests).
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The instance each manifest service gets when the app next starts or binds it. */
    private final Map<String, Service> next = new HashMap<>();
    private final Map<String, ServiceController<Service>> running = new LinkedHashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    public AppHost() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // As on a phone, unbinding does not call onServiceDisconnected (only a crashed service does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        for (ServiceInfo service : info.services) {
            prepare(service.name);
        }
    }

    /** A bind finds the binder of the instance that the system will create. */
    private void prepare(String name) throws Exception {
        Service service = (Service) Class.forName(name).getDeclaredConstructor().newInstance();
        next.put(name, service);
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Starts the app as its launcher icon does. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (A) start((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Starts an activity over the one on top, which is paused and stopped meanwhile, as on a phone. */
    public <A extends Activity> A start(Class<A> type, Intent intent) {
        if (!activities.isEmpty()) {
            activities.get(activities.size() - 1).pause().stop();
        }
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /** Launches the app and connects the light from the device page, as a user does. */
    public MainActivity launchConnected(Light light) throws Exception {
        light.subscribed = false;
        light.packets.clear();
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.lv);
        int[] row = {-1};
        await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((BleDevice) list.getAdapter().getItem(i)).getMac().equals(light.device.getAddress())) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], 0);
        await(() -> light.subscribed);
        return activity;
    }

    /** The activity the app asked to start last, started. */
    public Activity startNextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and serves the app's service requests until both are quiet. */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (serve() || finishTop());
    }

    /** A finished activity on top is destroyed and the one below it comes back. */
    private boolean finishTop() {
        int top = activities.size() - 1;
        if (top < 1 || !activities.get(top).get().isFinishing()) {
            return false;
        }
        activities.remove(top).pause().stop().destroy();
        activities.get(top - 1).restart().resume();
        return true;
    }

    /**
     * Idles until the condition holds, for work that the app hands to other threads; the main
     * looper's clock goes on with real time meanwhile, so delayed posts come due.
     */
    public void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        ServiceController<Service> controller = running.get(type.getName());
        return controller == null ? null : (S) controller.get();
    }

    /**
     * Robolectric records starts and binds alike: a request for a service that is not running
     * creates and starts it, one for a running service is taken as a bind.
     */
    private boolean serve() {
        boolean served = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                ServiceController<Service> controller = ServiceController.of(next.remove(name), intent);
                running.put(name, controller);
                publishRunning();
                controller.create().startCommand(0, 1);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    stop(name);
                }
            }
            served = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stop(intent.getComponent().getClassName());
            served = true;
        }
        return served;
    }

    /** What ActivityManager.getRunningServices answers. */
    private void publishRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private void stop(String name) {
        ServiceController<Service> controller = running.remove(name);
        if (controller != null) {
            publishRunning();
            controller.destroy();
            try {
                prepare(name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Ends the activities and services, so that nothing of this test reaches the next one. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        activities.clear();
        idle();
        for (String name : new ArrayList<>(running.keySet())) {
            stop(name);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public File screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts a light in range: it advertises the lights' service under the name, and answers a connection. */
    public Light light(String mac, String name) {
        return new Light(mac, name);
    }

    /**
     * Stand-in for a light (a device, not rebuilt): a scan result, and a GATT server with service
     * 0000fff0 holding the notifying, writable characteristic 0000fff1. It keeps every packet written.
     */
    public static class Light {
        public final BluetoothDevice device;
        public volatile BluetoothGatt gatt;
        public volatile boolean subscribed;
        public final List<byte[]> packets = new CopyOnWriteArrayList<>();

        Light(String mac, String name) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            device = adapter.getRemoteDevice(mac);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF, (byte) (name.length() + 1), 0x09}, 0, 9);
            record.write(name.getBytes(), 0, name.length());
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos()));
            shadowOf(device).setGattConnectionInterceptor(this::answer);
        }

        private void answer(BluetoothGatt newGatt) {
            gatt = newGatt;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                    UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    subscribed = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    packets.add(shadowOf(g).getLatestWrittenBytes());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        }

        /** All bytes written to the characteristic so far, in order. */
        public byte[] written() {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] packet : packets) {
                all.write(packet, 0, packet.length);
            }
            return all.toByteArray();
        }
    }
}
