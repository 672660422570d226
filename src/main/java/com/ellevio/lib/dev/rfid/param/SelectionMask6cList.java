/*
 * Names an ArrayList of Select mask items; it adds no behaviour.
 */
package com.ellevio.lib.dev.rfid.param;

import java.util.ArrayList;

public class SelectionMask6cList extends ArrayList<SelectionMask6cItem> {

	private static final long serialVersionUID = 1L;
}
