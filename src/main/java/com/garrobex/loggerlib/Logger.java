/*
 * Appends timestamped text, raw characters and hex dumps to one log file, flushing after every
 * write. open must come first: every put, putHex and putt method returns without writing while no
 * writer exists. Before writing, each compares getFileSize with m_lFileLength and, when over a
 * nonzero limit, calls reopen, which goes through clear to delete the file and start it afresh.
 * Every method except getFilename is synchronized on the instance, so the nested clear, reopen and
 * open calls re-enter the same lock.
 */
package com.garrobex.loggerlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.IllegalFormatException;

public class Logger {
    /**
     * Writer used by every output method; null until open succeeds and set back to null by a
     * successful close.
     */
    private OutputStreamWriter fileStream;
    /**
     * Underlying stream whose channel supplies both the size used for rotation and the open state
     * reported by isOpened.
     */
    private FileOutputStream file;

    public static final long DEFAULT_LIMIT = 4096;
    public static final boolean DEFAULT_LOGGING = true;
    public static final long FILE_NO_LIMIT = 0;   // file size is unlimited

    /**
     * Rotation threshold in bytes. It starts at DEFAULT_LIMIT unscaled, while setFileLengthLimit
     * multiplies its argument by 1024; FILE_NO_LIMIT turns rotation off.
     */
    private long m_lFileLength = DEFAULT_LIMIT;
    /**
     * Kept so that clear and reopen can delete and reopen the same path.
     */
    private String m_sFileName = "";

    /*
     * Opens the log file
     */
    public synchronized boolean open(String sFileName, boolean bAppend) {
        // The name is stored before the stream is created, so it is kept even when opening fails;
        // bAppend false truncates an existing file.
        m_sFileName = sFileName;
        try {
            file = new FileOutputStream(sFileName, bAppend);
            fileStream = new OutputStreamWriter(file);
            putt("Log opened. Max size: %d KB\n", m_lFileLength);
        } catch (IOException e) {
            // A missing directory or other IOException is printed, not thrown; the caller sees it
            // only through the return value.
            e.printStackTrace();
        }
        return fileStream != null;
    }

    /*
     *  Returns the file name
     */
    public String getFilename() {
        return m_sFileName;
    }

    /*
     * Calculates the file size
     */
    protected synchronized long getFileSize() {
        // Returns 0 when no stream exists or the size cannot be read, so the rotation check does
        // not fire in those cases.
        long iFileSize = 0;
        if (file == null) {
            return iFileSize;
        }
        try {
            FileChannel fCh = file.getChannel();
            iFileSize = fCh.size();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return iFileSize;
    }

    /*
     * Closes the previous opened file
     */
    public synchronized void close() {
        // Closing the writer also closes the underlying stream; the fields are nulled only when
        // all four calls complete, after which the put methods return early.
        if (fileStream != null) {
            try {
                fileStream.flush();
                fileStream.close();
                file.flush();
                file.close();
                fileStream = null;
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Close, delete file and reopen previous file again
     */
    protected synchronized boolean reopen(boolean bAppend) {
        // When a file is open, clear deletes it and, through a nested reopen, recreates it with
        // its header lines; the close and open that follow leave it open in the requested mode.
        // With nothing open, clear returns false and this just opens m_sFileName again.
        clear();
        close();
        return open(m_sFileName, bAppend);
    }

    /*
     * Close, delete and open file
     */
    public synchronized boolean clear() {
        // The file is closed before File.delete. The nested reopen(true) then finds nothing open,
        // so its own clear returns false and it only reopens the path, which ends the recursion.
        if (isOpened()) {
            close();
            File file;
            file = new File(m_sFileName);
            boolean bRes = file.delete();
            String strRes;
            // On success the path is recreated in append mode, so the two messages below follow
            // the new file's Log opened header.
            if (bRes) {
                reopen(true);
                strRes = "Log removed successfully.";
            } else {
                strRes = "Couldn't remove log.";
            }
            putt("%s\n", strRes);
            putt("=== Start new log ===\n");
            return bRes;
        }
        return false;
    }

    /*
     *  Returns file status
     */
    public synchronized boolean isOpened() {
        if (file == null) return false;
        FileChannel fCh = file.getChannel();
        return fCh.isOpen();
    }

    /*
     * Set the max file size
     */
    public synchronized void setFileLengthLimit(long lFileLength) {
        // The argument is in kilobytes and is logged before conversion, against the old limit. For
        // example, 8 becomes 8192 bytes, and 0 equals FILE_NO_LIMIT.
        putt("Log.setFileLengthLimit: %d KB\n", lFileLength);
        m_lFileLength = lFileLength * 1024;
    }

    /**
     * Writes one char with no timestamp or newline; rotation here calls reopen(false), so the
     * reopened file is truncated instead of appended.
     */
    public synchronized void put(char cByte) {
        if (fileStream == null) return;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(false);
            }
            fileStream.write((int) cByte);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public synchronized void put(char[] szBuf) {
        if (fileStream == null || szBuf == null) return;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT)
                reopen(true);
            int iCnt = szBuf.length;
            fileStream.write(szBuf, 0, iCnt);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null string is logged as the literal --null--; no timestamp or newline is added.
     */
    public synchronized void put(String strBuf) {
        if (fileStream == null) return;
        if (strBuf == null) { strBuf = "--null--"; }
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            int iCnt = strBuf.length();
            fileStream.write(strBuf, 0, iCnt);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte is widened to an int code point. Bytes 0x00 to 0x7F are defined and are written
     * raw, control bytes included. Negative bytes are never defined and appear as hex: {0x41,
     * 0xFF} writes A[FF] and then a newline.
     */
    public synchronized void put(byte[] szBuf) {
        if (fileStream == null || szBuf == null) return;
        int iCnt = szBuf.length;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            for (int i = 0; i < iCnt; i++) {
                if (Character.isDefined(szBuf[i])) {
                    fileStream.write((char) szBuf[i]);
                } else {
                    String strBuf = String.format("[%02X]", (byte) szBuf[i]);
                    fileStream.write(strBuf, 0, strBuf.length());
                }
            }
            fileStream.write("\n");
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every byte becomes a bracketed hex pair: {0x01, 0xAB} writes [01][AB] and a newline.
     */
    public synchronized void putHex(byte[] szBuf) {
        if (fileStream == null || szBuf == null) return;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT)
                reopen(true);
            for (int i = 0; i < szBuf.length; i++) {
                String strBuf = String.format("[%02X]", (byte) szBuf[i]);
                fileStream.write(strBuf, 0, strBuf.length());
            }
            fileStream.write("\n", 0, 1);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means the whole array, and larger lengths are clamped to it; any other negative value
     * writes only the newline.
     */
    public synchronized void putHex(byte[] szBuf, int iLength) {
        if (fileStream == null || szBuf == null) return;
        if (iLength == -1) iLength = szBuf.length;
        if (iLength > szBuf.length) iLength = szBuf.length;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            for (int i = 0; i < iLength; i++) {
                String strBuf;
                try {
                    // Negative bytes widen to negative ints, which are not ISO controls, so they
                    // reach %c. There they are not valid code points, and the resulting
                    // IllegalFormatCodePointException is turned into hex. For example, 0x41 prints
                    // A, 0x0D prints [0D] and 0xC8 prints [C8].
                    if (Character.isLetterOrDigit(szBuf[i]) == true ||
                            !Character.isISOControl(szBuf[i])) {
                        strBuf = String.format("%c", (byte) szBuf[i]);
                    } else {
                        strBuf = String.format("[%02X]", (byte) szBuf[i]);
                    }
                } catch (IllegalFormatException e) {
                    strBuf = String.format("[%02X]", (byte) szBuf[i]);
                }
                fileStream.write(strBuf, 0, strBuf.length());
            }
            fileStream.write("\n", 0, 1);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes space-separated hex pairs and breaks the line after every iSquareWidth bytes; width 4
     * with 6 bytes gives rows of 4 and 2. iSquareWidth must be nonzero because it is a modulo
     * divisor, and a null array lands in the NullPointerException handler.
     */
    public synchronized void putHex2D(byte[] szBuf, int iSquareWidth) {
        if (fileStream == null) return;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT)
                reopen(true);
            for (int i = 0; i < szBuf.length; i++) {
                String strBuf;
                try {
                    strBuf = String.format("%02X ", (byte) szBuf[i]);
                } catch (IllegalFormatException e) {
                    strBuf = String.format("%02X ", (byte) szBuf[i]);
                }
                if (((i + 1) % iSquareWidth) == 0) {
                    strBuf += "\n";
                }
                fileStream.write(strBuf, 0, strBuf.length());
            }
            fileStream.write("\n", 0, 1);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Letters and digits are written as they are, and any other char is written as bracketed hex
     * of its full value: 'a' then ' ' gives a[20], and U+20AC gives [20AC].
     */
    public synchronized void putHex(char[] szBuf) {
        if (fileStream == null) return;
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            for (int i = 0; i < szBuf.length; i++) {
                String strBuf;
                if (Character.isLetterOrDigit(szBuf[i]) == true) {
                    strBuf = String.format("%c", szBuf[i]);
                } else {
                    strBuf = String.format("[%02X]", (int) szBuf[i]);
                }
                fileStream.write(strBuf, 0, strBuf.length());
            }
            fileStream.write("\n", 0, 1);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefix is the ISO date, the time with milliseconds and the calling thread's id in brackets,
     * taken at call time; no newline is appended.
     */
    public synchronized void putt(char[] szBuf) {
        if (fileStream == null) return;
        Calendar Cal = Calendar.getInstance();
        String strTimestamp = String.format("%tF %tT.%tL [%d]: ",
                Cal, Cal, Cal,
                Thread.currentThread().getId());
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            fileStream.write(strTimestamp);
            fileStream.write(szBuf, 0, szBuf.length);
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public synchronized void putt(String strBuf) {
        if (fileStream == null) return;
        if (strBuf == null) { strBuf = "--null--"; }
        Calendar Cal = Calendar.getInstance();
        String strTimestamp = String.format("%tF %tT.%tL [%d]: ",
                Cal, Cal, Cal,
                Thread.currentThread().getId());
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(false);
            }
            fileStream.write(strTimestamp);
            fileStream.write(strBuf, 0, strBuf.length());
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pattern is formatted after the rotation check, and a null pattern becomes --null--. A
     * malformed pattern throws IllegalFormatException, which neither catch clause handles, so it
     * reaches the caller.
     */
    public synchronized void putt(String strBuf, Object... arguments) {
        if (fileStream == null) return;
        Calendar Cal = Calendar.getInstance();
        if (strBuf == null) { strBuf = "--null--"; }
        String strTimestamp = String.format("%tF %tT.%tL [%d]: ",
                Cal, Cal, Cal,
                Thread.currentThread().getId());
        try {
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
            String strTemp = String.format(strBuf, arguments);
            fileStream.write(strTimestamp);
            fileStream.write(strTemp, 0, strTemp.length());
            fileStream.flush();
            file.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
