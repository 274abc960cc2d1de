/*
 * Launches the app once through AppHost and checks the first screen and that BleService runs in
 * the foreground, then renders the activity to an image. Each test gets its own AppHost, made in
 * setUp and closed in tearDown.
 */
package com.dorvevo.KangaROOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: the app as its launcher opens it, drawn into target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensOnTheDevicePageAndRunsBleServiceInTheForeground() throws Exception {
        MainActivity activity = host.launch();

        assertEquals(View.GONE, activity.findViewById(R.id.menu_group).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("device").isVisible());
        BleService service = host.service(BleService.class);
        // Robolectric's service shadow keeps the notification last passed to startForeground; if
        // the service never went foreground this is null and the next line fails.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(host.app.getString(R.string.app_is_running), notification.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent whose shadow exposes the wrapped Intent, so this
        // checks that tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The class's NATIVE graphics mode makes Robolectric draw real pixels; an empty result
        // fails the test.
        assertTrue(host.screenshot(activity, "target/screen.png").length() > 0);
    }
}
