package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view for the scan grid that scrolls both ways: the grid measures itself as wide as its
 * columns, which may be wider than the screen.
 */
public class FullScrollView extends ScrollView {
    /**
     * x of the previous touch event, used to work out the horizontal drag.
     */
    private float m_fLastX;

    public FullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // The width is left open, as the height is by ScrollView.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(unspecified, unspecified);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // For example, last x 300 and now 260 gives scrollBy(40, 0): the content moves 40 px left.
        // Vertical movement is left to super.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // ScrollView.scrollTo keeps x inside the child's width.
            scrollBy((int) (m_fLastX - ev.getX()), 0);
        }
        // Updated on every event, including the down, so the first move measures from where the
        // finger landed.
        m_fLastX = ev.getX();
        return super.onTouchEvent(ev);
    }
}
