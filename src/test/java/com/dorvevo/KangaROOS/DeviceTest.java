package com.dorvevo.KangaROOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;

import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 2 to 4 on the device page: scan, connect and disconnect, through a light stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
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
    public void scansConnectsAndWritesToTheLight() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        MainActivity activity = host.launch();
        ListView list = activity.findViewById(R.id.lv);
        host.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("KangaROOS-614B", ((TextView) row.findViewById(R.id.device_name_tv)).getText().toString());

        list.performItemClick(row, 0, 0);
        host.await(() -> light.subscribed);
        EventAgent.post(new BleService.SwitchDataEvent(LightUtils.getSwitchDataString(true)));
        host.await(() -> light.packets.size() > 0);
        assertTrue(Arrays.equals(LightUtils.fromListStringToByteArray(LightUtils.getSwitchDataString(true)), light.written()));
    }
}
