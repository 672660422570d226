package com.ellevio.lib.dev.rfid.device;

import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport of a module protocol: streams, or the serial port itself.
 */
public abstract class Device {

	public abstract InputStream getReader();

	public abstract OutputStream getWriter();

	public abstract JSerialPort getSerialPort();
}
