/*
 * Checks an account's login against a remote server and reports the result to the caller's
 * Handler. startVerifyCihAccountTask stores the handler and credentials, then runs an AsyncTask.
 * On its background thread the task builds an XML methodCall carrying a version string and the
 * Base64-encoded login and password, then POSTs it over HTTPS and reads the response body. Any
 * "Error:" text in the body reports failure, and an exception reports a sending failure, both
 * through a message with what = 1 and two boolean extras. A small JSON reader that fills a
 * name-to-value map is included.
 */
package com.garrobex.serialmagic.gears;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;

import com.garrobex.scanners.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class VerifyCIHAccount
{
	/**
	 * Sent as the first parameter of the methodCall.
	 */
	public final static String ISL_CMD_GET_SETTINGS_VER_1_0 = "1.0";

	/**
	 * These are set by startVerifyCihAccountTask before the task runs and are read later on its
	 * background thread.
	 */
	Handler m_handler = null;
	private String m_strUserName = "";
	private String m_strPassword = "";
    
    public VerifyCIHAccount()
    {
    }	
    
    /**
     * Each start call replaces this with a fresh task, because an AsyncTask instance can be
     * executed only once.
     */
    private VarifyCihAccountTask m_getSettingsTask = null;

    /**
     * Start verify CIH account task
     */
    public void startVerifyCihAccountTask(Handler handler,String cihLogin,String cihPass) 
    {
    	SerialMagicGearsApp.gLogger.putt("VerifyCIHAccount.startVerifyCihAccountTask\n");
    	m_handler = handler;
    	m_strUserName = cihLogin;
    	m_strPassword = cihPass;
		try {
			m_getSettingsTask = new VarifyCihAccountTask();  
			// If execute throws, the error is only logged and the handler receives no message.
			m_getSettingsTask.execute();
		}
		catch (Exception e){			
			SerialMagicGearsApp.gLogger.putt("VerifyCIHAccount error: %s\n",e.toString());
		}
    }    
    
	private class VarifyCihAccountTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    	SerialMagicGearsApp.gLogger.putt("VarifyCihAccountTask - preexec\n");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			SerialMagicGearsApp.gLogger.putt("VarifyCihAccountTask - doinbackground\n");	
	        String strRequest = createGetSettingsXml(ISL_CMD_GET_SETTINGS_VER_1_0);
				
	        sendRequest(strRequest);
			
			// The return value always reports true; the real outcome reaches the caller only
			// through the handler message.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);		
	    	SerialMagicGearsApp.gLogger.putt("VarifyCihAccountTask - onPostExecute\n");
		}	
		
	    /**
	     * Create "getSettings" xml structure
	     * 
	     * @return String - created xml structure
	     */
	    private String createGetSettingsXml(String strVer) 
	    {
	        String strXml = new String("");
	        strXml += "<?xml version=\"1.0\"?>\n";
	        strXml += "<methodCall>\n";
	        strXml += "<methodName>iscanlist.getSettings</methodName>\n";
	        strXml += "<params>\n";
	        strXml += "<param><value><string>";
	        strXml += strVer;
	        strXml += "</string></value></param>\n";
	        strXml += "<param><value><string>";
	        // The Base64 alphabet contains no XML special characters, so the encoded credentials
	        // need no further escaping inside the string elements.
	        strXml += Base64Coder.encodeString(m_strUserName);
	        strXml += "</string></value></param>\n";
	        strXml += "<param><value><string>";
	        strXml += Base64Coder.encodeString(m_strPassword);
	        strXml += "</string></value></param>\n";
	        strXml += "</params>\n";
	        strXml += "</methodCall>\n";
	        
	        return strXml;
	    }
	    
	    /**
	     * Send http request
	     */	    
	    private boolean sendRequest(String strXml) 
	    {
	    	boolean bRes = false;
	    	// The request carries the account credentials, so its body is not logged
	    	SerialMagicGearsApp.gLogger.putt("sendRequest\n");
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        // The host returned by Constants.serverHost, given this default, is the one the
	        // request is executed against.
	        HttpHost targetHost = Constants.serverHost(new HttpHost("cloud.example", 443, "https"));
	        HttpPost httpPost = new HttpPost("https://cloud.example/upload_scanlist.php");
	        httpPost.addHeader("Accept", "text/xml");
	        httpPost.addHeader("Content-Type", "text/xml");
	        try 
	        {
	            StringEntity eentity = new StringEntity(strXml,"UTF-8");
	            eentity.setContentType("application/xml");
	            httpPost.setEntity(eentity);	            
	            HttpResponse rresponse = httpClient.execute(targetHost, httpPost);	            	            

	            HttpEntity entity = rresponse.getEntity();
	            if (entity != null) 
	            {
	                InputStream instream = entity.getContent();
	                // getContentLength returns -1 when the length is unknown; the value is only
	                // logged.
	                int iAvailableBytes = (int)entity.getContentLength();
	                SerialMagicGearsApp.gLogger.putt("VarifyCihAccountTask.Received bytes %d\n",iAvailableBytes);		                
	                BufferedReader r = new BufferedReader(new InputStreamReader(instream));
	                StringBuilder total = new StringBuilder();
	                String line;
	                // readLine removes line breaks, so the collected text is the body with its
	                // lines joined.
	                while ((line = r.readLine()) != null) 
	                {
	                    total.append(line);
	                }
	                
	                SerialMagicGearsApp.gLogger.putt("VarifyCihAccountTask.Lenght Received string %d\n",total.length());		                
	                
	                
	                // Turns the &apos; entity back into an apostrophe before the body is logged
	                // and checked.
	                String strResult = total.toString().replace("&apos;", "'");
                    SerialMagicGearsApp.gLogger.putt("profile Data: \n%s\n",strResult);		                
	                // Parse data
	                parseResponse(strResult);
	            }
	        } 
	        catch (Exception ex) 
	        {
	        	// The exception class prefix is cut off for the log, e.g.
	        	// "java.net.UnknownHostException: host" becomes " host".
	        	String strResult = ex.toString();
	        	int iDescr = strResult.indexOf(':');
	        	if(iDescr!=-1){
	        		strResult = strResult.substring(iDescr+1);
	        	}
	        	
	        	SerialMagicGearsApp.gLogger.putt(strResult+"\n");		                
	            ex.printStackTrace();
	            Log.e("VarifyCihAccountTask", ex.toString());
	            // Reports a failed check and marks it as a sending failure, which callers can tell
	            // apart from a rejected login.
	            setResultData(false,true);	            
	        }
			return bRes;	        
	    }	
	    
	    void parseResponse(String responseData) 
	    {
	        // A match anywhere in the body counts as a rejection; any other body, including an
	        // empty one, counts as success. If the response has no entity, this method is never
	        // reached and no message is sent.
	        if (responseData.indexOf("Error:") >= 0) {
	            setResultData(false,false);
	        } else {
	            setResultData(true,false);
	        }
	    }
	}
	
	/**
	 * Send verify cih account result to handler
	 * 
	 * @param bRes Check result, true - ok, otherwise - error
	 * @param bIsExceptionWhileSending true if sending the request failed
	 */
    private void setResultData(boolean bRes, boolean bIsExceptionWhileSending) 
    {
		// Requires m_handler to be set; the message is sent from the background thread and is
		// handled on the handler's own thread.
		Message msg = m_handler.obtainMessage(1);
		Bundle data = new Bundle();
		data.putBoolean("is_exception_while_sending", bIsExceptionWhileSending );
		data.putBoolean("is_cih_account_ok", bRes );
	    msg.setData(data);
	    msg.sendToTarget();
    }	
	/**
	 * Class to parse JSON data
	 */
	private static class ParseJSON 
	{
        /**
         * When a name repeats, the later value replaces the earlier one.
         */
        private HashMap<String, String> m_map = new HashMap<String, String>();

        /**
         * Expects a flat JSON object whose values can be read as strings; on an IOException, the
         * entries read before it stay in the map.
         */
        public void parse(String strJson) 
        {
        	SerialMagicGearsApp.gLogger.putt("parse JSON: %s\n",strJson);
            JsonReader reader = new JsonReader(new StringReader(strJson));
             
            try
            {
                reader.beginObject();
                 
                while (reader.hasNext()) 
                {
                    String strName = reader.nextName();
                     
                    String strValue = reader.nextString();
                     
                    m_map.put(strName, strValue);
                }

                reader.endObject();
            } 
            catch (IOException e1) 
            {
                e1.printStackTrace();
            }
 
        }

        public String getValueByName(String strName) 
        {
            // Returns null for a name that was not present in the parsed object.
            return m_map.get(strName);
        }
    }	        	
}
