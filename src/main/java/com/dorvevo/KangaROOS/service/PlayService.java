/*
 * Plays songs from a scanned list with a MediaPlayer inside a bound, sticky Android service, and
 * turns the audio spectrum into light-band data. Binder clients and EventBus events drive it;
 * every subscriber here runs on the main thread, as does the handler tick. openSong builds a fresh
 * player and calls prepareAsync; onPrepared starts playback and a tick that reports progress to
 * the MusicPlayListener about once a second, and onCompletion picks the next index by play mode.
 * FFT frames come from a Visualizer on the player's audio session, or from the microphone through
 * MicManager once the Visualizer yields an all-zero frame; parseFFTData reduces them to eight
 * bands and posts a MusicDataEvent. The play mode, the last song and the saved progress persist
 * between runs.
 */
package com.dorvevo.KangaROOS.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.service.record.MicManager;
import com.umeng.analytics.MobclickAgent;
import com.xiong.infrastructure.commom.cache.CacheManager;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.commom.tools.SizeUtils;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayService extends Service
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        Visualizer.OnDataCaptureListener, MicManager.MusicListener {
    private static final String TAG = PlayService.class.getSimpleName();

    public static final String PLAY_MODE = "PLAY_MODE";
    public static final String PROGRESS = "PLAY_PROGRESS";
    public static final String PRE_PLAY_BEAN_KEY = "PRE_PLAY_BEAN_KEY";
    /**
     * What the progress tick posts to mHandler; setDragging, stop and onCompletion remove it by
     * this value.
     */
    private final int msg_check_progress = 1;
    /**
     * Status values carried by PlayServiceStatusChangeEvent; onCreate posts the work status.
     */
    public static final int PLAYSERVICE_STATUS_WORK = 0;
    public static final int PLAYSERVICE_STATUS_STOP = 1;

    /**
     * While true, setProgress reports nothing and processMessage stops scheduling ticks.
     */
    private boolean mDragging;
    private MediaPlayer mMediaPlayer;
    /**
     * Null either before the first song or after onFftDataCapture dropped it for the microphone;
     * several methods use null to decide whether MicManager is the data source.
     */
    private Visualizer mVisualizer;
    private PlayServiceBinder mBinder = new PlayServiceBinder();

    /**
     * Holds the list object from the latest non-empty scan result; mPlayIndex indexes into it.
     */
    public List<ScanService.SongBean> mSongsBean;
    public int mPlayIndex;
    private Handler mHandler = new PlayServiceHandler(this);


    public ScanService.SongBean mCurrentPlayBean;


    public void setMusicPlayListener(MusicPlayListener musicPlayListener) {
        mMusicPlayListener = musicPlayListener;
    }

    private MusicPlayListener mMusicPlayListener;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        EventAgent.register(this);

        // Mode defaults to 1 (sequential); the saved bean and the progress in thousandths are
        // consumed by openSong and start.
        mPlayMode = KANGAROOS.getInstance().readInt(PLAY_MODE, 1);
        mLastPlayBean = (ScanService.SongBean) CacheManager.readObject(PRE_PLAY_BEAN_KEY);
        mLastProgress = KANGAROOS.getInstance().readInt(PROGRESS, 0);

        // Posted after registering, so this service is already subscribed when listeners react.
        EventAgent.post(new PlayServiceStatusChangeEvent(PLAYSERVICE_STATUS_WORK));
    }

    public static class PlayServiceStatusChangeEvent {
        public PlayServiceStatusChangeEvent(int status) {
            mStatus = status;
        }

        public int mStatus;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered before teardown so no event reopens or resumes a player that stop is about
        // to release.
        EventAgent.unregister(this);
        stop();
        if (mVisualizer != null) {
            mVisualizer.release();
            mVisualizer = null;
        }
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called by a bound client around a seek bar drag; on release the tick resumes after one
     * second.
     */
    public void setDragging(boolean dragging) {
        mDragging = dragging;
        if (dragging) {
            mHandler.removeMessages(msg_check_progress);
        } else {
            mHandler.removeMessages(msg_check_progress);
            mHandler.sendEmptyMessageDelayed(msg_check_progress, 1000);
        }
    }

    /**
     * The weak reference keeps delayed tick messages from holding the service alive; once it is
     * collected, messages are dropped.
     */
    private static class PlayServiceHandler extends Handler {
        WeakReference<PlayService> weakReference;

        PlayServiceHandler(PlayService playService) {
            weakReference = new WeakReference<PlayService>(playService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlayService playService = weakReference.get();
            if (playService != null) {
                playService.processMessage(msg);
            }
        }
    }

    private void processMessage(Message msg) {
        switch (msg.what) {
            case msg_check_progress:
                {
                    // setProgress returns the position in ms, or 0 without a player or while
                    // dragging.
                    long position = setProgress();
                    if (!mDragging) {
                        Message obtain = mHandler.obtainMessage(msg_check_progress);
                        // Aligns the next tick to the next whole second of playback, e.g. position
                        // 30250 gives a delay of 750 ms, and 0 gives 1000.
                        mHandler.sendMessageDelayed(obtain, 1000 - (position % 1000));
                        if (mMusicPlayListener != null) {
                            mMusicPlayListener.updatePlayAndPauseBtn(isPlaying());
                        }
                    }
                }
                break;
        }
    }

    private long setProgress() {
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }

        long position = mMediaPlayer.getCurrentPosition();
        long duration = mMediaPlayer.getDuration();

        if (duration > 0) {
            // Progress out of 1000, e.g. 30000 ms of a 120000 ms track gives 250; a zero or
            // negative duration reports nothing.
            long pos = 1000L * position / duration;
            if (mMusicPlayListener != null) {
                mMusicPlayListener.updateProgress(1000L, pos, SizeUtils.generateTime(position),
                        SizeUtils.generateTime(duration));
            }
        }
        return position;
    }

    public interface MusicPlayListener {
        void updatePlayAndPauseBtn(boolean isStart);

        void updateProgress(long progressMaxLength, long position, String time, String totalTime);
    }

    /**
     * Writes on the app executor so cache IO stays off the main thread; onCreate reads the same
     * key back.
     */
    private void save(final ScanService.SongBean songBean) {
        KANGAROOS.getInstance().getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                CacheManager.writeObject(songBean, PRE_PLAY_BEAN_KEY);
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mVisualizer != null)
            mVisualizer.setEnabled(false);
        // With no Visualizer the microphone was the source, so recording ends with the song.
        if (mVisualizer == null) {
            MicManager.getInstance().stopRecording();
        }
        if (mHandler != null)
            mHandler.removeMessages(msg_check_progress);

        changePlayNext();
    }

    /**
     * Picks the next index by play mode, announces it with NewPlayEvent, then opens it; a null or
     * empty list does nothing.
     */
    public void changePlayNext() {
        if (mSongsBean != null && mSongsBean.size() > 0) {
            switch (mPlayMode) {
                case 1://顺序播放
                {
                    // Size 5: index 2 becomes 3, index 4 wraps to 0, and an index of 5 or more
                    // also resets to 0.
                    if (mPlayIndex < mSongsBean.size()) {
                        if (mPlayIndex <= mSongsBean.size() - 2) {
                            mPlayIndex++;
                        } else if (mPlayIndex == mSongsBean.size() - 1) {
                            mPlayIndex = 0;
                        }
                    } else {
                        mPlayIndex = 0;
                    }
                }
                break;
                case 3://随机播放
                {
                    // Random mode can pick the same index again.
                    mPlayIndex = (new Random().nextInt(mSongsBean.size()));
                }
                break;
                // Any other mode leaves the index alone, so the same song is opened again.
                default:
                    break;
            }
            EventBus.getDefault().post(new NewPlayEvent(mSongsBean.get(mPlayIndex)));
            openSong(mSongsBean.get(mPlayIndex));
        }
    }


    public static class NewPlayEvent {
        public NewPlayEvent(ScanService.SongBean songBean) {
            this.songBean = songBean;
        }

        public ScanService.SongBean songBean;

    }

    /**
     * In mode 1 previous from index 0 wraps to the last song, and
     * next from the last wraps to 0. With one song, next stays at 0.
     */
    public void nextOrPrePlay(boolean isPrevious) {
        // Unlike completion, this handles previous as well; other modes keep the index, as in
        // changePlayNext.
        if (mSongsBean != null && mSongsBean.size() > 0) {
            switch (mPlayMode) {
                case 1://顺序播放
                {
                    if (mPlayIndex == 0) {
                        if (isPrevious) {
                            mPlayIndex = mSongsBean.size() - 1;
                        } else if (mSongsBean.size() > 1) {
                            mPlayIndex++;
                        }
                    } else if (mPlayIndex > 0 && mPlayIndex <= mSongsBean.size() - 2) {
                        if (isPrevious) {
                            mPlayIndex--;
                        } else {
                            mPlayIndex++;
                        }
                    } else if (mPlayIndex == mSongsBean.size() - 1) {
                        if (isPrevious) {
                            mPlayIndex--;
                        } else {
                            mPlayIndex = 0;
                        }
                    }
                }
                break;
                case 3://随机播放
                {
                    mPlayIndex = (new Random().nextInt(mSongsBean.size()));
                }
                break;
                default:
                    break;
            }
            EventBus.getDefault().post(new NewPlayEvent(mSongsBean.get(mPlayIndex)));
            openSong(mSongsBean.get(mPlayIndex));
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Playback pauses while the player buffers and restarts when buffering ends; start also
        // re-enables the Visualizer.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                pause();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                start();
                break;
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Per the MediaPlayer contract, returning false from a player-reported error also triggers
     * onCompletion, which moves to the next song.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
        pause();
        return false;
    }

    /**
     * The tick begins here because position and duration are valid only once the player is
     * prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mHandler.sendEmptyMessage(msg_check_progress);
        start();
    }

    public void seekTo(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }

    /**
     * percent is a fraction of the duration, e.g. 0.5 of a 200000 ms track seeks to 100000 ms.
     */
    public void seekTo(float percent) {
        if (mMediaPlayer != null) {
            int timeMs = (int) (mMediaPlayer.getDuration() * percent);
            mMediaPlayer.seekTo(timeMs);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * mLastProgress is in thousandths of the duration, e.g. 250 of a 200000 ms track seeks to
     * 50000 ms. Both fields are cleared after the seek, so it happens at most once. openSong has
     * already cleared mLastPlayBean, and kept mLastProgress only when it opened the last song.
     */
    private void start() {
        BleService.isMusic = true;
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            if (mLastProgress > 0) {
                // The int product and division pick the millisecond seekTo overload, not the
                // fraction one.
                seekTo(mLastProgress * mMediaPlayer.getDuration() / 1000);
                mLastProgress = -1;
                mLastPlayBean = null;
            }
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
    }

    /**
     * Releases the player entirely, so doPauseResume does nothing until openSong builds a new one.
     */
    public void stop() {
        if (mVisualizer == null) {
            MicManager.getInstance().setMusicListener(null);
            MicManager.getInstance().stopRecording();
        }

        if (mMediaPlayer == null)
            return;

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
        if (mHandler != null)
            mHandler.removeMessages(msg_check_progress);

        mMediaPlayer.reset();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Keeps the player for resume; microphone capture ends here when it stands in for the
     * Visualizer.
     */
    public void pause() {
        if (mVisualizer == null) {
            MicManager.getInstance().setMusicListener(null);
            MicManager.getInstance().stopRecording();
        }
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.pause();
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
    }

    /**
     * Flips BleService.isMusic with the play state; with no player it does nothing.
     */
    public void doPauseResume() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            BleService.isMusic = false;
            pause();
        } else if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            BleService.isMusic = true;
            resume();
        }
    }

    /**
     * Reattaches this as the microphone listener when the Visualizer was dropped, and restarts the
     * progress tick that pause left to lapse.
     */
    private void resume() {
        if (mVisualizer == null) {
            MicManager.getInstance().setMusicListener(this);
            MicManager.getInstance().startRecording();
        }
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
        if (mVisualizer != null) {
            mVisualizer.setEnabled(true);
        }
        mHandler.sendEmptyMessage(msg_check_progress);

    }

    /**
     * Any exception from reset or release is swallowed so openSong can always build a new player.
     */
    private void release() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public ScanService.SongBean mLastPlayBean;
    /**
     * -1 means no saved progress to apply.
     */
    public int mLastProgress = -1;
    /**
     * 1 is sequential and 3 is random, per the switch cases; PlayModeEvent changes it.
     */
    public int mPlayMode = 1;

    /**
     * Gates parsing of Visualizer and microphone frames, not RecordEvent frames.
     */
    private boolean mMusicFftParseEnable = true;
    /**
     * Stride between the FFT pairs read in parseFFTData.
     */
    private int mDivisions = 2;

    private void openSong(ScanService.SongBean songBean) {
        // openSong always clears mLastPlayBean. For a different path it also drops the saved
        // progress.
        if (mLastPlayBean != null) {
            if (mLastPlayBean.path.equals(songBean.path)) {
                mLastPlayBean = null;
            } else {
                mLastProgress = -1;
                mLastPlayBean = null;
            }
        }
        // The current bean and its save happen before the player is built, so a song that fails to
        // open is still remembered.
        mCurrentPlayBean = songBean;
        save(songBean);
        try {
            release();

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnInfoListener(this);

            mMediaPlayer.setDataSource(songBean.path);
            mMediaPlayer.prepareAsync();

            // The visualizer is attached to the new player's audio session. It is rebuilt for
            // every track because each player has its own session. Microphone capture that stood
            // in for the previous track's visualizer ends here, as pause and stop end it.
            if (MicManager.getInstance().getMusicListener() == this) {
                MicManager.getInstance().setMusicListener(null);
                MicManager.getInstance().stopRecording();
            }
            setVisualizerNew(mMediaPlayer);

        } catch (IOException e) {
            MobclickAgent.reportError(KANGAROOS.getInstance(), e);
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException e) {
            MobclickAgent.reportError(KANGAROOS.getInstance(), e);
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (Exception e) {
            MobclickAgent.reportError(KANGAROOS.getInstance(), e);
        }
    }


    public static class PlayModeEvent {
        public PlayModeEvent(int playMode) {
            this.playMode = playMode;
        }

        public int playMode;


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanService.ScanMusicResultEvent scanMusicResultEvent) {
        // A null or empty scan keeps the previous list.
        if (scanMusicResultEvent.songBeans != null && scanMusicResultEvent.songBeans.size() > 0) {
            mSongsBean = scanMusicResultEvent.songBeans;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayModeEvent playModeEvent) {
        mPlayMode = playModeEvent.playMode;
        // Persisted under the key onCreate reads.
        KANGAROOS.getInstance().savePreference(PLAY_MODE, mPlayMode);
    }

    public static class PlayScheduleEvent {
        public PlayScheduleEvent(int playIndex) {
            this.playIndex = playIndex;
        }

        public int playIndex;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayScheduleEvent playScheduleEvent) {
        // Only moves the index; nothing is opened, and the next or previous step starts from here.
        mPlayIndex = playScheduleEvent.playIndex;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayService.ChangePlayEvent playEvent) {
        BleService.isMusic = true;
        openSong(playEvent.getSongBean());
    }

    public static class ChangePlayEvent {
        public ChangePlayEvent(ScanService.SongBean songBean) {
            this.songBean = songBean;
        }

        public ScanService.SongBean songBean;

        public ScanService.SongBean getSongBean() {
            return songBean;
        }
    }

    public static class SetMusicParseFftEnableEvent {
        public SetMusicParseFftEnableEvent(boolean enable) {
            mEnable = enable;
        }

        public boolean mEnable;
    }


    public static class ResumePlayEvent {
    }

    public static class PausePlayEvent {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResumePlayEvent resumePlayEvent) {
        resume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PausePlayEvent pausePlayEvent) {
        pause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SetMusicParseFftEnableEvent setMusicParseFftEnableEvent) {
        mMusicFftParseEnable = setMusicParseFftEnableEvent.mEnable;
        CLog.i(TAG, "setMusicParseFftEnable = " + mMusicFftParseEnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NextPlayEvent nextPlayEvent) {
        nextOrPrePlay(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PrePlayEvent prePlayEvent) {
        nextOrPrePlay(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopPlayEvent stopPlayEvent) {
        if (isPlaying()) {
            pause();
        }
    }

    public static class CheckStateEvent {
    }

    public static class NextPlayEvent {
    }

    public static class PrePlayEvent {
    }

    public static class StopPlayEvent {
    }

    /**
     * Parses every RecordEvent frame without checking mMusicFftParseEnable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordEvent recordEvent) {
        BleService.isMusic = true;
        parseFFTData(recordEvent.fft);
    }

    private void parseFFTData(byte[] fft) {
        // The loop takes i = 0, 2, …, 14 and reads bytes 2i and 2i+1, i.e. pairs 0-1, 4-5 up to
        // 28-29, so fft needs at least 30 bytes.
        int[] bands = new int[8];
        for (int i = 0; i < 16; i = i + 2) {
            // Each pair is taken as real and imaginary parts, e.g. 3 and 4 give magnitude 5;
            // values are capped at 16.
            bands[i / 2] = (int) Math.hypot(fft[mDivisions * i], fft[mDivisions * i + 1]);
            if (bands[i / 2] > 16) {
                bands[i / 2] = 16;
            }
        }
        EventAgent.post(new MusicDataEvent(LightUtils.getMusicDataString(bands)));
    }

    public static class MusicDataEvent {
        public MusicDataEvent(List<String> data) {
            this.data = data;
        }

        public List<String> data;

        @Override
        public String toString() {
            return "MusicDataEvent{" +
                    "data=" + data +
                    '}';
        }
    }

    public static class RecordEvent {
        public RecordEvent() {
        }

        public RecordEvent(byte[] fft) {
            this.fft = fft;
        }

        public byte[] getFft() {
            return fft;
        }

        public void setFft(byte[] fft) {
            this.fft = fft;
        }

        public byte[] fft;
    }

    /**
     * Microphone frames from MicManager, used after the Visualizer has been dropped.
     */
    @Override
    public void onMusicData(byte[] fft) {
        CLog.i(TAG, "onMicData>>>>>>>>fft>>>>length>>>" + fft.length + "mData>>>" + Arrays.toString(fft));

        if (mMusicFftParseEnable) {
            parseFFTData(fft);
        }
    }


    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {

    }

    /**
     * Frames to skip before judging the source: the first 31 calls only count down, and the 32nd
     * call is judged.
     */
    int endCount = 30;
    /**
     * Once a nonzero frame is seen, the silence check is skipped.
     */
    boolean isMusicSrc = false;

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
        CLog.i(TAG, "before>>>>onFftDataCapture>>>>>>>>fft>>>>length>>>" + bytes.length + "mData>>>" + Arrays
                .toString(bytes));

        // Early frames after the Visualizer is set up are ignored.
        if (endCount >= 0) {
            endCount--;
        } else {
            if (mVisualizer == null) {
                CLog.i(TAG, "mVisualizer is null");
                return;
            }
            if (!isMusicSrc) {
                int temp = 0;
                // Sum of absolute byte values; zero means the Visualizer heard nothing.
                for (int h = 0; h < bytes.length; h++) {
                    temp += Math.abs(bytes[h]);
                }
                CLog.i(TAG, "temp>>>>> is value of" + temp);
                if (temp == 0) {
                    // An all-zero frame drops the Visualizer and switches to microphone capture,
                    // and later calls return at the null check.
                    if (mVisualizer != null) {
                        mVisualizer.setEnabled(false);
                        mVisualizer.release();
                        mVisualizer = null;
                    }
                    MicManager.getInstance().setMusicListener(this);
                    MicManager.getInstance().startRecording();
                    CLog.i(TAG, "MicManager.getInstance().startRecording");
                    CLog.i(TAG, "onFftDataCapture get all is 0000");
                    return;
                }
            }

            isMusicSrc = true;

            CLog.i(TAG, "onFftDataCapture>>>>>>>>fft>>>>length>>>" + bytes.length + "mData>>>" + Arrays.toString
                    (bytes));
            CLog.i(TAG, "mMusicFftParseEnable>>>" + mMusicFftParseEnable);


            if (mMusicFftParseEnable) {
                parseFFTData(bytes);
            }
        }
    }

    /**
     * Releases any previous Visualizer first, since each player has its own audio session.
     */
    public void setVisualizerNew(MediaPlayer mediaPlayer) {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mVisualizer = new Visualizer(mediaPlayer.getAudioSessionId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mVisualizer.setScalingMode(Visualizer.SCALING_MODE_AS_PLAYED);
            mVisualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        }
        //设置采样精度，越大数据越精确，相对的measurementRate(采样率)也应该越大
        mVisualizer.setCaptureSize(128);
        CLog.i(TAG, "Visualizer.getMaxCaptureRate()>>>" + Visualizer.getMaxCaptureRate());
        mVisualizer.setDataCaptureListener(this,
                //设置数据监听，本来最高更新率的，但是如果硬件不支持的话，就由软件完成，
                Visualizer.getMaxCaptureRate(),
                false, true //分别是 是否采集波形数据和FFT数据
        );
        // Enabled straight away, before the player is prepared; start and resume enable it again.
        mVisualizer.setEnabled(true);
    }

    /**
     * Bound clients use the returned service directly, e.g. for seekTo, setDragging and
     * setMusicPlayListener.
     */
    public class PlayServiceBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }
}
