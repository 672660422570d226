/*
 * Wraps an SE4710 scan engine behind the ATScanParameter operations and sends every call either to
 * a ModuleSE4710 hardware module or to a BarCodeReader software decoder, chosen once in the
 * constructor through isSWDecoder. Hardware results and state changes come back through
 * onDecodeEvent and onScannerEvent. Software results come back through onDecodeComplete, which
 * strips prefixes, joins multi-part payloads and decodes bytes with the chosen charset. Both paths
 * end in the BarcodeEventListener's onDecodeEvent or onStateChanged. On the software path, connect
 * or wakeUp must open the reader before any decode or parameter call, and state plus isDecoding
 * track a running decode so setIdle can stop it before release.
 */
package com.ellevio.lib.dev.barcode.params;

import android.content.Context;

import com.ellevio.lib.dev.ATScanParameter;
import com.ellevio.lib.dev.barcode.ModuleSE4710;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamName;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIEventType;
import com.ellevio.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;
import com.ellevio.lib.dev.barcode.type.BarcodeType;
import com.ellevio.lib.dev.barcode.type.EventType;
import com.ellevio.lib.dev.event.BarcodeEventListener;
import com.ellevio.lib.dev.event.ScanSSIEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;
import com.zebra.adc.decoder.BarCodeReader;
import com.zebra.adc.decoder.SWDecoderParameter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * 
 * Barcode PDA SE4710. 바코드 H/W Decoder 및 S/W Decoder 제어 구현.
 *
 */
public class ATScanSE4710Parameter extends ATScanParameter implements ScanSSIEventListener,  BarCodeReader.DecodeCallback {

	//================================================================================
	// Constants
	//================================================================================
	private static final byte CODEID_CC = (byte)0x54;
	/**
	 * First byte of software decoder output that marks a three-byte prefix instead of the usual
	 * one-byte prefix; see onDecodeComplete.
	 */
	private static final byte CODEID_2D = (byte)0x50;
	/**
	 * Text the hardware path delivers for a no-read, which onDecodeEvent turns into
	 * BarcodeType.NoRead.
	 */
	private static final String NO_READ = "NR";
	
	//================================================================================
	// Members
	//================================================================================

	SWDecoderParameter sdp;
	
	/**
	 * Software decoder states: STATE_DECODE from startDecode until onDecodeComplete or setIdle
	 * sets STATE_IDLE again; setIdle reads it to decide whether the reader must be stopped.
	 */
	static final int  STATE_IDLE  = 0;
	static final int  STATE_DECODE  = 1;
	
	private int state = STATE_IDLE;

	/**
	 * Only one decoder is used per instance: deviceSWDecoder when isSWDecoder is true,
	 * deviceHWDecoder otherwise. The software reader is opened by connect or wakeUp and released
	 * and nulled by disconnect, sleep and destroy.
	 */
	private BarCodeReader deviceSWDecoder = null;
	private ModuleSE4710 deviceHWDecoder;
	/**
	 * Text built by onDecodeComplete; it keeps the previous decode until the next one replaces it.
	 */
	private String decodeDataString;
	/**
	 * Charset for software decoder bytes; it starts as the platform default and changes only
	 * through setCharSetName after Charset.isSupported accepts the name. The single-argument
	 * constructor leaves it null.
	 */
	private String CharSetName;
	/**
	 * Software decode flag returned by isDecoding(): set in startDecode, cleared by stopDecode,
	 * setIdle and each branch of onDecodeComplete.
	 */
	private boolean isDecoding;
	private boolean isSWDecoder = false;
	private Context context = null;
	
	//================================================================================
	// Constructor
	//================================================================================
	
	static
	{
		// Native libraries are loaded once, when the class is first used and before either
		// constructor runs.
		System.loadLibrary("IAL");
		System.loadLibrary("SDL");
		
		// The reader library is picked by API level: one build for 19 and above, another for 18,
		// and the base one below that.
		if (android.os.Build.VERSION.SDK_INT >= 19)
			System.loadLibrary("barcodereader44");
		else if (android.os.Build.VERSION.SDK_INT >= 18)
			System.loadLibrary("barcodereader43");
		else
			System.loadLibrary("barcodereader");   		
	}
	
	/**
	 * Constructor
	 * 
	 * @param listener Listener
	 *          
	 */
	public ATScanSE4710Parameter(BarcodeEventListener listener) {
		// Hardware-only constructor: no Context or charset is stored and isSWDecoder is fixed to
		// false, so every call goes to ModuleSE4710.
		super(listener);

		TAG = ATScanSE4710Parameter.class.getSimpleName();
			
		// The module gets this object as its listener, so its events reach onScannerEvent and
		// onDecodeEvent.
		deviceHWDecoder = new ModuleSE4710(this);
		
		this.deviceSWDecoder = null;
		this.isSWDecoder = false;
	}	
	
	public ATScanSE4710Parameter(BarcodeEventListener listener, Context context) {
		// If isSupportSWDecoder() returns true, only the flag is set and connect opens the reader
		// later; otherwise the hardware module is built now.
		super(listener, context);

		TAG = ATScanSE4710Parameter.class.getSimpleName();

		CharSetName = Charset.defaultCharset().name();
		this.context = context;
		this.isDecoding = false;
		this.deviceSWDecoder = null;
		this.deviceHWDecoder = null;
        if (isSupportSWDecoder()==true) {
			this.isSWDecoder = true;
		}
        else{
        	deviceHWDecoder = new ModuleSE4710(this);
        	this.isSWDecoder = false;
        }
	}
	
	/**
	 * Release the decoder resources.
	 * 
	 */	
	protected void destroy() {

		// Hardware teardown disconnects without powering off and reports SystemPowerDown only when
		// a module existed. The software path stops any decode through setIdle before release and
		// reports nothing.
		if(!this.isSWDecoder )
		{
			if (deviceHWDecoder != null) {
				
				if (deviceHWDecoder.isConnected()) {
					
					deviceHWDecoder.disconnect();
				}
				
				deviceHWDecoder = null;
	
				this.listener.onStateChanged(EventType.SystemPowerDown);
			}			
		}
    	else
    	{
    		if(deviceSWDecoder != null)
    		{
				setIdle();
    			deviceSWDecoder.release();
    			deviceSWDecoder = null;
    		}
    	}
	}
	
    /**************************************************
	 * Function Name : createSWDecoder
	 * PARAM : 
	 * RETURN : S/W decoder instance, or null on failure
	 * DESCRIPTION : S/W decoder를 연다.
	 ***************************************************/
    private BarCodeReader createSWDecoder(){
        // Opens reader 1, passing the Context on API 18 and above. A RuntimeException from open is
        // logged and turned into null, which connect treats as failure.
        try {
      		if (android.os.Build.VERSION.SDK_INT >= 18)
       		{
       			return BarCodeReader.open(1, this.context);
       		}	
   			return BarCodeReader.open(1);            
        }catch(RuntimeException e) {
    		ATLog.d(TAG, "DEBUG. Failed to create s/w decoder");
            return null;
        }
    }
    
	/**
	 * Connect the device interface.
	 *
	 * @return TRUE: Connected
	 *		   FALSE: Not Connected
	 */
	protected boolean connect() {
		
		ATLog.i(TAG, "+++ INFO. Connected device");
		
		// On the hardware path, an already connected module returns true at once without a
		// DeviceConnect event, and an unavailable module returns false.
		if(!isSWDecoder)
		{
			if (deviceHWDecoder.isConnected()) {
				
				ATLog.d(TAG, "INFO. aready connected.");
				
				return true;
			}
			
			if (!deviceHWDecoder.isAvailable()) {
				
				ATLog.e(TAG, "ERROR. another barcode app is running.");
				
				return false;
			}

			// The module is powered and given 500 ms before connect. If connect fails,
			// disconnect() powers it off and fires DeviceDisconnect before false is returned.
			deviceHWDecoder.powerOn();
			
			SysUtil.sleep(500);
			
			if (!deviceHWDecoder.connect()) {
				
				ATLog.e(TAG, "ERROR. Failed to connect device");
				
				disconnect();
				
				return false;
			}			
		}
		else
		{
			// If a reader is already open, nothing is reopened, but DeviceConnect is still
			// reported below.
			if(deviceSWDecoder == null)
			{
				this.state = STATE_IDLE;
				
				deviceSWDecoder = createSWDecoder();

				if(deviceSWDecoder == null)
				{
					ATLog.d(TAG, "DEBUG. deviceSWDecoder is NULL.");
					return false;
				}
				ATLog.i(TAG, "@@@ INFO. BarCodeReader Open!!");
				
				// The callback is registered so decode results reach onDecodeComplete.
				deviceSWDecoder.setDecodeCallback(this);
				
				// Saved parameters are loaded into the new reader first, and initDeviceParam then
				// applies its three fixed settings on top, so those three override any saved
				// values.
				sdp = new SWDecoderParameter();
				sdp.load(deviceSWDecoder);
				
				setParams(initDeviceParam());
			}			
		}
		
		ATLog.i(TAG, "--- INFO. Connected device");

		this.listener.onStateChanged(EventType.DeviceConnect);

		return true;		
	}

	/**
	 * Disconnect the device interface.
	 *
	 */
	protected void disconnect() {
		
		// The software path stops a running decode through setIdle before release.
		// DeviceDisconnect is reported on both paths, even when nothing was open.
		if(isSWDecoder)
    	{
    		if(deviceSWDecoder != null)
    		{
				setIdle();
				ATLog.i(TAG, "INFO. Release S/W decoder resources.");

    			deviceSWDecoder.release();
    			deviceSWDecoder = null;
    		}
    	}
		else
		{		
			if (deviceHWDecoder != null) {
				
				deviceHWDecoder.disconnect();
				
				deviceHWDecoder.powerOff();
			}
		}
		
		this.listener.onStateChanged(EventType.DeviceDisconnect);
		
		ATLog.i(TAG, "INFO. Disconnected device successfully");
	}

	/**
	 * Return connect state of the device interface.
	 *
	 * @return TRUE: Connected
	 *		   FALSE: Not Connected
	 */
	protected boolean isConnected() {
		
		// For software, connected means a reader object exists; sleep also clears it, so a
		// sleeping reader reports not connected.
		if(isSWDecoder)
		{
			return (deviceSWDecoder != null);
		}
		
		return deviceHWDecoder.isConnected();
	}

	/**
	 * Start decoding.
	 * 
	 * @return TRUE: Success starting decode
	 *		   FALSE: Fail starting decode
	 */
	protected boolean startDecode() {
		
		ATLog.i(TAG, "@@@ INFO. startDecode() START");
		
		// The hardware result comes straight from the module. The software path sets STATE_DECODE
		// before starting so a later setIdle knows to stop the reader; it returns false only when
		// no reader is open.
		if (!isSWDecoder) {
			
			return deviceHWDecoder.startDecode();
		}
		else 
		{
			if (deviceSWDecoder != null) 
			{
				this.state = STATE_DECODE;
				deviceSWDecoder.startDecode();
				this.isDecoding = true;
				ATLog.i(TAG, "@@@ INFO. startDecode() END");
				return true;
			}
		}

		return false;
		
	}

	/**
	 * Stop decoding.
	 * 
	 */
	protected void stopDecode() {
		
		// A software stop clears isDecoding but leaves state at STATE_DECODE until
		// onDecodeComplete or setIdle resets it.
		if (!isSWDecoder) {
			
			deviceHWDecoder.stopDecode();

		}
		else {
			
			if (deviceSWDecoder != null) {
			
				this.isDecoding = false;
				deviceSWDecoder.stopDecode();

			}
		}
	}

	/**
	 * Return decode state of the device interface.
	 * 
	 * @return TRUE: Decoding
	 *		   FALSE: Not Decoding
	 */
	protected boolean isDecoding() {
		
		// The software answer comes from the isDecoding flag, not from the reader.
		if (!isSWDecoder) {
			return deviceHWDecoder.isDecode();
		}
		else {
			return isDecoding;
		}
	}
	
	/**
	 * Get module version of the device interface.
	 * 
	 * @return module version
	 */
	protected String getVersion() {

		 // The software path reads a string property from the open reader and trims it, so a
		 // reader must be connected.
		 if (!isSWDecoder)
		 {
	            return deviceHWDecoder.getRevision();
		 }

	     String firmwareHW = deviceSWDecoder.getStrProperty(7);
	     return firmwareHW.trim();
	}
	
	/**
	 * Return Character Set Name
	 * 
	 * @return Character set name
	 */
	protected String getCharSetName() {
		
		if (!isSWDecoder) {
			return deviceHWDecoder.getCharSetName();
		}
		else {
			return CharSetName;
		}
	}

	/**
	 * Set Character Set Name
	 * 
	 * @param charSetName
	 * 
	 */
	protected boolean setCharSetName(String charSetName) {
		
		if (!isSWDecoder) {
			
			return deviceHWDecoder.setCharSetName(charSetName);
		}
		else {
			
			// An unsupported name is rejected and the previous charset is kept.
			if (!Charset.isSupported(charSetName)) {
				
				ATLog.e(TAG, "setCharSetName(%s) - Failed to not supported", charSetName);
				
				return false;
			}			
			
			CharSetName = charSetName;
			
			return true;
		}
	}

	/**
	  * Power on barcode module if the module is sleeping, 
	  * NOTE WakeUp can be done just sleep() state.
	  * 
	  * @return True: Success Open
	  *         False: Fail Open
	 */
	public boolean wakeUp() {
		
		if (!isSWDecoder) {
			return deviceHWDecoder.wakeUp();
		}
		else {
			
			// Software wake-up reopens reader 1 directly, so a RuntimeException from open reaches
			// the caller. Only the callback is restored; no saved or default parameters are
			// applied.
			this.state = STATE_IDLE;
	           
	           if (android.os.Build.VERSION.SDK_INT >= 18)
	          	{
	                  deviceSWDecoder = BarCodeReader.open(1,this.context);
	          	}				
	              else
	              {
	            	  deviceSWDecoder = BarCodeReader.open(1);
	              }	      
			// the reopened reader needs the callback again, or its decodes are lost
			if (deviceSWDecoder != null)
				deviceSWDecoder.setDecodeCallback(this);
	       return (deviceSWDecoder != null);
		}
	}
	
	/**
     * Power off barcode module for reducing power consumption 
     * NOTE - This method uses when scan process not use.
     * 
     * @return True: Success Close
     *         False: Fail Close
	 */
	public boolean sleep() {
		
		// Software sleep stops any decode and releases the reader, and returns true even when none
		// was open; wakeUp reopens it.
		if (!isSWDecoder) {
			
			return deviceHWDecoder.sleep();			
		}
		else {
			
			if (deviceSWDecoder != null) {
				setIdle();
				  deviceSWDecoder.release();
				deviceSWDecoder = null;
			}
			return true;
		}
	}
	
	/**
     * control aim for when barcode reading operation
     * 
     * @return True: Success
     *         False: Fail
	 */
	public boolean controlAim(boolean enable) {
		
		// Aim, LED and virtual scan control act only on the hardware module; the software path
		// returns true without doing anything.
		if (!isSWDecoder) {
			
			return enable ? deviceHWDecoder.aimOn() : deviceHWDecoder.aimOff();			
		}
		else {
			return true;
		}
	}

	/**
     * control led for when barcode reading operation
     * 
     * @return True: Success
     *         False: Fail
	 */
	public boolean controlLed(boolean enable) {
		
		if (!isSWDecoder) {
			
			return enable ? deviceHWDecoder.ledOn() : deviceHWDecoder.ledOff();			
		}
		else {
			return true;
		}
	}
	
	/**
     * virtual decoding control
     * 
     * @return True: Success
     *         False: Fail
	 */
	public boolean enableScan(boolean enable) {
		
		if (!isSWDecoder) {
			
			return enable ? deviceHWDecoder.scanEnable() : deviceHWDecoder.scanDisable();
		}
		else {
			return true;
		}
	}

	  /**
	   * Get scanner module's parameter value.
	   *        
	   * @param names Parameter Names
	   * 
	   * @return Parameter Name & Value
	   */	
	public SSIParamValueList getParams(SSIParamName[] names) {

		// Each name is read by its converted parameter number. A -1 result is logged and still
		// passed to parseSWParams, so the list has one entry per requested name.
		if (!isSWDecoder) {
			
			return deviceHWDecoder.paramRequest(names);
		}
		else {
			
			SSIParamValueList params = new SSIParamValueList();
			
			for(SSIParamName name: names) {

                int convname = paramConvert(name.toBytes());
				int value = deviceSWDecoder.getNumParameter(convname);
                              			
				ATLog.d(TAG, "+++++ATScanSE4710Parameter getParams :%s [%d] [%d]", name.toString(),convname, value);
				if( value==-1)
				{
					ATLog.e(TAG, "+++++ATScanSE4710Parameter getParams error: [%d] %s", convname, name.toString());
					value = -1;
				}
				SSIParamValue param = new SSIParamValue(name, SSIParamValueList.parseSWParams(name, value));
				params.add(param);				
			}
			
			return params;
		}
	}

	/**
	 * Turns an SSI parameter name's bytes into a software decoder parameter number. With more than
	 * two bytes, the first is dropped and the rest read as hex: {0xF8,0x01,0x2C} gives "012C" =
	 * 300. With exactly two, the first hex digit is dropped and 256 added: {0xF1,0x23} gives "123"
	 * = 291, plus 256 = 547. One byte goes through hexbyteToInt; an empty array makes parseInt
	 * throw NumberFormatException.
	 */
	public int paramConvert(byte[] paramno) {
		
		StringBuilder builder = new StringBuilder();
		
		int  retval = 0;
		if (paramno.length > 2) 
		{
			for (int i = 1; i < paramno.length; i++) 
			{
				builder.append(String.format("%02X", paramno[i]));
			}
			retval = Integer.parseInt(builder.toString(), 16);
		}
		else if(paramno.length == 2)
		{
			for (int i = 0; i < paramno.length; i++) 
			{
				builder.append(String.format("%02X", paramno[i]));
			}
			retval = Integer.parseInt(builder.toString().substring(1,4), 16) + 256;          						
		}
		else
		{
		 	retval = hexbyteToInt(paramno);
		}
		return retval;
	}
	
	/**
	   * Set scanner module's parameter value.
	   *        
	   * @param params Parameter Name & value List
	   * 
	   * @ return TRUE: Success
	   *         FALSE : Fail
	   */	
	public boolean setParams(SSIParamValueList params) {

		// Entries are converted and set one at a time, and each success is saved through a fresh
		// SWDecoderParameter. A -1 result returns false only for a single-entry list; in longer
		// lists it is logged, the remaining entries are still applied and true is returned.
		if (!isSWDecoder) {
			return deviceHWDecoder.paramSend(params);
		}
		else {
			int[] paramvalues = params.toInt();				
			for(int i=0; i<params.getCount(); i++) {
                sdp = new SWDecoderParameter();
			
				int convname = paramConvert(params.get(i).getName().toBytes());
				int value = deviceSWDecoder.setParameter(convname, paramvalues[i]);
			  
                ATLog.d(TAG, "+++++ATScanSE4710Parameter setParams : %s [%d]  set[%d]" , params.get(i).getName(), paramConvert(params.get(i).getName().toBytes()), paramvalues[i]);

				if( value==-1 )
				{
                  ATLog.e(TAG, "+++++ATScanSE4710Parameter setParams error: %s [%d]  set[%d]" , params.get(i).getName(), value, paramvalues[i]);
                  if( params.getCount() == 1 )
					return false;
				}
				else {
					sdp.save(convname, paramvalues[i]);
				}				
			}            
	
		}		     
		return true;
	}

	/**
	   * Set scanner module's parameter values to default value.
	   *        
	   * @ return TRUE: Success
	   *         FALSE : Fail
	   */	
	public boolean defaultParams() {

		// Software reset restores the reader's defaults, reapplies initDeviceParam, then deletes
		// the saved parameter store.
		if (!isSWDecoder) {
			 return deviceHWDecoder.paramDefaults();
		}
		else {
			
			deviceSWDecoder.setDefaultParameters();			
			setParams(initDeviceParam());
			sdp = new SWDecoderParameter();
			sdp.delete();       			
			return true;
		}
	}

	//================================================================================
	// ScanSSIEventListener Interface	
	//================================================================================
	
	/**
	 * If scanner is connected, when state of scanner is changed, this method is called.
	 * 
	 * @param event New state
	 *          
	 */
	public void onScannerEvent(SSIEventType event) {

		ATLog.i("ScannerEvent", "EVENT. onScannerEvent(%s)", event);				
		
		// Only SystemPowerUp is forwarded to the listener; other events are only logged.
		switch (event) {
		case SystemPowerUp :

			listener.onStateChanged(EventType.SystemPowerUp);
		
			break;
    	}
    }
    	
	/**
	 * If scanner is connected, when scanned barcode, this method is called.
	 * 
	 * @param type Barcode Type
	 * @param mode Symbol Mode
	 * @param data Barcode Data
	 *          
	 */	
	public void onDecodeEvent(SSIBarcodeType type, char mode, String data) {
	 	
		ATLog.d(TAG, "++ type: %s", type.toString());		
		
		// A hardware no-read arrives as Code39 data "NR" in mode 'B' and is reported as NoRead
		// with empty data rather than as a Code39 read.
		if (type == SSIBarcodeType.Code39 && mode =='B' && data.equals(NO_READ)) {
	 	 	
			this.listener.onDecodeEvent(BarcodeType.NoRead, "");
		}
		else {
			
			this.listener.onDecodeEvent(getBarcodeType(type), data);
		}
	}
	
	//================================================================================
	// Private Methods
	//================================================================================
	/**
     * SSI Barcode Type을 BarcodeType으로 변환
     * 
     */
	private BarcodeType getBarcodeType(SSIBarcodeType type) {
		
		// Collapses SSI variants (the _2 and _5 UPC and EAN forms, CCA and CCB composites, the
		// three RSS kinds) into the coarser BarcodeType. Any value not listed becomes NoRead.
		switch (type) {
			
		case Unknown:				return BarcodeType.UnKnown; 	
		case Code39:
		case Code39FullASCII:		return BarcodeType.Code39;
		case Codabar:				return BarcodeType.Codabar;
		case Code128:				return BarcodeType.Code128;			
		case D2of5:					return BarcodeType.D2of5;				
		case IATA:					return BarcodeType.IATA;
		case I2of5:					return BarcodeType.I2of5;
		case Code93:				return BarcodeType.Code93;
		case UPCA:
		case UPCA_2:
		case UPCA_5:				return BarcodeType.UPCA;
		case UPCE:
		case UPCE1:
		case UPCE_2:
		case UPCE1_2:
		case UPCE_5:
		case UPCE1_5:				return BarcodeType.UPCE;
		case EAN8:				
		case EAN8_2:
		case EAN8_5:				return BarcodeType.EAN8;
		case EAN13:					
		case EAN13_2:
		case EAN13_5:				return BarcodeType.EAN13;
		case Code11:				return BarcodeType.Code11;
		case MSI:					return BarcodeType.MSI;
		case EAN128:				return BarcodeType.EAN128;
		case PDF417:				return BarcodeType.PDF417;
		case TriopticCode39:		return BarcodeType.TriopticCode;
		case BooklandEAN:			return BarcodeType.BooklandEAN;
		case CouponCode:			return BarcodeType.EAN13CouponCode;
		case ISBT128:				return BarcodeType.ISBT128;
		case MicroPDF:				return BarcodeType.MicroPDF;
		case DataMatrix:			return BarcodeType.DataMatrix;
		case QRCode:				return BarcodeType.QRCode;
		case Postnet:				return BarcodeType.Postnet;
		case Planet:				return BarcodeType.PlanetCode;
		case Code32:				return BarcodeType.Code32;
		case ISBT128Concat:			return BarcodeType.ISBT128Concat;
		case PostalJapan:			return BarcodeType.JapanesePost;
		case PostalAustralia:		return BarcodeType.AustralianPost;
		case PostalDutch:			return BarcodeType.KixPost;
		case Maxicode:				return BarcodeType.MaxiCode;
		case PostbarCA:				return BarcodeType.CanadianPost;		
		case PostalUK:				return BarcodeType.BritishPost;
		case MacroPDF417:			return BarcodeType.MicroPDF;		
		case MicroQR:				return BarcodeType.MicroQR;
		case AztecCode:				return BarcodeType.AztecCode;				
		case RSS14:
		case RSSLimited:
		case RSSExpanded:			return BarcodeType.RSS;
		case ParameterFNC3:			return BarcodeType.ParameterFNC3;
		case USPS4CBOneCodeInteligentMail:	return BarcodeType.USPS4CBOneCodeInteligentMail;
		case UPUFICSPostal:			return BarcodeType.UPUFICSPostal;		
		case ScanletWebcode:		return BarcodeType.ScanletWebcode;
		case Matrix2of5:			return BarcodeType.X2of5;			
		case CCA_EAN128:
		case CCA_EAN13:	
		case CCA_EAN8:
		case CCA_RSSExpanded :	
		case CCA_RSSLimited:
		case CCA_RSS14:	
		case CCA_UPCA:	
		case CCA_UPCE :	
		case CCB_EAN128:
		case CCB_EAN13:	
		case CCB_EAN8:
		case CCB_RSSExpanded :	
		case CCB_RSSLimited:
		case CCB_RSS14:	
		case CCB_UPCA:	
		case CCB_UPCE :	
							return BarcodeType.ComCodeCCAB;
		case CCC_EAN128:	return BarcodeType.ComCodeCCC;
	    case TLC39:			return BarcodeType.TLC39;
	    case MultipacketFormat:	return BarcodeType.MultipacketFormat;    
	    case HanXin:		return BarcodeType.HanXin;
	    case MacroMicroPDF:	return BarcodeType.MacroMicroPDF ;
		default:			return BarcodeType.NoRead;
		}
	}	
    
	/**
	 * Marks the reader idle and stops it only if a decode was running, so every release is
	 * preceded by stopping a running decode. Returns the earlier state, which callers here ignore.
	 */
	private int setIdle()
	{
		int preState = this.state;
		
		this.state =  STATE_IDLE;

		if (preState == STATE_DECODE)
		{
			this.isDecoding = false;
			deviceSWDecoder.stopDecode();
		}
		
	    return preState;
	}
	
	/**
	 * Writes each byte as two hex digits (zero-padded through the leading "0") and parses the
	 * whole as base 16: {0x01,0x2C} gives "012C" = 300. Four bytes with the top bit set exceed int
	 * and throw NumberFormatException.
	 */
	private int hexbyteToInt(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length);
		
		for (int i = 0; i < data.length; i++) {
			String s = "0" + Integer.toHexString(data[i] & 0xFF);
			buf.append(s.substring(s.length() - 2));
		}
		return Integer.parseInt(buf.toString(),16);
		
	}
	
    private SSIParamValueList initDeviceParam() {
    	
    	// Short pause before the defaults are applied; an interrupt is swallowed and the interrupt
    	// flag is not restored.
    	try { Thread.sleep(100); } catch(InterruptedException e) {}

		// Defaults sent on every software connect and reset: symbol code ID character on, no-read
		// message off, illumination level 1.
		return new SSIParamValueList(
				new SSIParamValue(SSIParamName.TransmitCodeIDCharacter ,TransmitCodeIdCharacter.SymbolCodeIdCharacter),
				new SSIParamValue(SSIParamName.TransmitNoReadMessage, false),
				new SSIParamValue(SSIParamName.IlluminationPowerLevel, 1)
				);
    }
    
	/**
	 * Reader callback for each result: it resets state to idle, builds and reports text when
	 * length > 0, and otherwise reports NoRead for 0 and -1 or nothing.
	 */
	@Override
	public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
		
		int k = 0;
		
		if(this.state == STATE_DECODE)
		{
			this.state = STATE_IDLE;
		}
		
		if(length > 0)
		{			
			byte partLength = 0;
			byte[] tmp_decode = null;
			boolean bMultiPoint = false;
			
			// For symbology 105 only a log line is written, and decodeDataString is not reset as
			// it is for other symbologies.
			if(symbology == 105) {
				ATLog.d(TAG, "@@@ onDecodeComplete: symbology == 0x69");
			}
			else
			{
				// Multi-part example: data {S, 2, h,h,4,h, 'a','b','c', h,h,3,h, 'd','e'} yields
				// "abc" then "de", because each part has a four-byte header whose third byte is
				// the payload length plus one. S becomes the symbology, and 2 is the part count.
				if(symbology == SSIBarcodeType.MultipacketFormat.getCode() && data.length > 2)
				{
					// Multi-part data: symbology, part count, then the parts
					symbology = data[k++];
					length = data[k++];
					
					// Same size as data, so the joined payloads fit because headers are skipped;
					// unused bytes stay zero and are cut off later at the first zero.
					tmp_decode = new byte[data.length];
					
					int pos = 0;
					int part = 0;
					bMultiPoint = true;
					while(part < length)
					{
						if(k + 4 > data.length)
							break;
						k++;
						k++;
						partLength = data[k++];
						k++;
						// The loop stops on a header or payload that would run past data, or when
						// tmp_decode would have no room left for the terminating zero. partLength is
						// a signed byte, so a length of 0x80 or more reads as negative and also
						// ends the loop.
						if(partLength < 1 || k + (partLength - 1) > data.length || pos + partLength >= tmp_decode.length)
							break;
						System.arraycopy(data, k, tmp_decode, pos, partLength-1);
						
						k += partLength-1;
						pos += partLength-1;
						part++;
					}
					tmp_decode[pos] = 0;						
					data = tmp_decode;
				}
				this.decodeDataString = "";
			}
			
			try {
				
				// Single-part data drops one prefix byte, or three when the first byte is
				// CODEID_2D; joined multi-part data has no prefix and is used whole. For example,
				// {X,'1','2'} with X not CODEID_2D gives "12".
				if (!bMultiPoint && data[0] == CODEID_2D) {
					
					this.decodeDataString = new String(data, 3, data.length - 3, CharSetName);
				}
				else
				{
					if(bMultiPoint) 
					{
						this.decodeDataString = new String(data, 0, data.length - 0, CharSetName);
					} 
					else 
					{
						this.decodeDataString = new String(data, 1, data.length - 1, CharSetName);
					}
				}
				
			} catch (UnsupportedEncodingException e) {
				// On an unsupported charset, only the stack trace is printed and decodeDataString
				// keeps whatever it held before.
				e.printStackTrace();
			}
			
			// A "BNR" prefix is reported as NoRead with empty data and ends the decode.
			if(this.decodeDataString.startsWith("BNR")) {
				this.isDecoding = false;
			 	this.listener.onDecodeEvent(BarcodeType.NoRead, "");
				return;
			}
			
			// The symbology is cut to a byte for lookup; for multi-part data this is the value
			// read from data[0].
			SSIBarcodeType ssiType = SSIBarcodeType.valueOf((byte)symbology);
			
			// Text ends at the first zero char, which removes the zero padding of tmp_decode and
			// anything after a terminator.
			int checknull = this.decodeDataString.indexOf(0);
			if(checknull >= 0)
			this.decodeDataString = this.decodeDataString.substring(0,checknull);
			
			this.listener.onDecodeEvent(getBarcodeType(ssiType), this.decodeDataString);
			this.isDecoding = false;
		} else {
			
			this.isDecoding = false;
			
			// -1 and 0 are reported as NoRead; -2, -30 and any other negative length end the
			// decode without an event.
			switch(length) {
			case -1: this.listener.onDecodeEvent(BarcodeType.NoRead, "");
				break;
			case 0: this.listener.onDecodeEvent(BarcodeType.NoRead, "");
				break;
			case -2: break;
			case -30: break;
			}
		}		
	}

	/**
	 * Reader events are ignored; only onDecodeComplete carries results.
	 */
	@Override
	public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
	}	
}
