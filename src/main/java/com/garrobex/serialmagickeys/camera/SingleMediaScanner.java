package com.garrobex.serialmagickeys.camera;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands one new file to the media scanner so that the gallery shows it.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		// Without a callback the scan runs in the background; a null MIME type lets the scanner go
		// by the extension.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
