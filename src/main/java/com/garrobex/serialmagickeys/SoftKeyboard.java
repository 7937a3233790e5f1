package com.garrobex.serialmagickeys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialmagic.gears.Constants;
import com.garrobex.serialmagickeys.camera.CameraStart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SerialMagic Keys: the input method through which the app types its scans into the editor in
 * front. The app talks to it with the com.garrobex.serialmagickeys.action.* broadcasts, and the
 * keyboard hands the trigger keys pressed in that editor back to the app.
 */
public class SoftKeyboard extends InputMethodService {

	/**
	 * The keyboard's own log, SMKeysLog.txt beside the app's log; it writes nothing while closed.
	 */
	public static Logger gLogger = new Logger();

	/**
	 * The scan key of devices with a built-in reader; the app always takes it as a scan trigger.
	 */
	static final int BUILDIN_TRIGGER_KEY_CODE = 139;

	/**
	 * The app announces its start from its own onCreate, which runs in this process before the
	 * keyboard is created, so the keyboard starts out taking the app as running.
	 */
	boolean bSMGStarted = true;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			gLogger.putt("SoftKeyboard.onReceive: %s\n", action);
			if (Constants.ACTION_IME_BROADCAST_SEND_STRING.equals(action)) {
				commitScan(intent.getStringExtra(Constants.EVENT_KEY_EXTRA));
			} else if (Constants.ACTION_IME_BROADCAST_STARTED.equals(action)) {
				bSMGStarted = true;
			} else if (Constants.ACTION_IME_BROADCAST_STOPPED.equals(action)) {
				bSMGStarted = false;
			} else if (Constants.ACTION_IME_BROADCAST_TOGGLE_KEYBOARD.equals(action)) {
				if (isInputViewShown())
					requestHideSelf(0);
				else
					showWindow(true);
			} else if (Constants.ACTION_IME_BROADCAST_START_LOG.equals(action)) {
				openLog();
			} else if (Constants.ACTION_IME_BROADCAST_CLOSE_LOG.equals(action)) {
				gLogger.close();
				sendBroadcast(new Intent(Constants.ACTION_IME_BROADCAST_LOG_CLOSED));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		openLog();
		gLogger.putt("SoftKeyboard.onCreate\n");

		IntentFilter filter = new IntentFilter(Constants.ACTION_IME_BROADCAST_SEND_STRING);
		filter.addAction(Constants.ACTION_IME_BROADCAST_STARTED);
		filter.addAction(Constants.ACTION_IME_BROADCAST_STOPPED);
		filter.addAction(Constants.ACTION_IME_BROADCAST_TOGGLE_KEYBOARD);
		filter.addAction(Constants.ACTION_IME_BROADCAST_START_LOG);
		filter.addAction(Constants.ACTION_IME_BROADCAST_CLOSE_LOG);
		// The app sends these from the same package, so the receiver need not be exported; before
		// Android 13 only senders holding the app's signature permission reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onDestroy() {
		gLogger.putt("SoftKeyboard.onDestroy\n");
		unregisterReceiver(mReceiver);
		gLogger.close();
		super.onDestroy();
	}

	private void openLog() {
		if (!gLogger.isOpened())
			gLogger.open(getExternalFilesDir(null).getAbsolutePath() + "/SMKeysLog.txt", true);
	}

	/**
	 * The one key: the SMK camera. It opens the camera for one shot, or shoots when it is open.
	 */
	@Override
	public View onCreateInputView() {
		View view = getLayoutInflater().inflate(R.layout.smk_keyboard, null);
		view.findViewById(R.id.smk_key_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gLogger.putt("SoftKeyboard: camera key (camera active=%d)\n", CameraStart.isActivate);
				if (CameraStart.isActivate != 0) {
					CameraStart.getHandler().obtainMessage(CameraStart.MESSAGE_START_CAMERA, 1, 0).sendToTarget();
				} else {
					Intent intent = new Intent(SoftKeyboard.this, CameraStart.class);
					intent.putExtra("param", 1);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		return view;
	}

	/**
	 * Types a scan into the editor that has the focus. Without one the scan is dropped.
	 */
	void commitScan(String scan) {
		InputConnection ic = getCurrentInputConnection();
		gLogger.putt("SoftKeyboard.commitScan: %s (editor=%B)\n", scan, ic != null);
		if (ic != null && scan != null)
			ic.commitText(scan, 1);
	}

	/**
	 * A hotkey is the built-in scan key or a key of the app's trigger map (pref "trigger_map",
	 * JSON keyed by key code), and only while the app runs; the editor never sees it.
	 */
	boolean isHotKey(int keyCode) {
		if (!bSMGStarted)
			return false;
		if (keyCode == BUILDIN_TRIGGER_KEY_CODE)
			return true;
		try {
			return new JSONObject(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("trigger_map", "{}")).has(String.valueOf(keyCode));
		} catch (JSONException e) {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isHotKey(keyCode))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On release the built-in scan key goes to the app's key handling, any other hotkey to its
	 * trigger handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!isHotKey(keyCode))
			return super.onKeyUp(keyCode, event);
		gLogger.putt("SoftKeyboard.onKeyUp: hotkey %d\n", keyCode);
		Intent intent;
		if (keyCode == BUILDIN_TRIGGER_KEY_CODE) {
			intent = new Intent(Constants.ACTION_BUILDIN_TRIGGER_KEY_CODE);
			intent.putExtra(Constants.EVENT_BUILDIN_TRIGGER_KEY_CODE, keyCode);
		} else {
			intent = new Intent(Constants.SM_BCAST_SMK_HOTKEY);
			intent.putExtra("hotkey", keyCode);
		}
		sendBroadcast(intent);
		return true;
	}
}
