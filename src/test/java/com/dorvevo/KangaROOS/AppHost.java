package com.dorvevo.KangaROOS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

    public <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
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
        } while (serve());
    }

    /** Idles until the condition holds, for work that the app hands to other threads. */
    public void await(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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
                ServiceController<Service> controller = ServiceController.of(next.remove(name), intent).create();
                running.put(name, controller);
                controller.startCommand(0, 1);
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
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        return served;
    }

    private void stop(String name) {
        ServiceController<Service> controller = running.remove(name);
        if (controller != null) {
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
}
