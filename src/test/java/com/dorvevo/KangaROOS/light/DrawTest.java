/*
 * Drives the light page's drawing tab and DrawActivity through synthetic touches, checking results
 * in the editor, the saved-drawings list, the CacheManager entry under DRAW_DATA_KEY and the bytes
 * a connected light receives. Cell positions come from cell(), which maps an index on the 15 by 12
 * grid to pixel coordinates at 100% zoom. touch() turns those points into a single down, move and
 * up gesture. Editor, list and cache state are read back as index strings such as "0,2 1". The
 * editor is always opened by clicking an add or edit button and starting the next queued activity.
 */
package com.dorvevo.KangaROOS.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.xiong.infrastructure.commom.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The drawing tab and its editor, driven by touches on the grid and the rows. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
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
    public void drawsADrawingAndSendsItWithTheBeginMarker() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:11", "KangaROOS");
        MainActivity main = drawingTab(host.launchConnected(light));
        // The add button of the tab row.
        DrawActivity draw = openEditor(((View) main.findViewById(R.id.tab_layout).getParent()).findViewById(R.id.add_tv));
        DrawView grid = draw.findViewById(R.id.draw_view);
        // The first touch is a tap on cell 0. The second starts on cell 15, the first cell of row
        // two, and drags over 16 and 17, setting all three, as the expected data below shows.
        touch(grid, cell(grid, 0));
        touch(grid, cell(grid, 15), cell(grid, 16), cell(grid, 17));
        saveAndClose(draw);

        ListView list = list(main);
        host.await(() -> list.getChildCount() == 1);
        List<DrawView.DrawItem> cells = new ArrayList<>();
        // 180 cells is 15 columns by 12 rows. Each cell's data is the string "true" or "false", so
        // this rebuilds the saved drawing with cells 0, 15, 16 and 17 set.
        for (int i = 0; i < 180; i++) {
            cells.add(new DrawView.DrawItem(String.valueOf(i == 0 || i == 15 || i == 16 || i == 17)));
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The light must receive the begin marker first and the drawing's bytes right after it, as
        // one run.
        expected.write(LightUtils.fromListStringToByteArray(LightUtils.getBeginDataString()));
        expected.write(LightUtils.fromListStringToByteArray(LightUtils.getDrawListData(new DrawView.DrawListData(cells))));
        // A tap at x = 50, mid-height of the first row, sends that row's drawing to the connected
        // light.
        touch(list, new float[]{50, list.getChildAt(0).getHeight() / 2f});
        // The wait ends once enough bytes have arrived; the exact compare then also fails on extra
        // bytes.
        host.await(() -> light.written().length >= expected.size());
        assertArrayEquals(expected.toByteArray(), light.written());
    }

    @Test
    public void editorPansZoomsClearsAndCancels() throws Exception {
        MainActivity main = drawingTab(host.launch());
        DrawActivity draw = openEditor(drawings(main).getView().findViewById(R.id.add_tv));
        DrawView grid = draw.findViewById(R.id.draw_view);
        // Drag mode: a tap sets nothing, and a drag of one cell to the right moves the grid.
        draw.findViewById(R.id.drag_cb).performClick();
        touch(grid, cell(grid, 1));
        touch(grid, cell(grid, 20), cell(grid, 21));
        assertEquals("", set(draw));
        // Back in draw mode, a tap where cell 1 was now sets cell 0, because the drag from cell 20
        // to 21 shifted the grid one cell to the right.
        draw.findViewById(R.id.draw_cb).performClick();
        touch(grid, cell(grid, 1));
        assertEquals("0", set(draw));

        TextView zoom = draw.findViewById(R.id.zoom_tv);
        click(draw, R.id.zoom_increase_img);
        assertEquals("110%", zoom.getText().toString());
        // Drag mode is turned on before the zoom step; afterwards drag is off and draw on again,
        // so a zoom step ends drag mode.
        draw.findViewById(R.id.drag_cb).performClick();
        click(draw, R.id.zoom_decrease_img);
        assertEquals("100%", zoom.getText().toString());
        assertFalse(((CheckBox) draw.findViewById(R.id.drag_cb)).isChecked());
        assertTrue(((CheckBox) draw.findViewById(R.id.draw_cb)).isChecked());

        click(draw, R.id.delete_cb);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(draw.getString(R.string.delete_draw), shadowOf(dialog).getMessage().toString());
        // Confirming clears every cell, and with none set the save button hides.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("", set(draw));
        assertEquals(View.GONE, draw.findViewById(R.id.save_tv).getVisibility());

        // Cancel finishes the editor without caching a drawing.
        click(draw, R.id.cancel_tv);
        assertTrue(draw.isFinishing());
        assertNull(CacheManager.readObject(DrawIconFragment.DRAW_DATA_KEY));
    }

    @Test
    public void editReplacesItsDrawingAndDeleteAsksThenRemovesIt() throws Exception {
        MainActivity main = drawingTab(host.launch());
        ListView list = list(main);
        // Saves two drawings, the first with cell 0 set and the second with cell 1.
        for (int index = 0; index < 2; index++) {
            DrawActivity draw = openEditor(drawings(main).getView().findViewById(R.id.add_tv));
            touch(draw.findViewById(R.id.draw_view), cell(draw.findViewById(R.id.draw_view), index));
            saveAndClose(draw);
        }
        host.await(() -> list.getCount() == 2);

        // Edit on the first row opens the editor preloaded with that row's cells. Saving replaces
        // the row in place, so the cache reads "0,2 1": the first drawing now has cells 0 and 2,
        // and the second is unchanged and still second.
        DrawActivity draw = openEditor(swipeOpen(list).findViewById(R.id.btEdit));
        assertEquals("0", set(draw));
        touch(draw.findViewById(R.id.draw_view), cell(draw.findViewById(R.id.draw_view), 2));
        saveAndClose(draw);
        assertEquals("0,2 1", cached());
        host.await(() -> list.getCount() == 2 && "0,2".equals(cells(list, 0)) && "1".equals(cells(list, 1)));

        swipeOpen(list).findViewById(R.id.btDelete).performClick();
        host.idle();
        // Delete vibrates for 500 ms before asking; the negative button then keeps both rows.
        assertEquals(500L, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals(2, list.getCount());
        swipeOpen(list).findViewById(R.id.btDelete).performClick();
        host.idle();
        // Confirming removes the first row, leaving only the drawing with cell 1 in both cache and
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.await(() -> "1".equals(cached()));
        assertEquals(1, list.getCount());
        assertEquals("1", cells(list, 0));
    }

    @Test
    public void saveShowsOnlyWhileACellIsSetAndZoomStepsByTenPercent() throws Exception {
        MainActivity main = drawingTab(host.launch());
        DrawActivity draw = openEditor(drawings(main).getView().findViewById(R.id.add_tv));
        DrawView grid = draw.findViewById(R.id.draw_view);
        View save = draw.findViewById(R.id.save_tv);
        // Delete on an empty grid shows no dialog.
        click(draw, R.id.delete_cb);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Tapping the same cell toggles it, and save shows only while at least one cell is set.
        touch(grid, cell(grid, 7));
        assertEquals(View.VISIBLE, save.getVisibility());
        touch(grid, cell(grid, 7));
        assertEquals(View.GONE, save.getVisibility());
        touch(grid, cell(grid, 7));
        click(draw, R.id.delete_cb);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals("7", set(draw));
        assertEquals(View.VISIBLE, save.getVisibility());

        // 12 steps up, then 20 down: 2.1 must show 210% (not 209%), and 50% is the least.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            click(draw, i < 12 ? R.id.zoom_increase_img : R.id.zoom_decrease_img);
            shown.append(((TextView) draw.findViewById(R.id.zoom_tv)).getText()).append(' ');
        }
        // The zoom rises from 100% to 220% in 12 steps of ten, then falls ten per step. The 17th
        // step down reaches 50%, and the last three steps stay there.
        assertEquals("110% 120% 130% 140% 150% 160% 170% 180% 190% 200% 210% 220% 210% 200% 190% 180% 170% 160% "
                + "150% 140% 130% 120% 110% 100% 90% 80% 70% 60% 50% 50% 50% 50% ", shown.toString());
    }

    /** Back from the device page to the light page, then its drawing tab. */
    private MainActivity drawingTab(MainActivity main) {
        main.findViewById(R.id.back_btn).performClick();
        host.idle();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(2).performClick();
        host.idle();
        return main;
    }

    private static DrawIconFragment drawings(MainActivity main) {
        // The drawing tab is the drawIconFragment field of the LightFragment tagged "light".
        return ((LightFragment) main.getSupportFragmentManager().findFragmentByTag("light")).drawIconFragment;
    }

    private static ListView list(MainActivity main) {
        return drawings(main).getView().findViewById(R.id.lv);
    }

    private DrawActivity openEditor(View button) {
        button.performClick();
        // The click only queues DrawActivity's intent; startNextActivity creates and starts it,
        // and the cast fails if another activity was queued.
        return (DrawActivity) host.startNextActivity();
    }

    /** Save finishes the editor and the main page comes back. */
    private void saveAndClose(DrawActivity draw) {
        click(draw, R.id.save_tv);
        // The editor must be destroyed, not just finishing, so the return to the main page has
        // fully run.
        assertTrue(draw.isDestroyed());
    }

    /** Swipes the first row to the left until its edit and delete buttons show. */
    private View swipeOpen(ListView list) {
        View row = list.getChildAt(0);
        float y = row.getHeight() / 2f;
        // One drag at mid-height from x = 300 to x = 60, 240 px to the left.
        touch(list, new float[]{300, y}, new float[]{250, y}, new float[]{150, y}, new float[]{60, y});
        // The row counts as open once its scroll equals twice btEdit's width.
        host.await(() -> row.getScrollX() == row.findViewById(R.id.btEdit).getWidth() * 2);
        return row;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /** The centre of a cell, as the grid lays out its 15 x 12 cells at 100%. */
    private static float[] cell(DrawView grid, int index) {
        // Example: with no padding, width 700 and height 480, size = min(46.7, 40) = 40 and the
        // grid is centred with 50 px on each side. Cell 16 (column 1, row 1) then maps to x = 50 +
        // 1.5 * 40 = 110 and y = 1.5 * 40 = 60.
        float w = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        float h = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
        float size = Math.min(w / 15, h / 12);
        return new float[]{grid.getPaddingLeft() + (w - size * 15) / 2 + (index % 15 + 0.5f) * size,
                grid.getPaddingTop() + (h - size * 12) / 2 + (index / 15 + 0.5f) * size};
    }

    /** A finger put down on the first point, moved through all of them and lifted. */
    private void touch(View view, float[]... points) {
        // Every event shares one down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (float[] p : points) {
            // The first MOVE repeats the down point, so even a single-point tap gets one MOVE
            // before UP.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, last[0], last[1], 0));
        host.idle();
    }

    /** The editor's set cells, as "i,j". */
    private static String set(DrawActivity draw) {
        return indices(draw.mAdapter.getDataSet());
    }

    private static String cells(ListView list, int row) {
        return indices(((DrawView.DrawListData) list.getAdapter().getItem(row)).listData);
    }

    /** The cached drawings' set cells, as "i,j k". */
    private static String cached() {
        StringBuilder all = new StringBuilder();
        // Drawings are joined by spaces and cells by commas, so drawings {0, 2} and {1} read "0,2
        // 1".
        for (DrawView.DrawListData data : ((DrawView.DrawListDatas) CacheManager.readObject(DrawIconFragment.DRAW_DATA_KEY)).data) {
            all.append(all.length() > 0 ? " " : "").append(indices(data.listData));
        }
        return all.toString();
    }

    private static String indices(List<DrawView.DrawItem> items) {
        StringBuilder set = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // Boolean.parseBoolean treats any string other than "true" (in any case), null
            // included, as unset.
            if (Boolean.parseBoolean(items.get(i).data)) {
                set.append(set.length() > 0 ? "," : "").append(i);
            }
        }
        return set.toString();
    }
}
