package com.landevo.android.rider.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text, when taller than the view, scrolls up one pixel per step and starts
 * over at the top. setDrawingController lets the main drawer fade it and hold the scrolling
 * while the drawer covers it.
 */
public class ScrollTextView extends TextView {
    private static final int STEP_MILLIS = 50;

    private boolean paused = false;
    private boolean running = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            int room = room();
            if (paused || room <= 0) {
                running = false;
                return;
            }
            scrollTo(0, getScrollY() >= room ? 0 : getScrollY() + 1);
            postDelayed(this, STEP_MILLIS);
        }
    };

    public ScrollTextView(Context context) {
        super(context);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * whetherClose: the drawer is moving over the view; alpha: how much of the view still shows
     * (1 with the drawer closed). The text is drawn with that alpha and stands still until the
     * drawer is closed again.
     */
    public void setDrawingController(boolean whetherClose, float alpha) {
        paused = whetherClose && alpha < 1f;
        setAlpha(alpha);
        invalidate();
    }

    /**
     * How far the text can scroll: its height beyond the visible area.
     */
    private int room() {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        return layout.getHeight() - (getHeight() - getTotalPaddingTop() - getTotalPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (room() <= 0) {
            if (getScrollY() != 0) {
                scrollTo(0, 0);
            }
        } else if (!paused && !running) {
            running = true;
            postDelayed(step, STEP_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        running = false;
        super.onDetachedFromWindow();
    }
}
