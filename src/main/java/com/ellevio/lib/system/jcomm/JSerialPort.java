package com.ellevio.lib.system.jcomm;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps one serial device node opened through native code, holding at most one open descriptor per
 * instance between connect() and disconnect().
 */
public class JSerialPort {

	/** Debugging Flag */
	private static final boolean DEBUG = false;
	
	/** Debugging TAG */
	private static final String TAG = JSerialPort.class.getSimpleName();
	
	/** Library Version */
	private static final String VERSION = "1.17.2017011200";

	/** System property prefix: "ellevio.serial./dev/ttyS1=/tmp/pty" opens /tmp/pty for /dev/ttyS1 */
	public static final String PORT_PROPERTY = "ellevio.serial.";
	
	/** File Descriptor of Serial Port */	
	private FileDescriptor mFileDescriptor;

	/** Native Context of Serial Port */
	@SuppressWarnings("unused")
	private int mNativeContext;
	
	/** Serial Port Name */
	private final String mPortName;

	/** Baudrate */
	private final int mBaudrate;

	/** Connection State */
	private boolean mIsConnected;
	
	//------------------------------------------------------------------------------------------
	// native method define
	//------------------------------------------------------------------------------------------
    private static native FileDescriptor nativeOpen(String devName, int baudrate);
    private static native void nativeClose(FileDescriptor fd);
    private static native void nativeFlush(FileDescriptor fd);
	private static native int nativeReadDirect(FileDescriptor fd, ByteBuffer dst, int length) throws IOException;
	private static native int nativeReadDirectOffset(FileDescriptor fd, ByteBuffer dst, int offset, int length) throws IOException;
	private static native int nativeReadArray(FileDescriptor fd, byte[] dst, int length) throws IOException;
	private static native int nativeReadArrayOffset(FileDescriptor fd, byte[] dst, int offset, int length) throws IOException;
	private static native void nativeWriteDirect(FileDescriptor fd, ByteBuffer src, int offset, int length) throws IOException;
	private static native void nativeWriteArray(FileDescriptor fd, byte[] src, int offset, int length) throws IOException;
	private static native void nativeSendBreak(FileDescriptor fd);
	private static native int nativeAvailableData(FileDescriptor fd);
	
	//------------------------------------------------------------------------------------------
	// Static Initialization Section
	//------------------------------------------------------------------------------------------
	
	static {
		try {
			// A load failure is only logged, so the class still initializes and the first native
			// call then throws UnsatisfiedLinkError.
			System.loadLibrary("jserialport");		
		}
		catch (UnsatisfiedLinkError e) {
			ATLog.e(TAG, "ERROR. Could not load library : %s", e.getMessage());
		}
	}
	
	//------------------------------------------------------------------------------------------
	// Creation Section
	//------------------------------------------------------------------------------------------
	
	/**
	 * Create JSerialPort Instance
	 * @param name	Path of the serial port device.
	 * @param baudrate Baudrate of Serial Port. (Ex. 9600)
	 */
	public JSerialPort(String name, int baudrate) {
		mPortName = System.getProperty(PORT_PROPERTY + name, name);
		mBaudrate = baudrate;
		mIsConnected = false;
	}

	/**
	 * Connects to serial port.
	 * @return Connection Result.
	 */
	public boolean connect() {
		File port = new File(mPortName);
		// When this process cannot both read and write the device node, a root shell is asked to
		// chmod it to 666. A node that is already accessible skips this step entirely.
		if (!port.canRead() || !port.canWrite()) {
		    Process process = null;
		    try {
		        process = Runtime.getRuntime().exec("su");
		        // The trailing "exit" ends the shell so that waitFor() below returns instead of
		        // blocking.
		        String cmd = "chmod 666 " + port.getAbsolutePath() + "\n" + "exit\n";
		        process.getOutputStream().write(cmd.getBytes());
		        process.getOutputStream().flush();
		        // Success needs both a zero exit code from the shell and a node that is now
		        // readable and writable. A zero exit alone is not trusted.
		        if (process.waitFor() != 0 || !port.canRead() || !port.canWrite()) {
                    ATLog.e(TAG, "ERROR. connect() - Failed to obtain permission for serial port [[%s], %d]", 
                        mPortName, mBaudrate);
		            return false;
		        }
		    } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. connect() - Failed to obtain permission for serial port [[%s], %d]", 
                    mPortName, mBaudrate);
		        return false;
		    } finally {
		        if (process != null) process.destroy();
		    }
		}
		
		try {
			mFileDescriptor = nativeOpen(port.getAbsolutePath(), mBaudrate);
			ATLog.i(TAG, "INFO. connect()");
		}
		catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. connect() - Failed to open serial port [[%s], %d]", 
            	mPortName, mBaudrate);
			return false;
		}
		
		// This is reached only when nativeOpen did not throw, so a failed open leaves the
		// connection state unchanged.
		mIsConnected = true;
		return true;
	}	

	/**
	 * Flush serial port
	 */
	public void flush() {
		if (mFileDescriptor != null) {
			nativeFlush(mFileDescriptor);
		}
	}

	/** 
	 * Disconnects from serial port.
	 */
	public void disconnect() {
		// Pending data is flushed before the descriptor is closed. Once the descriptor is cleared,
		// repeated calls do nothing.
		if (mFileDescriptor != null) {
			nativeFlush(mFileDescriptor);
			nativeClose(mFileDescriptor);
			mFileDescriptor = null;
			mIsConnected = false;
		}
	}

	/**
	 * Determines if serial port has been connected
	 * @return true if serial port has been connected, otherwise false.
	 */
    public boolean isConnected() {
    	return mIsConnected;
    }

    /**
     * Determines if serial port is available
     * @return true if port is available, otherwise false.
     */
    public boolean isAvailable() {
        // A null name or a zero baudrate is rejected before the file system or the shell is
        // touched.
        if (mPortName == null || mBaudrate == 0) {
            ATLog.e(TAG, "ERROR. isAvailable() - Failed to invalid arguments [[%s], %d]",
                    (mPortName == null) ? "null" : mPortName, mBaudrate);
            return false;
        }

        File port = new File(mPortName);
        if (!port.canRead() || !port.canWrite()) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("su");
                String cmd = "chmod 666 " + port.getAbsolutePath() + "\n" + "exit\n";
                process.getOutputStream().write(cmd.getBytes());
                process.getOutputStream().flush();
                if (process.waitFor() != 0 || !port.canRead() || !port.canWrite()) {
                    ATLog.e(TAG, "ERROR. isAvailable() - Failed to obtain permission for serial port [[%s], %d]",
                            mPortName, mBaudrate);
                    return false;
                }
            } catch (Exception e) {
                ATLog.e(TAG, e, "ERROR. isAvailable() - Failed to obtain permission for serial port [[%s], %d]",
                        mPortName, mBaudrate);
                return false;
            }
        }

        // This probe opens its own descriptor and never touches mFileDescriptor or mIsConnected,
        // so it can run whether or not connect() has succeeded.
        FileDescriptor fd = null;
        try {
            fd = nativeOpen(port.getAbsolutePath(), mBaudrate);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. connect() - Failed to open for serial port [[%s], %d]",
                    port.getAbsolutePath(), mBaudrate);
            return false;
        }

        if (fd != null) {
            // The probe descriptor is held open for 50 ms and then closed, so a true result leaves
            // nothing open.
            SysUtil.sleep(50L);
            nativeClose(fd);
            return true;
        }
        else
            return false;
    }

	/**
	 * Gets the name of serial port.
	 * @return Name of serial port.
	 */
	public String getName() {
		return mPortName;
	}
	
	/**
	 * Reads data from the serial port.
	 * @throws IOException
	 */
	public int read(ByteBuffer dst) throws IOException {
        int count;
        if (dst.isDirect()) {
            // The bytes go from the position up to the limit, for example at most 16 from index 4
            // for position 4 and limit 20, and the position moves past them.
            count = nativeReadDirectOffset(mFileDescriptor, dst, dst.position(), dst.remaining());
        } else if (dst.hasArray()) {
            count = nativeReadArrayOffset(mFileDescriptor, dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
        } else {
            // A read-only heap buffer reports no accessible array and also ends up here.
            throw new IllegalArgumentException("buffer is not direct and has no array");
        }
        if (count > 0) dst.position(dst.position() + count);
        return count;
	}
	
	/**
	 * Reads data from the serial port.
	 * @throws IOException
	 */
	public int read(ByteBuffer dst, int length) throws IOException {
        if (dst.isDirect()) {
            return nativeReadDirect(mFileDescriptor, dst, length);
        } else if (dst.hasArray()) {
            return nativeReadArray(mFileDescriptor, dst.array(), length);
        } else {
            throw new IllegalArgumentException("buffer is not direct and has no array");
        }
	}
	
	/**
	 * Reads data from the serial port.
	 * @throws IOException
	 */
	public int read(ByteBuffer dst, int offset, int length) throws IOException {
        // The offset and length go to native code unchanged, and the buffer's own position and
        // limit are not consulted for them.
        if (dst.isDirect()) {
            return nativeReadDirectOffset(mFileDescriptor, dst, offset, length);
        } else if (dst.hasArray()) {
            return nativeReadArrayOffset(mFileDescriptor, dst.array(), offset, length);
        } else {
            throw new IllegalArgumentException("buffer is not direct and has no array");
        }
	}

	/**
	 * Writes data to the serial port.
	 * @throws IOException
	 */
	public void write(ByteBuffer src, int offset, int length) throws IOException {
		// A direct buffer is handed over as is, while a heap buffer passes its whole backing array
		// with the caller's offset.
		if (src.isDirect()) {
			nativeWriteDirect(mFileDescriptor, src, offset, length);
		}
		else if (src.hasArray()) {
			nativeWriteArray(mFileDescriptor, src.array(), offset, length);
		}
		else {
			throw new IllegalArgumentException("buffer is not direct and has no array");
		}
	}

	/**
	 * Sends Break Signal
	 */
	public void sendBreak() {
		nativeSendBreak(mFileDescriptor);
	}

	/**
	 * Gets count of available data on serial port.
	 */
	public int available() {
		return nativeAvailableData(mFileDescriptor);
	}
	
	/**
	 * Gets the library version
	 * @return Library Version.
	 */
	public static String getVersion() {
		return VERSION;
	}
}
