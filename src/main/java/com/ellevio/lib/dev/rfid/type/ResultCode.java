/*
 * Outcomes a reader operation can report, from NoError through module, tag-access and password
 * failures; no numeric codes are attached.
 */
package com.ellevio.lib.dev.rfid.type;

public enum ResultCode {
	NoError,
	Busy,
	InvalidInstance,
	NotSupported,
	OperationFailed,
	InvalidParameter,
	InOperation,
	InvalidResponse,
	Timeout,
	InsufficientPower,
	MemoryOverrun,
	MemoryLocked,
	NonSpecificError,
	OtherError,
	Undefined,
	HandleMismatch,
	CRCError,
	NoTagReply,
	InvalidPassword,
	ZeroKillPassword,
	OutOfRetries,
	CommandFormatError,
	ReadCountInvalid,
	TagLost
}
