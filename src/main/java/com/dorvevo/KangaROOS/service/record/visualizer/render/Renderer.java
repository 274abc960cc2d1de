package com.dorvevo.KangaROOS.service.record.visualizer.render;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.dorvevo.KangaROOS.service.record.visualizer.AudioData;
import com.dorvevo.KangaROOS.service.record.visualizer.FFTData;

/**
 * Base class for audio renderers
 */
public abstract class Renderer {
    /**
     * Both buffers are reused across frames. They only grow and never shrink, so they can be
     * longer than four times the current data, and entries past that keep older values.
     */
    protected float[] mPoints;
    protected float[] mFFTPoints;

    /**
     * Called when there is new audio data to render. Makes sure the point buffer is large enough,
     * then delegates to {@link #onRender(Canvas, AudioData, Rect)}.
     * @param canvas - the canvas to render onto
     * @param data - a wrapper for the incoming data array, that be may smaller or larger than the
     *             rendering canvas @see rect. You control how the audio data gets mapped to the
     *             rectangular space when you implement the rendering method.
     * @param rect - the rectangular region of the view to render into.
     */
    public final void render(final Canvas canvas, final AudioData data, final Rect rect) {
        // 4 floats per byte leaves room for one line segment (x0, y0, x1, y1) per sample. A new
        // array is made only when the current one is too small.
        if (mPoints == null || mPoints.length < data.getBytes().length * 4) {
            mPoints = new float[data.getBytes().length * 4];
        }
        onRender(canvas, data, rect);
    }

    /**
     * Called when there is new FFT data to render. Makes sure the FFT point buffer is large enough,
     * then delegates to {@link #onRender(Canvas, FFTData, Rect)}.
     * @param canvas - the canvas to render onto
     * @param data - a wrapper for the incoming data array, that be may smaller or larger than the
     *             rendering canvas @see rect. You control how the audio data gets mapped to the
     *             rectangular space when you implement the rendering method.
     * @param rect - the rectangular region of the view to render into.
     */
    public final void render(final Canvas canvas, final FFTData data, final Rect rect) {
        if (mFFTPoints == null || mFFTPoints.length < data.getBytes().length * 4) {
            mFFTPoints = new float[data.getBytes().length * 4];
        }
        onRender(canvas, data, rect);
    }

    /**
     * Implement this method to render the audio data onto the canvas.
     * @param canvas - the canvas to render onto
     * @param data - a wrapper for the incoming data array, that be may smaller or larger than the
     *             rendering canvas @see rect. You control how the audio data gets mapped to the
     *             rectangular space when you implement the rendering method.
     * @param rect - the rectangular region of the view to render into.
     */
    public abstract void onRender(Canvas canvas, AudioData data, Rect rect);

    /**
     * Implement this method to render the FFT data onto the canvas.
     * @param canvas - the canvas to render onto
     * @param fft - a wrapper for the incoming FFT data array, that be may smaller or larger than
     *             the rendering canvas. You control how the audio data gets mapped to the
     *             rectangular space when you implement the rendering method.
     * @param rect - the rectangular region of the view to render into.
     */
    public abstract void onRender(Canvas canvas, FFTData fft, Rect rect);
}
