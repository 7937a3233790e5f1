/*
 * Checks the camera activity against one fake back camera registered before each test. Pictures
 * are counted in the SMKamera folder under the public Pictures directory. The tests cover the
 * shutter button, and a shot taken by itself once the first autofocus ends when started with param
 * 1. They also cover a shot requested through the activity's handler while focus is still running,
 * which waits for focus and, with param 0, leaves the activity open.
 */
package com.garrobex.serialmagickeys.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.garrobex.serialmagickeys.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraStartTest {

	@Before
	public void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registered as camera 0, facing back with 90 degrees orientation, so the activity has a
		// camera to open.
		ShadowCamera.addCameraInfo(0, info);
	}

	private static File[] saved() {
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SMKamera").listFiles();
		// listFiles() gives null when the folder does not exist yet, which counts here as no
		// pictures.
		return files == null ? new File[0] : files;
	}

	private static CameraStart start(int param) {
		return Robolectric.buildActivity(CameraStart.class, new Intent().putExtra("param", param)).setup().get();
	}

	@Test
	public void shutterTakesPictureSavesItAndClosesOneShotCamera() {
		CameraStart camera = start(1);

		camera.findViewById(R.id.take_photo).performClick();

		assertEquals(1, saved().length);
		// The saved file must also have been handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved()[0].getAbsolutePath()));
		assertTrue(camera.isFinishing());
	}

	/** The preview's surface comes up, which starts the preview and its first autofocus. */
	private static Camera surfaceCreated(CameraStart camera) {
		// Reads private fields by name, so renaming the preview field or its camera field breaks
		// these tests.
		Preview preview = ReflectionHelpers.getField(camera, "preview");
		// The fake holder never creates a surface by itself, so each registered callback is told
		// the surface exists.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(preview.getHolder());
		return ReflectionHelpers.getField(preview, "camera");
	}

	@Test
	public void oneShotCameraShootsByItselfWhenStartFocusEnds() {
		CameraStart camera = start(1);
		Camera device = surfaceCreated(camera);

		assertTrue(shadowOf(device).isPreviewing());
		shadowOf(device).invokeAutoFocusCallback(true, device);

		assertEquals(1, saved().length);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void shotRequestedWhileFocusingIsTakenWhenFocusEnds() {
		CameraStart camera = start(0);
		Camera device = surfaceCreated(camera);

		CameraStart.getHandler().obtainMessage(CameraStart.MESSAGE_START_CAMERA, 1, 0).sendToTarget();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A message with arg1 1 asks for a shot, but focus has not ended yet, so nothing is saved
		// at this point.
		assertEquals(0, saved().length);

		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertEquals(1, saved().length);
		// Started with param 0, the activity stays open after the shot, unlike the one-shot mode.
		assertFalse(camera.isFinishing());
	}
}
