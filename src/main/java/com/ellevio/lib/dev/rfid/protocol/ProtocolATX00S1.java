/*
 * Drives an RFID reader over a serial port. Requests go out as 8-byte register or control packets,
 * and replies come back as header-plus-body packets. The synchronous methods (MAC register access,
 * OEM reads and writes, commands, resets, serial number) write a request and read the replies on
 * the calling thread until a command-end packet or a fixed-format reply arrives. For streamed
 * commands, beginCommand starts a parse thread, which starts a receive thread; the receive thread
 * frames packets into a PacketQueue, and the parse thread pops them and calls the
 * IProtocolEventListener set by start. init must supply the port first, and pause and resume
 * requests throttle the reader when the queue or the port input grows.
 */
package com.ellevio.lib.dev.rfid.protocol;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.PacketChecker;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.PacketQueue;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketOemCfgRead;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.HostPacketType;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.jcomm.JSerialPort;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One instance serves one Device; its flags and mHeader are plain fields shared by the caller's
 * thread and the two worker threads that beginCommand starts.
 */
public class ProtocolATX00S1 {
	private static final String TAG = ProtocolATX00S1.class.getSimpleName();
	
	// ---------------------------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------------------------
	
	private static final int MIN_READ_BUFFER_SIZE = 1024;
	/**
	 * Upper bound paired with MIN_READ_BUFFER_SIZE, in bytes waiting at the port: the receive
	 * thread sends a pause above 2048 and, once paused, resumes below 1024, so it does not toggle
	 * around a single level.
	 */
	private static final int MAX_READ_BUFFER_SIZE = 2048;
	
	/**
	 * Counts of packets in mQueue: the receive thread pauses the reader above 100 queued packets
	 * and resumes only after the parse thread drains below 40; for example 101 pauses, 60 stays
	 * paused, 39 resumes.
	 */
	private static final int MIN_QUEUE_SIZE = 40;
	private static final int MAX_QUEUE_SIZE = 100;
	
	/**
	 * Also the size of every outgoing request this class builds.
	 */
	private static final int HEADER_PACKET_LEN = 8;		// Packet Header의 길이
	/**
	 * receiveData counts this from the moment it is called, so a whole header must arrive within 5
	 * s.
	 */
	private static final int TIMEOUT_HEADER = 5000;		// Packet을 받기전 Default Timeout
	private static final int TIMEOUT_PACKET = 1000;		// Packet Header에 따라 데이터를 받아야 하는 Timeout
    /**
     * Chunk size used when the receive thread's endCommand drains the port.
     */
    private static final int MAX_PACK_SIZE = 256;         // Packet Size
	/**
	 * Buffer for the serial-number reply; the descriptor length read from it is a signed byte, so
	 * only lengths 1 to 127 are used.
	 */
	private static final int MAX_SERIAL_NO_BUFFER = 255;
	
	/**
	 * First byte of the control request that reads, used only by getSerialNo.
	 */
	private static final byte REQ_CMD_READ = (byte)(0xC0);
    /**
     * First field of a MAC register request: the read value asks for a register's contents, the
     * write value sets them.
     */
    private static final short HOST_REG_REQ_ACCESS_READ = 0x0000;
    private static final short HOST_REG_REQ_ACCESS_WRITE = 0x0001;
    
    // PACKET 구분자 
    private static final int PACK_UNIT = 4;
    /**
     * Log levels passed to GlobalData.isLog; DEV_LEVEL gates the hex dump of every byte sent in
     * writeData and received in receiveData.
     */
    private static final int LEVEL = 3;
    private static final int DEV_LEVEL = 4;	 
    private static final int MIN_BYTES = 8;
    
    // 현재 Process Packet정보
    private static final short RFID_PACKET_TYPE_COMMAND_END = 1;
    
	// Command
	private static final byte REQ_CMD_WRITE = 0x40;

	// ---------------------------------------------------------------------------
	// CONSTANTS - Request Packet Type
	// ---------------------------------------------------------------------------
	private static final byte REQ_CANCEL = 0x01;
	/**
	 * The second byte of a control request selects the operation; the first byte is REQ_CMD_WRITE
	 * for all of them except REQ_GET_SERIAL_NO, which goes with REQ_CMD_READ.
	 */
	private static final byte REQ_SOFT_RESET = 0x02;
	private static final byte REQ_ABORT = 0x03;
	private static final byte REQ_PAUSE = 0x04;
	private static final byte REQ_RESUME = 0x05;
	private static final byte REQ_GET_SERIAL_NO = 0x06;
	private static final byte REQ_HARD_RESET = 0x07;
	
	// ---------------------------------------------------------------------------
	// CONSTANTS - Response Result Code
	// ---------------------------------------------------------------------------
	private static final byte RES_SUCCESS = (byte)(0xBF);
	
	/**
	 * Check bytes for the reset and abort replies: bytes 2 and 4 must be RES_SUCCESS and bytes 3,
	 * 5 and 7 the matching check value, which leaves byte 6 as the result.
	 */
	private static final byte SOFTRESET_RES_CHECK = (byte)(0xFD);
	private static final byte ABORT_RES_CHECK = (byte)(0xFC);
	private static final byte HARDRESET_RES_CHECK = (byte)(0xF8);
	
	/**
	 * Type byte searched for in the serial-number reply; the byte just before it holds the
	 * descriptor's length.
	 */
	private static final byte STRING_DESCRIPTOR = 0x03;
	// ---------------------------------------------------------------------------
	// FIELDS
	// ---------------------------------------------------------------------------

    // Library Member
    private Device mDevice;
	/**
	 * Set only by init from the Device; while it is null, writes are skipped and reads wait out
	 * their timeout.
	 */
	private JSerialPort m_SerialPort;
	
	/**
	 * Created and started by the parse thread rather than by beginCommand, and joined by the parse
	 * thread when it ends.
	 */
	private Thread mRecvThread;
	/**
	 * Loop flag of the receive thread; the thread sets it as it starts, and it drops on a
	 * command-end packet, on the thread's own endCommand, or when stop() or the parse thread
	 * clears it.
	 */
	private boolean mIsAliveRecv;
	
	private Thread mParseThread;
	/**
	 * Loop flag of the parse thread; cleared when the parse thread handles command end, or by
	 * stop().
	 */
	private boolean mIsAliveParse;
	
	/**
	 * Keeps public endCommand from sending a second cancel; readMemory6cEx also raises it on
	 * command begin and clears it on command end.
	 */
	private boolean mIsEndprocess;
	
	/**
	 * Receives parsed packets; set by start and cleared by stop after the parse thread has ended.
	 */
	private IProtocolEventListener mListener;
	
	// State
	private boolean mIsPaused;
	/**
	 * Raised by sendCancel and sendDummy; afterwards the receive thread enqueues only command-end
	 * packets and stops sending pause requests. Cleared by start, init and beginCommand.
	 */
	private boolean mIsCanceled;
	/**
	 * Set when the parse thread handles command end; cleared by start.
	 */
	private boolean mIsEndInventory;
	/**
	 * mIsReadSensor through mIsCompleteStopSensorTag coordinate readMemory6cEx with
	 * startReadMemory6cEx, stopReadMemory6cEx and isStopReadMemory6cExDone, which can be called
	 * from another thread while the read loop runs.
	 */
	private boolean mIsReadSensor;
	private boolean mIsStartSensorTag;
	private boolean mIsStopSensorTag;
	private boolean mIsCompleteStopSensorTag;
	
	/**
	 * Its results steer framing: a negative checkHeader result rejects a header, otherwise it is
	 * the body length in 4-byte units, and checkFirstHeader gives the offset where a header starts
	 * in misaligned input.
	 */
	private PacketChecker mPackChecker;	
	/**
	 * Hand-off point: the receive thread pushes packets in and the parse thread pops them.
	 */
	private PacketQueue mQueue;
	
	/**
	 * One 8-byte header buffer written by every packet-reading method and by the receive thread;
	 * the flags byte mHeader[1] is passed by value to each packet constructor before the next read
	 * overwrites it.
	 */
	private byte[] mHeader;
	

	// ---------------------------------------------------------------------------
	// CONSTRUCTOR
	// ---------------------------------------------------------------------------
	
	public ProtocolATX00S1(Device device) {
		// Only stores the device; the serial port is fetched later by init, so no I/O is possible
		// until then.
		mDevice = device;
		m_SerialPort = null;
		
		mRecvThread = null;
		mIsAliveRecv = false;
		
		mParseThread = null;
		mIsAliveParse = false;		
		
		mIsEndprocess = false;
		
		mListener = null;
		
		// State
		mIsPaused = false;
		mIsCanceled = false;		
		mIsEndInventory = false;
		mIsReadSensor = false;
		mIsStartSensorTag = false;
		mIsStopSensorTag = false;
		mIsCompleteStopSensorTag = false;
		
		mPackChecker = new PacketChecker();
		mQueue = new PacketQueue();
		mHeader = new byte[HEADER_PACKET_LEN];
	}
	
	// ---------------------------------------------------------------------------
	// PUBLIC INTERFACE METHOD
	// ---------------------------------------------------------------------------

	public void start(IProtocolEventListener listener) {
		// Starts no thread, since beginCommand does that; the listener set here is used by the
		// parse thread and by readMemory6cEx.
		mListener = listener;
		
		mIsPaused = false;
		mIsCanceled = false;
		mIsEndInventory = false;
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. start()");
		}
	}
	
	public void stop() {
		// Parse Thread가 종료되지 않으면 이미 수행된 상태이므로 Return
		if(mParseThread == null) {
			return;
		}
		
		// Clearing this lets the parse loop exit after its current packet or 100 ms idle sleep,
		// and it then joins the receive thread.
		mIsAliveParse = false;
		// the parse thread joins the receive thread, which a running command keeps alive
		mIsAliveRecv = false;
		try {
			// Blocks until the parse thread has also joined the receive thread.
			mParseThread.join();
		} catch (InterruptedException e) {
			ATLog.e(TAG, "ERROR. stop() - Failed to wait for stop parse thread", e);
		}
		mParseThread = null;
		// Cleared after the join, when the parse thread has finished its last callback.
		mListener = null;
	
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. stop()");
		}
	}
	
	public void init() {
		// Device Setup
        m_SerialPort = mDevice.getSerialPort();
		// Must run before any request, since every read and write goes through the port fetched
		// just above.
		mIsPaused = false;
		mIsCanceled = false;		
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. init()");
		}
	}
	
	public void beginCommand(MacCommand command) {
		
		// State
		mIsPaused = false;
		mIsCanceled = false;
		// Both loop flags are cleared here and set again by the threads themselves as they start.
		mIsAliveRecv = false;
		mIsAliveParse = false;
		
		mIsEndprocess = false;
		
	
		// Clear
		if(m_SerialPort != null) {
			// Flushing the port and clearing the queue keep bytes and packets left over from an
			// earlier command out of this one's stream.
			m_SerialPort.flush();
		}
		
		mQueue.clear();
		
		// Start Parse Thread
		mParseThread = new Thread(mParseProc);
		// The parse thread starts the receive thread itself, and the command is written right
		// after, without waiting for either thread to run.
		mParseThread.start();
		
		// Request RFID Command
		writeMacRegister(MacRegister.HST_CMD, command.getValue());
		
		
		ATLog.i(TAG, "INFO. beginCommand(%s)", command);
	}
	
	public void endCommand() {
		// Thread가 Alive 가 아니면 명령이 이미 수행되지 않았으므로 Return
		if(mRecvThread == null && mParseThread == null)
			return;
	
		ATLog.i(TAG, "INFO. $endCommand - mIsEndprocess(%s)",mIsEndprocess);
		// A second call does nothing once mIsEndprocess is set; readMemory6cEx raising it on
		// command begin also makes this skip the cancel while such a read runs.
		if(!mIsEndprocess)
		{
			mIsEndprocess = true;
			// After the cancel the receive thread still enqueues the reader's command-end packet,
			// and handling it ends the parse thread, so the join below waits for that packet.
			sendCancel();
		
			if(mParseThread != null) {
				if(mParseThread.isAlive())
				{
					try {
						// Blocks the caller until the parse thread has handled command end and
						// joined the receive thread; the field is cleared only if the thread was
						// still alive here.
						mParseThread.join();
					} catch (InterruptedException e) {
						ATLog.e(TAG, "ERROR. endCommand() - Failed to wait for stop parse thread", e);
					}
					mParseThread = null;				
				}
			}
			ATLog.i(TAG, "INFO. endCommand()");
		} 
	}
	
	/**
	 * Runs a command on the calling thread without the worker threads, reading packets from the
	 * port until command end and passing them to the listener. Returns false, with the port
	 * flushed, on a header or body timeout, a rejected header or an unknown type. Command begin is
	 * reported once until startReadMemory6cEx resets it, and command end only after
	 * stopReadMemory6cEx, which then marks the stop done.
	 */
	public boolean readMemory6cEx(MacCommand command) {

		HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
		int index;		
		
		// PACKET / HEADER / BODY
		try {
			Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte)0);
		} catch(Exception ex) {
			ATLog.e(TAG, ex, "ERROR. readMemory6cEx(0x%08X) - Failed to initialize header buffer", command.getValue());
		}
        byte[] body = null;		
		int bodyLen = 0;
		short header = 0; 
		short packetType = 0;
		// Request RFID Command
		writeMacRegister(MacRegister.HST_CMD, command.getValue());
		
		// Loop
		mIsReadSensor = true;
		boolean loop = true;
		// mIsReadSensor is set just above, so apart from the error returns only command end or
		// startReadMemory6cEx clearing it from another thread ends the loop.
		while(mIsReadSensor && loop) {
			// Get Header
			index = receiveData(mHeader, TIMEOUT_HEADER);
			if(index != HEADER_PACKET_LEN) {
				ATLog.e(TAG, "ERROR. readMemory6cEx(0x%08X) - Failed to receive header timeout", command.getValue());
				
				// Reset
				resetBuffer();
				return false;
			}
			
			// Check Header
			header = mPackChecker.checkHeader(mHeader);
			if(header < 0) {
				ATLog.e(TAG, "ERROR. readMemory6cEx(0x%08X) - Failed to invalidate header [%d]", command.getValue(), header);
				
				// Reset
				resetBuffer();
				return false;
			}
			
			// Convert Packet Flags
			try {
				// Bytes 2 and 3 of the header hold the packet type; a value valueOf does not know
				// throws and fails the read.
				packetType = BitConvert.toShort(mHeader, 2);
				type = HostPacketType.valueOf(packetType);
				
				
			} catch (Exception ex) {
				ATLog.e(TAG, ex, "ERROR. readMemory6cEx(0x%08X) - Failed to invalid reader at packet body", command.getValue());
				// Reset
				resetBuffer();
				return false;
			}
            				
			// Body
			bodyLen = header * PACK_UNIT;
			if(bodyLen > 0) {
				body = new byte[bodyLen]; 
				index = receiveData(body, bodyLen, TIMEOUT_PACKET);
				if(index != bodyLen) {
					ATLog.e(TAG, "ERROR. readMemory6cEx(0x%08X) - Failed to receive packet body timeout", command.getValue());
					
					// Reset
					resetBuffer();
					return false;
				}
			}
			
			// Process Packet
			switch(type) {
				case RFID_PACKET_TYPE_COMMAND_BEGIN:
                    try {
                        // Convert Packet
                        RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], body);
                        
                        if(GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
                        }
                        
                        // Call Listener
                        if(!mIsStartSensorTag) {
                        	mListener.onCommandBegin(packet);
                        	mIsStartSensorTag = true;
                        }
                        // Raised so that public endCommand does not send a cancel while this read
                        // is in progress.
                        mIsEndprocess = true;
                        
                    } catch (Exception e) {
                        ATLog.e(TAG, e, "ERROR. readMemory6cEx(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
                    }	
				break;
				
				case RFID_PACKET_TYPE_COMMAND_END:
                    try {
	                    // Convert Packet
	                    RfidPacketCommandEnd packet = new RfidPacketCommandEnd(body);
	                    
	                    if(GlobalData.isLog(LEVEL)) {
	                        ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
	                    }
	                    
	                    // Call Listener
	                    if(mIsStopSensorTag) {
	                    	mListener.onCommandEnd(packet);
	                    	
	                    	mIsStopSensorTag = false;
	                    	mIsCompleteStopSensorTag = true;
	                    	
	                    	// Reset
	        				resetBuffer();
	                    }  
	                    
                    } catch (Exception ex) {
                        ATLog.e(TAG, ex, "ERROR. readMemory6cEx(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
                    }
                    
                    // Any command-end packet ends this call, whether or not it was reported.
                    mIsEndprocess = false;
                    loop = false;
					break;
				
				case RFID_PACKET_TYPE_18K6C_INVENTORY:
			
                    try {
                        // Convert Packet
                        RfidPacketInventory packet = new RfidPacketInventory(mHeader[1], body);
                        
                        if(GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s] [%s]", command.getValue(), mHeader[1], packet);
                        }
                        
                        // Call Listener
                        mListener.onInventory(packet);
                        
                    } catch (Exception ex) {
                        ATLog.e(TAG, ex, "ERROR. readMemory6cEx(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
                    }
				break;
				
				case RFID_PACKET_TYPE_18K6C_TAG_ACCESS:
				
                    try {
                        // Convert Packet
                        RfidPacketTagAccess packet = new RfidPacketTagAccess(mHeader[1], body);
                        
                        if(GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s] [%s]", command.getValue(), mHeader[1], packet);
                        }
                        
                        // Call Listener
                        if(packet.getBackscatterErrorCode() != 0 || packet.getMacAccessErrorCode() != 0 ) {
                        	ATLog.e(TAG, "ERROR. readMemory6cEx()- Failed to get tag access [x%x , x%x]",
                                				packet.getBackscatterErrorCode(), packet.getMacAccessErrorCode());
                        	
                        	if(!writeCommand(MacCommand.CMD_CLRERR)) 
                        		ATLog.e(TAG, "ERROR. readMemory6cEx()- Failed to set clear error !!");
                        	
                        } else {
                        	mListener.onTagAccess(packet);
                        }
                        
                    } catch (Exception ex) {
                        ATLog.e(TAG, ex, "ERROR. readMemory6cEx(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
                    }					
				break;
			
				default:
					// Other packet types are only logged.
					if(body != null) {
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s] [%s]", command.getValue(), type, HexUtil.dump(body));
						} else if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readMemory6cEx(0x%08X) - [%s]", command.getValue(), type);
						}
					}
				break;
			};
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readMemory6cEx(0x%08X)", command.getValue());
		}
		
		return true;
	}
	
	/**
	 * Same framing as readMemory6cEx, without listener calls. Returns the data of the last
	 * error-free tag-access packet seen before command end, "" if none came, or null after
	 * flushing the port on a timeout, rejected header or unknown type.
	 */
	public String readMemory6cSync(MacCommand command) {

		HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
        
		int index;		
		
		// PACKET / HEADER / BODY
		try {
            Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte)0);
		} catch(Exception ex) {
			ATLog.e(TAG, ex, "ERROR. readMemory6cSync(0x%08X) - Failed to initialize header buffer", command.getValue());
		}
        byte[] body = null;		
		int bodyLen = 0;
		short header = 0;
		short packetType = 0;
		// Request RFID Command
		writeMacRegister(MacRegister.HST_CMD, command.getValue());
		
		// Loop
		mIsReadSensor = true;
		String rtn = "";
		boolean loop = true;
		while(mIsReadSensor && loop) {
			// Get Header
			index = receiveData(mHeader, TIMEOUT_HEADER);
			if(index != HEADER_PACKET_LEN) {
				ATLog.e(TAG, "ERROR. readMemory6cSync(0x%08X) - Failed to receive header timeout", command.getValue());
				
				// Reset
				resetBuffer();
				return null;
			}
			
			// Check Header
			header = mPackChecker.checkHeader(mHeader);
			if(header < 0) {
				ATLog.e(TAG, "ERROR. readMemory6cSync(0x%08X) - Failed to invalidate header [%d]", command.getValue(), header);
				
				// Reset
				resetBuffer();
				return null;
			}
			
			// Convert Packet Flags
			try {
				packetType = BitConvert.toShort(mHeader, 2);
				type = HostPacketType.valueOf(packetType);
				
			} catch (Exception ex) {
				ATLog.e(TAG, ex, "ERROR. readMemory6cSync(0x%08X) - Failed to invalid reader at packet body", command.getValue());
				// Reset
				resetBuffer();
				return null;
			}
            				
			// Body
			bodyLen = header * PACK_UNIT;
			if(bodyLen > 0) {
				body = new byte[bodyLen]; 
				index = receiveData(body, bodyLen, TIMEOUT_PACKET);
				if(index != bodyLen) {
					ATLog.e(TAG, "ERROR. readMemory6cSync(0x%08X) - Failed to receive packet body timeout", command.getValue());
					
					// Reset
					resetBuffer();
					return null;
				}
			}
			
			// Process Packet
			switch(type) {
				case RFID_PACKET_TYPE_COMMAND_BEGIN:
					try {
						RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], body);
						  
						if( GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
						}
					} catch (Exception e) {
						   ATLog.e(TAG, e, "ERROR. readMemory6cSync(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
						}	
					break;
				
				case RFID_PACKET_TYPE_COMMAND_END:
					
					try {
						 // Convert Packet
		                RfidPacketCommandEnd packet = new RfidPacketCommandEnd(body);
		                  
		                if( GlobalData.isLog(LEVEL)) {
		                    ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
		                }
		                  
					} catch (Exception ex) {
						ATLog.e(TAG, ex, "ERROR. readMemory6cSync(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
					}
					
					loop = false;
					break;
			
				case RFID_PACKET_TYPE_18K6C_INVENTORY:
			
					try {
	                  // Convert Packet
	                  RfidPacketInventory packet = new RfidPacketInventory(mHeader[1], body);
	                  
	                  if(GlobalData.isLog(LEVEL)) {
	                      ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", command.getValue(), mHeader[1], packet);
	                  }
	                  
	              } catch (Exception ex) {
	                  ATLog.e(TAG, ex, "ERROR. readMemory6cSync(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
	              }
					break;
				
				case RFID_PACKET_TYPE_18K6C_TAG_ACCESS:
                  try {
                      // Convert Packet
                      RfidPacketTagAccess packet = new RfidPacketTagAccess(mHeader[1], body);
                      
                      if(GlobalData.isLog(LEVEL)) {
                          ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", command.getValue(), mHeader[1], packet);
                      }
                      // return Data
                      if(packet.getBackscatterErrorCode() != 0 || packet.getMacAccessErrorCode() != 0 ) {
                      	ATLog.e(TAG, "ERROR. readMemory6cSync()- Failed to get tag access [x%x , x%x]",
                                  				packet.getBackscatterErrorCode(), packet.getMacAccessErrorCode());
                      	
                      	if(!writeCommand(MacCommand.CMD_CLRERR)) 
                      		ATLog.e(TAG, "ERROR. readMemory6cSync()- Failed to set clear error !!");
                      	
                      } else {
                    	  // A later tag-access packet replaces an earlier one, so the last good
                    	  // read is returned.
                    	  rtn = packet.getData();
                      }
                  
                  } catch (Exception ex) {
                      ATLog.e(TAG, ex, "ERROR. readMemory6cSync(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
                  }					
				
				
				
					break;
				
				default:
					if(body != null) {
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s] [%s]", command.getValue(), type, HexUtil.dump(body));
						} else if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readMemory6cSync(0x%08X) - [%s]", command.getValue(), type);
						}
					}
					break;
			};
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readMemory6cSync(0x%08X) - result[%s]", command.getValue(), rtn);
		}
		
		return rtn;
	}
	
	/**
	 * Resets the stop handshake before a series of readMemory6cEx calls; clearing mIsReadSensor
	 * also ends a running read loop before its next header.
	 */
	public void startReadMemory6cEx() {
		mIsReadSensor = false;
		mIsStartSensorTag = false;
		mIsStopSensorTag = false;
		mIsCompleteStopSensorTag = false;
	}
	
	/**
	 * Asks readMemory6cEx to report the next command end to the listener; nothing is sent to the
	 * reader.
	 */
	public void stopReadMemory6cEx() {
		mIsStopSensorTag = true;
	}

	/**
	 * True once readMemory6cEx has reported command end after stopReadMemory6cEx.
	 */
	public boolean isStopReadMemory6cExDone() {
		return mIsCompleteStopSensorTag;
	}
	
	// ---------------------------------------------------------------------------
	// PUBLIC METHOD - MAC
	// ---------------------------------------------------------------------------
	
	public boolean writeMacRegister(MacRegister reg, int value) {

		// Check paused
		if(mIsPaused) {
			// A pending pause is lifted first, so the reader is resumed before the new request
			// goes out.
			sendResume();
		}
		
		// Convert Packet
		byte[] buff = new byte[HEADER_PACKET_LEN];
		// Request layout: bytes 0-1 access type, 2-3 register address, 4-7 value, in BitConvert's
		// byte order.
		try {
			BitConvert.fromShort(HOST_REG_REQ_ACCESS_WRITE, buff, 0);
			BitConvert.fromShort(reg.getValue(), buff, 2);
			BitConvert.fromInteger(value, buff, 4);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. writeMacRegister(%s, %d) - Failed to convert MAC register packet", reg, value);
			return false;
		}
			
		// Send Data
		if(!writeData(buff)) {
			ATLog.e(TAG, "ERROR. writeMacRegister(%s, %d) - Failed to send MAC register packet", reg, value);
			return false;
		}
		
		// log
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeMacRegister(%s, %d)", reg, value);					
		}

		// Delay after writing
		SysUtil.sleep(1); 
		
		return true;
	}
	
	/**
	 * Sends the same request as writeMacRegister, then reads MAC_ERROR. A nonzero value, including
	 * the -1 that readMacRegister returns on failure, is only logged, and true still means the
	 * request was sent. No 1 ms delay follows the write here.
	 */
	public boolean writeMacRegisterValid(MacRegister reg, int value) {

		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Convert Packet
		byte[] buff = new byte[HEADER_PACKET_LEN];
		try {
			BitConvert.fromShort(HOST_REG_REQ_ACCESS_WRITE, buff, 0);
			BitConvert.fromShort(reg.getValue(), buff, 2);
			BitConvert.fromInteger(value, buff, 4);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. writeMacRegister(%s, %d) - Failed to convert MAC register packet", reg, value);
			return false;
		}
			
		// Send Data
		if(!writeData(buff)) {
			ATLog.e(TAG, "ERROR. writeMacRegister(%s, %d) - Failed to send MAC register packet", reg, value);
			return false;
		}
		
		// Check MAC error
        int macError = readMacRegister(MacRegister.MAC_ERROR);
        if(macError != 0)
        {
         	ATLog.e(TAG, "ERROR. writeMacRegister(%s, %d) - Failed to write mac [x%X]", reg, value, macError);
        }
        
        
		// log
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeMacRegister(%s, %d)", reg, value);					
		}

		return true;
	}	
	
	/**
	 * Sends a read request for reg and waits up to 1 s for an 8-byte reply on the calling thread,
	 * reading the same port the receive thread reads. Returns -1 on a send failure, a short reply,
	 * a non-register header or an address mismatch.
	 */
	public int readMacRegister(MacRegister reg) {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Convert Packet
		byte[] buff = new byte[HEADER_PACKET_LEN];
		try {
			BitConvert.fromShort(HOST_REG_REQ_ACCESS_READ, buff, 0);
			BitConvert.fromShort(reg.getValue(), buff, 2);
			// A read request carries a zero value field.
			BitConvert.fromInteger(0, buff, 4);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. readMacRegister(%s) - Failed to convert request packet", reg);
			return -1;
		}
			
		// Send Data
		if(!writeData(buff)) {
			ATLog.e(TAG, "ERROR. readMacRegister(%s) - Failed to send request packet", reg);
			return -1;
		}
		
		// Receive
		int len = receiveData(buff, TIMEOUT_PACKET);
		if(len != HEADER_PACKET_LEN) {
			ATLog.e(TAG, "ERROR. readMacRegister(%s) - Failed to invalid response packet length", reg);
			return -1;
		}
		
		// Check Header
		if(buff[0] != 0x00 || buff[1] != 0x00) {
			ATLog.e(TAG, "ERROR. readMacRegister(%s) - Failed to response unknown packet", reg);
			return -1;
		}
		
		// Response
		short addr = 0;
		int rsp = 0;
		try {
			addr = BitConvert.toShort(buff, 2);
			rsp = BitConvert.toInteger(buff, 4);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. readMacRegister(%s) - Failed to convert response packet", reg);
			return -1;
		}
		
		// Validation
		if(addr != reg.getValue()) {
			ATLog.e(TAG, "ERROR. readMacRegister(%s) - Failed to miss match response with request", reg);
			return -1;
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readMacRegister(%s) - [%d]", reg, rsp);
		}

		return rsp;
	}

	// ---------------------------------------------------------------------------
	// PUBLIC METHOD - PACKET
	// ---------------------------------------------------------------------------

	public boolean writeOemData(int addr, int data) {
		// Writes one OEM word by setting HST_OEM_ADDR and HST_OEM_DATA, then issuing CMD_WROEM and
		// reading packets on the calling thread until command end. The three register writes are
		// not checked; a timeout, rejected header or unknown type returns false without flushing
		// the port.
		int index;
		boolean loop;
		
		// HST_OEM_ADDR 설정
		writeMacRegister(MacRegister.HST_OEM_ADDR, addr);
		
		// HST_OEM_DATA 설정
		writeMacRegister(MacRegister.HST_OEM_DATA, data);

		// HST_CMD 설정
		writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_WROEM.getValue());
		
		HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
		short header = 0;
		int bodyLen = 0;
		byte[] body = null;
		
		// Loop
		loop = true;
		while(loop) {
			// Get Header
			index = receiveData(mHeader, TIMEOUT_HEADER);
			if(index != HEADER_PACKET_LEN) {
				ATLog.e(TAG, "ERROR. writeOemData(0x%08X, %d) - Failed to receive header timeout", addr, data);
				return false;
			}
			
			// Check Header
			header = mPackChecker.checkHeader(mHeader);
			if(header < 0) {
				ATLog.e(TAG, "ERROR. writeOemData(0x%08X, %d) - Failed to invalidate header [%d]", addr, data, header);
				return false;
			}
			
			// Convert Packet Flags
			try {
				type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
			} catch (Exception ex) {
				ATLog.e(TAG, ex, "ERROR. writeOemData(0x%08X, %d) - Failed to invalid reader at packet body", addr, data);
				return false;
			}
			
			// Body
			bodyLen = header * PACK_UNIT;
			if(bodyLen > 0) {
				body = new byte[bodyLen]; 
				index = receiveData(body, bodyLen, TIMEOUT_PACKET);
				if(index != bodyLen) {
					ATLog.e(TAG, "ERROR. writeOemData(0x%08X, %d) - Failed to receive packet body timeout", addr, data);
					return false;
				}
			}
	
			// Process Packet
			switch(type) {
				case RFID_PACKET_TYPE_COMMAND_BEGIN:
					try {
						RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], body);
						
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", addr, data, type, packet);
						}
					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. writeOemData(0x%08X, %d) - Failed to parsing packet [%s]", addr, data, type);
					}
					// Command begin is only logged, and the loop keeps waiting for command end.
					loop = true;
					break;
					
				case RFID_PACKET_TYPE_COMMAND_END:
					try {
						RfidPacketCommandEnd packet = new RfidPacketCommandEnd(body);
						
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", addr, data, type, packet);
						}
					} catch (Exception ex) {
						ATLog.e(TAG, ex, "ERROR. writeOemData(0x%08X, %d) - Failed to parsing packet [%s]", addr, data, type);
					}
					
					loop = false;
					break;

				default:
					if(body != null) {
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s] [%s]", addr, data, type, HexUtil.dump(body));
						} else if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. writeOemData(0x%08X, %d) - [%s]", addr, data, type);
						}
					}
					break;
			};
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeOemData(0x%08X, x%x)", addr, data);
		}

		return true;
	}
	
	/**
	 * Writes data to consecutive OEM addresses starting at addr, one writeOemData call each, and
	 * stops at the first failure; null fails at once and an empty array succeeds with nothing
	 * sent.
	 */
	public boolean writeOemData(int addr, int[] data) {
		if(data == null) {
			ATLog.e(TAG, "ERROR. writeOemData(0x%08X, [NULL]) - Failed to invalid values", addr);
			return false;
		}
		
		int address = addr;
		for(int index = 0;index < data.length;index++) {
			// Write Oem Data
			if(!writeOemData(address, data[index])) {
				ATLog.e(TAG, "ERROR. writeOemData(0x%08X, [%s]) - Failed to write oem data [%d, 0x%08X, %d]", addr, StringUtil.getIntArray(data), index, address, data[index]);
				return false;
			};
			
			// Increment (address -1 is invalid)
			if(++address == -1) {
				ATLog.e(TAG, "ERROR. writeOemData(0x%08X, [%s]) - Failed to unknown oem address [%d, 0x%08X, %d]", addr, StringUtil.getIntArray(data), index + 1, address, data[index]);
				return false;
			}
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeOemData(0x%08X, [%s])", addr, StringUtil.getIntArray(data));
		}

		return true;
	}
	
	/**
	 * Reads one OEM word: sets HST_OEM_ADDR, issues CMD_RDOEM and reads packets until command end,
	 * taking the value from an OEMCFG_READ packet whose address matches. Returns -1 on a timeout,
	 * rejected header or unknown type, and 0 when command end comes without a matching reply.
	 */
	public int readOemData(int addr) {
		int index;
		boolean loop;
		
		// HST_OEM_ADDR 설정
		writeMacRegister(MacRegister.HST_OEM_ADDR, addr);

		// HST_CMD 설정
		writeMacRegister(MacRegister.HST_CMD, MacCommand.CMD_RDOEM.getValue());
		
		HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
		short header;
		int bodyLen = 0;
		byte[] body = null;
		int rsp = 0;
		
		// Loop
		loop = true;
		while(loop) {
			// Get Header
			index = receiveData(mHeader, TIMEOUT_HEADER);
			if(index != HEADER_PACKET_LEN) {
				ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to receive header timeout", addr);
				return -1;
			}
			
			// Check Header
			header = mPackChecker.checkHeader(mHeader);
			if(header < 0) {
				ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to invalidate header [%d]", addr, header);
				return -1;
			}
			
			// Convert Packet Flags
			try {
				type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
			} catch (Exception ex) {
				ATLog.e(TAG, ex, "ERROR. readOemData(0x%08X) - Failed to invalid reader at packet body", addr);
				return -1;
			}

			// Body
			bodyLen = header * PACK_UNIT;
			if(bodyLen > 0) {
				body = new byte[bodyLen]; 
				index = receiveData(body, bodyLen, TIMEOUT_PACKET);
				if(index != bodyLen) {
					ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to receive packet body timeout", addr);
					return -1;
				}
			}
	
			// Process Packet
			switch(type) {
				case RFID_PACKET_TYPE_COMMAND_BEGIN:
					try {
						RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], body);
						
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", addr, type, packet);
						}
					} catch (Exception e) {
						ATLog.e(TAG, e, "ERROR. readOemData(0x%08X) - Failed to parsing packet [%s]", addr, type);
					}
					loop = true;
					break;
					
				case RFID_PACKET_TYPE_COMMAND_END:
					try {
						RfidPacketCommandEnd packet = new RfidPacketCommandEnd(body);
						
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", addr, type, packet);
						}
					} catch (Exception ex) {
						ATLog.e(TAG, ex, "ERROR. readOemData(0x%08X) - Failed to parsing packet [%s]", addr, type);
					}

					loop = false;
					break;
					
				case RFID_PACKET_TYPE_OEMCFG_READ:
					try {
						RfidPacketOemCfgRead packet = new RfidPacketOemCfgRead(body);
						
						// Validation
						if(packet.getAddress() != addr) {
							ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to unknown response address [%s] [%s]", addr, type, packet);
							loop = true;
							break;
						}
						
						// Response
						rsp = packet.getValue();
						
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", addr, type, packet);
						}
					} catch (Exception ex) {
						ATLog.e(TAG, ex, "ERROR. readOemData(0x%08X) - Failed to parsing packet [%s]", addr, type);
					}
					break;
				
				
				default:
					if(body != null) {
						if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s] [%s]", addr, type, HexUtil.dump(body));
						} else if(GlobalData.isLog(LEVEL)) {
							ATLog.d(TAG, "DEBUG. readOemData(0x%08X) - [%s]", addr, type);
						}
					}
					break;
			};
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", addr, rsp);
		}
		
		return rsp;
	}
	
	/**
	 * Reads cnt consecutive OEM words, one readOemData per address, so each failed read leaves -1
	 * in its slot; slots after an early return stay 0, and a negative cnt throws when the array is
	 * created.
	 */
	public int[] readOemData(int addr, int cnt) {
		int[] buff = new int[cnt];
		
		// Loop
		for (int index = 0; index < cnt; index++) {
			int address = addr + index;
			
			// Read
			buff[index] = readOemData(address);
			
			// Stop at invalid address -1
			if(address == -1) {
				ATLog.e(TAG, "ERROR. readOemData(0x%08X) - Failed to unknown oem address [%d]", addr, index + 1);
				return buff;
			}
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%s]", addr, StringUtil.getIntArray(buff));
		}
		
		return buff;
	}
	
	/**
	 * Writes command to HST_CMD and reads packets on the calling thread until command end. Returns
	 * false on a header or body timeout, a rejected header or an unknown type, without flushing.
	 * readMemory6cEx and readMemory6cSync call it mid-loop to clear tag-access errors.
	 */
	public boolean writeCommand(MacCommand command) {
		int index;
		boolean loop;
		
		// HST_CMD 설정
		writeMacRegister(MacRegister.HST_CMD, command.getValue());

		HostPacketType type = HostPacketType.RFID_PACKET_TYPE_UNKNOWN;
		
		// PACKET / HEADER / BODY
		try {
            Arrays.fill(mHeader, 0, HEADER_PACKET_LEN, (byte)0);
		} catch(Exception ex) {
			ATLog.e(TAG, ex, "ERROR. readSensorSync(0x%08X) - Failed to initialize header buffer", command.getValue());
		}
		byte[] body = null;
		short header;
		int bodyLen = 0;
		
		// Loop
		loop = true;
		while(loop) {
			// Get Header
			index = receiveData(mHeader, TIMEOUT_HEADER);
			if(index != HEADER_PACKET_LEN) {
				ATLog.e(TAG, "ERROR. writeCommand(0x%08X) - Failed to receive header timeout", command.getValue());
				return false;
			}
			
			// Check Header
			header = mPackChecker.checkHeader(mHeader);
			if(header < 0) {
				ATLog.e(TAG, "ERROR. writeCommand(0x%08X) - Failed to invalidate header [%d]", command.getValue(), header);
				return false;
			}
			
			// Convert Packet Flags
			try {
				type = HostPacketType.valueOf(BitConvert.toShort(mHeader, 2));
			} catch (Exception ex) {
				ATLog.e(TAG, ex, "ERROR. writeCommand(0x%08X) - Failed to invalid reader at packet body", command.getValue());
				return false;
			}
			
			// Body
			bodyLen = header * PACK_UNIT;
			if(bodyLen > 0) {
				body = new byte[bodyLen]; 
				index = receiveData(body, bodyLen, TIMEOUT_PACKET);
				if(index != bodyLen) {
					ATLog.e(TAG, "ERROR. writeCommand(0x%08X) - Failed to receive packet body timeout", command.getValue());
					return false;
				}
			}

			// Process Packet
			switch(type) {
			case RFID_PACKET_TYPE_COMMAND_BEGIN:
				try {
					RfidPacketCommandBegin packet = new RfidPacketCommandBegin(mHeader[1], body);
					
					if(GlobalData.isLog(LEVEL)) {
						ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
					}
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. writeCommand(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
				}
				loop = true;
				break;
				
			case RFID_PACKET_TYPE_COMMAND_END:
				try {
					RfidPacketCommandEnd packet = new RfidPacketCommandEnd(body);
					
					if(GlobalData.isLog(LEVEL)) {
						ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", command.getValue(), type, packet);
					}
				} catch (Exception ex) {
					ATLog.e(TAG, ex, "ERROR. writeCommand(0x%08X) - Failed to parsing packet [%s]", command.getValue(), type);
				}
				
				loop = false;
				break;

			default:
				if(body != null) {
					if(GlobalData.isLog(LEVEL)) {
						ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s] [%s]", command.getValue(), type, HexUtil.dump(body));
					} else if(GlobalData.isLog(LEVEL)) {
						ATLog.d(TAG, "DEBUG. writeCommand(0x%08X) - [%s]", command.getValue(), type);
					}
				}
				break;
			};
		}
		
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. writeCommand(0x%08X)", command.getValue());
		}

		return true;
	}
	
	/**
	 * Writes the command and reads nothing, so its replies stay at the port for the next reader.
	 */
	public void sendCommand(MacCommand command) {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// HST_CMD 설정
		writeMacRegister(MacRegister.HST_CMD, command.getValue());

		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. sendCommand(0x%08X)", command.getValue());
		}
	}
	
	/**
	 * Sends a request that is all zero except byte 3 and marks the protocol canceled, so the
	 * receive thread stops enqueuing anything but command end. No reply is read.
	 */
	public void sendDummy() {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Set
		mIsCanceled = true;
		
		byte[] pack = new byte[HEADER_PACKET_LEN]; 
		pack[3] = 0x18;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendDummy() - Failed to send request cancel packet");
			return;
		}
			
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. sendDummy()");
		}
	}
	
	/**
	 * Marks the protocol canceled before sending, so the receive thread filters packets from then
	 * on, and sends the cancel control request without reading a reply; the reader's command end
	 * still passes the filter and ends the worker threads.
	 */
	public void sendCancel() {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Set
		mIsCanceled = true;
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_CANCEL;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendCancel() - Failed to send request cancel packet");
			return;
		}
			
		ATLog.i(TAG, "INFO. sendCancel()");
	}
	
	/**
	 * Sends the abort control request and checks the 8-byte reply, read into the same buffer,
	 * against the echoed request and the check bytes; returns true only when byte 6 is
	 * RES_SUCCESS.
	 */
	public boolean sendAbort() {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_ABORT;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendAbort() - Failed to send request abort packet");
			return false;
		}
	
		// A reply shorter than 8 bytes within 1 s fails the call.
		if(receiveData(pack, TIMEOUT_PACKET) != HEADER_PACKET_LEN) {
			ATLog.e(TAG, "ERROR. sendAbort() - Failed to invalid response size");
			return false;
		}
		
		// Check Header buffer[0] = REQ_CMD_WRITE, buffer[1] =  REQ_ABORT
		if(!(pack[0] == REQ_CMD_WRITE &&  pack[1] == REQ_ABORT)) {
			ATLog.e(TAG, "ERROR. sendAbort() - Failed to invalid response format");
			return false;
		}
		
		// Check response result
		if(!(pack[ 2] == RES_SUCCESS &&  pack[ 3] == ABORT_RES_CHECK &&
			 pack[ 4] == RES_SUCCESS &&  pack[ 5] == ABORT_RES_CHECK && pack[ 7] == ABORT_RES_CHECK  
			)) {
			ATLog.e(TAG, "ERROR. sendAbort() - Failed to invalid response format");
			return false;
		}
		
		boolean rtn = pack[6] == RES_SUCCESS ? true : false;
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. sendAbort() - [%s]", rtn);
		}
		
		return rtn;
	}
	
	
	/**
	 * Same request and reply checks as sendAbort, with REQ_SOFT_RESET; once the reply format
	 * passes it returns true, and byte 6 only goes to the log.
	 */
	public boolean sendSoftReset() {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_SOFT_RESET;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendSoftReset() - Failed to send request soft reset packet");
			return false;
		}
	
		if(receiveData(pack, TIMEOUT_PACKET) != HEADER_PACKET_LEN) {
			ATLog.e(TAG, "ERROR. sendSoftReset() - Failed to invalid response size");
			return false;
		}
		
		// Check Header buffer[0] = REQ_CMD_WRITE, buffer[1] =  REQ_SOFT_RESET
		if( !(pack[0] == REQ_CMD_WRITE &&  pack[1] == REQ_SOFT_RESET)) {
			ATLog.e(TAG, "ERROR. sendSoftReset() - Failed to invalid response format");
			return false;
		}
		
		// Check response result
		if(!(pack[ 2] == RES_SUCCESS &&  pack[ 3] == SOFTRESET_RES_CHECK &&
			 pack[ 4] == RES_SUCCESS &&  pack[ 5] == SOFTRESET_RES_CHECK && pack[ 7] == SOFTRESET_RES_CHECK  
				)) {
			ATLog.e(TAG, "ERROR. sendSoftReset() - Failed to invalid response format");
			return false;
		}
		
		boolean rtn = pack[6] == RES_SUCCESS ? true : false;
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. sendSoftReset() - [%s]", rtn);
		}
		
		return true;
	}
	
	/**
	 * Same request and reply checks as sendAbort, with REQ_HARD_RESET; once the reply format
	 * passes it returns true, and byte 6 only goes to the log.
	 */
	public boolean sendHardReset() {
		// Check paused
		if(mIsPaused) {
			sendResume();
		}
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_HARD_RESET;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendHardReset() - Failed to send request hard reset packet");
			return false;
		}
	
		if(receiveData(pack, TIMEOUT_PACKET) != HEADER_PACKET_LEN) {
			ATLog.e(TAG, "ERROR. sendHardReset() - Failed to invalid response size");
			return false;
		}
		
		// Check Header buffer[0] = REQ_CMD_WRITE, buffer[1] =  REQ_HARD_RESET
		if(!(pack[0] == REQ_CMD_WRITE  &&  pack[1] == REQ_HARD_RESET)) {
			ATLog.e(TAG, "ERROR. sendHardReset() - Failed to invalid response format");
			return false;
		}
		
		// Check response result
		if(!(pack[ 2] == RES_SUCCESS &&  pack[ 3] == HARDRESET_RES_CHECK  &&
		pack[ 4] == RES_SUCCESS &&  pack[ 5] == HARDRESET_RES_CHECK && pack[ 7] == HARDRESET_RES_CHECK	
		)) {
			ATLog.e(TAG, "ERROR. sendHardReset() - Failed to invalid response format");
			return false;
		}
		
		boolean rtn = pack[6] == RES_SUCCESS ? true : false;
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. sendHardReset() - [%s]", rtn);
		}
		
		return true;
	}
	
	// ---------------------------------------------------------------------------
	// PUBLIC METDOD -HOST CONTROL
	// ---------------------------------------------------------------------------
	public void sendPause() {
		if(mIsPaused) {
			return;
		}
		
		mIsPaused = true;
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_PAUSE;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendPause() - Failed to send request pause packet");
			return;
		}
			
		ATLog.i(TAG, "INFO. sendPause()");
	}
	
	/**
	 * Sends a resume request only while paused; the flag is cleared only after a successful write,
	 * so after a failed write the next request method calls this again.
	 */
	public void sendResume() {
		if(!mIsPaused) {
			return;
		}
		
		// Convert Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_WRITE;
		pack[1] = REQ_RESUME;
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. sendResume() - Failed to send request resume packet");
			return;
		}
		
		mIsPaused = false;
			
		ATLog.i(TAG, "INFO. sendResume()");
	}
	
	/**
	 * Sends the serial-number read request and decodes a descriptor from the reply: a length byte,
	 * the STRING_DESCRIPTOR type byte, then UTF-16LE characters. Returns the trimmed text, or ""
	 * when nothing usable arrives.
	 */
	public String getSerialNo() {
		String rtn = "";
		
		// Packet
		byte[] pack = new byte[HEADER_PACKET_LEN];
		pack[0] = REQ_CMD_READ;
		pack[1] = REQ_GET_SERIAL_NO;
		
		byte[] buff = new byte[MAX_SERIAL_NO_BUFFER];
		
		resetBuffer();
		
		// Send Data
		if(!writeData(pack)) {
			ATLog.e(TAG, "ERROR. getSerialNo() - Failed to send request serial number packet");
			return "";
		}
			
		// Recieve
		int size = receiveData(buff, HEADER_PACKET_LEN, TIMEOUT_PACKET);
		if(size >= 2) {
			// Find String Descriptor
			int iType = 0;
			byte itemsiz = 0;
			// Finds the first type byte after index 0 and takes the byte before it as the length;
			// as a signed byte, a length above 127 reads as negative and the reply is ignored.
			for (int index = 0; index < size; index++) {
				if(buff[index] == STRING_DESCRIPTOR  && index > 0) {
					itemsiz = buff[index - 1];
					iType = index;
					break;
				}
			}
		
			// Valid descriptor info
			if(itemsiz > 0) {
				// Re-Receive the rest of the descriptor, which starts at the size byte
				if(size < 2 || size < itemsiz) {
					// Example: with 8 bytes received, the type byte at index 2 and a length of 20,
					// the descriptor spans indices 1-20; 8 - 1 = 7 of its bytes are in, so 13 more
					// are read into buff from index 8.
					int remain = itemsiz - (size - (iType - 1));
					if( receiveData(buff, size, remain, TIMEOUT_PACKET) < remain) {
						ATLog.e(TAG, "ERROR. getSerialNo() - Failed to receive timeout");
						return "";
					}
				}
			
				// Convert
				try {
					// Skips the length and type bytes: in the example the text starts at index 3
					// and runs 18 bytes, nine UTF-16LE characters.
					rtn = new String(buff, iType + 1, itemsiz -2, "utf-16le");
				} catch (UnsupportedEncodingException e) {
					ATLog.e(TAG, e, "ERROR. getSerialNo() - Failed to convert receive serial no");
					
					return "";
				}
				rtn = rtn.trim();
			}
		}
				
		if(GlobalData.isLog(LEVEL)) {
			ATLog.i(TAG, "INFO. getSerialNo() - [%s]", rtn);
		}
		
		return rtn;
	}
	
	// ---------------------------------------------------------------------------
	// PRIVATE METDOD
	// ---------------------------------------------------------------------------
	
	private boolean writeData(byte[] buffer) {
		if(buffer == null) {
			ATLog.e(TAG, "ERROR. writeData() - Failed to invalid send buffer");
			return false;
		}
		
		return writeData(buffer, 0, buffer.length);
	}
	
	/**
	 * Writes count bytes from offset through the port's ByteBuffer write; with no port set nothing
	 * is sent and true is still returned, and only an IOException reports failure.
	 */
	private boolean writeData(byte[] buffer, int offset, int count) {
		if(buffer == null) {
			ATLog.e(TAG, "ERROR. writeData(%d, %d) - Failed to invalid send buffer", offset, count);
			return false;
		}
		
		// Send Data
		try {
			ByteBuffer buff = ByteBuffer.wrap(buffer);
			if( m_SerialPort != null){
				m_SerialPort.write(buff, offset, count);
			}
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. writeData([%s], %d, %d) - Failed to send data", HexUtil.dump(buffer, offset, count), offset, count);
			return false;
		}
			
		if(GlobalData.isLog(DEV_LEVEL)) {
			ATLog.d(TAG, "SEND. [%4d] [%s]", count, HexUtil.dump(buffer, offset, count));
		}
		
		return true;
	}
	
	/**
	 * Calls the port's flush; the failure paths of readMemory6cEx and readMemory6cSync, and
	 * getSerialNo before its request, use it to start from a cleared port.
	 */
	private void resetBuffer() {
		
		if( m_SerialPort != null ){
			m_SerialPort.flush();
		}
	}
	
	/**
	 * Returns the bytes waiting at the port; the receive thread treats a negative value as a
	 * reader failure. Throws NullPointerException before init has set the port.
	 */
	private int getAvailableSize() {
		return m_SerialPort.available();
	}
	
	/**
	 * Reads buffer.length bytes from offset 0; a null buffer returns 0.
	 */
	private int receiveData(byte[] buffer, int timeout) {
		if(buffer == null) {
			ATLog.e(TAG, "ERROR. receiveData(%d) - Failed to invalid receive buffer", timeout);
			return 0;
		}
	
		return receiveData(buffer, 0, buffer.length, timeout);
	}
	
	/**
	 * Reads count bytes into the start of buffer.
	 */
	private int receiveData(byte[] buffer, int count, int timeout) {
	
		return receiveData(buffer, 0, count, timeout);
	}
	
	/**
	 * Polls the port until count bytes have arrived at buffer[offset..] or timeout ms have passed
	 * since entry, sleeping 5 ms whenever a read returns nothing. Returns the number received,
	 * which is less than count after a timeout and 0 for a null buffer or an IOException; with a
	 * null port it just waits out the timeout. Example: a 4-byte body arriving as 1 byte and then
	 * 3 ends with dwRcv at 4.
	 */
	private int receiveData(byte[] buffer, int offset, int count, int timeout) {
		if(buffer == null) {
			ATLog.e(TAG, "ERROR. receiveData(%d, %d, %d) - Failed to invalid receive buffer", offset, count, timeout);
			return 0;
		}
			
		// Variable
		int dwRcv = 0;
		int nRead = 0;
		ByteBuffer byteBuffer = null;
		boolean flag = true;
		
		long timeout_begin = System.currentTimeMillis();
		
		try {
			
			byteBuffer = ByteBuffer.wrap(buffer);
			// clear() sets position 0 and limit to the whole array; each read is placed by an
			// explicit offset instead.
			byteBuffer.clear();
			int lengthToRead = count;
			while (flag) {
				long timeout_current = System.currentTimeMillis();
				// Checked before each read, so a timeout of 0 or less returns 0 without reading.
				if( timeout_begin + timeout <= timeout_current) {
					ATLog.e(TAG, "ERROR. receiveData([%s]) - Failed to timeout", HexUtil.dump(buffer));
					break;
				}
				if( m_SerialPort != null ){
					// Each read goes on after the bytes already received, however few came before.
					nRead = m_SerialPort.read(byteBuffer, offset + dwRcv, lengthToRead);
					if ( nRead > 0) {
						// A single byte where more are expected is logged and counted like any other
						if (nRead < 2 && count > 1) {
							ATLog.d(TAG, "DEBUG. receiveData(%d, %d, %d) - Single byte [0x%02X]", offset, count, timeout, buffer[offset + dwRcv]);
						}
				
						lengthToRead -= nRead;
						dwRcv += nRead;
						
						// Check End
						if (dwRcv >= count)
							break;
					} else {
						SysUtil.sleep(5);
					}
				}
			}
		} catch (IOException e) {
			ATLog.e(TAG, e, "ERROR. receiveData(%d, %d, %d) - Failed to receive data", offset, count, timeout);
			return 0;
		}
		
		if(GlobalData.isLog(DEV_LEVEL)) {
			ATLog.i(TAG, "RECV. [%4d] [%s]", dwRcv, HexUtil.dump(buffer, offset, dwRcv));
		}
		return dwRcv;
	}
	
	// ---------------------------------------------------------------------------
	// CLASS - Parse Thread
	// ---------------------------------------------------------------------------
	
	private Runnable mParseProc = new Runnable() {

		// Body of the parse thread started by beginCommand. It starts the receive thread, pops
		// queued packets, builds packet objects and calls the listener, and after command end
		// joins the receive thread. While the queue is empty it polls every 100 ms.
		@Override
		public void run() {
			mIsAliveParse = true;
			
			if(GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "+++ INFO. $mParseProc.run()");
			}

			// Start Receive Thread
			mRecvThread = new Thread(mRecvProc);
			mRecvThread.start();
			
			// Loop
			while(mIsAliveParse) {
				
				// Check Data
				if(mQueue.size() <= 0) {
					SysUtil.sleep(100);
					continue;
				}
				
				// Dequeue
				PacketQueue.PacketData data = mQueue.popPacket();
				if(data != null) {
					
					// A packet popped while no listener is set is not processed.
					if(mListener == null) {
						SysUtil.sleep(5);
						continue;
					}
					
					// Process
					HostPacketType type = data.getType();
					RfidPacketCommandBegin begin;
					RfidPacketCommandEnd end;
					RfidPacketInventory inventory;
					RfidPacketTagAccess tagAccess;
				
					// Process Packet
					switch(type) {
						case RFID_PACKET_TYPE_COMMAND_BEGIN:
							try {
								begin = new RfidPacketCommandBegin(data.getFlags(), data.getData());
								ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_COMMAND_BEGIN [%s] [%s]", data.getType(), begin);
					
								// Callback
								mListener.onCommandBegin(begin);
								
							} catch (Exception ex) {
								ATLog.e(TAG,ex, "ERROR. $mParseProc.run() - [%s]", data);
							}
							break;
				
						case RFID_PACKET_TYPE_COMMAND_END:
							try {
								end = new RfidPacketCommandEnd(data.getData());
								ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_COMMAND_END [%s] [%s]", data.getType(), end);
								// Callback
								mListener.onCommandEnd(end);
								
							} catch (Exception ex) {
								ATLog.e(TAG, ex, "ERROR. $mParseProc.run() - [%s]", data);
							}

							// Command end stops both loops even if building the packet or the
							// callback threw.
							mIsAliveParse = false;
							mIsAliveRecv = false;
							mIsEndInventory = true;
							break;
				
						case RFID_PACKET_TYPE_18K6C_INVENTORY:
							try {
								inventory = new RfidPacketInventory(data.getFlags(), data.getData());
								if(GlobalData.isLog(LEVEL)) {
									ATLog.d(TAG, "DEBUG. $mParseProc.run() - RFID_PACKET_TYPE_18K6C_INVENTORY[%s] [%s]", data.getType(), inventory);
								}
								
								// Callback
								mListener.onInventory(inventory);
							
							} catch (Exception ex) {
								ATLog.e(TAG, ex, "ERROR. $mParseProc.run() - [%s]", data);
							}
							break;
	
						case RFID_PACKET_TYPE_18K6C_TAG_ACCESS:
							try {
								tagAccess = new RfidPacketTagAccess(data.getFlags(), data.getData());
								if(GlobalData.isLog(LEVEL)) {
									ATLog.d(TAG, "DEBUG. $mParseProc.run() - [%s] [%s]", data.getType(), tagAccess);
								}

								// Callback
								mListener.onTagAccess(tagAccess);
							
							} catch (Exception ex) {
								ATLog.e(TAG, ex, "ERROR. $mParseProc.run() - [%s]", data);
							}							
							break;
				
						default:
							if(GlobalData.isLog(LEVEL)) {
								ATLog.i(TAG, "EVENT. $mParseProc.run() - [%s]", data);
							}
							SysUtil.sleep(5);
							break;
					};
				} else {
					// popPacket gave null although the queue reported entries; the loop tries
					// again after 2 ms.
					ATLog.e(TAG, "ERROR. $mParseProc.run() - Data buffer is NULL !!!!!!!");
					SysUtil.sleep(2);
				}
			}
			
			// The parse thread ends only after the receive thread, which has also been told to
			// stop, so stop() and endCommand need to join only the parse thread.
			if(mRecvThread != null) {
				if(mRecvThread.isAlive())
				{
					try {
						mRecvThread.join();
					} catch (InterruptedException e) {
						ATLog.e(TAG, "ERROR. endCommand() - Failed to wait for stop receive thread", e);
					}
					mRecvThread = null;				
				}
			}							
		
			if(GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "--- INFO. $mParseProc.run()");
			}
		}		
	};
	
	// ---------------------------------------------------------------------------
	// CLASS - Receive Thread
	// ---------------------------------------------------------------------------

	private Runnable mRecvProc = new Runnable() {
		
		// ---------------------------------------------------------------------------
		// METHODS
		// ---------------------------------------------------------------------------

		@Override
		public void run() {
			// Body of the receive thread: each pass applies flow control, waits for a full header
			// at the port, realigns it, reads the body and enqueues the packet, until command end
			// or an error path stops it. This local buffer holds the realigned header.
			byte[] buffer = new byte[HEADER_PACKET_LEN];
			
			mIsAliveRecv = true;
			
			if(GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "+++ INFO. $mRecvProc.run()");
			}
			
			// Counter
			int index;
			int size;

			// Variable
			boolean isPaused = false;
			
			// Variable - Packet
			short header = 0;
			short packetType = 0;
			int bodyLen = 0;
			byte[] body = null;
			
			
			// Loop
			while(mIsAliveRecv) {
				// Check Packet Queue
				size = mQueue.size();
				// Queue flow control: pause above 100 queued packets unless canceled, resume below
				// 40; the local isPaused tracks only the pauses sent for the queue.
				if(MAX_QUEUE_SIZE < size && !isPaused && !mIsCanceled) {
					sendPause();
					ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused queue [%d]", size);
					isPaused = true;
				} else if(MIN_QUEUE_SIZE > size && isPaused) {
					sendResume();
					ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume queue [%d]", size);
					isPaused = false;
				}
					
				// Check Buffer
				size = getAvailableSize();
				// A negative count is treated as a reader failure: endCommand(0) cancels, drains
				// and clears mIsAliveRecv, so the continue ends the loop.
				if(size < 0) {
					ATLog.e(TAG, "ERROR. $mRecvProc.run() - Failed to invalid reader at header");

					// Send Cancel
					endCommand(0);
					continue;
				} 
				
				// Port-level flow control uses the shared mIsPaused instead, pausing above 2048
				// waiting bytes and resuming below 1024.
				if(size > MAX_READ_BUFFER_SIZE && !mIsPaused && !mIsCanceled) {
					sendPause();
					ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused header [%d]", size);
				} else if(size < MIN_READ_BUFFER_SIZE && mIsPaused) {
					sendResume();
					ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume header [%d]", size);
				}
				
				// Check Packet
				if(size < HEADER_PACKET_LEN) {
					SysUtil.sleep(100);
					continue;
				}

				// Receive Data
				size = receiveData(mHeader, TIMEOUT_HEADER);
				if(size != HEADER_PACKET_LEN) {
					ATLog.e(TAG, "ERROR. $mRecvProc.run() - Failed to receive header timeout");
					
					// Send Cancel
					endCommand(0);
					continue;
				}
					
				// Check Header
				// Delete Delimeter
				index = mPackChecker.checkFirstHeader(mHeader);
				// checkFirstHeader gives the offset where the header really starts; for example 2
				// moves bytes 2-7 to 0-5 of buffer, reads 2 more bytes into 6-7 and copies all 8
				// back.
				if(index > 0) {
					System.arraycopy(mHeader, index, buffer, 0, HEADER_PACKET_LEN - index);
					
					// Receive Data
					receiveData(buffer, HEADER_PACKET_LEN - index, index, TIMEOUT_HEADER);
					
					// Copy Buffer
					System.arraycopy(buffer, 0, mHeader, 0, HEADER_PACKET_LEN);
				}
				
				// Check Header Validation
				header = mPackChecker.checkHeader(mHeader);
				if(header < 0) {
					ATLog.e(TAG, "ERROR. $mRecvProc.run() - Failed to invalidate header [%d]", header);
					
					// Send Cancel
					endCommand(0);
					continue;
				}
				
				// Convert Packet Type
				try {
					// The raw type stays a short and is compared with RFID_PACKET_TYPE_COMMAND_END
					// without converting it to HostPacketType.
					packetType = BitConvert.toShort(mHeader, 2);
				} catch (Exception ex) {
					ATLog.e(TAG, ex, "ERROR. $mRecvProc.run() - Failed to invalidate packet type");
					
					// Send Cancel
					endCommand(0);
					continue;
				}
				
				// Packet Length
				bodyLen = header * PACK_UNIT;
				if(bodyLen > 0) {
					body = new byte[bodyLen]; 
					
					// Receive Packet
					while(mIsAliveRecv) {
							
						// Check Buffer
						size = getAvailableSize();
						if(size < 0) {
							ATLog.e(TAG, "ERROR. $mRecvProc.run() - Failed to invalid reader at packet body");

							// Send Cancel
							endCommand(0);
							// endCommand(0) has cleared mIsAliveRecv, so this continue leaves the
							// body loop.
							continue;
						} 
						
						if(size > MAX_READ_BUFFER_SIZE && !mIsPaused && !mIsCanceled) {
							sendPause();
							if(GlobalData.isLog(LEVEL)) {
								ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Paused packet [%d]", size);
							}
						} else if(size < MIN_READ_BUFFER_SIZE && mIsPaused) {
							sendResume();
							if(GlobalData.isLog(LEVEL)) {
								ATLog.d(TAG, "### DEBUG. $mRecvProc.run() - Resume packet [%d]", size);
							}
						}
						
						// Check Packet
						if(size < bodyLen) {
							if(GlobalData.isLog(LEVEL)) {
								ATLog.d(TAG, "### DEBUG. $mRecvProc.run() -  Less Packet 2 [%d, %d]", size, bodyLen);
							}
							SysUtil.sleep(100);
							continue;
						}
						
						size = receiveData(body, bodyLen, TIMEOUT_PACKET);
						if(size == bodyLen) {
							break;
						}
											
						ATLog.e(TAG, "ERROR. $mRecvProc.run() - Failed to receive packet body timeout");
						
						// Send Cancel
						endCommand(0);
					}
				}

				// Parse Packet
				if(mIsAliveRecv) {
					// After a cancel only command end is passed on, which lets the parse thread
					// finish.
					if(!mIsCanceled || packetType == RFID_PACKET_TYPE_COMMAND_END) {					

						// En-queue
						mQueue.pushPacket(packetType, mHeader[1], body);
					
					}
					
				    // Check end packet
				    if(packetType == RFID_PACKET_TYPE_COMMAND_END) {
				    	mIsAliveRecv = false;
				    }
				}
				SysUtil.sleep(2);
			}

			if(GlobalData.isLog(LEVEL)) {
				ATLog.i(TAG, "--- INFO. $mRecvProc.run()");
			}
		}

		// ---------------------------------------------------------------------------
		// PRIVATE METHOD 
		// ---------------------------------------------------------------------------
		
		private void endCommand(int id) {
			// Error path of the receive thread: sends a cancel, reads and discards whatever the
			// port holds in chunks of at most 256 bytes, queues an entry through pushPacket(id)
			// and stops the receive loop.
			byte[] buff = new byte[MAX_PACK_SIZE];
			int size = 0;
			
			if(GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "+++ DEBUG. endCommand()");
			}

			sendCancel();
			// Drain the remaining input
			while(true) {
				size = getAvailableSize();
				if(size <= 0)
					break;
				
				if(size > MAX_PACK_SIZE) {
					size = MAX_PACK_SIZE;
				}
				
				receiveData(buff, size, TIMEOUT_PACKET);
			}
			
			// Queued after the drain, so it follows every packet enqueued earlier.
			mQueue.pushPacket(id);
			mIsAliveRecv = false;
			
			if(GlobalData.isLog(LEVEL)) {
				ATLog.d(TAG, "--- DEBUG. endCommand()");
			}
		}
	};
	
	// ---------------------------------------------------------------------------
	// INTERFACE - Event
	// ---------------------------------------------------------------------------
	
	public interface IProtocolEventListener {
	
		/**
		 * Called on the parse thread, and from readMemory6cEx once per series, when the reader
		 * reports a command start.
		 */
		public void onCommandBegin(RfidPacketCommandBegin packet);
		
		/**
		 * Called on the parse thread just before it stops, and from readMemory6cEx only after
		 * stopReadMemory6cEx.
		 */
		public void onCommandEnd(RfidPacketCommandEnd packet);
		
		/**
		 * Called for every inventory packet, from the parse thread or from readMemory6cEx.
		 */
		public void onInventory(RfidPacketInventory packet);
		
		/**
		 * Called for tag-access packets; readMemory6cEx passes only those without a backscatter or
		 * MAC access error, while the parse thread passes them all.
		 */
		public void onTagAccess(RfidPacketTagAccess packet);
	}
}
