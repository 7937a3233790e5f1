/*
 * Runs a full-screen camera screen around a Preview view, runs focus-then-shoot sequences and
 * saves each captured JPEG byte array through PictureSaver. Other code reaches the screen through
 * the static handler returned by getHandler. A MESSAGE_START_CAMERA message with arg1 nonzero
 * starts a shot through FuncShot, and one with arg1 zero closes the activity. FuncShot either
 * shoots at once or starts autofocus. MainEndAutoFocus handles the focus result and retries a
 * failed focus before shooting, and MainPictureTaken saves the bytes, asks the gallery to rescan
 * and may close the screen. The sensor and orientation listeners run only between onResume and
 * onPause, and large orientation changes re-run layoutUI to rotate and reposition the buttons.
 */
package com.garrobex.serialmagickeys.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garrobex.serialmagickeys.R;
import com.garrobex.serialmagickeys.SoftKeyboard;

import java.io.File;

@SuppressWarnings("deprecation")
public class CameraStart extends Activity {
	private PictureSaver pPictureSaver;
	/**
	 * Number of autofocus retries made for the current shot. It is reset to 0 when a shot starts
	 * or a picture is taken, and MainEndAutoFocus stops retrying once it reaches 2.
	 */
	private int CountFocus;
	RelativeLayout R1;
	ImageView image;

	/**
	 * Last device orientation, snapped to 0, 90, 180 or 270 degrees. It starts at 0 and changes
	 * only in onOrientationChanged.
	 */
	private int current_orientation = 0;
	private OrientationEventListener orientationEventListener = null;
	
	/**
	 * The launch intent's "param" extra, default 1. When it is 1, the activity finishes after the
	 * first picture is taken.
	 */
	int start_param = 1;
	/**
	 * Shot mode. While it is 1, MainEndAutoFocus acts on focus results. It is set to 0 once a
	 * picture is taken or a close message arrives, so later focus results are ignored. Handler
	 * messages and onNewIntent change it.
	 */
	int mess_param = 1;

	private SensorManager mSensorManager = null;
	private Sensor mSensorAccelerometer = null;
	private Sensor mSensorMagnetic = null;
	/**
	 * Static copy of the latest instance's handler, set in onCreate, so other classes can post
	 * messages without holding a reference to the activity.
	 */
	public static  Handler mHandlero;
	/**
	 * 1 while the activity is between onResume and onPause, 0 otherwise, so senders can check it
	 * before posting to the handler.
	 */
	public static int isActivate = 0;
	public static final int MESSAGE_START_CAMERA = 1;
	Preview preview;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_camera);  
		// start_param is read only here, so it keeps its launch value for the activity's whole
		// life, while mess_param also follows later intents.
		start_param = getIntent().getIntExtra("param", 1);
		mess_param = start_param;
		mHandlero = mHandler;
		// Do not let the screen turn off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Forces maximum screen brightness for this window only, so the system setting is left
		// unchanged.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// getDefaultSensor returns null when the hardware is absent, and in that case the sensor
		// field stays null.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			SoftKeyboard.gLogger.putt("found accelerometer\n");
			mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else {
			SoftKeyboard.gLogger.putt("no support for accelerometer\n");
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			SoftKeyboard.gLogger.putt("found magnetic sensor\n");
			mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		} else {
			SoftKeyboard.gLogger.putt("no support for magnetic sensor\n");
		}

		// The Preview receives the saved state and is inserted into the preview container from the
		// layout.
		preview = new Preview(this, savedInstanceState);
		((ViewGroup) findViewById(R.id.preview)).addView(preview);

		// The listener only forwards raw degrees to the activity's own onOrientationChanged.
		// onResume enables it and onPause disables it.
		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				CameraStart.this.onOrientationChanged(orientation);
			}
		};
	}

	public static Handler getHandler() { 
		return mHandlero;
	}  

	@Override
	public void onNewIntent(Intent cameraintent) {
		super.onNewIntent(cameraintent);
		setIntent(cameraintent);
		SoftKeyboard.gLogger.putt("CameraStart: onNewIntent\n");
		mess_param = getIntent().getIntExtra("param", 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are registered here and unregistered in onPause, so sensor events arrive only
		// while the screen is in the foreground.
		mSensorManager.registerListener(accelerometerListener, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(magneticListener, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
		orientationEventListener.enable();
		isActivate = 1;
		preview.onResume();
		// layoutUI runs after preview.onResume so the buttons match the current display rotation
		// when the screen returns.
		layoutUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(accelerometerListener);
		mSensorManager.unregisterListener(magneticListener);
		orientationEventListener.disable();
		isActivate = 0;

		preview.onPause();
	}
	
	/**
	 * Ignores the request while preview.focus_success is 0 or a photo or timer is already in
	 * progress. With mess_param 1 and current_cycle_focus 0 it shoots directly. Otherwise it
	 * starts autofocus and leaves the shot to MainEndAutoFocus.
	 */
	public  void FuncShot() {
		if(preview.focus_success == 0)   return;
		if (preview.isTakingPhotoOrOnTimer())  return;
		SoftKeyboard.gLogger.putt("CameraStart *** FuncShot (mess_param=%d  current_cycle_focus=%d)\n", mess_param, preview.current_cycle_focus);

		CountFocus = 0;
		if (mess_param == 1 && preview.current_cycle_focus == 0)
			preview.takePictureWhenFocused();
		else
			preview.tryAutoFocus(); 
	} 
	
    /**
     * Acts only while mess_param is 1. Trace for repeated failures: the first failure raises
     * CountFocus to 1 and retries, the second raises it to 2 and retries, and the third shoots
     * anyway. That makes at most three focus attempts. mess_param drops to 0 before the shot so a
     * further focus result does nothing.
     */
    public void MainEndAutoFocus(boolean success) {
    	SoftKeyboard.gLogger.putt("CameraStart *** MainEndAutoFocus (mess_param=%d)\n", mess_param);

		if (mess_param == 1) {
			if (!success && CountFocus < 2) {
				CountFocus++;
				SoftKeyboard.gLogger.putt("CameraStart *** tryAutoFocus\n");
				preview.tryAutoFocus();
			} else {
				CountFocus = 0;
				mess_param = 0;
				SoftKeyboard.gLogger.putt("CameraStart *** takePictureWhenFocused\n");
				preview.takePictureWhenFocused();
			}
		}
	}
    
    /**
     * Each clicked method logs the click and passes it straight to the matching Preview action.
     */
    public void clickedFlash(View view) {
    	SoftKeyboard.gLogger.putt("clickedFlash\n"); 
		preview.cycleFlash();
	}
    
    public void clickedFocusMode(View view) {
    	SoftKeyboard.gLogger.putt("clickedFocusMode\n");
		preview.cycleFocusMode();
	}
    
    public void clickedTakePhoto(View view) {
    	SoftKeyboard.gLogger.putt("clickedTakePhoto\n");
		preview.takePicturePressed();
	}
    
    public void clickedFocusCycle(View view) {
    	SoftKeyboard.gLogger.putt("clickedFocusCycle\n");
		preview.cycleFocusCycle();
	}

	/**
	 * Accelerometer readings go straight to the preview.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			preview.onAccelerometerSensorChanged(event);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private SensorEventListener magneticListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {  
		}

		@Override
		public void onSensorChanged(SensorEvent event) { 
		}
	};
	
	/**
	 * Make the newly saved picture show up in the gallery.
	 */
	private void galleryAddPic(String currentPhotoPath) {
		// refresh gallery with an image 
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		// Three scan requests are made: a broadcast with the plain path parsed as a Uri, a
		// SingleMediaScanner for the file, and a broadcast for the external storage root.
		Uri contentUri = Uri.parse(currentPhotoPath);
		mediaScanIntent.setData(contentUri);
		this.getApplicationContext().sendBroadcast(mediaScanIntent);

		File f = new File(currentPhotoPath);  
		new SingleMediaScanner(this, f);
 
		Intent updateGallery = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());  
		sendBroadcast(updateGallery.setData(uri)); 
	}

	/**
	 * Resets the retry state so a later FuncShot starts fresh. savePicture can return null, and
	 * then there is no gallery update and no path toast. With start_param 1 the activity finishes
	 * even if saving failed. Otherwise it stays open and shows the path through the preview's
	 * toast.
	 */
	public void MainPictureTaken(byte[] data) {
		CountFocus = 0;
		mess_param = 0;
		
		File pictureFile = PictureSaver.savePicture(data, "SMKamera");
		if (pictureFile != null) { 
			galleryAddPic(pictureFile.toString());
		}
		if (start_param == 1) {
			if (pictureFile != null)   	
				Toast.makeText(getApplicationContext(), "SMKamera: " + pictureFile.toString(), Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (pictureFile != null)
				preview.showToast(preview.take_photo_toast, pictureFile.toString());
		} 

	}

	/**
	 * Applies hysteresis. diff is the shortest angular distance: from 0, a reading of 350 gives
	 * 350, then 10, and is ignored. A reading of 290 gives 70, so (290+45)/90*90 snaps it to 270.
	 */
	private void onOrientationChanged(int orientation) {
		// Keep the last known orientation when the current one is unknown.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return;
		}
		int diff = Math.abs(orientation - current_orientation);
		if (diff > 180) { 
			diff = 360 - diff;
		} 
		// only change orientation when sufficiently changed
		if (diff > 60) { 
			// Round to nearest right angle.
			orientation = (orientation + 45) / 90 * 90;
			// Readings from 315 to 359 round up to 360, and the modulo maps that back to 0.
			orientation %= 360;
			if (orientation != current_orientation) {
				current_orientation = orientation;  
				SoftKeyboard.gLogger.putt("current_orientation is now: " + current_orientation + "\n");
			}
			// layoutUI runs on every large change, even when the snapped orientation did not
			// change.
			layoutUI();
		}
	} 
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void layoutUI() {
		SoftKeyboard.gLogger.putt("layoutUI\n"); 

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored value other than "ui_right" counts as left placement.
		String ui_placement = sharedPreferences.getString("preference_ui_placement", "ui_right");
		boolean ui_placement_right = ui_placement.equals("ui_right");

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:  degrees = 0;   break;
		case Surface.ROTATION_90: degrees = 90;  break;
		case Surface.ROTATION_180:degrees = 180; break;
		case Surface.ROTATION_270:degrees = 270; break;
		}

		int relative_orientation = (current_orientation + degrees) % 360;

		SoftKeyboard.gLogger.putt("    current_orientation = " + current_orientation + "\n");
		SoftKeyboard.gLogger.putt("    degrees = " + degrees + "\n");
		SoftKeyboard.gLogger.putt("    relative_orientation = " + relative_orientation + "\n");

		int ui_rotation = (360 - relative_orientation) % 360;

		preview.setUIRotation(ui_rotation); 

		// Uses the right-anchored row unless relative_orientation is 0 or 180 with left placement.
		// In this branch focus_mode sits at the parent's right edge, flash to its left,
		// focus_cycle to the left of flash, and take_photo at the right.
		if(( relative_orientation == 0 && ui_placement_right ) || (relative_orientation == 180 && ui_placement_right) || relative_orientation == 90 || relative_orientation == 270) {
			int align_p_l = RelativeLayout.ALIGN_PARENT_LEFT;
			int align_p_r = RelativeLayout.ALIGN_PARENT_RIGHT;
			int align_p_t = RelativeLayout.ALIGN_PARENT_TOP;
			int align_p_b = RelativeLayout.ALIGN_PARENT_BOTTOM;
			int left_of = RelativeLayout.LEFT_OF;
			int right_of = RelativeLayout.RIGHT_OF;
			// In 90 and 270 orientations with left placement, the top and bottom rules are swapped
			// so the row anchors at the bottom.
			if( !ui_placement_right && (relative_orientation == 90 || relative_orientation == 270) ) {
				align_p_t = RelativeLayout.ALIGN_PARENT_BOTTOM;
				align_p_b = RelativeLayout.ALIGN_PARENT_TOP;
			}
			{ 
				View view = findViewById(R.id.focus_mode);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// A rule value of 0 clears a rule and -1 sets it. Every rule is written explicitly
				// because the layout params persist between calls, and rules from the other branch
				// would otherwise remain.
				layoutParams.addRule(align_p_l, 0);
				layoutParams.addRule(align_p_r, -1);
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(left_of, 0);
				layoutParams.addRule(right_of, 0); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.flash);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(align_p_l, 0);
				layoutParams.addRule(align_p_r, 0);
				layoutParams.addRule(left_of, R.id.focus_mode);
				layoutParams.addRule(right_of, 0); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.focus_cycle);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(left_of, R.id.flash);
				layoutParams.addRule(right_of, 0); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.take_photo);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_l, 0);
				layoutParams.addRule(align_p_r, -1); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
		} else {
			// Mirror layout: flash at the parent's left edge, focus_mode to its right, focus_cycle
			// to the right of focus_mode, and take_photo at the left.
			int align_p_l = RelativeLayout.ALIGN_PARENT_LEFT;
			int align_p_r = RelativeLayout.ALIGN_PARENT_RIGHT;
			int align_p_t = RelativeLayout.ALIGN_PARENT_TOP;
			int align_p_b = RelativeLayout.ALIGN_PARENT_BOTTOM;
			int left_of = RelativeLayout.LEFT_OF;
			int right_of = RelativeLayout.RIGHT_OF;
			{
				View view = findViewById(R.id.flash);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_l, -1);
				layoutParams.addRule(align_p_r, 0);
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(left_of, 0);
				layoutParams.addRule(right_of, 0); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.focus_mode);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(left_of, 0);
				layoutParams.addRule(align_p_l, 0);
				layoutParams.addRule(align_p_r, 0);
				layoutParams.addRule(right_of, R.id.flash); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.focus_cycle);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_t, -1);
				layoutParams.addRule(align_p_b, 0);
				layoutParams.addRule(left_of, 0);
				layoutParams.addRule(right_of, R.id.focus_mode); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
			{
				View view = findViewById(R.id.take_photo);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				layoutParams.addRule(align_p_l, -1);
				layoutParams.addRule(align_p_r, 0); 
				view.setLayoutParams(layoutParams);
				view.setRotation(ui_rotation);
			}
		}
		
		// Resets the shutter button to its take_photo image after each layout pass.
		ImageButton takephotoImageButton = (ImageButton) findViewById(R.id.take_photo);
		if (preview != null) {  
			takephotoImageButton.setImageResource(R.drawable.take_photo);
		}
	}  
	
	/**
	 * Captures the root view's drawing cache as a bitmap and sets it as the background of
	 * ivBackground.
	 */
	public void ScreenShots() {
		R1 = (RelativeLayout) findViewById(R.id.RR_Main); 
		View view1 = R1.getRootView();
		view1.setDrawingCacheEnabled(true);
		Bitmap bitmap1 = view1.getDrawingCache();

		BitmapDrawable ob1 = new BitmapDrawable(bitmap1);
		image = (ImageView) findViewById(R.id.ivBackground);
		image.setBackgroundDrawable(ob1);
	}
	
	/**
	 * The handler is created while the activity is constructed, so handleMessage runs on that
	 * thread's looper. FuncShot can still ignore a start request if the preview is not ready.
	 * Other message codes are ignored.
	 */
	public  Handler mHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			switch (msg.what) {
			case MESSAGE_START_CAMERA: 
				if (msg.arg1 == 0) {  
					mess_param = 0;
					finish();
				} else {  
					mess_param = 1;
					FuncShot();	 
				}
				break;
			}
		} 
	}; 
}
