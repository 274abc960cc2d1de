package com.dorvevo.KangaROOS.service.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.xiong.infrastructure.commom.logger.CLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) into a .wav file and hands an FFT of each
 * read buffer to the handler, laid out like Visualizer.getFft, so PlayService and BarGraphRenderer
 * read microphone frames the same way as the player's.
 */
public class AudioRecordingThread extends Thread {
    private static final String TAG = AudioRecordingThread.class.getSimpleName();

    private static final int SAMPLE_RATE = 44100;
    /**
     * Same capture size as PlayService gives the Visualizer.
     */
    private static final int FFT_SIZE = 128;

    private final String mFileName;
    private final AudioRecordingHandler mHandler;
    private volatile boolean mRunning = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        mFileName = fileName;
        mHandler = handler;
    }

    /**
     * Ends the loop after the current read and waits until the thread has released the
     * microphone and closed the file, so the caller may delete it. From the thread itself (its
     * error callbacks) it only ends the loop.
     */
    public void stopRecording() {
        mRunning = false;
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), FFT_SIZE * 2);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            record.startRecording();
        } catch (RuntimeException e) {
            CLog.i(TAG, "start recording failed: " + e);
        }
        // startRecording does not throw when another app holds the microphone; the state tells.
        if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (record != null) {
                record.release();
            }
            mHandler.onRecordingError();
            return;
        }

        RandomAccessFile file;
        try {
            file = new RandomAccessFile(mFileName, "rw");
            file.setLength(0);
            // Sizes are unknown until the end; the header is written again when stopping.
            file.write(wavHeader(0));
        } catch (IOException e) {
            record.stop();
            record.release();
            mHandler.onRecordSaveError();
            return;
        }

        mHandler.onRecordStart();
        short[] samples = new short[bufferSize / 2];
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        int dataSize = 0;
        boolean saved = true;
        while (mRunning) {
            int read = record.read(samples, 0, samples.length);
            if (read < 0) {
                mHandler.onRecordingError();
                break;
            }
            bytes.clear();
            bytes.asShortBuffer().put(samples, 0, read);
            try {
                file.write(bytes.array(), 0, read * 2);
                dataSize += read * 2;
            } catch (IOException e) {
                saved = false;
                mHandler.onRecordSaveError();
                break;
            }
            if (read >= FFT_SIZE) {
                mHandler.onFftDataCapture(fft(samples));
            }
        }
        record.stop();
        record.release();
        mHandler.onRecordStop();

        try {
            if (saved) {
                file.seek(0);
                file.write(wavHeader(dataSize));
            }
            file.close();
        } catch (IOException e) {
            saved = false;
            mHandler.onRecordSaveError();
        }
        if (saved) {
            mHandler.onRecordSaveSuccess();
        }
    }

    /**
     * The 44-byte header of a PCM .wav file holding dataSize bytes of samples.
     */
    private static byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1)                // PCM
                .putShort((short) 1)                // mono
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2)                // bytes per sample frame
                .putShort((short) 16)               // bits per sample
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }

    /**
     * Transforms the first FFT_SIZE samples into the Visualizer's byte layout: [0] = Re(0),
     * [1] = Re(n/2), then Re(k), Im(k) for k = 1..n/2-1, each a signed byte. A plain DFT: 128
     * points are few enough. It is scaled so that a full-scale sine gives a magnitude of 128
     * (clamped to the byte range).
     */
    private static byte[] fft(short[] samples) {
        byte[] out = new byte[FFT_SIZE];
        double scale = 256.0 / (32768.0 * FFT_SIZE);
        for (int k = 0; k <= FFT_SIZE / 2; k++) {
            double re = 0;
            double im = 0;
            for (int j = 0; j < FFT_SIZE; j++) {
                double angle = -2 * Math.PI * j * k / FFT_SIZE;
                re += samples[j] * Math.cos(angle);
                im += samples[j] * Math.sin(angle);
            }
            if (k == 0) {
                out[0] = toByte(re * scale);
            } else if (k == FFT_SIZE / 2) {
                out[1] = toByte(re * scale);
            } else {
                out[2 * k] = toByte(re * scale);
                out[2 * k + 1] = toByte(im * scale);
            }
        }
        return out;
    }

    private static byte toByte(double value) {
        return (byte) Math.max(-128, Math.min(127, Math.round(value)));
    }
}
