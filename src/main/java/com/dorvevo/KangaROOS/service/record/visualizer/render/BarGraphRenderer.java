package com.dorvevo.KangaROOS.service.record.visualizer.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dorvevo.KangaROOS.service.record.visualizer.AudioData;
import com.dorvevo.KangaROOS.service.record.visualizer.FFTData;

/**
 * A renderer class which draws a simple bar graph visualization of FFT audio data.
 */
public class  BarGraphRenderer extends Renderer {

    private int mDivisions;
    private Paint mPaint;
    private boolean mTop;

    /**
     * Renders the FFT data as a series of lines, in histogram form
     * @param divisions - Controls how many lines to draw
     * @param paint - Paint to draw lines with
     * @param top - whether to draw the lines at the top of the canvas, or the bottom
     */
    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        super();
        this.mDivisions = divisions;
        this.mPaint = paint;
        this.mTop = top;
    }

    @Override
    public void onRender(Canvas canvas, AudioData data, Rect rect) {
        // Do nothing, we only display FFT data
    }

    @Override
    public void onRender(Canvas canvas, FFTData data, Rect rect) {
        // Draws one bar per mDivisions bytes, so mDivisions must be nonzero. For example, 1024
        // bytes with 4 divisions gives 256 bars. Each bar reads a byte pair, so the last bar ends
        // at the last byte. Each bar uses 4 floats, which fits the buffer sized by render.
        for (int i = 0; i < data.getBytes().length / mDivisions && mDivisions * i + 1 < data.getBytes().length; i++) {
            // Bars are 4*mDivisions pixels apart, so 4 divisions places them at x = 0, 16, 32 and
            // so on.
            mFFTPoints[i * 4] = i * 4 * mDivisions;
            mFFTPoints[i * 4 + 2] = i * 4 * mDivisions;
            byte rfk = data.getBytes()[mDivisions * i];
            byte ifk = data.getBytes()[mDivisions * i + 1];
            // For example, 3 and 4 give 25, and 10*log10(25) truncates to 13. When both bytes are
            // 0, log10 gives -Infinity and the int cast gives Integer.MIN_VALUE.
            float magnitude = (rfk * rfk + ifk * ifk);
            int dbValue = (int) (10 * Math.log10(magnitude));

            // With 13 dB, a top bar runs from y=0 to 16, and a bottom bar runs from height up to
            // height-42.
            if(mTop) {
                mFFTPoints[i * 4 + 1] = 0;
                mFFTPoints[i * 4 + 3] = dbValue * 2 - 10;
            } else {
                mFFTPoints[i * 4 + 1] = rect.height();
                mFFTPoints[i * 4 + 3] = rect.height() - (4 * dbValue - 10);
            }
        }
        canvas.drawLines(mFFTPoints, mPaint);
    }
}
