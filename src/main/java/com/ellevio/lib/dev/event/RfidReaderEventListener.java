/*
 * Callbacks for an ATRfidReader: connection state, each tag read, the outcome of an access
 * operation, and action changes. Each call passes the reader, so one listener can serve several
 * readers.
 */
package com.ellevio.lib.dev.event;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

public interface RfidReaderEventListener {

	void onReaderStateChanged(ATRfidReader reader, ConnectionState state);

	void onReaderReadTag(ATRfidReader reader, String tag, float rssi, float phase);

	void onReaderResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data,
			float rssi, float phase);

	void onReaderActionChanged(ATRfidReader reader, ActionState action);
}
