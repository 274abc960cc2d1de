package com.dorvevo.KangaROOS.service.record;

/**
 * Callbacks of AudioRecordingThread, all called on the recording thread.
 */
public interface AudioRecordingHandler {
    /**
     * One FFT frame per read buffer, in the Visualizer's FFT byte layout.
     */
    void onFftDataCapture(byte[] data);

    void onRecordSaveError();

    void onRecordingError();

    void onRecordSaveSuccess();

    void onRecordStart();

    void onRecordStop();
}
