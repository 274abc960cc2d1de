package com.dorvevo.KangaROOS.service.record.visualizer;

/**
 * One FFT frame (Visualizer byte layout) for a Renderer.
 */
public class FFTData {
    private final byte[] mBytes;

    public FFTData(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] getBytes() {
        return mBytes;
    }
}
