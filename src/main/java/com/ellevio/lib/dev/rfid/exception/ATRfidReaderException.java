/*
 * Checked exception carrying a ResultCode; its message is the code's string form, or "null" when
 * the code is null.
 */
package com.ellevio.lib.dev.rfid.exception;

import com.ellevio.lib.dev.rfid.type.ResultCode;

public class ATRfidReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ResultCode mCode;

	public ATRfidReaderException(ResultCode code) {
		super(String.valueOf(code));
		mCode = code;
	}

	public ResultCode getCode() {
		return mCode;
	}
}
