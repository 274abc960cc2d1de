/*
 * Drives the app's music page through an AppHost under Robolectric, whose shadows stand for the
 * media store, media player, visualizer, audio recorder and permission answers. Songs go into the
 * media store with a length the shadow player honours, the page's scan fills PlayService's song
 * list, and every tap is followed by a frame of main looper time. Spectrum tests feed the
 * visualizer or the microphone and compare the tail of the light's written bytes with what
 * LightUtils encodes for the expected band levels. Several tests close the host and build a new
 * one to check what was stored, and tearDown asserts that no recording thread survives the close.
 */
package com.dorvevo.KangaROOS.music;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.dorvevo.KangaROOS.service.PlayService;
import com.dorvevo.KangaROOS.service.ScanService;
import com.dorvevo.KangaROOS.service.record.AudioRecordingThread;
import com.dorvevo.KangaROOS.service.record.MicManager;
import com.dorvevo.KangaROOS.service.record.visualizer.FFTData;
import com.dorvevo.KangaROOS.service.record.visualizer.render.BarGraphRenderer;
import com.xiong.infrastructure.commom.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

/** The music library, playback, its settings, music to lights and the microphone page. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // Recording threads are found by scanning every live thread, so a recording left running
        // fails the test here even when its own asserts passed.
        assertFalse("recording outlives the app", recording());
    }

    @Test
    public void asksThenScansKeepsAndListsTheSongs() throws Exception {
        String[] music = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};
        // All three permissions start denied, and the rationale flag is set on the microphone one
        // only.
        shadowOf(host.app).denyPermissions(music);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        MainActivity activity = musicPage(host.launch());
        // The page first explains why it asks; confirming sends the request that answer replies
        // to.
        confirm(R.string.music_permission_tips);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // After the denial the page shows its second tip, which is confirmed the same way before
        // the grant.
        confirm(R.string.music_permission_no_tips);
        shadowOf(host.app).grantPermissions(music);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // With permission given and an empty library, the scan reports that there is no music.
        host.await(() -> host.app.getString(R.string.no_muisc).equals(ShadowToast.getTextOfLatestToast()));

        song("Bravo", 1000);
        // Bravo is added first, so the list's first row reading Alpha shows the songs are sorted
        // by title.
        song("Alpha", 1000);
        // The first tap rescans and toasts; the second, once two songs are loaded, opens the song
        // list dialog.
        click(activity, R.id.menu_btn);
        assertEquals(host.app.getString(R.string.refresh_muisc), ShadowToast.getTextOfLatestToast());
        host.await(() -> songs() == 2);
        click(activity, R.id.menu_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.music_list, 2), ((TextView) dialog.findViewById(R.id.number_tv)).getText());
        ListView list = dialog.findViewById(R.id.lv);
        assertEquals("1. Alpha", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.music_title_tv)).getText());
        // The scan's result is also stored in the cache under this key, holding both songs.
        assertEquals(2, ((ScanService.SongsBean) CacheManager.readObject("SONGS_BEAN_KEYS")).songBeans.size());
    }

    @Test
    public void leavingWithoutPermissionUnbindsNothing() throws Exception {
        shadowOf(host.app).denyPermissions(RECORD_AUDIO);
        // Without the microphone permission musicPage does not wait for the player; closing must
        // then leave the page's connection out of the unbound ones.
        MusicFragment page = fragment(musicPage(host.launch()));
        host.close();
        // On a phone, unbinding a connection that was never bound throws.
        assertFalse(shadowOf(host.app).getUnboundServiceConnections().contains(page.mServiceConnection));
    }

    @Test
    public void playsPausesPicksSeeksAndKeepsTheSongAndPosition() throws Exception {
        song("Alpha", 60000);
        song("Bravo", 120000);
        MainActivity activity = musicPage(host.launch());
        MusicFragment page = fragment(activity);
        host.await(() -> songs() == 2);
        click(activity, R.id.start_btn);
        // Start plays index 0, the first song added.
        assertTrue(player().isPlaying());
        assertEquals("Alpha", page.music_name.getText());
        assertNotNull(page.mRoundImage.getDrawable());
        assertNotNull(page.mCircleLayout.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s of the 60 s song the progress in thousandths is 5000 / 60000 × 1000 = 83.3,
        // truncated to 83.
        assertEquals("00:05 01:00 83", time(page));
        seek(page, 500);
        // Dragging to 500 puts the song at 30 s, then seek lets one second play: 31 / 60 × 1000 =
        // 516.7, so 516.
        assertEquals("00:31 01:00 516", time(page));

        click(activity, R.id.start_btn);
        assertFalse(player().isPlaying());
        // Pausing also drops the turning disc's animation.
        assertNull(page.mCircleLayout.getAnimation());
        click(activity, R.id.menu_btn);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Item 1 of the sorted list is Bravo, and picking it starts playing it.
        list.performItemClick(null, 1, 1);
        frame();
        assertTrue(player().isPlaying());
        assertEquals("Bravo", page.music_name.getText());
        // Leaves Bravo at 30 s plus one played second, 31 / 120 × 1000 = 258.3, so 258, which the
        // restarted page must show.
        seek(page, 250);

        host.close();
        host = new AppHost();
        activity = musicPage(host.launch());
        page = fragment(activity);
        assertEquals("Bravo", page.music_name.getText());
        // The new host restores the song and its progress without playing.
        assertEquals(258, page.mPlayProgressBar.getProgress());
        click(activity, R.id.start_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second from about 31 s: 266 thousandths of 120 s is 31.92 s, shown truncated as
        // 00:31.
        assertEquals("00:31 02:00 266", time(page));
    }

    @Test
    public void theNextSongFollowsThePlayMode() throws Exception {
        song("Alpha", 1000);
        song("Bravo", 1000);
        song("Charlie", 1000);
        MainActivity activity = musicPage(host.launch());
        host.await(() -> songs() == 3);
        PlayService player = player();
        click(activity, R.id.start_btn);
        click(activity, R.id.pre_play_btn);
        // Previous from index 0 wraps to the last of the three songs.
        assertEquals(2, player.mPlayIndex);
        assertEquals("Charlie", fragment(activity).music_name.getText());
        click(activity, R.id.next_play_btn);
        // Next from the last song wraps to 0, and the one-second song ending then moves on to 1.
        assertEquals(0, player.mPlayIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, player.mPlayIndex);

        click(setting(activity).findViewById(R.id.play_mode_single));
        click(activity, R.id.next_play_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In single mode the index is still 1 after a Next tap and the song's end.
        assertEquals(1, player.mPlayIndex);

        click(setting(activity).findViewById(R.id.play_mode_random));
        boolean[] seen = new boolean[3];
        // Thirty random picks over three songs must land on every index at least once.
        for (int i = 0; i < 30; i++) {
            click(activity, R.id.next_play_btn);
            seen[player.mPlayIndex] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void theSettingsSetAndKeepThePlayModeAndRhythm() throws Exception {
        Dialog dialog = setting(musicPage(host.launch()));
        click(dialog.findViewById(R.id.play_mode_random));
        click(dialog.findViewById(R.id.music_rhythm_cb));

        host.close();
        host = new AppHost();
        dialog = setting(musicPage(host.launch()));
        // The restarted player's mode field is 3 after the random choice was saved.
        assertEquals(3, player().mPlayMode);
        // The rhythm box, clicked once, is off after the restart in both the player's field and
        // the dialog.
        assertFalse(ReflectionHelpers.<Boolean>getField(player(), "mMusicFftParseEnable"));
        assertTrue(((CompoundButton) dialog.findViewById(R.id.play_mode_random)).isChecked());
        assertFalse(((CompoundButton) dialog.findViewById(R.id.music_rhythm_cb)).isChecked());
    }

    @Test
    public void aSongsSpectrumGoesToTheLightUntilALightCommand() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        MainActivity activity = playing(light);
        Visualizer visualizer = ReflectionHelpers.getField(player(), "mVisualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                for (int i = 0; i < fft.length; i++) {
                    // Byte i holds -i, so the band pairs are (0,-1), (-4,-5), (-8,-9), (-12,-13)
                    // and onward.
                    fft[i] = (byte) -i;
                }
                return Visualizer.SUCCESS;
            }
        });
        // Band k is |(fft[4k], fft[4k+1])|, capped at 16.
        capture(visualizer);
        // From those pairs: √1 = 1, √41 ≈ 6.4 → 6, √145 ≈ 12.04 → 12, √313 ≈ 17.7 capped at 16,
        // and every later band is larger and capped too.
        host.await(() -> endsWith(light.written(), music(1, 6, 12, 16, 16, 16, 16, 16)));

        CompoundButton lightSwitch = activity.findViewById(R.id.switch_cb);
        click(activity, R.id.light_btn);
        // Switching the light from its own page sends the switch command, which must also stop the
        // player and the visualizer.
        click(lightSwitch);
        // The command is built from the switch's state after the click, so it matches whichever
        // way the tap turned it.
        byte[] command = LightUtils.fromListStringToByteArray(LightUtils.getSwitchDataString(lightSwitch.isChecked()));
        host.await(() -> endsWith(light.written(), command) && !player().isPlaying());
        assertFalse(visualizer.getEnabled());
    }

    @Test
    public void aSilentVisualizerHandsTheSpectrumToTheMicrophone() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        // The visualizer here gets no source, so the levels that reach the light come from the
        // microphone tone.
        ShadowAudioRecord.setSource(tone());
        playing(light);
        capture(ReflectionHelpers.getField(player(), "mVisualizer"));
        host.await(() -> endsWith(light.written(), music(0, 10, 0, 0, 0, 0, 0, 0)));
    }

    @Test
    public void theMicrophonePageRecordsShowsAndSendsUntilLeft() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        ShadowAudioRecord.setSource(tone());
        MainActivity activity = musicPage(host.launchConnected(light));
        // Denying only after launch lets the music page open and makes the microphone page ask.
        shadowOf(host.app).denyPermissions(RECORD_AUDIO);
        MicroPhoneActivity mic = micPage(activity);
        confirm(R.string.mic_permission_tips);
        shadowOf(host.app).grantPermissions(RECORD_AUDIO);
        answer(mic, PackageManager.PERMISSION_GRANTED);
        click(mic.mMicroPhoneSwitch);
        host.await(() -> endsWith(light.written(), music(0, 10, 0, 0, 0, 0, 0, 0)));
        assertEquals(View.VISIBLE, mic.mVisualizerView.getVisibility());
        // Exactly one recording file exists while the switch is on.
        assertEquals(1, recordings().length);
        click(mic.mMicroPhoneSwitch);
        assertEquals(View.GONE, mic.mVisualizerView.getVisibility());
        assertStopped();
        // On and off at once (within one frame) leaves no file behind either.
        mic.mMicroPhoneSwitch.performClick();
        click(mic.mMicroPhoneSwitch);
        assertStopped();

        // Each way of leaving stops recording: the page's back button, the back key, and a finish
        // by the system (neither back path).
        for (Consumer<MicroPhoneActivity> leave : Arrays.<Consumer<MicroPhoneActivity>>asList(
                page -> click(page.mBackBtn), MicroPhoneActivity::onBackPressed, Activity::finish)) {
            // Each pass turns recording on, waits for its file, leaves one way and opens a fresh
            // microphone page for the next.
            click(mic.mMicroPhoneSwitch);
            host.await(() -> recordings().length == 1);
            leave.accept(mic);
            host.idle();
            assertStopped();
            // The page just left is finished, so the next pass needs a new one.
            mic = micPage(activity);
        }
        // A second start ends the first recording.
        MicManager.getInstance().startRecording();
        MicManager.getInstance().startRecording();
        MicManager.getInstance().stopRecording();
        assertStopped();
        // The bars read byte pairs up to the last byte, with any number of divisions.
        new BarGraphRenderer(1, new Paint(), false).render(new Canvas(), new FFTData(new byte[128]), new Rect(0, 0, 100, 100));
    }

    private MainActivity musicPage(MainActivity activity) {
        click(activity, R.id.back_btn);
        click(activity, R.id.music_btn);
        // Without the music permission the player is never bound, so the wait then needs only the
        // page visible.
        host.await(() -> fragment(activity) != null && fragment(activity).isVisible()
                && (!fragment(activity).hasMusicPermission() || fragment(activity).playService != null));
        // Frames now come with the clock, as on a phone: ahead of it (the default here) the
        // turning disc, which asks for frames without end, would run the clock ahead.
        ShadowChoreographer.setPaused(true);
        return activity;
    }

    /** Launches with the light connected and plays a one-minute song. */
    private MainActivity playing(AppHost.Light light) throws Exception {
        song("Alpha", 60000);
        MainActivity activity = musicPage(host.launchConnected(light));
        // The scan fills the list after binding, so the song count is awaited before Start.
        host.await(() -> songs() == 1);
        click(activity, R.id.start_btn);
        return activity;
    }

    /** 32 frames from the visualizer: the player lets the first 31 pass. */
    private static void capture(Visualizer visualizer) {
        for (int i = 0; i < 32; i++) {
            shadowOf(visualizer).triggerDataCapture();
        }
    }

    private MicroPhoneActivity micPage(MainActivity activity) {
        click(activity, R.id.micro_phone_btn);
        // The microphone page is an activity of its own, started by the tap and created by the
        // host.
        return (MicroPhoneActivity) host.startNextActivity();
    }

    private MusicFragment fragment(MainActivity activity) {
        return (MusicFragment) activity.getSupportFragmentManager().findFragmentByTag("music");
    }

    private PlayService player() {
        return host.service(PlayService.class);
    }

    private int songs() {
        // Zero while the service is unbound or its song list is still null.
        return player() == null || player().mSongsBean == null ? 0 : player().mSongsBean.size();
    }

    /** A song in the phone's media library, which the player can play for the given length. */
    private void song(String title, int duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        // Inserting returns the new row's uri; querying it reads back the file path the store gave
        // the song.
        try (Cursor cursor = host.app.getContentResolver().query(host.app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), null, null, null, null)) {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // The shadow player knows a song only by this path, reporting the given length and a
            // 10 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 10));
        }
    }

    /** A microphone hearing a tone that makes band 1 level 10, a buffer every few milliseconds. */
    private static ShadowAudioRecord.AudioRecordSource tone() {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) Math.round(2560 * Math.sin(Math.PI * i / 32));
                }
                try {
                    // The pause paces the buffers so the recording thread does not spin.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets the recording thread see that it was asked
                    // to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** A tap, and a frame later (the buttons take one tap per frame). */
    private void click(View view) {
        view.performClick();
        frame();
    }

    private void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private void frame() {
        // Twenty milliseconds of main looper time, enough for one frame, then the host's idle for
        // anything posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        host.idle();
    }

    /** Opens the settings dialog. */
    private Dialog setting(MainActivity activity) {
        click(activity, R.id.music_setting);
        return ShadowDialog.getLatestDialog();
    }

    /** Drags the seek bar to the given thousandth of the song and lets one second play. */
    private void seek(MusicFragment page, int progress) {
        SeekBar bar = page.mPlayProgressBar;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting and stopping tracking around the change makes the listener treat it as a user's
        // drag.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        frame();
        // The second played here is why the positions checked after a seek read one second past
        // the dragged point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String time(MusicFragment page) {
        // Current time, total time and progress in thousandths, joined by spaces.
        return page.mCurrentPlayTv.getText() + " " + page.mTotalPlayTv.getText() + " " + page.mPlayProgressBar.getProgress();
    }

    private void confirm(int tip) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert must show this tip before its positive button is pressed and a frame
        // passes.
        assertEquals(host.app.getString(tip), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The system's answer to the app's last permission request, through the activity's result path. */
    private void answer(Activity activity, int result) {
        // The permission request went out as an activity started for result, whose intent names
        // the permissions asked.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every named permission gets the same answer.
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        frame();
    }

    private void assertStopped() {
        assertFalse(recording());
        assertEquals(0, recordings().length);
    }

    private static boolean recording() {
        // Any live AudioRecordingThread, whichever test started it, counts as recording.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AudioRecordingThread);
    }

    /** The recordings in the folder of the microphone manager (it outlives a test, and so its folder). */
    private static File[] recordings() {
        File folder = new File(ReflectionHelpers.<String>getField(MicManager.getInstance(), "storageDirPath"));
        // Only files whose names start with ar- count as recordings.
        return folder.listFiles((dir, name) -> name.startsWith("ar-"));
    }

    private static byte[] music(int... levels) {
        // The expected packet for the given band levels, encoded through the same LightUtils
        // calls.
        return LightUtils.fromListStringToByteArray(LightUtils.getMusicDataString(levels));
    }

    private static boolean endsWith(byte[] all, byte[] end) {
        // False when the log is shorter than the expected tail; otherwise the last end.length
        // bytes are compared.
        return all.length >= end.length && Arrays.equals(end, Arrays.copyOfRange(all, all.length - end.length, all.length));
    }
}
