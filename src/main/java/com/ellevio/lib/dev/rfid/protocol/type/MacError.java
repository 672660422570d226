package com.ellevio.lib.dev.rfid.protocol.type;

/**
 * Result of a synchronous MAC command (ModuleATX00S1.SyncMacCommand); no code names a value yet.
 */
public enum MacError {
}
