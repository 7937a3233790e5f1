package com.garrobex.serialdevicemanager.facprofiles;

import android.content.Context;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the application's single FAC profile in profileInfo.
 */
public class FacProfileEngine {

	public FacProfileInfo profileInfo = new FacProfileInfo(); 
		
	static FacProfileEngine instance=null;
	Context context = null;
	
	/**
	 * Singleton implementation
	 * @return the single instance
	 */
	public static FacProfileEngine getInstance(Context context) {
		// The context is used only on the first call. Later calls return the existing instance and
		// ignore the context they pass.
		if (instance == null) {				
			instance = new FacProfileEngine(context);
		}
		return instance;
	}
	
	private FacProfileEngine(Context context){
		Collections.synchronizedList(new ArrayList<FacProfileInfo>());
		// The format classes keep the context passed here, while this engine keeps the application
		// context.
		FacBaseFormat.setHandler(context);
		this.context = context.getApplicationContext();
	}
	
	/**
	 * load profile for application.
	 */
	public void load() {
			
		SdmHandler.gLogger.putt("FACProfileEngine.load\n");	
		/** 
		 * Try the profile file in the folder first.
		 */
		SdmHandler.gLogger.putt("FACProfileEngine.try load profile from folder\n");
		// False when the file is missing, is empty or lacks any of the four header keys. A file
		// whose formats fail to parse still counts as loaded.
		boolean bProfileExists = FacProfileJSONHandler.loadProfileFile(
				profileInfo, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);
		//now merge the changes from one format to the other.
		SdmHandler.gLogger.putt("FACSProfileEngine.try load profile from folder %B\n",bProfileExists);
		// After a merge the folder file holds the added formats, so it is read again. parseFormats
		// clears the list first, so formats are not doubled.
		if(bProfileExists && mergeProfiles()) {
			//means the new profiles have been merged into the folder version of the file. 
			//reload it.
			FacProfileJSONHandler.loadProfileFile(profileInfo, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);
		}
		
		// A missing file, or one whose header does not parse, is replaced by the bundled default,
		// which is parsed and written to the folder path.
		if(!bProfileExists){
			//Can't find profile, load default and save into folder
		SdmHandler.gLogger.putt("FACProfileEngine.try load default profile\n");
		loadDefaultProfile();
		}
	}
	
	/**
	 * Returns true only after saving a merged file. Example: folder apiVersion "3" with 26-bit,
	 * default "4" with 26, 34 and 35-bit. 34 and 35 are appended, the version becomes "4" and the
	 * file is saved.
	 */
	public boolean mergeProfiles() {
		//compare two profiles and if the version has been bumped in the default then add list items from default to current.
		FacProfileInfo profFolder = new FacProfileInfo();
		FacProfileInfo profDefault = new FacProfileInfo();

		FacProfileJSONHandler.loadProfileFile(profFolder,
				ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);
		FacProfileJSONHandler.loadDefaultProfile(context, profDefault);

		try{
		// Versions compare as integers. A non-numeric or empty version lands in the catch and
		// nothing is merged.
		if (Integer.parseInt(profFolder.getApiVersion()) < Integer
				.parseInt(profDefault.getApiVersion())) {
			SdmHandler.gLogger.putt("FacProfileEngine.merge %s, %s\n",
					profFolder.getApiVersion(), profDefault.getApiVersion());
		
			// removeAll matches by bit width only. profDefault is local, so emptying its list
			// affects nothing else. If no new widths remain, the folder file and its version stay
			// unchanged.
			ArrayList<FacBaseFormat> formatsDefault = profDefault.getFormats();
			
			//remove all the formats in the default that exist in the given folder profile
			formatsDefault.removeAll(profFolder.getFormats());
			
			//add the left over default formats to the folder profile
			if(formatsDefault.size() > 0)
			{	
				for(FacBaseFormat c: formatsDefault) {
	    			profFolder.addFormat(c);
	    		}
				//bump the merged profile to the version of default.
				profFolder.setApiVersion(profDefault.getApiVersion());
				//save the merged profile to folder. 
				FacProfileJSONHandler.saveProfileFile(profFolder, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);						
				SdmHandler.gLogger.putt("FacProfileEngine.merged, added %d items\n",formatsDefault.size());
				return true;
			}			
		}//end if
		}catch(NumberFormatException ex){
			SdmHandler.gLogger.putt("FACSProfileEngine. mergeProfiles NumberFormatException %s , %s\n", profFolder.getApiVersion(), profDefault.getApiVersion());
		}
		return false;
	}
	
	public void saveProfile(){
		
		SdmHandler.gLogger.putt("FACSProfileEngine. saveProfile\n");	
		
		FacProfileJSONHandler.saveProfileFile(profileInfo, ConstantsSdm.NF4_FAC_FORMAT_PROFILE_PATH);
	}
 	private void loadDefaultProfile(){
 		FacProfileJSONHandler.loadDefaultProfileAndSave(context, profileInfo);
 	}
 	public void addFormat(FacBaseFormat fbf){
 		profileInfo.addFormat(fbf);
 	}
}
