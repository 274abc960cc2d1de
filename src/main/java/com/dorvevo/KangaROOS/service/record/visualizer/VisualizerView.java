/*
 * Keeps the most recent FFT frame and, on each redraw, hands it with a rect covering the view to
 * every renderer in the order they were added; updateVisualizerFFT replaces the frame and requests
 * that redraw.
 */
package com.dorvevo.KangaROOS.service.record.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvevo.KangaROOS.service.record.visualizer.render.Renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the latest FFT frame through each added renderer, over the whole view.
 */
public class VisualizerView extends View {
    private final List<Renderer> mRenderers = new ArrayList<>();
    private final Rect mRect = new Rect();
    /**
     * Null until the first update, so nothing is drawn before a frame arrives.
     */
    private FFTData mFFTData;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(Renderer renderer) {
        mRenderers.add(renderer);
    }

    /**
     * Must be called on the main thread (MicroPhoneActivity posts frames there).
     */
    public void updateVisualizerFFT(byte[] bytes) {
        mFFTData = new FFTData(bytes);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFFTData == null) {
            return;
        }
        // The one rect is reset to the current size on every draw, so renderers get the full
        // bounds even after a resize.
        mRect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : mRenderers) {
            renderer.render(canvas, mFFTData, mRect);
        }
    }
}
