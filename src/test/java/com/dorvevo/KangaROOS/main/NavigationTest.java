package com.dorvevo.KangaROOS.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.service.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The bottom menu, the device page's way back, and the double back press that exits. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void menuSwitchesPagesAndBackLeadsToTheLastMenuPageThenExits() {
        click(R.id.back_btn);
        assertShown("light");
        click(R.id.music_btn);
        assertShown("music");
        assertNotNull(host.service(PlayService.class));
        click(R.id.setting_btn);
        assertShown("setting");
        click(R.id.connect_layout);
        assertShown("device");

        back();
        assertShown("setting");
        back();
        // The music page's library scan may toast too, at its own time.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.click_one_more_time_and_exit_strs)));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPressAfterTwoSecondsWarnsAgain() {
        back();
        assertShown("light");
        long pressed = System.currentTimeMillis();
        back();
        // The app times the presses by the wall clock, which only real time moves.
        host.await(() -> System.currentTimeMillis() - pressed > 2200);
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    /** The page with the tag is the only one visible, and the menu shows on every page but the device page. */
    private void assertShown(String tag) {
        for (String page : new String[]{"light", "music", "setting", "device"}) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(page);
            assertEquals(page, page.equals(tag), fragment != null && fragment.isVisible());
        }
        assertEquals(tag.equals("device") ? View.GONE : View.VISIBLE, activity.findViewById(R.id.menu_group).getVisibility());
    }
}
