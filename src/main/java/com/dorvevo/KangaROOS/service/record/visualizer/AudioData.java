package com.dorvevo.KangaROOS.service.record.visualizer;

/**
 * One frame of waveform bytes for a Renderer.
 */
public class AudioData {
    private final byte[] mBytes;

    public AudioData(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
