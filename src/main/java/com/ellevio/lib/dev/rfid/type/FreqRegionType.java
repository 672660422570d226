/*
 * Two frequency region choices: Normal or Japan.
 */
package com.ellevio.lib.dev.rfid.type;

public enum FreqRegionType {
	Normal,
	Japan
}
