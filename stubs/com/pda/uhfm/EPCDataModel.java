// Stands in for the tag record of the LP006 handheld's ThingMagic-type UHF module SDK.
package com.pda.uhfm;

public class EPCDataModel {

	public byte[] EPC;
	// signal strength is not modelled and stays 0
	public int RSSI;
}
