/*
 * Small working replacement for the com.tubb.smrv library's SwipeHorizontalMenuLayout, written
 * from its callers (DrawIconAdapter and the draw_icon_item layout).
 */
package com.tubb.smrv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row of two children: the content first, filling the row, and the menu second, laid out
 * just right of it. Swiping left scrolls the row to reveal the menu; a plain tap reaches the
 * row's own OnClickListener (or closes an open menu).
 */
public class SwipeHorizontalMenuLayout extends FrameLayout {
    private final Scroller scroller;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;

    public SwipeHorizontalMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeHorizontalMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View content = getChildAt(0);
        View menu = getChildAt(1);
        int width = content.getMeasuredWidth();
        content.layout(0, 0, width, content.getMeasuredHeight());
        // The menu sits outside the row until the row is scrolled.
        menu.layout(width, 0, width + menu.getMeasuredWidth(), menu.getMeasuredHeight());
    }

    private int menuWidth() {
        return getChildAt(1).getWidth();
    }

    /**
     * Scrolls the menu out of sight.
     */
    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    /**
     * A horizontal drag that starts on a menu button is taken over by the row.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_DOWN always passes onInterceptTouchEvent first, which has started the gesture.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (checkDrag(ev)) {
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    settle();
                } else if (getScrollX() > 0) {
                    smoothCloseMenu();
                } else {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settle();
                }
                break;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        downX = lastX = ev.getX();
        downY = ev.getY();
        dragging = false;
        scroller.forceFinished(true);
    }

    /**
     * Becomes a drag once the finger has moved sideways more than the slop and more than it moved
     * up or down; from then on the list may no longer take the gesture for scrolling.
     */
    private boolean checkDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            lastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    /**
     * After a drag the row opens fully when more than half of the menu shows, else closes.
     */
    private void settle() {
        smoothScrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
    }
}
