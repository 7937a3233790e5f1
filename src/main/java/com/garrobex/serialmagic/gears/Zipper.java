/*
 * Packs a list of files into one new zip archive, overwriting any file at strZip, and returns a
 * boolean for success instead of throwing.
 */
package com.garrobex.serialmagic.gears;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {

	public static boolean addToZip(String [] strFilenames, String strZip){
		boolean bRes = false;
		try {
			FileOutputStream dest = new FileOutputStream(strZip);
			dest.getChannel().position(0);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[1024];
			for (String strFilename : strFilenames) {

				File file = new File(strFilename);
				// Missing files are skipped silently rather than failing the whole archive.
				if(file.exists()) {
					FileInputStream fi = new FileInputStream(strFilename);
					BufferedInputStream origin = new BufferedInputStream(fi, 1024);
					// The entry name is the text after the last "/", so "/logs/a.txt" becomes
					// "a.txt". Two inputs with the same base name make putNextEntry throw, and the
					// catch turns that into false.
					ZipEntry entry = new ZipEntry(strFilename.substring(strFilename.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, 1024)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
					fi.close();
				}
			}
			out.close();
			bRes = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRes;
	}
	
}
