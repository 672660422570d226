/*
 * Receives a module's events: action changes, each tag read with its RSSI and phase, and the
 * outcome of a tag access.
 */
package com.ellevio.lib.dev.rfid.module.event;

import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

public interface IModuleEventListener {

	void onActionChanged(ActionState state);

	void onReadTag(String epc, int rssi, int phase);

	void onAccessResult(ResultCode result, ActionState action, String epc, String data, int rssi, int phase);
}
