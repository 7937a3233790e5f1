/*
 * A ViewPager whose swiping the caller can lock. While locked it neither intercepts nor handles
 * touches, and the first drag shows a one-time toast until ResetToast rearms it.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.garrobex.serialmagic.gears.utils.ToastApp;

/**
 * Wizard pager whose swiping can be switched off. While it is off, the first swipe shows a hint
 * once; ResetToast lets the hint show again.
 */
public class CustomViewPager extends ViewPager {
    private boolean m_bSwipeable = true;
    private boolean m_bToastShown = false;
    /**
     * Context for the toast; SetContext can replace it after construction.
     */
    private Context m_context;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public void SetContext(Context context) {
        m_context = context;
    }

    public void setSwipeable(boolean bSwipeable) {
        m_bSwipeable = bSwipeable;
    }

    public void ResetToast() {
        m_bToastShown = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (m_bSwipeable)
            return super.onInterceptTouchEvent(ev);
        // Only a move counts as a swipe attempt, so taps reach the pages without the hint. The
        // flag keeps every later move silent until ResetToast.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && !m_bToastShown) {
            m_bToastShown = true;
            ToastApp.toastInfo(m_context, R.string.wizard_connect_first, Toast.LENGTH_SHORT);
        }
        // Returning false leaves the touch to the page's own views.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, returns false without calling super, so a drag never scrolls the pager.
        return m_bSwipeable && super.onTouchEvent(ev);
    }
}
