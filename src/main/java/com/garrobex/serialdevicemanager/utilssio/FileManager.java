/*
 * Copies a single file, or a folder tree recursively, into a destination folder, creating folders
 * as it goes. copyDirectoryOrFile picks the path by what the source is. copyContent walks
 * sub-folders depth first, and copy streams each file. Any IOException stops the whole copy and is
 * only logged, so files copied before it stay.
 */
package com.garrobex.serialdevicemanager.utilssio;

import com.garrobex.loggerlib.LoggerSinglton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the SDM.
 */
public class FileManager {

    public static boolean isFilePresent(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Copies a file into the destination folder, or everything inside a folder into it (sub-folders
     * included). Files already in the destination are replaced only with bOverwrite.
     */
    public static void copyDirectoryOrFile(String source, String destFolder, boolean bOverwrite) {
        File src = new File(source);
        try {
            if (src.isDirectory())
                copyContent(src, new File(destFolder), bOverwrite);
            else
                copy(src, new File(destFolder, src.getName()), bOverwrite);
        } catch (IOException e) {
            LoggerSinglton.getInstance().putt("FileManager.copyDirectoryOrFile: %s\n", e.toString());
        }
    }

    private static void copyContent(File srcFolder, File dstFolder, boolean bOverwrite) throws IOException {
        dstFolder.mkdirs();
        File[] children = srcFolder.listFiles();
        // listFiles gives null when the folder cannot be read, and then nothing inside it is
        // copied.
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                copyContent(child, new File(dstFolder, child.getName()), bOverwrite);
            else
                copy(child, new File(dstFolder, child.getName()), bOverwrite);
        }
    }

    private static void copy(File src, File dst, boolean bOverwrite) throws IOException {
        // With bOverwrite false an existing target is left untouched. A source that is not a
        // regular file is skipped.
        if (!src.isFile() || (dst.exists() && !bOverwrite))
            return;
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            // Copies in 8 KB chunks: a 20000-byte file takes writes of 8192, 8192 and 3616 bytes.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }
}
