/*
 * Wraps the three direction report kinds around LLRP custom enumeration values 0, 1 and 2, and
 * builds a static map so an incoming integer can be turned back into its constant.
 */
package com.dordavo.octane;

import java.util.HashMap;
import java.util.Map;

import org.llrp.ltk.generated.custom.enumerations.DordavoDirectionReportType;

public enum DirectionReportType {
	ENTRY_REPORT(0),
	UPDATE_REPORT(1),
	EXIT_REPORT(2);
	
	private static Map<Integer, DirectionReportType> valueMap = new HashMap();
	
	private final DordavoDirectionReportType llrpType;
	
	DirectionReportType(int v) {
		this.llrpType = new DordavoDirectionReportType(v);
	}
	
	/**
	 * Returns null for any value other than 0, 1 or 2, because only those keys are put in the map.
	 */
	public static DirectionReportType fromValue(int v) {
		return (DirectionReportType)valueMap.get(Integer.valueOf(v));
	}
	
	static {
		DirectionReportType[] arrayOfDirectionReportType;
		// This static block runs after every enum constant has been built, so each llrpType is
		// already set when its integer key is read.
		int j = (arrayOfDirectionReportType = values()).length;
		for (int i = 0; i < j; i++) {
			DirectionReportType drt = arrayOfDirectionReportType[i];
			valueMap.put(Integer.valueOf(drt.llrpType.intValue()), drt);
		}
	}
	
	@Override
	public String toString() {
		String rc = "";
		switch (this) {
		case ENTRY_REPORT: 
			rc = "ENTRY_REPORT";
			break;
		case UPDATE_REPORT: 
			rc = "UPDATE_REPORT";
			break;
		case EXIT_REPORT: 
			rc = "EXIT_REPORT";
		}
		assert(rc.isEmpty() == false);
		return rc;
	}
}
