package com.garrobex.serialdevicemanager.facprofiles;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A format is identified by its bit width alone. equals and hashCode compare only bitFormat, so
 * two formats of the same width match in removeAll during a profile merge, even if their start
 * bit, count or delimiter differ.
 */
public class FacBaseFormat {

	/**
	 * Format specific params
	 */
	public static final String PARAM_START_BIT = "start_bit";
	public static final String PARAM_BIT_COUNT = "bit_count";
	public static final String PARAM_DELIMITER = "delimiter";
	
	/**
	 * Format type
	 */
	protected int bitFormat=0;
	protected int start_bit=0;
	protected int bit_count=0;
	protected String delimiter=":";
	
	protected String m_strJSON="";
	protected HashMap<String,String> m_hmParams=new HashMap<String,String>();
	
	/**
	 * Raw unprocessed data.
	 */
	protected static String m_strData=null;
	
	/**
	 * Shared by every instance; the last setHandler call replaces it.
	 */
	protected static Context m_context=null;		
	
	public static FacBaseFormat createFormat(int nType,HashMap<String,String> hmParams){
		return new FacBaseFormat(nType,hmParams);
	}

	public static void setHandler(Context context){
		m_context=context;
	}


	public static void setRawData(String strData) {
		m_strData = strData;		
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FacBaseFormat other = (FacBaseFormat) obj;
		if (bitFormat != other.bitFormat)
			return false;
		return true;
	}	
	

	/**
	 * Builds the JSON form {"Format" : "x-bit", "params" : [ { "param" : "value" } ] } and stores it.
	 */
	public void generateJson(){
		//parse current params and store in most basic format.
		storeParams();
		
		try {
			// Example result:
			// {"Format":"26-bit","params":[{"start_bit":"1","bit_count":"24","delimiter":":"}]}.
			// storeParams runs first so this holds the current field values. On a JSONException
			// the previously stored JSON is kept.
			JSONObject jsonFormat=new JSONObject();				
			//params must be in JSONArray []
			JSONArray jParams=new JSONArray(FacProfileJSONHandler.paramsToJson(m_hmParams));							
										
			try {
				jsonFormat.put("Format", getName());
				jsonFormat.put("params", jParams);
				m_strJSON=jsonFormat.toString();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	public int getBitCount(){
		return bit_count;
	}
	
	public int getBitFormat() {
		return bitFormat;
	}
	
	/**
	 * Example: 26 gives "26-bit". parseFormat reads the number back from the text before the first
	 * "-".
	 */
	public String getBitFormatFromType(int nType) {
		return String.valueOf(nType)+"-bit";
	}
	public String getDelimiter(){
		return delimiter;
	}
	/**
	 * @return json - json representation of this format.  
	 */
	public String getJson(){
		return m_strJSON;
	}
	
	public String getName() {		
		return getBitFormatFromType(bitFormat);
	}
	public int getStart_bit() {
		return start_bit;
	}
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{bitFormat});
	}
		
	public void setBitCount(int bit_count){
		this.bit_count=bit_count;
	}
	
	public void setBitFormat(int bitFormat) {
		
	}
	
	public void setDelimiter(String delimiter){
		this.delimiter=delimiter;
	}
	
	public void setStart_bit(int start_bit) {
		this.start_bit=start_bit;
	}
		
	/**
	 * store params class values into m_hmParams
	 */
	public void storeParams(){
		// Writes into the map the constructor received, so the caller's map also sees these
		// values.
		m_hmParams.put(PARAM_START_BIT, String.valueOf(start_bit));
		m_hmParams.put(PARAM_BIT_COUNT, String.valueOf(bit_count));
		m_hmParams.put(PARAM_DELIMITER, String.valueOf(delimiter));
	}
	
	
	/**
	 * Constructor to create the format with a given format type.
	 * @param bitFormat
	 * @param hmParams
	 */
	public FacBaseFormat(int bitFormat,HashMap<String,String> hmParams){
		this(hmParams);
		this.bitFormat = bitFormat;		
	}
	
	/**
	 * Constructor to create the format from its parameter map.
	 * @param hmParams
	 */
	public FacBaseFormat(HashMap<String,String> hmParams){
		// The map is kept, not copied. A missing or non-numeric bit_count or start_bit throws
		// NumberFormatException. A missing delimiter becomes the text "null".
		m_hmParams=hmParams;	
		
		bit_count=Integer.valueOf(hmParams.get(PARAM_BIT_COUNT)).intValue();
		start_bit=Integer.valueOf(hmParams.get(PARAM_START_BIT)).intValue();
		delimiter=String.valueOf(hmParams.get(PARAM_DELIMITER));
		
	}
}
