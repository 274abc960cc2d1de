package com.dorvevo.KangaROOS.service.record;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class MicManager {

    private static final String TAG = MicManager.class.getSimpleName();
    /**
     * Must stay volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile MicManager mInstance;

    private MusicListener mMusicListener;
    private MicListener mMicListener;

    private String storageDirPath;
    private String fileName;

    //录音线程
    private AudioRecordingThread recordingThread;

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static MicManager getInstance() {
        if (mInstance == null) {
            synchronized (MicManager.class) {
                if (mInstance == null) {
                    mInstance = new MicManager();
                }
            }
        }
        return mInstance;
    }

    public MusicListener getMusicListener() {
        return mMusicListener;
    }

    public MicManager setMusicListener(MusicListener musicListener) {
        mMusicListener = musicListener;
        return this;
    }

    public MicManager setMicListener(MicListener micListener) {
        mMicListener = micListener;
        return this;
    }

    /**
     * True only when neither listener is set; one set listener is enough to make this false.
     */
    public boolean checkMicAndMusicListenerEmpty() {
        return mMicListener == null && mMusicListener == null;
    }

    /**
     * Each call stops a recording still running, then builds a new timestamped path and a new
     * thread and overwrites both fields.
     */
    public void startRecording() {
        stopRecording();
        //生成录音文件路径
        fileName = getFileName(true);

        recordingThread = new AudioRecordingThread(fileName, new AudioRecordingHandler() {
            @Override
            public void onFftDataCapture(byte[] data) {
                if (mMicListener != null)
                    mMicListener.onMicData(data);
                if (mMusicListener != null)
                    mMusicListener.onMusicData(data);
            }

            @Override
            public void onRecordSaveError() {
                // Save and recording errors go through stopRecording, which deletes the file and
                // drops the thread.
                stopRecording();
            }

            @Override
            public void onRecordingError() {
                stopRecording();
            }

            @Override
            public void onRecordSaveSuccess() {

            }

            @Override
            public void onRecordStart() {

            }

            @Override
            public void onRecordStop() {

            }
        });
        recordingThread.start();
    }

    /**
     * Stops the thread, then deletes the recording file (a thread stopped before it created the
     * file would otherwise create it after the delete). Safe to call when nothing was started,
     * and repeat calls do nothing more.
     */
    public void stopRecording() {
        if (recordingThread != null) {
            recordingThread.stopRecording();
            recordingThread = null;
        }
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Generate the file path in the external storage directory. the name is regulated like this: 音频源标识+时间戳+扩展名
     * 音频源标识 : - 麦克风为 'ar-' (.wav)
     * - 语音为 'vr-' (.3gp)
     */
    private String getFileName(boolean ar) {
        // The external storage root is looked up once and then reused.
        if (TextUtils.isEmpty(storageDirPath)) {
            storageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        String timestamp = RecordHelper.generateTimestamp();
        // The result is "ar-" or "vr-", then the 17-digit timestamp, then ".wav" or ".3gp".
        String fileName = ar ? "ar-" + timestamp + ".wav" : "vr-" + timestamp + ".3gp";
        return String.format("%s/%s", storageDirPath, fileName);
    }

    public interface MusicListener {
        void onMusicData(byte[] data);
    }

    public interface MicListener {
        void onMicData(byte[] data);

    }
}
