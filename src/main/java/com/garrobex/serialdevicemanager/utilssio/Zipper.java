/*
 * Writes the given files into a new zip at the given path, truncating any existing file there. It
 * returns false if any exception occurs and true otherwise.
 */
package com.garrobex.serialdevicemanager.utilssio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {
	/**
	 * Add files to a .zip file
	 * 
	 * @param _files
	 *            files array
	 * @param _zipFile
	 *            .zip path
	 */
	public static boolean addToZip(String[] _files, String _zipFile) {
		boolean status = true;
		try {
			FileOutputStream dest = new FileOutputStream(_zipFile);
			dest.getChannel().position(0);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[1024];

			int count;
			BufferedInputStream bufferedInputStream;
			for (String file : _files) {
				File fileIn = new File(file);
				// Paths that do not exist are skipped without affecting the result.
				if(fileIn.exists()){
					FileInputStream fi = new FileInputStream(file);
					bufferedInputStream = new BufferedInputStream(fi, 1024);
					// The entry name is the text after the last '/', so two files with the same
					// name in different folders give a duplicate entry, which ZipOutputStream
					// rejects, and the method returns false.
					out.putNextEntry(new ZipEntry(file.substring(file.lastIndexOf("/") + 1)));
					while ((count = bufferedInputStream.read(data, 0, 1024)) != -1) {
						out.write(data, 0, count);
					}
					bufferedInputStream.close();
					fi.close();
				}

			}
			// Closing writes the zip's central directory, and the archive is not a readable zip
			// until then.
			out.close();
		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		return status;
	}
}
