package com.drabevex.android.rfid;

/**
 * A tag seen by a reader: its EPC (or UID for HF tags) and, when asked for, its user memory as hex.
 */
public class Tag {
	private String epc;
	private String userData;

	public Tag(String epc){
		this.epc = epc;
	}

	public String getEpc() {
		return epc;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	@Override
	public String toString() {
		return "Tag{epc='" + epc + "', userData='" + userData + "'}";
	}
}
