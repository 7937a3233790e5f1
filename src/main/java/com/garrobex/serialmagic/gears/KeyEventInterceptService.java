package com.garrobex.serialmagic.gears;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service that hands hardware key events to the main activity while another app is
 * in front, so that the trigger keys still work there.
 */
public class KeyEventInterceptService extends AccessibilityService {

    public interface AccessibilityServiceCallbacks {
        boolean onAccessibilityServiceKeyDown(KeyEvent event);
        boolean onAccessibilityServiceKeyUp(KeyEvent event);
        boolean onAccessibilityServiceKeyLong(KeyEvent event);
    }

    /**
     * Set on connect and cleared on unbind; the activity reaches the service only through it.
     */
    private static KeyEventInterceptService sharedInstance = null;
    private AccessibilityServiceCallbacks mCallbacks = null;

    /**
     * Null while the user has not turned the service on.
     */
    public static KeyEventInterceptService getSharedInstance() {
        return sharedInstance;
    }

    /**
     * One callback at a time; a new one replaces the previous.
     */
    public void setActivityCallback(AccessibilityServiceCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sharedInstance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sharedInstance = null;
        return super.onUnbind(intent);
    }

    /**
     * A key the activity handles is consumed; any other goes on to the app in front.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // With no activity attached, every key goes on to the app in front.
        if (mCallbacks == null)
            return false;
        // Key-up is tested first, so the release of a long press goes to
        // onAccessibilityServiceKeyUp.
        if (event.getAction() == KeyEvent.ACTION_UP)
            return mCallbacks.onAccessibilityServiceKeyUp(event);
        // FLAG_LONG_PRESS comes on a repeated down event once the key is held.
        if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)
            return mCallbacks.onAccessibilityServiceKeyLong(event);
        // Returning true consumes the key, so the app in front does not see it.
        return mCallbacks.onAccessibilityServiceKeyDown(event);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
