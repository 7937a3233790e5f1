/*
 * Uploads a log file to the scan-list server while a spinner dialog is shown, making up to three
 * attempts, and returns the outcome as the activity result. onCreate reads the log path, password
 * and user from the Intent and shows the dialog. onCreateDialog builds the dialog and starts
 * ProgressThread, which calls uploadFile. uploadFile posts the file with Base64-encoded Isl-*
 * headers under the fixed login "Log", maps the reply to a message through setResults, and stores
 * the File in the shared file field. After the attempts the thread deletes that file and closes
 * the activity.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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
public class iScanListUploadLogActivity extends Activity {

    /**
     * Id passed to showDialog in onCreate and matched in onCreateDialog.
     */
    static final int DIALOG_PROGRESS_DIALOG = 7001;
    /**
     * Set by each uploadFile call and read by ProgressThread after the retry loop to delete the
     * log; it stays null if uploadFile never ran.
     */
    File file;

    ProgressDialog progressDialog = null;
    ProgressThread progressThread = null;

    String isl_user = "";
    /**
     * Fixed login sent with log uploads; the user's own name goes separately in Isl-Username.
     */
    String isl_loglogin     = "Log";
    String isl_logpassword  = "";
    String isl_logname   = "";
    final String isl_devicetype = "Android";
    /**
     * Sent as-is in the Isl-MD5 header; no digest of the file is computed here.
     */
    String strMD5       =   "MD5";

    //------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS_DIALOG:
                // The dialog and the upload thread are created together, so the thread starts when
                // showDialog first builds this dialog. Managed dialogs are cached by the Activity,
                // so a later showDialog with the same id reuses the dialog without starting
                // another thread.
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.sending_log_to_cih));
                progressThread = new ProgressThread(handler);
                progressThread.start();
                return progressDialog;
            default:
                return null;
        }
    }

    //------------------------------------------------------------------------------------------
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    //------------------------------------------------------------------------------------------
    public void setResults(boolean upload_ok, String s) {
        // The result carries a content Uri and no action. The code is always RESULT_OK, success is
        // given by upload_ok, and the log path is echoed back as log_name.
        Intent result = new Intent(null, Uri.parse("content://com.garrobex.mobileorder.isluploadfile/"));

        result.putExtra("msg", s);
        result.putExtra("upload_ok", upload_ok);
        result.putExtra("log_name", isl_logname);
        setResult(RESULT_OK, result);
    }

    //------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The log name is the full path of the file to upload. uploadFile uses it outside its try
        // block, so the extra is required; the password may stay null.
        isl_logpassword = intent.getStringExtra("isl_pass");
        isl_logname  = intent.getStringExtra("log_name");

        isl_user = intent.getStringExtra("isl_user");
        if (isl_user == null) {
            isl_user = "";
        }

        showDialog(DIALOG_PROGRESS_DIALOG);
    }

    //------------------------------------------------------------------------------------------
    private class ProgressThread extends Thread {

        // Class constructor
        ProgressThread(Handler h) {
        }

        // Thread's run method
        public void run() {
            final int MAX_UPLOAD_TRIES = 3;
            // Makes up to three attempts while uploadFile returns false. After a true return,
            // interrupt() sets this thread's own flag, so the remaining iterations skip uploadFile
            // even though the loop runs to its end.
            for (int i = 0; i < MAX_UPLOAD_TRIES; i++) {
                if (!isInterrupted() && uploadFile()) {
                    interrupt();
                    // finish() only marks the activity to close; the code below still runs and
                    // calls finish() again.
                    finish();
                }
            }

            // The log is deleted after every outcome, including three failed attempts; file holds
            // the last File built by uploadFile.
            if(file != null && file.delete())
                Log.d("UploadLog", "Zip file removed successfully");
            finish();
        }
    }


    //------------------------------------------------------------------------------------------
    private boolean uploadFile() {

        boolean bUploadOk = false;
        String filepath = isl_logname;
        SerialMagicGearsApp.gLogger.putt ("uploadFile\n");

        // The file name sent in the header keeps its extension, unlike the grid upload, and with
        // no '/' the whole path is used. Example: /sdcard/logs/app.zip gives app.zip.
        int iFilenameIdx = filepath.lastIndexOf('/');
        String filename = filepath.substring(iFilenameIdx + 1);

        // Reassigned on every attempt so that the thread's final delete targets this same path.
        file = new File(isl_logname);
        long lFileSize = file.length();

        String urlToSendRequest = "https://cloud.example/upload_scanlist.php";
        String targetDomain = "cloud.example";

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The host comes from Constants.serverHost applied to the default https host on port 443.
        HttpHost targetHost = Constants.serverHost(new HttpHost(targetDomain, 443, "https"));

        HttpPost httpPost = new HttpPost(urlToSendRequest);
        httpPost.addHeader("Accept",		"text/xml");
        httpPost.addHeader("Content-Type",	"text/xml");

        httpPost.addHeader("Isl-Methodname",        "iscanlist.uploadLog");

        // The text headers are Base64-encoded. Isl-Filesize is plain decimal and reads 0 if the
        // file is missing.
        httpPost.addHeader("Isl-Login",             Base64Coder.encodeString(isl_loglogin));
        httpPost.addHeader("Isl-Password",          Base64Coder.encodeString(isl_logpassword));
        httpPost.addHeader("Isl-Filename",          Base64Coder.encodeString(filename));
        httpPost.addHeader("Isl-Filesize",          String.valueOf(lFileSize));
        httpPost.addHeader("Isl-MD5",               Base64Coder.encodeString(strMD5));
        httpPost.addHeader("Isl-Device",            Base64Coder.encodeString(isl_devicetype));
        httpPost.addHeader("Isl-Username",          Base64Coder.encodeString(isl_user));
        // The application name is "n:" followed by SerialMagicGearsApp.VER_INFO, encoded as one
        // string.
        httpPost.addHeader("Isl-Application-Name",  Base64Coder.encodeString("n:" + SerialMagicGearsApp.VER_INFO));


        try {
            FileEntity fentity = new FileEntity(file, "application/xml");
            httpPost.setEntity(fentity);
            SerialMagicGearsApp.gLogger.putt("try to send data to server\n");
            final HttpResponse rresponse = httpClient.execute(targetHost, httpPost);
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
                    // Same bounded read as the grid upload: it stops at the end of the stream or
                    // once at least 1024 bytes are collected. A second read can push past that,
                    // for example 300 + 1024 = 1324, and anything after is ignored.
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

                    resultss = resultss.replace("&apos;", "\'");

                    SerialMagicGearsApp.gLogger.putt("iScanList response:\n%s\n", resultss);

                    // The checks run in order: "Error:" text first, then invalid request, then
                    // wrong size. Only <value>OK</value> counts as success, and any other reply
                    // gets the generic wrong-response message.
                    String strError = getErrorContent(resultss);
                    if (strError != null) {
                        setResults(false, strError);
                    } else if (resultss.contains("<string>Invalid request</string>")) {
                        setResults(false, getString(R.string.upload_failed_invalid_requst));
                    } else if (resultss.contains("Wrong file size.")) {
                        setResults(false, getString(R.string.upload_failed_wrong_size));
                    } else if (resultss.contains("<value>OK</value>") == true) {
                        setResults(true, getString(R.string.log_uploaded_success));
                    } else {
                        setResults(false, getString(R.string.wrong_response_from_server));
                    }
                    // Any parsed server response ends the retries
                    bUploadOk = true;
                }
            }
        }
        catch (Exception ex) {
            SerialMagicGearsApp.gLogger.putt("ISL send XML exception: %s\n", ex.toString());

            // The message becomes the exception text from its first colon onward, or the localized
            // no-network text when there is no colon. bUploadOk stays false, so the thread
            // retries, and each failed attempt overwrites the result, so the caller sees the last
            // attempt's message.
            String strResult = ex.toString();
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
        return bUploadOk;
    }

    //------------------------------------------------------------------------------------------
    private String getErrorContent(String strResponse) {
        String strError = null;
        // Same extraction as the grid upload: the text from "Error:" to the first "</string>", or
        // null when "Error:" is absent. If "</string>" is missing or comes earlier, substring
        // throws, and uploadFile's catch turns this into a failed attempt that gets retried.
        int iErrorPos = strResponse.indexOf("Error:");
        if (iErrorPos >= 0) {
            int iErrorEnd = strResponse.indexOf("</string>");
            strError = strResponse.substring(iErrorPos, iErrorEnd);
        }
        return strError;
    }
}
