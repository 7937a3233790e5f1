/*
 * Validates a mobile device against a remote XML-RPC service off the UI thread and reports the
 * outcome to a caller's Handler. doInBackground stores its five string arguments in fields,
 * createXml turns them into an iscanlist.validateMobileDevice method call, and doGetValidation
 * posts that body over HTTPS and pulls the reply text out with getMessage. onPostExecute then runs
 * on the UI thread and sends message 15 to the handler, with arg1 set to 1 only when the reply
 * text equals "success", ignoring case. setParentHandler must be called before the task runs,
 * because onPostExecute uses the handler without a null check.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.scanners.utils.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

// perform an xml-rpc POST request.
public class IslValidateMobileDeviceTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Sent as plain text in the first XML-RPC parameter, ahead of the five Base64-encoded fields.
	 */
	private final String VERSION = "1.0";
	private String	m_strIslUser;
	private String	m_strIslPass;
	private String	m_strDeviceName;
	private String	m_strDeviceType;
	private String	m_strDeviceAddr;
	Handler m_parentHandler = null;
	Context ctx;
	
	/**
	 * The context is used only to look up the network_problem string resource when a request
	 * fails.
	 */
	IslValidateMobileDeviceTask(Context ctx) {
		this.ctx = ctx;
	}
	
	public void setParentHandler(Handler h ) {
		m_parentHandler = h;
	}

	/**
	 * Fewer than five arguments throws ArrayIndexOutOfBoundsException before any request is built.
	 * The fields have to be set here because createXml reads them when doGetValidation runs next.
	 */
	@Override
	protected String doInBackground(String... deviceinfo) {
		// user, password, device name, device type, device address
		m_strIslUser =	deviceinfo[0];
		m_strIslPass =	deviceinfo[1];
		m_strDeviceName =	deviceinfo[2];
		m_strDeviceType =	deviceinfo[3];
		m_strDeviceAddr =	deviceinfo[4];
		
		
		// execute the post request with the xml contents
        String strResult = doGetValidation();
        // return the results back to the caller
        return strResult;
	}
	
	/**
	 * The result is null when the response had no entity, the network_problem text after an
	 * exception, or else the extracted reply text. Only a case-insensitive "success" gives arg1 =
	 * 1; everything else, null included, gives 0. The full text travels along under the "message"
	 * key.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		int iRes = 0;
		if ( "success".equalsIgnoreCase(result))
			iRes = 1;
		
		Bundle bundle = new Bundle();
		bundle.putString("message", result);
		// Send Validation message back to the main activity that called us.
		Message msg = m_parentHandler.obtainMessage(15, iRes, 0);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	private String doGetValidation() {
        String strRes = null;
        String strXmlRequest = createXml();
        
        DefaultHttpClient httpclient = new DefaultHttpClient();

        // Set timeout of the connection
        HttpParams params = httpclient.getParams();
        // 15 * 1000 = 15000 ms, used both as the connection timeout and as the socket read
        // timeout. A stalled server therefore fails within about 15 s per phase, and the resulting
        // IOException is handled below.
        int timeout_millis = 15*1000;
        HttpConnectionParams.setConnectionTimeout(params, timeout_millis);
        HttpConnectionParams.setSoTimeout(params, timeout_millis);

        HttpHost targetHost = Constants.serverHost(new HttpHost("validation-host.example", 443, "https"));
        HttpPost httpPost = new HttpPost("https://validation-host.example/upload_scanlist.php");
        
        httpPost.addHeader("Accept", "text/xml");
        httpPost.addHeader("Content-Type", "text/xml");
        httpPost.addHeader("applicationname", SerialMagicGearsApp.VER_INFO);
        try {

            StringEntity eentity = new StringEntity(strXmlRequest, "UTF-8");
            eentity.setContentType("application/xml");
            httpPost.setEntity(eentity);
            // The request runs against targetHost. Any failure here lands in the catch blocks
            // below.
            HttpResponse rresponse = httpclient.execute(targetHost, httpPost);
            HttpEntity entity = rresponse.getEntity();
            // A null entity returns null, which onPostExecute treats as a failed validation.
            if (null == entity) {
                SerialMagicGearsApp.gLogger.putt("no result from iScanList\n");
                return strRes;
            }
            SerialMagicGearsApp.gLogger.putt("Have result from iScanList\n");
            InputStream instream = entity.getContent();
            byte[] results = new byte[1024];
            // This is one read call of at most 1023 bytes. It returns -1 at end of stream, which
            // is clamped to 0 so the copy below yields an empty string. Example: a 60-byte reply
            // gives results_len 60 and a 60-byte array.
            int results_len = instream.read(results, 0, 1023);
            // empty response body
            if (results_len < 0)
                results_len = 0;
            byte[] results_trimmed = new byte[results_len];
            for (int x=0; x < results_len; x++)
            {
                results_trimmed[x] = results[x];
            }
            // The bytes are decoded with the platform default charset.
            String strResponse = new String(results_trimmed);

            strRes = getMessage(strResponse);
            // &apos; is the only XML entity turned back into plain text.
            strRes = strRes.replace("&apos;", "'");
            SerialMagicGearsApp.gLogger.putt("detected ISL message: %s\n", strRes);
        }
        catch (UnsupportedEncodingException encodingError) {
            SerialMagicGearsApp.gLogger.putt("encoding exception: %s\n", encodingError.toString());
            // Every caught failure maps to the same network_problem text. That text never equals
            // "success", so the caller receives arg1 = 0.
            strRes = ctx.getString(R.string.network_problem);
            encodingError.printStackTrace();
        }
        catch (ClientProtocolException protocolError) {
            strRes = ctx.getString(R.string.network_problem);
            SerialMagicGearsApp.gLogger.putt("protocol exception: %s\n", protocolError.toString());
            protocolError.printStackTrace();
        }
        catch (IOException networkError) {
            strRes = ctx.getString(R.string.network_problem);
            SerialMagicGearsApp.gLogger.putt("network exception: %s\n", networkError.toString());
            networkError.printStackTrace();
        }
        return strRes;
    }


	/**
	 * Any exception while building is logged and leaves the buffer empty, so an empty body is
	 * posted; for example, a null field makes getBytes throw NullPointerException. Each Base64
	 * value is encoded from the string's default-charset bytes.
	 */
	String createXml() {
        StringBuffer postString = new StringBuffer();
        try {
            {
                // all parameters after the version are base64 encoded
                String strMethodCall = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>iscanlist.validateMobileDevice</methodName><params><param><value><string>" +
                        VERSION + "</string></value></param><param><value><string>" +
                        new String(Base64Coder.encode(m_strIslUser.getBytes())) + "</string></value></param><param><value><string>" +
                        new String(Base64Coder.encode(m_strIslPass.getBytes())) + "</string></value></param><param><value><string>" +
                        new String(Base64Coder.encode(m_strDeviceName.getBytes()))  + "</string></value></param><param><value><string>" +
                        new String(Base64Coder.encode(m_strDeviceType.getBytes())) + "</string></value></param><param><value><string>" +
                        new String(Base64Coder.encode(m_strDeviceAddr.getBytes())) + "</string></value></param></params></methodCall>";
                postString.append(strMethodCall);
            }
        } catch (Exception ioe) {
            SerialMagicGearsApp.gLogger.putt("iScanList IO Exception prior to upload %s\n", ioe.toString());
        }
        return postString.toString();
	}
	
	// Example: <value><string>Attribute is missing.</string></value>
	private String getMessage(String strResponse)  {
        // Returns the text between the first opening value/string tag and the first closing tag;
        // 15 is the length of "<value><string>". The opening tag must sit after index 0, and if
        // either tag is absent the whole response comes back unchanged. Example:
        // "<a><value><string>ok</string></value>" gives iBeg 3, a start of 18 and the result "ok".
        String strRes = strResponse;
        int iBeg = strResponse.indexOf("<value><string>");
		if ( iBeg > 0 ) {
			int iEnd = strResponse.indexOf("</string></value>");
			if ( iEnd > 0 )
				strRes = strResponse.substring(iBeg+15, iEnd);
		}
		return strRes;
	}

}
