package com.garrobex.serialmagickeys.camera;

import android.os.Environment;

import com.garrobex.serialmagickeys.SoftKeyboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the camera's JPEG pictures to the public pictures folder.
 */
public class PictureSaver {

	/**
	 * Saves data as Pictures/&lt;folder&gt;/IMG_yyyyMMdd_HHmmss.jpg. Returns null if the folder
	 * cannot be made or the file cannot be written.
	 */
	public static File savePicture(byte[] data, String folder) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
		// An existing folder is used as it is.
		if (!dir.exists() && !dir.mkdirs()) {
			SoftKeyboard.gLogger.putt("PictureSaver: cannot make %s\n", dir.toString());
			return null;
		}
		// Locale.US keeps the digits ASCII. Names go by the second, so a second picture in the
		// same second overwrites the first.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, "IMG_" + timeStamp + ".jpg");
		// The stream is closed on failure too; a partly written file may stay behind.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			SoftKeyboard.gLogger.putt("PictureSaver: cannot write %s: %s\n", file.toString(), e.toString());
			return null;
		}
		SoftKeyboard.gLogger.putt("PictureSaver: saved %s\n", file.toString());
		return file;
	}
}
