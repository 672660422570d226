/*
 * Declares what callers can do with an RFID reader driver: set it up, read continuously through a
 * TagListener, list tags once, read and write user data, adjust power, identify the reader, and
 * tear it down. Several settings methods return the Reader so calls can be chained.
 */
package com.drabevex.android.rfid;

import android.content.Context;

import java.util.List;

/**
 * Common interface over the RFID reader hardware. The LightPioneer implementations clamp setPower to
 * getMinPower..getMaxPower; the setters return this for chaining.
 */
public interface Reader {
	
	/**
	 * Radio band reported by getReaderType; both LightPioneer drivers report UHF.
	 */
	public enum Type{
		HF,
		UHF
	}
	
	public Type getReaderType();
		
	public void initialize() throws ReaderException;
		
	public void initialize(Context context)  throws ReaderException;
	
	/**
	 * In the LightPioneer drivers this returns true even when reading was already active and
	 * nothing new started.
	 */
	public boolean startReadingTags(TagListener listener, boolean readUserData, int userDataLengthInBytes);
	
	public boolean startReadingTags(TagListener listener);

	public boolean writeUserDataForEpc(String epc, String data);
	
	public void stopReadingTags();
	
	public void disconnect();
	
	public void destroy();
	
	public List<Tag> listTags(boolean readUserData, int userDataLengthInBytes);
	
	public String readUserData(String epc, int startAddress, int lengthInBytes);
	
	public int getMaxPower();
	
	public int getMinPower();
	
	public Reader setPower(int power) throws ReaderException;
	
	public String getReaderName();
	
	/**
	 * Returned as Object, so callers must cast it to the vendor manager class of the driver in
	 * use.
	 */
	public Object getNativeReaderManager();

	public void setDefaultRfidSettings() throws ReaderException;

	public void sleep();

	public void wakeUp(Context context);

	public Reader setInventoryTime(int inventoryTime);

	public Reader setIdleTime(int idleTime);
	
	public Reader setSession2() throws ReaderException;	
	

}
