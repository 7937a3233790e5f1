/*
 * Home screen widget that shows a device name, a connection status and a tap hint, and turns taps
 * into connect or disconnect requests. Name, address and status are static and are refreshed from
 * the SM_BCAST_CONNECTION broadcast, so they outlive receiver instances. The RemoteViews is held
 * per instance and is rebuilt in onReceive when missing. Click handlers are attached whenever the
 * views are built, and updateWidget pushes the views to every placed widget. A label tap returns
 * as ACTION_WIDGET_CONNECT, which either launches the app or broadcasts a connect or disconnect
 * request within the app's package.
 */
package com.garrobex.serialmagic.gears.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.utils.ToastApp;

public class Widget extends AppWidgetProvider {
    public static final String SM_BCAST_REGISTER		= "com.garrobex.serialmagic.gears.action.REGISTER";
    public static final String SM_BCAST_UNREGISTER	    = "com.garrobex.serialmagic.gears.action.UNREGISTER";
    public static final String SM_BCAST_CONNECTION	= "com.garrobex.serialmagic.gears.action.STATE_STATUS_LISTENER";
    public static final String SM_CONNECT_GLOBAL_EVENT  = "com.garrobex.serialmagic.gears.action.CONNECT_DISCONNECT";

    /**
     * Matched against the reported status: by substring when handling a tap, and by exact text
     * when choosing the hint in updateWidget.
     */
    private static String STATUS_DISCONNECTED = "Disconnected";
    private static String STATUS_FAIL         = "Fail";
    private static String STATUS_CONNECTING   = "Connecting";
    private static String STATUS_CONNECTED    = "Connected";
    private static String STATUS_LOST         = "Lost";

    public static String ACTION_WIDGET_LAUNCH_SMG   = "com.garrobex.serialmagic.gears.widget.ACTION_WIDGET_LAUNCH_SMG";
    public static String ACTION_WIDGET_CONNECT      = "com.garrobex.serialmagic.gears.widget.ACTION_WIDGET_CONNECT";

    /**
     * A "--" address means none is known yet; a tap in that state opens the app instead of
     * connecting.
     */
    private static String m_strDeviceName   = "--";
    private static String m_strDeviceAddr   = "--";
    private static String m_strStatus       = "Disconnected";

    /**
     * Built from R.layout.widget; if building fails it stays null, and updateWidget then skips the
     * update.
     */
    private RemoteViews m_remoteViews = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        m_remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        Log.d("SMGWidget", "onUpdate");
        setClickHandlers(context);

        updateWidget(context);
    }

    private void setClickHandlers(Context context) {
        Intent intentLaunchSMG = new Intent(Intent.ACTION_MAIN);
        // Explicit component so the icon opens the app's main activity. NEW_TASK is required when
        // starting an activity from a non-activity context, and SINGLE_TOP reuses the activity if
        // it is already on top.
        intentLaunchSMG.setComponent(ComponentName.unflattenFromString("com.garrobex.serialmagic.gears/com.garrobex.serialmagic.gears.SerialMagicGears"));
        intentLaunchSMG.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentLaunchSMG.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent launchSMGPendingIntent = PendingIntent.getActivity(context, 0, intentLaunchSMG, PendingIntent.FLAG_IMMUTABLE);
        m_remoteViews.setOnClickPendingIntent(R.id.icon, launchSMGPendingIntent);

        // The label sends ACTION_WIDGET_CONNECT back to this provider; the msg extra is read only
        // by the ACTION_WIDGET_LAUNCH_SMG branch.
        Intent intentConnect = new Intent(context, Widget.class);
        intentConnect.setAction(ACTION_WIDGET_CONNECT);
        intentConnect.putExtra("msg", context.getResources().getString(R.string.connected_to_device_scanfob));
        PendingIntent actionPendingIntent2 = PendingIntent.getBroadcast(context, 0, intentConnect, PendingIntent.FLAG_IMMUTABLE);
        m_remoteViews.setOnClickPendingIntent(R.id.label, actionPendingIntent2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A fresh instance has no views, so they are built here before any branch that may call
        // updateWidget.
        if(m_remoteViews == null) {
            try {
                m_remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                setClickHandlers(context);
            } catch(Exception ex) {
                Log.d("SMGWidget","Exception: "+ex.getMessage().toString());
            }
        }

        final String action = intent.getAction();
        Log.d("SMGWidget", "onReceive: "+action);
        if (ACTION_WIDGET_LAUNCH_SMG.equals(action)) {
            // getStringExtra gives null for a missing extra, in which case the toast reads
            // WIDGET_LAUNCH_SMG:null; duration 0 is Toast.LENGTH_SHORT.
            String msg="null";
            try {
                msg = intent.getStringExtra("msg");
            } catch (NullPointerException e) {
                Log.e("Error", "msg = null");
            }
            ToastApp.toastInfo(context,"WIDGET_LAUNCH_SMG:"+msg,0);
        } else if (ACTION_WIDGET_CONNECT.equals(action)) {
            Log.d("SMGWidget", "status: "+m_strStatus);
            String strAction = "disconnect";
            // An empty status or one containing "Disconnected", "Fail" or "Lost" leads to a connect
            // request. Every other status sends "disconnect".
            if( m_strStatus.length() == 0 || m_strStatus.contains(STATUS_DISCONNECTED) || m_strStatus.contains(STATUS_FAIL) || m_strStatus.contains(STATUS_LOST) ) {
                // Without a usable address there is nothing to connect to, so the app is opened,
                // and the intent still reaches the base class before returning.
                if( m_strDeviceAddr == null || m_strDeviceAddr.length() == 0 || m_strDeviceAddr.contentEquals("--") ) {
                    doLaunchSMG(context);
                    super.onReceive(context, intent);
                    return;
                }
                strAction = "connect";
            }
            doConnectDisconnect(context, strAction);
        } else if (SM_BCAST_CONNECTION.equals(action)) {
            m_strStatus = intent.getStringExtra("state");
            m_strDeviceName = intent.getStringExtra("name");
            m_strDeviceAddr = intent.getStringExtra("address");
            Log.d("SMGWidget", "state: "+m_strStatus);
            Log.d("SMGWidget", "device name: "+m_strDeviceName);
            Log.d("SMGWidget", "device addr: "+m_strDeviceAddr);
            // A missing name becomes "not detected" and a missing address becomes "", so the next
            // tap while disconnected opens the app.
            if(m_strDeviceName == null)
                m_strDeviceName = "not detected";
            if(m_strDeviceAddr == null)
                m_strDeviceAddr = "";

            updateWidget(context);
        }
        // Lets AppWidgetProvider dispatch its own actions, such as the update broadcast that leads
        // to onUpdate.
        super.onReceive(context, intent);
    }

    private void updateWidget(Context context) {
        Log.d("SMGWidget","updateWidget: "+m_strDeviceName+","+m_strDeviceAddr+","+m_strStatus);
        if(m_remoteViews == null) {
            Log.d("SMGWidget","m_remoteViews == null");
            return;
        }
        m_remoteViews.setTextViewText(R.id.device, m_strDeviceName);
        m_remoteViews.setTextViewText(R.id.status, m_strStatus);
        // Exact text picks the hint: Disconnected, Fail and Lost suggest connecting, and
        // Connecting and Connected suggest disconnecting; any other status leaves the action text
        // untouched by this call.
        if(m_strStatus.contentEquals(STATUS_DISCONNECTED)) {
            m_remoteViews.setTextViewText(R.id.action, context.getString(R.string.tap_here_to_connect));
        } else if(m_strStatus.contentEquals(STATUS_FAIL)) {
            m_remoteViews.setTextViewText(R.id.action, context.getString(R.string.tap_here_to_connect));
        } else if(m_strStatus.contentEquals(STATUS_CONNECTING)) {
            m_remoteViews.setTextViewText(R.id.action, context.getString(R.string.tap_here_to_disconnect));
        } else if(m_strStatus.contentEquals(STATUS_CONNECTED)) {
            m_remoteViews.setTextViewText(R.id.action, context.getString(R.string.tap_here_to_disconnect));
        } else if(m_strStatus.contentEquals(STATUS_LOST)) {
            m_remoteViews.setTextViewText(R.id.action, context.getString(R.string.tap_here_to_connect));
        }

        // Updating by ComponentName applies the same views to every placed instance of this
        // widget.
        ComponentName cn = new ComponentName(context, Widget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(cn, m_remoteViews);
    }


    private void doConnectDisconnect(Context context, String strAction) {
        Log.d("SMGWidget","doConnectDisconnect:"+strAction+"-"+m_strDeviceAddr);
        // Broadcast restricted to this app's package, carrying the action word and the stored
        // address and name. FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent so the
        // new extras apply, and send fires it at once.
        Intent intentConnect = new Intent(SM_CONNECT_GLOBAL_EVENT);
        intentConnect.setPackage(context.getPackageName());
        intentConnect.putExtra("action", strAction);
        intentConnect.putExtra("address", m_strDeviceAddr);
        intentConnect.putExtra("name", m_strDeviceName);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0,intentConnect,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        try {
            actionPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void doLaunchSMG(Context context) {
        // Same launch intent as the icon click, but sent immediately instead of being attached to
        // a view.
        Intent intentLaunchSMG = new Intent(Intent.ACTION_MAIN);
        intentLaunchSMG.setComponent(ComponentName.unflattenFromString("com.garrobex.serialmagic.gears/com.garrobex.serialmagic.gears.SerialMagicGears"));
        intentLaunchSMG.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentLaunchSMG.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent launchSMGPendingIntent = PendingIntent.getActivity(context, 0, intentLaunchSMG, PendingIntent.FLAG_IMMUTABLE);
        try {
            launchSMGPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
