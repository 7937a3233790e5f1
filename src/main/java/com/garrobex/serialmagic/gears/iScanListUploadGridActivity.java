/*
 * Uploads a zipped grid database to the scan-list server in one HTTP POST on a background thread,
 * then closes the activity. onCreate reads the user, password and path from the launching Intent
 * and starts ProgressThread, which runs uploadFile and then finish. uploadFile sends the file as
 * the request body with Base64-encoded Isl-* headers, matches the reply text to choose a message,
 * and hands it to setResults as the activity result. Afterwards it tries to delete the zip and its
 * sql and sql-journal siblings, whatever the outcome.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.scanners.utils.Base64Coder;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

//------------------------------------------------------------------------------------------
// This activity upload database file to the server.
public class iScanListUploadGridActivity extends Activity {

    /**
     * Filled from the launching Intent in onCreate and read by uploadFile on the worker thread;
     * grid_path is also echoed back in the result.
     */
    String isl_user = "";
    String isl_password = "";
    String grid_path = "";

    //------------------------------------------------------------------------------------------
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    //------------------------------------------------------------------------------------------
    public void setResults(boolean upload_ok, String s) {
        // The result code is always RESULT_OK, so the caller tells success from failure by the
        // upload_ok extra and shows msg. Each call replaces the previous result, and it must
        // happen before finish() for the caller to receive it.
        Intent result = new Intent();
        result.putExtra("msg", s);
        result.putExtra("upload_ok", upload_ok);
        result.putExtra("grid_path", grid_path);
        setResult(RESULT_OK, result);

    }

    //------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The password and path are kept as given and may be null; only the user falls back to an
        // empty string. uploadFile uses grid_path before its try block, so the extra is required.
        isl_password = intent.getStringExtra("isl_pass");
        grid_path = intent.getStringExtra("grid_path");

        isl_user = intent.getStringExtra("isl_user");
        if(isl_user == null)
            isl_user = "";

        // The network upload runs off the main thread; the activity sets no layout and closes
        // itself when the thread ends.
        ProgressThread progressThread = new ProgressThread();
        progressThread.start();
    }

    //------------------------------------------------------------------------------------------
    private class ProgressThread extends Thread {
        // Class constructor
        ProgressThread() {
        }

        // Thread's run method
        public void run() {
            // finish() comes after uploadFile so the result set inside it is delivered. If the
            // response has no entity, setResults is never called and the caller gets the default
            // RESULT_CANCELED with no data.
            uploadFile();
            finish();
        }
    }

    //------------------------------------------------------------------------------------------
    private boolean uploadFile() {

        boolean bUploadOk = false;
        String filepath = grid_path;
        SerialMagicGearsApp.gLogger.putt("uploadFile\n");

        // With no '/', lastIndexOf returns -1 and substring(0) keeps the whole path. Example:
        // /sdcard/grids/shop1.zip gives shop1.zip, then shop1 once every ".zip" is removed.
        int iFilenameIdx = filepath.lastIndexOf('/');
        String filename = filepath.substring(iFilenameIdx + 1);
        filename = filename.replace(".zip", "");

        // The sibling database files are found by replacing every "zip" in the full path, so
        // /sdcard/grids/shop1.zip maps to /sdcard/grids/shop1.sql and
        // /sdcard/grids/shop1.sql-journal; a "zip" anywhere else in the path is replaced as well.
        File fgrid_sql            = new File(filepath.replace("zip", "sql"));
        File fgrid_sql_journal    = new File(filepath.replace("zip", "sql-journal"));

        File file = new File(filepath);
        // File.length() returns 0 for a missing file, so the size header would then read 0.
        long lFileSize = file.length();

        String urlToSendRequest = "https://cloud.example/upload_scanlist.php";
        String targetDomain = "cloud.example";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The request goes to whatever host Constants.serverHost returns for the default https
        // host on port 443.
        HttpHost targetHost = Constants.serverHost(new HttpHost(targetDomain, 443, "https"));

        HttpPost httpPost = new HttpPost(urlToSendRequest);
        httpPost.addHeader("Accept", "text/xml");
        httpPost.addHeader("Content-Type", "text/xml");

        httpPost.addHeader("Isl-Methodname", "iscanlist.uploadGridDatabase");
        // Login, password and file name travel as Base64 text in headers; the size is sent as a
        // plain decimal number.
        httpPost.addHeader("Isl-Login", Base64Coder.encodeString(isl_user));
        httpPost.addHeader("Isl-Password", Base64Coder.encodeString(isl_password));
        httpPost.addHeader("Isl-Filename", Base64Coder.encodeString(filename));
        httpPost.addHeader("Isl-Filesize", String.valueOf(lFileSize));
        httpPost.addHeader("Isl-Version", "1.0");
        httpPost.addHeader("Isl-Device-ID", SerialMagicGears.getDeviceID());

        try {
            FileEntity fentity = new FileEntity(file, "application/xml");
            httpPost.setEntity(fentity);
            SerialMagicGearsApp.gLogger.putt("try to send data to server\n");
            HttpResponse rresponse = httpClient.execute(targetHost, httpPost);
            SerialMagicGearsApp.gLogger.putt("have response\n");

            final HttpEntity entity = rresponse.getEntity();
            if (entity != null) {

                SerialMagicGearsApp.gLogger.putt("Have result from iScanList\n");
                InputStream instream = entity.getContent();
                int iContentLength = (int) entity.getContentLength();
                SerialMagicGearsApp.gLogger.putt("Content length %d\n", iContentLength);

                int iTotalReceived = 0;
                int bufferSize = 1024;

                if (bufferSize > 0) {
                    byte[] results = new byte[bufferSize];

                    String resultss = new String("");
                    // Reads until the stream ends or at least 1024 bytes have been collected. One
                    // read can overshoot: 100 and then 1024 bytes stop at 1124, and nothing after
                    // that is read. Each chunk is copied to an array of its exact length so the
                    // unused tail of the buffer is not decoded.
                    while (iTotalReceived < bufferSize) {
                        int results_len = instream.read(results, 0, bufferSize);
                        if (results_len <= 0)
                            break;

                        byte[] results_trimmed = new byte[results_len];
                        for (int x = 0; x < results_len; x++)
                            results_trimmed[x] = results[x];

                        resultss += new String(results_trimmed);
                        iTotalReceived += results_len;

                        SerialMagicGearsApp.gLogger.putt("received length %d\n", results_len);
                        SerialMagicGearsApp.gLogger.putt("total length %d\n", iTotalReceived);
                    }

                    // Turns &apos; back into an apostrophe so server messages display properly;
                    // other XML entities are left as they are.
                    resultss = resultss.replace("&apos;", "\'");
                    SerialMagicGearsApp.gLogger.putt("iScanList response:\n%s\n", resultss);

                    // The order of the checks matters. Any "Error:" text wins over the later
                    // markers, only <string>Success</string> counts as success, and any other
                    // reply maps to the generic wrong-response message.
                    String strError = getErrorContent(resultss);
                    if (strError != null) {
                        setResults(false, strError);
                    } else if (resultss.contains("<string>Invalid request</string>")) {
                        setResults(false, getString(R.string.upload_failed_invalid_requst));
                    } else if (resultss.contains("Wrong file size.")) {
                        setResults(false, getString(R.string.upload_failed_wrong_size));
                    } else if (resultss.contains("Error: Invalid username or password")) {
                        setResults(false, getString(R.string.error_invalid_username_or_pass));
                    } else if (resultss.contains("<string>Success</string>") == true) {
                        setResults(true, getString(R.string.log_uploaded_success));

                        bUploadOk = true;
                    } else {
                        setResults(false, getString(R.string.wrong_response_from_server));
                    }
                }
            }
        }
        catch (Exception ex) {
            SerialMagicGearsApp.gLogger.putt("ISL send XML exception: %s\n", ex.toString());

            String strResult = ex.toString();
            // Keeps the text from the first colon onward, colon included. For example,
            // "java.net.UnknownHostException: Unable to resolve host" becomes ": Unable to resolve
            // host". With no colon, the localized no-network message is used.
            int iDescr = strResult.indexOf(':');
            if (iDescr != -1) {
                strResult = strResult.substring(iDescr);
            } else {
                strResult = getString(R.string.network_connection_not_available);
            }

            SerialMagicGearsApp.gLogger.putt(strResult);
            ex.printStackTrace();
            Log.e("SerialMagicGears", ex.toString());

            setResults(false, strResult);
        }
        finally {
            // Runs after both success and failure. The && chain stops at the first delete that
            // fails, so later files stay on disk, and the log line appears only when all three are
            // removed.
            if(file.delete() && fgrid_sql.delete() && fgrid_sql_journal.delete())
                SerialMagicGearsApp.gLogger.putt("File removed successfully\n");
        }
        return bUploadOk;
    }

    //------------------------------------------------------------------------------------------
    private String getErrorContent(String strResponse) {
        String strError = null;
        // Returns the text from "Error:" up to the first "</string>" in the whole response, or
        // null when "Error:" is absent. For example, <string>Error: Wrong file size.</string>
        // yields "Error: Wrong file size.". If "</string>" is missing or comes earlier, substring
        // throws, and uploadFile's catch reports that exception instead.
        int iErrorPos = strResponse.indexOf("Error:");
        if (iErrorPos >= 0) {
            int iErrorEnd = strResponse.indexOf("</string>");
            strError = strResponse.substring(iErrorPos, iErrorEnd);
        }
        return strError;
    }

}
