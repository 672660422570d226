/*
 * Three select flag choices: All, Deassert or Assert.
 */
package com.ellevio.lib.dev.rfid.type;

public enum SelectFlagType {
	All,
	Deassert,
	Assert
}
