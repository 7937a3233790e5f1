package com.garrobex.serialmagickeys.camera;

import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.garrobex.serialmagickeys.SoftKeyboard;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview of CameraStart and the camera work behind its buttons: camera 0 (the back
 * camera) through the old Camera API, opened between onResume and onPause.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final int CAMERA_ID = 0;

	private final CameraStart main_activity;
	private Camera camera = null;
	private boolean has_surface = false;
	private boolean is_taking_photo = false;
	private boolean take_after_focus = false;
	/** Device rotation from its natural position, in steps of 90, from the accelerometer. */
	private int device_orientation = 0;

	/**
	 * 0 before the first autofocus has ended and while one runs; then 1 if it succeeded, 2 if not.
	 */
	public int focus_success = 0;
	/** 1 while the focus cycle is on: every shot is focused first. */
	public int current_cycle_focus = 0;
	public Toast take_photo_toast;

	/**
	 * CameraStart saves no preview state, so savedInstanceState holds nothing for it.
	 */
	public Preview(CameraStart context, Bundle savedInstanceState) {
		super(context);
		main_activity = context;
		take_photo_toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		getHolder().addCallback(this);
	}

	public void onResume() {
		try {
			// Throws when the camera is busy or refused; camera then stays null and every action
			// does nothing.
			camera = Camera.open(CAMERA_ID);
		} catch (RuntimeException e) {
			SoftKeyboard.gLogger.putt("Preview: cannot open camera: %s\n", e.toString());
			return;
		}
		// Starts only if the surface exists already; otherwise surfaceCreated starts it.
		startPreview();
	}

	public void onPause() {
		if (camera != null) {
			// The camera is given back at every pause and opened again in onResume.
			camera.release();
			camera = null;
		}
		// A shot lost with the camera must not block the shutter after resume.
		is_taking_photo = false;
	}

	/**
	 * Runs once both the camera and the surface are there, and starts the first autofocus.
	 */
	private void startPreview() {
		if (camera == null || !has_surface)
			return;
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			SoftKeyboard.gLogger.putt("Preview: setPreviewDisplay failed: %s\n", e.toString());
			return;
		}
		int degrees = main_activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		// Adding 360 keeps the value non-negative: sensor 90 with rotation 3 (270) gives
		// (90-270+360)%360 = 180.
		camera.setDisplayOrientation((cameraInfo().orientation - degrees + 360) % 360);
		camera.startPreview();
		tryAutoFocus();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		has_surface = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		has_surface = false;
		// surfaceCreated starts the preview again when the surface returns.
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Focuses, then reports to CameraStart.MainEndAutoFocus, or shoots if the shutter asked for it.
	 */
	public void tryAutoFocus() {
		if (camera == null || is_taking_photo)
			return;
		// 0 while the focus runs; the callback sets 1 or 2.
		focus_success = 0;
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				focus_success = success ? 1 : 2;
				if (take_after_focus) {
					// Cleared first, so one shutter press gives exactly one shot.
					take_after_focus = false;
					takePictureWhenFocused();
				} else {
					main_activity.MainEndAutoFocus(success);
				}
			}
		});
	}

	/**
	 * Shoots now; the JPEG, turned upright for the device's position, goes to
	 * CameraStart.MainPictureTaken.
	 */
	public void takePictureWhenFocused() {
		if (camera == null || is_taking_photo)
			return;
		is_taking_photo = true;
		Camera.Parameters parameters = camera.getParameters();
		// Sensor 90 with the device at 90 gives 180; at 270 it gives 0.
		parameters.setRotation((cameraInfo().orientation + device_orientation) % 360);
		camera.setParameters(parameters);
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				// Cleared before MainPictureTaken, so it may start the next shot at once.
				is_taking_photo = false;
				// Taking a picture stops the preview.
				cam.startPreview();
				main_activity.MainPictureTaken(data);
			}
		});
	}

	/**
	 * The shutter button: with the focus cycle on it focuses first.
	 */
	public void takePicturePressed() {
		if (current_cycle_focus != 0) {
			// Checked here too, so take_after_focus is never left set when tryAutoFocus returns
			// without focusing.
			if (camera == null || is_taking_photo)
				return;
			take_after_focus = true;
			tryAutoFocus();
		} else {
			takePictureWhenFocused();
		}
	}

	public boolean isTakingPhotoOrOnTimer() {
		// True from the shot until its picture arrives.
		return is_taking_photo;
	}

	public void cycleFlash() {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		String mode = next(parameters.getSupportedFlashModes(), parameters.getFlashMode());
		if (mode == null)
			return;
		parameters.setFlashMode(mode);
		camera.setParameters(parameters);
		showToast(take_photo_toast, "Flash: " + mode);
	}

	public void cycleFocusMode() {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		String mode = next(parameters.getSupportedFocusModes(), parameters.getFocusMode());
		if (mode == null)
			return;
		parameters.setFocusMode(mode);
		camera.setParameters(parameters);
		showToast(take_photo_toast, "Focus: " + mode);
	}

	public void cycleFocusCycle() {
		// Flips between 0 and 1.
		current_cycle_focus = 1 - current_cycle_focus;
		showToast(take_photo_toast, "Focus before shot: " + (current_cycle_focus != 0 ? "on" : "off"));
	}

	/**
	 * The value after current in values, round; null if the camera offers none.
	 */
	private static String next(List<String> values, String current) {
		if (values == null || values.isEmpty())
			return null;
		// Values off, on, auto: after auto comes off; a current value not listed gives index -1+1
		// = 0, the first.
		return values.get((values.indexOf(current) + 1) % values.size());
	}

	/**
	 * Same rule as OrientationEventListener; lying flat keeps the last orientation.
	 */
	public void onAccelerometerSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1];
		// Below 2 m/s² in the screen plane the device counts as flat.
		if (x * x + y * y < 4f)
			return;
		int angle = 90 - (int) Math.round(Math.toDegrees(Math.atan2(y, -x)));
		// 45 rounds to the nearest 90, and 720 keeps the sum positive before the integer division.
		// Upright (x 0, y 9.8): angle 0, 765/90*90 = 720, so 0. Turned (x 9.8, y 0): angle -90,
		// 675/90*90 = 630, so 270.
		device_orientation = ((angle + 45 + 720) / 90 * 90) % 360;
	}

	/**
	 * The preview draws no controls of its own; CameraStart turns its buttons itself.
	 */
	public void setUIRotation(int ui_rotation) {
	}

	public void showToast(Toast toast, String message) {
		toast.setText(message);
		toast.show();
	}

	private static Camera.CameraInfo cameraInfo() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(CAMERA_ID, info);
		return info;
	}
}
