/*
 * Receives input-method-change and Bluetooth ACL broadcasts and uses the shared preference
 * "ShowDialog" to prompt the user to switch keyboards. On an input method change, it closes
 * MessageActivity if that screen is resumed, cancels the status notification, and stores whether
 * the default input method equals IMEDIA_SK. On a connection from a device whose name contains
 * "iMedia", while another keyboard is the default and ShowDialog is false, it sets ShowDialog,
 * posts a notification and opens MessageActivity. As a result the prompt appears at most once
 * between input method changes.
 */
package com.garrobex.serialmagickeys.camera;

import static android.content.ContentValues.TAG;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.serialmagickeys.R;
import com.garrobex.serialmagickeys.SoftKeyboard;

import java.lang.reflect.Method;

public class MyBluetoothReceiver_sk extends BroadcastReceiver {
	
	/**
	 * Component name compared with the secure DEFAULT_INPUT_METHOD setting.
	 */
	String    IMEDIA_SK = "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard";  
	SharedPreferences sp;    
	boolean bShowDialog = false;
	NotificationManager mNotificationManager;
	/**
	 * One notification ID is shared by posting and cancelling, so each new post replaces the
	 * previous one.
	 */
	private static int STATUS_NOTIFICATION_ID = 1;
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String action = intent.getAction();
		// Input method changes are fully handled here, and the early return keeps them out of the
		// Bluetooth logic.
		if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) { 
			// Posting happens only while MessageActivity is resumed, so its static handler is in
			// place.
			if (MessageActivity.isActivate != 0) {
				MessageActivity.getHandler().sendEmptyMessage(MessageActivity.STATUS_CLOSE);
				if (mNotificationManager != null)
					mNotificationManager.cancel(STATUS_NOTIFICATION_ID);
			}
			
			//*********** Check Input Method
			String sIME = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD); 
		
			if (!sIME.equals(IMEDIA_SK)) 
				bShowDialog = false;
			else
				bShowDialog = true;
				
			sp =  PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("ShowDialog", bShowDialog);
			// commit writes synchronously, so the value is stored before the next broadcast reads
			// it.
			e.commit();
			return;
		}

		String IMEDIA = "iMedia";
		int n;
		BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// With no device, or a device without a name, the name stays "None". That contains no
		// "iMedia", so such broadcasts end without action.
		String name_dev = "None";   
		if (device != null) { 
			name_dev = device.getName();
			if (name_dev == null)
				name_dev = "None";
			SoftKeyboard.gLogger.putt("Bluetooth Device =" + device.getName());
		}

		// Matches "iMedia" anywhere in the device name, case-sensitively.
		n = name_dev.indexOf(IMEDIA);
		if (n >= 0 ) {	
			if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ) {

				String sIME = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD); 
				if (!sIME.equals(IMEDIA_SK)) {      
					sp =  PreferenceManager.getDefaultSharedPreferences(context);
					bShowDialog = sp.getBoolean("ShowDialog", false);
					// A true value means the prompt was already shown since the last input method
					// change, so repeated connections stay silent.
					if (!bShowDialog) {
						bShowDialog = true;
						SharedPreferences.Editor e = sp.edit();
						e.putBoolean("ShowDialog", bShowDialog);
						e.commit();	  
						updateStatusNotificationFilter(context, "SMKeyboard", "Select 'SerialMagic Keys'");
						Intent mIntent = new Intent(context, MessageActivity.class);
						// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
						// non-activity context.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						context.startActivity(mIntent);
					} 
				} 
			} 
			else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) ) { 			
			} 
			else if ( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) ) {
				Toast.makeText(context.getApplicationContext(), "Bluetooth DISCONNECT_REQUESTED: " + device.getName(), Toast.LENGTH_LONG).show();
			} 
			else if ( BluetoothDevice.ACTION_FOUND.equals(action) ) {   
				Toast.makeText(context.getApplicationContext(), "Bluetooth ACTION_FOUND: " + device.getName(), Toast.LENGTH_LONG).show();
			}		 
		}
	} 
 	
	/**
	 * Relies on mNotificationManager having been set earlier in onReceive, and does nothing if it
	 * is null. Below Honeycomb it fills the notification by calling setLatestEventInfo through
	 * reflection and only logs any failure. Newer versions use Notification.Builder.
	 */
	protected void updateStatusNotificationFilter( Context ctx, String strTitle, String strContent) {
		SoftKeyboard.gLogger.putt("MobileGrid.updateStatusNotificationFilter\n");

		if (mNotificationManager != null) {	 
			int icon =  R.drawable.icon_status_red_anim; 
				
			CharSequence tickerText = strContent;
			long when = System.currentTimeMillis();
			
			Context context2 = ctx.getApplicationContext();
			Intent notificationIntent2 = new Intent(ctx, MessageActivity.class);
			// SINGLE_TOP with CLEAR_TOP makes a tap on the notification reuse a MessageActivity
			// already on top instead of stacking a new one.
			notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
            						 	 Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent2 = PendingIntent.getActivity(ctx, 0, notificationIntent2, 0);
			
			Notification notification2;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification2 = new Notification(icon, tickerText, when);
					try {
							Class<? extends Notification> notificationClass = notification2.getClass();
							@SuppressWarnings("rawtypes")
							Class[] PARAMS_INT = {
									Context.class, CharSequence.class, CharSequence.class, PendingIntent.class
							};
							Method deprecatedMethod = notificationClass.getMethod("setLatestEventInfo", PARAMS_INT);
							deprecatedMethod.invoke(notification2, context2, strTitle, strContent, contentIntent2);
					} catch (NoSuchMethodException e) {
						Log.w(TAG, "Method not found", e);
					} catch (IllegalAccessException e) {
						Log.w(TAG, "Method not found", e);
					} catch (java.lang.IllegalArgumentException e) {
						Log.w(TAG, "Method not found", e);
					} catch (java.lang.reflect.InvocationTargetException e) {
						Log.w(TAG, "Method not found", e);
					}
			} else {
        			Notification.Builder builder = new Notification.Builder(context2)
        		    					.setContentIntent(contentIntent2)
        		    					.setContentText(strContent)
        		    					.setContentTitle(strTitle)
        		    					.setSmallIcon(icon);
        			notification2 = builder.build();   
			}
			// The shared ID makes this replace any earlier status notification.
			mNotificationManager.notify(STATUS_NOTIFICATION_ID, notification2);
		}
	}

	/**
	 * Builds a notification that cancels itself when tapped, with FLAG_CANCEL_CURRENT replacing
	 * any pending intent from an earlier call. The second setSmallIcon overrides the first, and
	 * the result is posted under the same ID.
	 */
	@SuppressLint("NewApi")
	protected void updateStatusNotificationFilter1( Context ctx, String strTitle, String strContent) {
		Context context1 = ctx;
		Intent notificationIntent1 = new Intent(context1, MessageActivity.class);
		PendingIntent contentIntent1 = PendingIntent.getActivity(context1, 0, notificationIntent1, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationManager nm = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
		context1.getResources();
		Notification.Builder builder = new Notification.Builder(context1);
 
		int icon = R.drawable.icon_status_red_anim;
		builder.setContentIntent(contentIntent1)
            	.setSmallIcon(R.drawable.ic_launch)
            	.setSmallIcon(icon)
            	.setTicker("Ticker")
            	.setWhen(System.currentTimeMillis())
            	.setAutoCancel(true)
            	.setContentTitle(strTitle)
            	.setContentText(strContent);

		Notification n;
		n = builder.getNotification(); // api<16
		nm.notify(STATUS_NOTIFICATION_ID, n);
	}

}
