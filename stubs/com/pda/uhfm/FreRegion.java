// Stands in for the frequency regions of the LP006 handheld's ThingMagic-type UHF module SDK.
package com.pda.uhfm;

public enum FreRegion {
	TMR_REGION_Australia
}
