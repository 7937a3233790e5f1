/*
 * Holds one profile's header fields (name, application, platform, apiVersion), its list of
 * formats, and the JSON text the profile was last read from or serialized to.
 * FacProfileJSONHandler fills the fields and the format list from json when loading, and rebuilds
 * json from them through serialize() before saving.
 */
package com.garrobex.serialdevicemanager.facprofiles;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

/**
 * Class that encapsulates a profile for a FAC configuration.
 */
public class FacProfileInfo implements Comparable<FacProfileInfo>{

	private String json = "";
	private String application = "";
	private String name = null;
	private String platform = "";
	private String apiVersion = "";        
	/**
	 * Every getter below hands out this same list, so changes a caller makes to it change the
	 * profile.
	 */
	private ArrayList<FacBaseFormat> formats = new ArrayList<FacBaseFormat>();
	
	public FacProfileInfo() {
	}

	public void setJson(String json) {
		this.json = json;
	}

	public void setName(String name) {
		this.name = name;
		SdmHandler.gLogger.putt("ProfileInfo.setName: %s\n", name);
	}
	
	public String getJson(){
		return json;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public ArrayList<FacBaseFormat> getFormats() {
		return formats;
	}

	/**
	 * Returns the same list as getFormats().
	 */
	public ArrayList<FacBaseFormat> getProfileList() {
		return formats;
	}

	public String getName() { return name; }
	public String getPlatform() {return platform;}
	public String getApiVersion() {return apiVersion;}
	
	public void addFormat(FacBaseFormat b) {
		formats.add(b);
	}

	@Override
	public int compareTo(FacProfileInfo another) {
		// Both profiles must have a name set first, because name starts as null and is only set
		// through setName.
		return name.compareToIgnoreCase(another.name);
	}

	public void serialize() {
		FacProfileJSONHandler.serializeProfile(this);
	}

	public void setPlatform(String platform) {	this.platform = platform;}
	
	public int getFormatCount() {
	    return formats != null ? formats.size(): 0;
    }
	
	public void clearFormats() {
	    if(formats != null)
	    	formats.clear();
    }
	
	public String getApplication() {
	    return application;
    }
	
	public FacBaseFormat getFormat(int index) {
	    // Returns null when index is at or past the end of the list instead of throwing.
	    return (formats != null && formats.size()>index)? formats.get(index) : null;
    }
}
