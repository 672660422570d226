/*
 * Maps a reader code, compared ignoring case, to a new driver instance, building a fresh object on
 * each call. An unrecognised or null code yields null.
 */
package com.drabevex.android.rfid;

public class RfidReaderFactory {

	public static Reader getInstance(String code){

		if("andea".equalsIgnoreCase(code)){
			return new AndeaReader();
		} else if("atid".equalsIgnoreCase(code)){
			return new ATID911NUHFReader();
		} else if("lightpioneer-lp006-std".equalsIgnoreCase(code)
				|| "lightpioneer-lp006-std-external".equalsIgnoreCase(code)){
			return new LightPionnerLP006UHFReader();
		} else if("lightpioneer-lp006-thingmagic".equalsIgnoreCase(code)){ 
			return new LightPionnerThingMagicUHFReader();
		} else if("LightPionnerLP006ExternalUHF".equalsIgnoreCase(code)
               || "lightpioneer-lp006-inpinj".equalsIgnoreCase(code)){ 
			return new LightPioneerLP006ExternalUHFReader();
		} 
		return null;
	}
}
