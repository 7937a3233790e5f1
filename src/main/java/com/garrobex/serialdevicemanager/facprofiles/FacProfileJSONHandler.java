/*
 * Moves FAC profiles between JSON text and FacProfileInfo objects, reading from a file path or
 * from the bundled raw resource and writing back to a file. Loading always runs setJson, then
 * parseProfile for the header, and only if that succeeds, parseFormats, which hands each entry of
 * "Formats" to parseFormat to build a FacBaseFormat. Saving runs the other way: serializeProfile
 * rebuilds the json from the fields and the format list, using generateFormats and paramsToJson,
 * and saveProfileFile writes it out.
 */
package com.garrobex.serialdevicemanager.facprofiles;

import android.content.Context;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacProfileJSONHandler {
	
	/**
	 * Returns true only when the file exists, is non-empty and its header parses; a missing file
	 * returns false and leaves profileInfo untouched. Formats that fail to parse do not change the
	 * result.
	 */
	public static final boolean loadProfileFile(FacProfileInfo profileInfo, String fileName){
		boolean bRet = false;
		
		SdmHandler.gLogger.putt("loadProfiles\n");
		File file = new File(fileName);
		FileInputStream inputStream;
		int nBytes = 0;
		try {
			if (file.exists()){
				inputStream = new FileInputStream(file);
		        byte[] buffer = new byte[1024];
		        String strContents = new String("");
		        while ((nBytes = inputStream.read(buffer))>0){
		            strContents += new String(buffer, 0, nBytes);
		        }		        
		        if (strContents.length() > 0) {
		        	SdmHandler.gLogger.putt("FAC Profile file loaded.\n");
		        	
		        	SdmHandler.gLogger.putt("profiles cleared\n");			        	
		        	profileInfo.setJson(strContents);
		        	// parseProfile and parseFormats both read the json set on the line above, so
		        	// setJson must come first.
		        	if (FacProfileJSONHandler.parseProfile(profileInfo)) {
		        		FacProfileJSONHandler.parseFormats(profileInfo);
		        		
		        		bRet = true;
		        	} else {
		        		SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");
		        	}
		        } else {	        	
		        	SdmHandler.gLogger.putt("no profiles loaded.\n");
		        }		        
		        inputStream.close();
			}		
		} catch (IOException e) {			
			e.printStackTrace();
			SdmHandler. gLogger.putt( "File exception: %s\n", e.toString());
		}
		return bRet;
	}
	
	/**
	 * Serializes first so the bytes written match the profile's current fields and formats.
	 * Returns false only when an IOException is thrown.
	 */
	public static final boolean saveProfileFile(FacProfileInfo profileInfo, String fileName){
		
        boolean bRet = true;
        
 		SdmHandler.gLogger.putt("saveProfile\n");
		profileInfo.serialize();		
		File file = new File(fileName);		
		
        try {  
        	file.createNewFile();
            // Opening with append set to false truncates any existing file, so the new contents
            // replace the old ones completely.
            FileOutputStream outputStream = new FileOutputStream(file, false); // overwrite, no append
            outputStream.write(profileInfo.getJson().getBytes());  
            outputStream.flush();  

            outputStream.close();            
        } catch (IOException e) {
        	e.printStackTrace();
        	SdmHandler.gLogger.putt("File exception: %s\n", e.toString());
            bRet = false;
        }
        return bRet;
	}
	
	/**
	 * Clears the list first so a reload replaces the formats instead of adding duplicates. If
	 * "Formats" is missing, the list stays empty. A JSONException on one entry stops the loop, but
	 * formats added before it are kept.
	 */
	public static final void parseFormats(FacProfileInfo profileInfo) {
		
		profileInfo.clearFormats();		
		JSONArray formats;
		try {
			JSONObject profile = new JSONObject(profileInfo.getJson());
			formats=profile.getJSONArray("Formats");
		    
			final int nCommandCount = formats.length();
			for (int index=0;index<nCommandCount;index++){
				JSONObject format=formats.getJSONObject(index);
				parseFormat(format,profileInfo);												
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			SdmHandler.gLogger.putt("parseActions JSONObject constructor exception: %s\n", e.toString());
		}				
	}

	/**
	 * All four header keys are required. The first missing key ends parsing with false, and
	 * setters already called keep their new values.
	 */
	public static final boolean parseProfile(FacProfileInfo profileInfo) {
		boolean bRet = true;
		JSONObject profile;
		try {
			profile = new JSONObject(profileInfo.getJson());		
			profileInfo.setName(profile.getString("name"));
			profileInfo.setApplication(profile.getString("application"));
			profileInfo.setPlatform(profile.getString("platform"));
			profileInfo.setApiVersion(profile.getString("apiVersion"));			
		} catch (JSONException e) {
			SdmHandler.gLogger.putt("parseProfile JSONObject constructor exception: %s\n", e.toString());
			bRet = false;
		}
	
		return bRet;
	}
	
	/**
	 * Lines are joined without separators, which is harmless for JSON laid out across lines.
	 * Unlike loadDefaultProfile, a parsed profile is also written to the folder path, so later
	 * calls to loadProfileFile find it there.
	 */
	public static final void loadDefaultProfileAndSave(Context context, FacProfileInfo profileInfo) {
    
		InputStream inputStream = context.getResources().openRawResource(R.raw.defaul_nf4_fac);
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();
	
	    try {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);            
	        }
	       
	        
	        if (text.length() > 0) {
	        	SdmHandler.gLogger.putt("default FAC file loaded.\n");
	        	
	        	SdmHandler.gLogger.putt("profiles cleared\n");	        	
	        	profileInfo.setJson(text.toString());
	        	if (FacProfileJSONHandler.parseProfile(profileInfo)) {
	        		FacProfileJSONHandler.parseFormats(profileInfo);
	        		//save this profile to the folder so it can be edited and modified.
					FacProfileJSONHandler.saveProfileFile(profileInfo, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);	        		
	        	} else {
	        		SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");
	        	}
	        } else {	        	
	        	SdmHandler.gLogger.putt("no profiles loaded.\n");
	        }
	        
	        buffreader.close();
		    inputreader.close();
		    inputStream.close();
	    } catch (IOException e) {
	        return;
	    }
	}

	/**
	 * Same parsing as loadDefaultProfileAndSave but without saving; mergeProfiles uses it only to
	 * compare versions and formats.
	 */
	public static final void loadDefaultProfile(Context context, FacProfileInfo profileInfo) {
	    
		InputStream inputStream = context.getResources().openRawResource(R.raw.defaul_nf4_fac);
	    InputStreamReader inputreader = new InputStreamReader(inputStream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;
	    StringBuilder text = new StringBuilder();
	
	    try {
	        while (( line = buffreader.readLine()) != null) {
	            text.append(line);            
	        }

	        if (text.length() > 0) {
	        	SdmHandler.gLogger.putt("loadDefaultProfile FAC file loaded.\n");
	        	
	        	SdmHandler.gLogger.putt("profiles cleared\n");	        	
	        	profileInfo.setJson(text.toString());
	        	if (FacProfileJSONHandler.parseProfile(profileInfo)) {
	        		FacProfileJSONHandler.parseFormats(profileInfo);
	        								
	        	} else {
	        		SdmHandler.gLogger.putt("Detected bad profile - terminated.\n");
	        	}
	        } else {	        	
	        	SdmHandler.gLogger.putt("no profiles loaded.\n");
	        }
	        
	        buffreader.close();
		    inputreader.close();
		    inputStream.close();
	    } catch (IOException e) {
	        return;
	    }
	}

	public static final void serializeProfile(FacProfileInfo profileInfo) {
					
		final JSONObject jsonProfile = new JSONObject();
		try {
			jsonProfile.put("name", profileInfo.getName());
			jsonProfile.put("application", profileInfo.getApplication());
			jsonProfile.put("platform", profileInfo.getPlatform());
			jsonProfile.put("apiVersion", profileInfo.getApiVersion());			
			// generateFormats regenerates each format's JSON from its current fields, so edits
			// made to a format's fields are included.
			jsonProfile.put("Formats",generateFormats(profileInfo));
			
			profileInfo.setJson(jsonProfile.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gathers every name/value pair from all objects in "params" into one map. A later duplicate
	 * key overwrites an earlier one. A missing "Format" or "params" skips this entry without
	 * adding anything.
	 */
	public static final void parseFormat(JSONObject format, FacProfileInfo profileInfo) {
		HashMap<String,String> hmParams=new HashMap<String,String>();	
		String strFormat="";
		
		try {
			strFormat=format.getString("Format");
		} catch (JSONException e) {
			e.printStackTrace();
			SdmHandler.gLogger.putt("parseFormat JSONObject constructor exception: %s\n", e.toString());
			return;
		}
		//parse out the arrayList params []. 
		JSONArray jParams;
		try {
			jParams = format.getJSONArray("params");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
    	
    	//parse out the parameter pairs. 
    	try {
			final int nParamCount = jParams.length();
			for (int index=0;index<nParamCount;index++){
				JSONObject param = jParams.getJSONObject(index);
	    		//now parse out name - values
				
				JSONArray names = param.names();
				// names() gives null for an empty object such as {}, which adds no parameters.
				if (names == null) {
					continue;
				}

				for (int j= 0;j<names.length();j++){				
					String pName = names.getString(j);
					String pVal = param.getString(pName);					
					hmParams.put(pName, pVal);					
				}
					
				
			}	
			
						
			//now create lower format from the parameter list
			if (strFormat.length() >= 2) {
				// For example, "26-bit" splits to "26", so createFormat(26, hmParams) is called. A
				// non-numeric prefix throws NumberFormatException and the entry is dropped.
				String strProtocol=strFormat.split("-")[0];
				try{
					// The FacBaseFormat constructor converts bit_count and start_bit with
					// Integer.valueOf, so a format that lacks either one also ends in
					// NumberFormatException and is skipped.
					FacBaseFormat fbf=FacBaseFormat.createFormat(Integer.parseInt(strProtocol),hmParams);
					if (fbf != null){
						profileInfo.addFormat(fbf);
					}
				} catch (NumberFormatException nfe) {
					//Do nothing. Protocol did not exist
				}
			}		
    	} catch (JSONException e) {
			e.printStackTrace();
			SdmHandler.gLogger.putt("parseAction JSONObject constructor exception: %s\n", e.toString());		
    	}    				
	}

	/**
	 * Generates the JSON of each format in the profile and collects them in an array.
	 * @param profileInfo
	 * @return array of format JSON objects
	 */
	public static final JSONArray generateFormats(FacProfileInfo profileInfo) {		
		
		JSONArray aFormats = new JSONArray();
		
		final int nCount = profileInfo.getFormatCount();
		SdmHandler.gLogger.putt("FACProfileEngine. generateFormats %d\n",nCount);
		for (int index=0;index<nCount;index++){
			try{					
				// generateJson must run before getJson, because it stores the current fields into
				// the parameter map and rebuilds the format's JSON string.
				profileInfo.getFormat(index).generateJson();
				String strJSON=profileInfo.getFormat(index).getJson();
				SdmHandler.gLogger.putt("FACProfileEngine. generateFormats %s\n",strJSON);
				// The string is parsed back into a JSONObject so the array holds a nested object
				// rather than a quoted string. A JSONException skips only this format.
				aFormats.put(new JSONObject(strJSON));
				
				
			} catch (JSONException e) {
				SdmHandler.gLogger.putt("FACProfileEngine. generateFormats JSONException\n");
				e.printStackTrace();				
			}			
		}
		
		return aFormats;
	}
	
	/**
	 * Puts every map entry into one object inside a single-element array. For example,
	 * {start_bit=0, bit_count=26, delimiter=:} becomes
	 * [{"start_bit":"0","bit_count":"26","delimiter":":"}], with key order set by the HashMap and
	 * all values kept as strings. An empty map gives [{}], which parseFormat reads back as no
	 * parameters.
	 */
	public static final String paramsToJson(HashMap<String,String> hm){
			
		JSONArray j = new JSONArray();
		String keys[] = new String[hm.size()];		
		keys = hm.keySet().toArray(keys);

        JSONObject  js= new JSONObject ();
        
        for(final String key : keys){
        	String strDevice = hm.get(key);
        	try {
        		js.put(key, strDevice);
            } catch (JSONException e) {
	    		e.printStackTrace();
	    	}
        }
        
        j.put(js);
		return j.toString();
	}

}
