package com.dorvevo.KangaROOS.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The drawing grid: ROWS x COLUMNS = 180 cells, indexed row-major (cell = row * COLUMNS + column),
 * which is the order of the DrawItem lists and so of the bytes sent to the light.
 * <p>
 * The view keeps its own copy of the cell states. DrawActivity flips its own DrawItems in the
 * listener (and may pass those same objects to setData), so changing them here would flip a cell
 * twice.
 * <p>
 * A tap toggles a cell, a drag sets every cell it enters, and in move mode a drag pans the grid.
 * A disabled view (the list thumbnails) ignores touches and draws the grid scaled to fit.
 */
public class DrawView extends View {
    /**
     * The grid is 12 rows of 15 columns.
     */
    private static final int ROWS = 12;
    private static final int COLUMNS = 15;
    private static final int CELLS = ROWS * COLUMNS;
    /**
     * Zooming out stops at 50% so the cells stay large enough to hit.
     */
    private static final float MIN_SCALE = 0.5f;

    private boolean[] cells = new boolean[CELLS];
    private ItemClickListener listener;
    private boolean moveFlag;
    private float scale = 1f;
    /**
     * How far move mode has panned the grid from its centred place, in pixels.
     */
    private float offsetX;
    private float offsetY;

    private final Paint setPaint = new Paint();
    private final Paint emptyPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final int touchSlop;

    // Touch state of the current gesture.
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    /**
     * The cell the drag last reported, so each cell is reported once while the finger stays in it.
     */
    private int lastCell = -1;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaint.setColor(Color.rgb(255, 87, 34));
        emptyPaint.setColor(Color.rgb(48, 48, 48));
        linePaint.setColor(Color.GRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Shows the given cells. They are copied, the list and its items are never changed.
     */
    public void setData(List<DrawItem> data) {
        cells = new boolean[CELLS];
        for (int i = 0; i < CELLS && i < data.size(); i++) {
            cells[i] = Boolean.valueOf(data.get(i).data);
        }
        invalidate();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * true: a drag pans the grid; false: a drag paints.
     */
    public void setMoveFlag(boolean moveFlag) {
        this.moveFlag = moveFlag;
    }

    /**
     * Changes the scale by delta. The result is rounded to tenths so that repeated 0.1 steps do
     * not drift.
     */
    public void setScale(float delta) {
        scale = Math.max(MIN_SCALE, Math.round((scale + delta) * 10) / 10f);
        invalidate();
        if (listener != null) {
            // DrawActivity shows (int) (scale * 100), which truncates; a tenth such as 2.1f is
            // stored a hair below 2.1, so a hair is added to show 210% rather than 209%.
            listener.onScale(scale + 0.0001f);
        }
    }

    /**
     * Clears every cell.
     */
    public void reset() {
        cells = new boolean[CELLS];
        invalidate();
    }

    /**
     * Side of one cell in pixels: the grid fitted into the padded area, times the scale when
     * enabled.
     */
    private float cellSize() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w / COLUMNS, h / ROWS) * (isEnabled() ? scale : 1f);
    }

    private float gridLeft(float size) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (w - size * COLUMNS) / 2 + (isEnabled() ? offsetX : 0);
    }

    private float gridTop(float size) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (h - size * ROWS) / 2 + (isEnabled() ? offsetY : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = cellSize();
        float left = gridLeft(size);
        float top = gridTop(size);
        for (int i = 0; i < CELLS; i++) {
            float x = left + (i % COLUMNS) * size;
            float y = top + (i / COLUMNS) * size;
            canvas.drawRect(x, y, x + size, y + size, cells[i] ? setPaint : emptyPaint);
            canvas.drawRect(x, y, x + size, y + size, linePaint);
        }
    }

    /**
     * The cell under (x, y) in view coordinates, or -1 outside the grid.
     */
    private int cellAt(float x, float y) {
        float size = cellSize();
        int column = (int) Math.floor((x - gridLeft(size)) / size);
        int row = (int) Math.floor((y - gridTop(size)) / size);
        if (column < 0 || column >= COLUMNS || row < 0 || row >= ROWS) {
            return -1;
        }
        return row * COLUMNS + column;
    }

    /**
     * Sets the cell a drag entered and reports it, once per newly entered cell.
     */
    private void paintCell(int cell) {
        if (cell < 0 || cell == lastCell) {
            return;
        }
        lastCell = cell;
        cells[cell] = true;
        invalidate();
        if (listener != null) {
            listener.onItemMove(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The thumbnails are disabled: their touches go on to the row around them.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                lastCell = -1;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Small finger jitter still counts as a tap.
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    if (!moveFlag) {
                        // The cell where the drag began is painted too.
                        paintCell(cellAt(downX, downY));
                    }
                }
                if (dragging) {
                    if (moveFlag) {
                        offsetX += x - lastX;
                        offsetY += y - lastY;
                        invalidate();
                    } else {
                        paintCell(cellAt(x, y));
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // In move mode a tap changes nothing.
                if (!dragging && !moveFlag) {
                    int cell = cellAt(downX, downY);
                    if (cell >= 0) {
                        cells[cell] = !cells[cell];
                        invalidate();
                        if (listener != null) {
                            listener.onItemClick(cell);
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * One cell: data is "true" when set, "false" when empty. Parcelable for DrawActivity's intent,
     * Serializable because it is cached inside DrawListData.
     */
    public static class DrawItem implements Parcelable, Serializable {
        // Fixed so drawings cached by one build still read in the next.
        private static final long serialVersionUID = 1L;

        public String data;

        public DrawItem(String data) {
            this.data = data;
        }

        public static final Creator<DrawItem> CREATOR = new Creator<DrawItem>() {
            @Override
            public DrawItem createFromParcel(Parcel in) {
                return new DrawItem(in.readString());
            }

            @Override
            public DrawItem[] newArray(int size) {
                return new DrawItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(data);
        }
    }

    /**
     * One saved drawing: its 180 cells.
     */
    public static class DrawListData implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<DrawItem> listData;

        public DrawListData(List<DrawItem> listData) {
            this.listData = listData;
        }
    }

    /**
     * All saved drawings, cached under "DRAW_DATA_KEY".
     */
    public static class DrawListDatas implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<DrawListData> data = new ArrayList<>();
    }

    public interface ItemClickListener {
        /**
         * A tap toggled this cell.
         */
        void onItemClick(int position);

        /**
         * A drag entered and set this cell.
         */
        void onItemMove(int position);

        /**
         * The scale is now this (1.0 is 100%).
         */
        void onScale(float scale);
    }
}
