/*
 * Uploads a list of scanned lines to a remote service and reports the outcome to the activity that
 * started it. onCreate loads saved credentials and column settings, reads the scan lines from the
 * launching intent, then shows a spinner dialog; creating that dialog starts ProgressThread. The
 * thread splits each colon-separated line into a column grid, has createXml build a Base64-encoded
 * XML method call into postXml, then calls postIScanList to send it over HTTPS. The reply text is
 * matched against known error messages, setResults stores the outcome as the activity result, and
 * the thread finishes the activity.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.utils.Base64Coder;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class iScanListUploadActivity extends Activity {

	/**
	 * Both are created together in onCreateDialog, so the upload thread starts only when the
	 * progress dialog is first built.
	 */
	ProgressDialog progressDialog = null;
	ProgressThread progressThread = null;

	/**
	 * An int so it can be passed to String.indexOf(int); its value is the ':' character that
	 * separates columns in a scan line.
	 */
	public static final int SEPARATOR = ':';

	static final int DIALOG_PROGRESS_DIALOG = 7001;

	String isl_user = "";
	String isl_pass = "";
	String list_name_prefix = "";
	String btsn = "";
	public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";

	/**
	 * Set in onCreate from the intent extra before the dialog starts the thread; each entry is one
	 * scan row whose columns are separated by ':'.
	 */
	ArrayList<String> arraylistvalues = null;

	/**
	 * Filled by ProgressThread before it calls postIScanList; when grid_mode is true this is the
	 * body that gets posted.
	 */
	String       postXml = "";
	Boolean      grid_mode = true;

    /**
     * Column switches: run() treats any value other than 8 as an enabled column, while the flat
     * header and row code in postIScanList includes a column only when its state is exactly 0.
     */
    int          col2_state = 8;
    int          col3_state = 8;
    int          col4_state = 8;
    int          col5_state = 8;
    String       col1_name = "Scan";
    String       col2_name = "";
    String       col3_name = "";
    String       col4_name = "";
    String       col5_name = "";
    

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS_DIALOG:
			// Android caches dialogs by id, so this runs on the first showDialog call for the id,
			// and that call is what launches the thread.
			progressDialog = new ProgressDialog(iScanListUploadActivity.this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.sending_log_to_cih));

			// The handler is passed in, but the constructor ignores it and the thread never sends
			// it messages.
			progressThread = new ProgressThread(handler);
			progressThread.start();
			return progressDialog;
		default:
			return null;
		}
	}


	// handler for the background updating
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};



	/*
	 * Background thread that builds the upload XML and posts the scan list.
	 */
	private class ProgressThread extends Thread {
		// Class constructor
		ProgressThread(Handler h) {
			// Nothing really to do here
		}

		@Override
		public void run() {
			// Build the grid from the scan lines and upload it.
			Vector<String> scans = new Vector<String>();

			// The rows are copied into a Vector because postIScanList takes a Vector.
			for (int x = 0; x < arraylistvalues.size(); x++) {
				String y = arraylistvalues.get(x);
				scans.add(y);
			}

			// Column one is always counted. For example, states 0, 8, 0, 8 for columns 2 to 5 give
			// cols = 3.
			int cols = 1;
			if (col2_state != 8) cols++;
			if (col3_state != 8) cols++;
			if (col4_state != 8) cols++;
			if (col5_state != 8) cols++;
			// The grid is indexed [column][row], which is the layout createXml reads.
			String grid[][] = new String [cols][arraylistvalues.size()];

			for (int x = 0; x < arraylistvalues.size(); x++) {
				// StringTokenizer skips empty tokens, so "A::C" yields A then C and C lands in
				// column 2. With cols = 3, the row "123:ab" becomes "123", "ab", "".
				StringTokenizer st = new StringTokenizer(arraylistvalues.get(x), ":");

				for (int z = 0; z < cols; z++) {
					if (st.hasMoreTokens()) {
						String s = st.nextToken();
						grid[z][x] = s;
					} else grid[z][x] = "";
				}
			}

			// Every image name is empty, so createXml writes no attachment entries, only
			// separators. For an empty scan list this array has no rows, and createXml's read of
			// _inames[0] throws; that exception is caught there.
			String inames[][] = new String [arraylistvalues.size()][cols];

			for (int x = 0; x < arraylistvalues.size(); x++) {
				for (int z = 0; z < cols; z++) {
					inames[x][z] = "";
				}
			}

			// Disabled columns get an empty name, which createXml skips when it builds the header.
			String cnames[] = {col1_name, col2_state != 8 ? col2_name : "", col3_state != 8 ? col3_name : "", col4_state != 8 ? col4_name : "", col5_state != 8 ? col5_name : ""};
			postXml = createXml ( grid, inames, cnames, "0");

			// The Boolean return is ignored; the outcome reaches the caller only through
			// setResults.
			postIScanList(scans, makeIslListName(), btsn);

			// Finishing delivers whatever result setResults stored back to the starting activity.
			finish();
		}
	}

	/**
	 * The result code is always RESULT_OK, even on failure; success or failure is carried in the
	 * upload_ok extra and the text in msg.
	 */
	public void setResults(Boolean upload_ok, String msg) {

		SerialMagicGearsApp.gLogger.putt("iScanListUploadActivity.setResult: %s\n", msg);

		Uri data = Uri.parse("content://com.garrobex.serialmagic.gears.islupload/");

		Intent results = new Intent(null, data);
		results.putExtra("upload_ok", upload_ok);
		results.putExtra("msg", msg);
		setResult(Activity.RESULT_OK, results);
	}

	/**
	 * Writes the same keys that loadPreferences reads; commit writes them synchronously.
	 */
	public void savePreferences() {

		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor prefsPrivateEditor = mySharedPrefs.edit();
		// Save the bits to the preferences now
		prefsPrivateEditor.putString("isl_user", isl_user);
		prefsPrivateEditor.putString("isl_pass", isl_pass);
		prefsPrivateEditor.putString("btsn", btsn);
		prefsPrivateEditor.putString("list_name_prefix", list_name_prefix);
		prefsPrivateEditor.putInt("col2_state", col2_state);
		prefsPrivateEditor.putInt("col3_state", col3_state);
		prefsPrivateEditor.putInt("col4_state", col4_state);
		prefsPrivateEditor.putInt("col5_state", col5_state);
		prefsPrivateEditor.putString("col1_name", col1_name);
		prefsPrivateEditor.putString("col2_name", col2_name);
		prefsPrivateEditor.putString("col3_name", col3_name);
		prefsPrivateEditor.putString("col4_name", col4_name);
		prefsPrivateEditor.putString("col5_name", col5_name);
		prefsPrivateEditor.commit();
	}

	public void loadPreferences() {

		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Missing keys fall back to empty credentials, a scanner id of "Unknown" and every
		// optional column disabled (8).
		isl_user = mySharedPrefs.getString("isl_user", "");
		isl_pass = mySharedPrefs.getString("isl_pass", "");
		list_name_prefix = mySharedPrefs.getString("list_name_prefix", "");
		btsn = mySharedPrefs.getString("btsn", "Unknown");
		col2_state = mySharedPrefs.getInt("col2_state", 8);
		col3_state = mySharedPrefs.getInt("col3_state", 8);
		col4_state = mySharedPrefs.getInt("col4_state", 8);
		col5_state = mySharedPrefs.getInt("col5_state", 8);
		// Column names default to the field's current value, so column one stays "Scan" unless a
		// name has been saved.
		col1_name = mySharedPrefs.getString("col1_name", col1_name);
		col2_name = mySharedPrefs.getString("col2_name", col2_name);
		col3_name = mySharedPrefs.getString("col3_name", col3_name);
		col4_name = mySharedPrefs.getString("col4_name", col4_name);
		col5_name = mySharedPrefs.getString("col5_name", col5_name);
	}

	/** Called when the activity is first created. */
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);

		// Preferences and the scan list must be in place before showDialog, because the thread it
		// starts reads both.
		loadPreferences();

		Intent intent = getIntent();

	    arraylistvalues = intent.getStringArrayListExtra("com.garrobex.serialmagic.gears.isldata2");

 		showDialog(DIALOG_PROGRESS_DIALOG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public String makeIslListName( ) {


		// The pattern gives an 8-digit date, an underscore and a 6-digit time; hh is the 12-hour
		// clock, so morning and afternoon times share the same digits.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_hhmmss");
		Date now = new Date();
		String tss = formatter.format(now);
		// The list name is prefix + scanner id + "_" + timestamp; with an empty prefix and the
		// default id it begins "Unknown_".
		String listName = list_name_prefix + btsn + "_" + tss;
		return listName;
	}

	// Post a set of scans to the ISL website via http.
	// We need to make a number of parameters for the target web site which we choose to
	// call iscanlist.send.
	//
	// Some parameters: listName is a text string name of the spreadsheet to create on ISL
	// scans is the big list of logged scans we wish to send
	public Boolean postIScanList(Vector<String> scans, String listName, String btsn) {

		// The connect timeout and the socket read timeout are both set to 15 seconds on this
		// client's parameters.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParameters = httpclient.getParams();
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// Reloads saved settings, overwriting any field values changed since onCreate.
		loadPreferences();

		StringBuffer postString = new StringBuffer();

		int scansCount = scans.size();
		Logger gLogger = SerialMagicGearsApp.gLogger;

		android.util.Log.i("MGAiScanListUpload", "Sending " + scansCount + " scans to CIH...");

		// This flat request sends, in order: user, password, list name, column header, rows,
		// scanner id and an empty final parameter.
		postString.append("<?xml version=\"1.0\"?>");
		postString.append("<methodCall>");
		postString.append("<methodName>iscanlist.send</methodName>");
		postString.append("<params>");
		postString.append("<param><value><string>");
		postString.append(Base64Coder.encodeString(isl_user));
		postString.append("</string></value></param>");
		postString.append("<param><value><string>");
		postString.append(Base64Coder.encodeString(isl_pass));
		postString.append("</string></value></param>");
		postString.append("<param><value><string>");
		String islListName = listName;
		postString.append(Base64Coder.encode(islListName.getBytes()));
		postString.append("</string></value></param>");

		postString.append("<param><value><string>");
		StringBuffer colHeader = new StringBuffer();

		colHeader.append(Base64Coder.encode(col1_name.getBytes()));

		// Each enabled column name is Base64-encoded and preceded by a comma.
		if (col2_state == 0) { // 0 (View.VISIBLE) marks an enabled column
			colHeader.append(","); colHeader.append(Base64Coder.encode(col2_name.getBytes()));
		}
		if (col3_state == 0) {
			colHeader.append(","); colHeader.append(Base64Coder.encode(col3_name.getBytes()));
		}
		if (col4_state == 0) {
			colHeader.append(","); colHeader.append(Base64Coder.encode(col4_name.getBytes()));
		}
		if (col5_state == 0) {
			colHeader.append(","); colHeader.append(Base64Coder.encode(col5_name.getBytes()));
		}

		// The comma-joined header of encoded names is Base64-encoded a second time as a whole.
		postString.append(Base64Coder.encode(colHeader.toString().getBytes()));
		postString.append("</string></value></param>");
		postString.append("<param><value><string>");

		StringBuffer scansLine = new StringBuffer();
		try {
			for (int i = 0; i < scans.size(); i++) {


				String x = scans.elementAt(i);

				// Throws for a line without a separator, which ends the row list
				String cc1=x.substring(0,x.indexOf(SEPARATOR));
				// cc2 is the text after the first separator; cc3 to cc5 start one, two and three
				// characters later. For "A:BC", cc5 starts at index 5, past the end of the string,
				// so substring throws and the row loop stops at that line.
				String cc2=x.substring(x.indexOf(SEPARATOR) + 1);
				String cc3=x.substring(x.indexOf(SEPARATOR) + 2);
				String cc4=x.substring(x.indexOf(SEPARATOR) + 3);
				String cc5=x.substring(x.indexOf(SEPARATOR) + 4);

				StringTokenizer st1 = new StringTokenizer(x, ":");

				// The tokenizer values replace the cc fallbacks; a fallback is kept only when
				// nextElement throws because no tokens are left.
				String c1 = (String) st1.nextElement();
				String c2 = cc2; String c3 = cc3; String c4 = cc4; String c5 = cc5;
				try { c2 = (String) st1.nextElement(); } catch (Exception e){c2 = cc2;}
				try { c3 = (String) st1.nextElement(); } catch (Exception e){c3 = cc3;}
				try { c4 = (String) st1.nextElement(); } catch (Exception e){c4 = cc4;}
				try { c5 = (String) st1.nextElement(); } catch (Exception e){c5 = cc5;}

				// An empty value is sent as the literal text "null".
				if (c2 == null || c2.equals("")) c2 = "null";
				if (c3 == null || c3.equals("")) c3 = "null";
				if (c4 == null || c4.equals("")) c4 = "null";
				if (c5 == null || c5.equals("")) c5 = "null";

				scansLine.append(Base64Coder.encode(c1.getBytes()));

				if (col2_state == 0) { // 0 (View.VISIBLE) marks an enabled column
					scansLine.append(","); scansLine.append(Base64Coder.encode(c2.getBytes()));
				}
				if (col3_state == 0) {
					scansLine.append(","); scansLine.append(Base64Coder.encode(c3.getBytes()));
				}
				if (col4_state == 0) {
					scansLine.append(","); scansLine.append(Base64Coder.encode(c4.getBytes()));
				}
				if (col5_state == 0) {
					scansLine.append(","); scansLine.append(Base64Coder.encode(c5.getBytes()));
				}

				// Each row ends with ";", including the last one.
				scansLine.append(";");

			}
		} catch (java.lang.StringIndexOutOfBoundsException e) { 
			// A malformed scan line stops adding further rows.
		}

		// Like the header, the whole row string is encoded again as one Base64 value.
		postString.append(Base64Coder.encode(scansLine.toString().getBytes()));

		postString.append("</string></value></param>");
		postString.append("<param><value><string>");
		String scannerID = btsn;
		postString.append(Base64Coder.encode(scannerID.getBytes()));
		postString.append("</string></value></param>");
		postString.append("<param><value><string>");
		postString.append("");
		postString.append("</string></value></param>");
		postString.append("</params>");
		postString.append("</methodCall>");

		// Now send off the logged scan list to the upload service.

		String urlToSendRequest = "https://upload-service.example/upload_scanlist.php";
		String targetDomain = "upload-service.example";
		String xmlContentToSend = postString.toString();

		// When grid_mode is true, as it is initialised, the body sent is the createXml output
		// built by the thread, and postString is not used.
		if (grid_mode) {
			xmlContentToSend = postXml;
		}

		DefaultHttpClient httpClient = httpclient;
		// The host passed to execute comes from Constants.serverHost, given the default host on
		// HTTPS port 443.
		HttpHost targetHost = Constants.serverHost(new HttpHost(targetDomain, 443, "https"));

		HttpPost httpPost = new HttpPost(urlToSendRequest);
		httpPost.addHeader("Accept", "text/xml");
		httpPost.addHeader("Content-Type", "text/xml");

		StringEntity eentity;
		try {
			eentity = new StringEntity(xmlContentToSend, "UTF-8");
			eentity.setContentType("application/xml");
			httpPost.setEntity(eentity);

			// Keep the encoded password out of the log
			String loggedXml = xmlContentToSend;
			if (isl_pass != null && isl_pass.length() > 0) {
				// The password appears in the XML only in its Base64 form, so that exact text is
				// masked before the request is logged.
				loggedXml = loggedXml.replace(new String(Base64Coder.encode(isl_pass.getBytes())), "********");
			}
			gLogger.putt("Request to ISL:\n");
			gLogger.putt("%s\n", loggedXml);

			HttpResponse rresponse = httpClient.execute(targetHost, httpPost);
			HttpEntity entity = rresponse.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();

				// The reply is read with a single read call of at most 1023 bytes, so only that
				// first chunk is checked. If the stream is already at its end, read returns -1,
				// the array allocation throws, and the outer catch reports the failure.
				byte[] results = new byte[1024];

				for (int x = 0; x < 1024; x++) results[x] = 0;
				int results_len = instream.read(results, 0, 1023); 
				byte [] results_trimmed = new byte[results_len];
				for (int x = 0; x < results_len; x++) results_trimmed[x] = results[x];
				String resultss = new String(results_trimmed);
				// &apos; is unescaped before the reply is matched against the error texts.
				resultss = resultss.replace ("&apos;", "'");
				gLogger.putt("Response from ISL (%d):\n", results_len);
				gLogger.putt("%s\n", resultss);
				// The checks run in this order, and any reply that matches none of them counts as
				// success. The success message uses scansCount, the full number of lines passed
				// in.
				if (resultss.contains("Error: Invalid username or password")) {
					setResults(false, getString(R.string.error_invalid_username_or_pass)); 
				} else if (resultss.contains("Error: Product data is empty")) {
					setResults(false, getString(R.string.error_product_data_is_empty)); 
				} else if (resultss.contains("<string>Invalid request</string>")) {
					setResults(false, getString(R.string.upload_failed_invalid_requst)); 
				} else setResults(true, getString(R.string.uploaded) + scansCount + getString(R.string.rows_to_cih)); 
			} else {
				gLogger.putt("ISL upload fail\n");
				android.util.Log.e("SerialMagicGears", "null results from ISL");
				setResults(false, getString(R.string.upload_failed_null_reply_from_server)); 
			}

			android.util.Log.e("SerialMagicGears", "+++ iScanList upload done");
		} catch (Exception e) {
			e.printStackTrace();
			android.util.Log.e("SerialMagicGears", e.toString());
			setResults(false, e.toString());
		}
		// Returns true whatever the outcome.
		return true;
	}

	/**
	 * Create an XML file for this iScanList upload.
	 * @param _grid: the cell data as a 2-dimensional array of strings.
	 * @param _inames: a 2-dimensional array of image names with path.
	 * @param _colnames: an array of strings for column names.
	 * @param guid: a String sent as the last request parameter (a sequence number).
	 * @return an XML file
	 */
	public String createXml(String _grid[][], String _inames[][], String _colnames[], String guid) {
		String   listName = "";
		// The list name is taken from a fresh timestamp here, separate from the listName argument
		// that postIScanList receives.
		listName = makeIslListName();
		StringBuffer postString = new StringBuffer();

		try {
			postString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			postString.append("<methodCall>");
			postString.append("<methodName>iscanlist.send_multimapping</methodName>");
			postString.append("<params>");

			postString.append("<param><value><string>");
			postString.append(new String(Base64Coder.encode( isl_user.getBytes() )));
			postString.append("</string></value></param>");

			postString.append("<param><value><string>");
			postString.append(new String(Base64Coder.encode(isl_pass.getBytes())));
			postString.append("</string></value></param>");

			postString.append("<param><value><string>");
			postString.append(new String(Base64Coder.encode(listName.getBytes())));
			postString.append("</string></value></param>");

			// The fourth parameter is an array holding an array of three empty strings, followed
			// by an array with "products", the header, the rows and the attachments.
			postString.append("<param><value><array><data><value><array><data><value><string></string></value><value><string></string></value><value><string></string></value></data></array></value><value><array><data><value><string>");
			postString.append(new String(Base64Coder.encode("products".getBytes())));
			postString.append("</string></value><value><string>");

			StringBuffer colHeader = new StringBuffer();

			// Encoded names are joined with commas; for example, names "Scan", "", "Qty" give two
			// encoded entries with a single comma between them.
			for (int i = 0; i < _colnames.length; i++ ) {
				// Empty names are skipped. A comma is added before each name after the first.
				if (!_colnames[i].equals("")) {
					if (colHeader.length() > 0) {
						colHeader.append(",");
					}
					colHeader.append(new String(Base64Coder.encode( _colnames[i].getBytes() )));
				}
			}

			StringBuffer scansLine = new StringBuffer();
			// Rows are read across columns: a comma goes after each cell and ";" after the last
			// column, so two columns and one row give "a,b;" in encoded form.
			for (int row = 0 ; row < _grid[0].length; row++) {
				for (int col = 0 ; col < _grid.length; col++) {
					scansLine.append(new String(Base64Coder.encode( _grid[col][row].getBytes() )) + (col < _grid.length - 1 ? "," : ";"));
				}
			}


			StringBuffer attachments = new StringBuffer();
			for (int row = 0 ; row < _inames[0].length; row++) {
				for (int col = 0 ; col < _inames.length; col++) {
					if (_inames[col][row].length() > 0) {
						// The image bytes are an empty array, so the null check always passes and
						// each entry encodes an empty image payload after the name and "IMAGE"
						// marker.
						byte[] image = "".getBytes();
						if (image != null) {
							String iname = ( _inames[col][row].substring(_inames[col][row].lastIndexOf('/') + 1) );
							attachments.append(new String(Base64Coder.encode( iname.getBytes() )) + ":" +
									new String(Base64Coder.encode( "IMAGE".getBytes() )) + 
									new String(Base64Coder.encode( image )));
						}
					}
					// The separator is added whether or not an entry was written, so all-empty
					// names still give "," and ";" marks. With 2 scan rows and 3 columns the
					// result is ",;,;,;".
					attachments.append(col < _inames.length - 1 ? "," : ";");
				}
			}

			// The header and rows are Base64-encoded as whole strings, but the attachments string
			// is appended as it is.
			postString.append(new String(Base64Coder.encode(colHeader.toString().getBytes())) + "</string></value><value><string>" + 
					new String(Base64Coder.encode( scansLine.toString().getBytes() )) + 
					"</string></value><value><string>" +
					attachments + "</string></value>");
			postString.append("</data></array></value></data></array></value></param>");

			postString.append("<param><value><string>");
			postString.append(new String(Base64Coder.encode(btsn.getBytes())));
			postString.append("</string></value></param>");

			postString.append("<param><value><string>");
			postString.append(new String(Base64Coder.encode(guid.getBytes())));
			postString.append("</string></value></param>");

			postString.append("</params>");
			postString.append("</methodCall>");
		} catch (Exception e) {
			android.util.Log.e("SerialMagicGears", "iScanList IO Exception prior to upload");
		}
		return postString.toString();
	}
}
