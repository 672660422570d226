/*
 * Drives a serial barcode scan engine through a command protocol object, handling power,
 * connection, engine identification, parameter setup and decode control. The constructor picks a
 * serial port from the device type and wraps it in the protocol, which the command methods then
 * use. connect() must run first: it opens the port, starts the protocol, wakes the engine, reads
 * the engine code from its revision reply and sends the start-up parameters. The engine code is
 * kept in a field and shapes how parameters are encoded and parsed. Command methods are
 * synchronized on the instance so their request/reply exchanges do not interleave.
 */
package com.ellevio.lib.dev.barcode;

import android.annotation.SuppressLint;

import com.ellevio.lib.dev.barcode.motorola.MotorolaCommand;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamName;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ellevio.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ellevio.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ellevio.lib.dev.barcode.motorola.type.SSITriggerMode;
import com.ellevio.lib.dev.barcode.motorola.type.ScanDataTransmissionFormat;
import com.ellevio.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;
import com.ellevio.lib.dev.barcode.protocol.ProtocolMotorola;
import com.ellevio.lib.dev.event.ScanSSIEventListener;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.ModuleControl;
import com.ellevio.lib.system.comm.IDevice;
import com.ellevio.lib.system.comm.SerialPort;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.util.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ModuleSE955 extends Module {

    private static final String TAG = "ModuleSE955";

    /**
     * Engine codes as they appear in the revision reply; getEngineCode() matches the reply byte
     * against these, and connect() accepts only the six IEC825 codes.
     */
    private static final int EC_SE1200_STANDARD = 0x00;

    private static final int EC_SE1200_LR = 0x01;

    private static final int EC_SE1200_WA = 0x02;

    private static final int EC_SE1200_HV = 0x03;

    private static final int EC_SE1200_C1 = 0x04;

    private static final int EC_SE1200_VHD = 0x05;

    private static final int EC_SE923_STANDARD = 0x28;

    private static final int EC_SE923_C1_IEC_CLASS1 = 0x2A;

    private static final int EC_SE824 = 0x37;

    private static final int EC_SE965HP_IEC825_CLASS1 = 0xA9;

    private static final int EC_SE965HP_IEC825_CLASS2 = 0xAB;

    private static final int EC_SE950_IEC825_CLASS1 = 0x90;

    private static final int EC_SE950_IEC825_CLASS2 = 0x91;

    private static final int EC_SE955_IEC825_CLASS1 = 0x98;

    private static final int EC_SE955_IEC825_CLASS2 = 0x99;

    /**
     * Returned when no engine code can be read or the byte matches none of the known codes; also
     * the starting value before connect().
     */
    private static final int EC_UNKNOWN = 0xFF;

    private static final int B9600 = 9600;

    /**
     * Default serial device path; the constructor replaces it for some device types before the
     * port is opened.
     */
    private String PORT_NAME = "/dev/ttySAC1";

    private IDevice mDevice;

    private ProtocolMotorola mProtocol;

    /**
     * Code of the connected engine; paramSend() and paramRequest() pass it on so parameters are
     * encoded and parsed for that engine.
     */
    private int mEngineCode;

    public ModuleSE955(ScanSSIEventListener listener) {

        ATDeviceType type = ATDeviceManager.getDeviceType();

        // The listed device types use a different UART, so the port name must be chosen before the
        // SerialPort is built; all other types keep the default path.
        if (type == ATDeviceType.AT911N
         || type == ATDeviceType.AT511
         || type == ATDeviceType.AT311
         || type == ATDeviceType.AT312
         || type == ATDeviceType.AT911N_HILTI_EU
         || type == ATDeviceType.AT911N_HILTI_US
         || type == ATDeviceType.AT870A) {

            PORT_NAME = "/dev/ttyS3";
        }

        mDevice = new SerialPort(PORT_NAME, B9600);
        mProtocol = new ProtocolMotorola(mDevice, listener);
        // Stays unknown until connect() reads the real code, so parameter calls made before then
        // use the unknown code.
        mEngineCode = EC_UNKNOWN;
    }

    // / <summary>
    // / Power On Module SE955
    // / </summary>
    @Override
    public void powerOn() {

        // On failure the method returns early and skips the 200 ms settle delay that otherwise
        // gives the engine time to start.
        try {
            ModuleControl.power1dBarcodeDevice(true);
        } catch (Exception e) {
            ATLog.e(TAG, "ERROR. Failed to power on 1D module", e);
            return;
        }

        SysUtil.sleep(200);
    }

    // / <summary>
    // / Power Off Module SE955
    // / </summary>
    @Override
    public void powerOff() {

        // Failures are only logged; the caller gets no sign that power-off failed.
        try {
            ModuleControl.power1dBarcodeDevice(false);

        } catch (Exception e) {
            ATLog.e(TAG, "ERROR. Failed to power off 1D module", e);
        }

    }

    /**
     * 연결
     */
    @Override
    public boolean connect() {

        // An open port is taken as a full connection, so the wake-up and setup steps are not
        // repeated.
        if (isConnected()) {
            ATLog.d(TAG, "already connected.");
            return true;
        }

        // Connect Serial Port
        if (mDevice.connect() == false) {
            ATLog.e(TAG, "ERROR. Failed to connect SE955 device");
            return false;
        }

        // start protocol
        mProtocol.start();

        // Wake UP
        if (wakeUp() == false) {
            ATLog.e(TAG, "ERROR. Failed to wake up device");
            disconnect();
            return false;
        }

        // Get Engine Code
        mEngineCode = getEngineCode();
        // Only the six IEC825 engine codes pass; any other value, including EC_UNKNOWN from a
        // failed revision request, disconnects and returns false.
        if (mEngineCode != EC_SE950_IEC825_CLASS1 && mEngineCode != EC_SE950_IEC825_CLASS2 && mEngineCode != EC_SE955_IEC825_CLASS1
         && mEngineCode != EC_SE955_IEC825_CLASS2 && mEngineCode != EC_SE965HP_IEC825_CLASS2 && mEngineCode != EC_SE965HP_IEC825_CLASS1) {

            ATLog.e(TAG, "ERROR. this engine(" + mEngineCode + ") is not supported.");
            // Each failure path after the port opens calls disconnect(), which stops the protocol
            // and closes the port again.
            disconnect();
            return false;
        }

        // / Set Init param
        if (initDeviceParam() == false) {
            ATLog.e(TAG, "ERROR. Failed to initialize device parameter");
            disconnect();
            return false;
        }

        // Pause after setup before the caller sends further commands.
        SysUtil.sleep(200);
        return true;

    }

    /**
     * 연결 해제
     */
    @Override
    public void disconnect() {
        // The protocol is stopped before the port is closed.
        mProtocol.stop();
        mDevice.disconnect();
    }

    // / <summary>
    // / Is Connected ?
    // / </summary>
    @Override
    public boolean isConnected() {
        return mDevice.isConnected();
    }

    // / <summary>
    // / Is Available ?
    // / </summary>
    @Override
    public boolean isAvailable() {
        return mDevice.isAvailable();
    }

    /**
     * Sends the start-up parameter set in one PARAM_SEND packet; both connect() and
     * paramDefaults() use it to bring the engine into the state this class expects.
     */
    private boolean initDeviceParam() {

        try {
            // Short pause before sending parameters; an interrupt only ends the pause early and is
            // otherwise ignored.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // / Set Init param
        if (paramSend(new SSIParamValueList(new SSIParamValue[] { new SSIParamValue(SSIParamName.PowerMode, SSIPowerMode.Continuous),
                new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
                new SSIParamValue(SSIParamName.TransmitCodeIDCharacter, TransmitCodeIdCharacter.SymbolCodeIdCharacter),
                new SSIParamValue(SSIParamName.DecodeDataPacketFormat, 1), new SSIParamValue(SSIParamName.ScanDataTransmissionFormat, ScanDataTransmissionFormat.Data),
                new SSIParamValue(SSIParamName.SoftwareHandshaking, true), new SSIParamValue(SSIParamName.TransmitNoReadMessage, true),
                new SSIParamValue(SSIParamName.AimDuration, 25.5f), new SSIParamValue(SSIParamName.DecodeEvent, false),
                new SSIParamValue(SSIParamName.AdaptiveScanning, true) })) == false) {

            return false;
        }

        return true;
    }

    // / <summary>
    // / Aim Off
    // / </summary>
    public synchronized boolean aimOff() {
        return mProtocol.sendPacket(MotorolaCommand.AIM_OFF);
    }

    // / <summary>
    // / Aim On
    // / </summary>
    public synchronized boolean aimOn() {
        return mProtocol.sendPacket(MotorolaCommand.AIM_ON);
    }

    // / <summary>
    // / Led Off
    // / </summary>
    public synchronized boolean ledOff() {
        // The single 0x01 byte is sent as the command payload for both LED commands.
        return mProtocol.sendPacket(MotorolaCommand.LED_OFF, new byte[] { 0x01 });
    }

    // / <summary>
    // / Led On
    // / </summary>
    public synchronized boolean ledOn() {
        return mProtocol.sendPacket(MotorolaCommand.LED_ON, new byte[] { 0x01 });
    }

    // / <summary>
    // / Beep
    // / </summary>
    public synchronized boolean beep(int times) {
        // Only the low 8 bits of times are sent; for example 300 (0x12C) becomes 0x2C, which is
        // 44.
        return mProtocol.sendPacket(MotorolaCommand.BEEP, new byte[] { (byte) times });
    }

    // / <summary>
    // / Get Engine Code
    // / </summary>
    private synchronized int getEngineCode() {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // / Request Revision
        if (mProtocol.sendPacket(MotorolaCommand.REQUEST_REVISION, output) == false) {
            ATLog.e(TAG, "ERROR. Failed to request revision");
            return EC_UNKNOWN;
        }

        byte[] revInfo = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            ATLog.e(TAG, "ERROR. Failed to close output stream");
        }

        int pos = 0;
        // The loop runs over the whole reply and so keeps the index of the last space, not the
        // first.
        for (int i = 0; i < revInfo.length; i++) {
            if (revInfo[i] == 0x20) // white space
            {
                pos = i;
            }
        }

        // No space leaves pos at 0, and a space at index 0 has no byte before it; both give
        // EC_UNKNOWN.
        if (pos < 1) {
            return EC_UNKNOWN;
        }

        // The engine code is the byte before the last space
        pos -= 1;

        // Masking turns the signed byte into 0..255 so it can match codes such as 0x98; for a
        // reply ending in 0x98, 0x20, 0x31 the last space follows 0x98, which selects
        // EC_SE955_IEC825_CLASS1.
        int nEngineCode = revInfo[pos] & 0x000000FF;
        switch (nEngineCode) {
            case EC_SE1200_STANDARD:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200 Standard", nEngineCode);
                break;

            case EC_SE1200_LR:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200LR (Long Range)", nEngineCode);
                break;

            case EC_SE1200_WA:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200WA (Wide Angle)", nEngineCode);
                break;

            case EC_SE1200_HV:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200HV (High Visibility)", nEngineCode);
                break;

            case EC_SE1200_C1:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200C1 (Class 1)", nEngineCode);
                break;

            case EC_SE1200_VHD:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-1200VHD (Very High Density)", nEngineCode);
                break;

            case EC_SE923_STANDARD:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-923 Standard", nEngineCode);
                break;

            case EC_SE923_C1_IEC_CLASS1:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-923C1 IEC Class 1", nEngineCode);
                break;

            case EC_SE950_IEC825_CLASS1:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-950 IEC825 Class 1", nEngineCode);
                break;
            case EC_SE950_IEC825_CLASS2:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-950 IEC825 Class 2", nEngineCode);
                break;

            case EC_SE824:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-824", nEngineCode);
                break;

            case EC_SE955_IEC825_CLASS1:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-955 IEC825 Class 1", nEngineCode);
                break;
            case EC_SE955_IEC825_CLASS2:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-955 IEC825 Class 2", nEngineCode);
                break;

            case EC_SE965HP_IEC825_CLASS1:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-965HP IEC825 Class 1", nEngineCode);
                break;

            case EC_SE965HP_IEC825_CLASS2:
                ATLog.i(TAG, "EngineCode:0x%02X, SE-965HP IEC825 Class 2", nEngineCode);
                break;

            // Any unlisted byte is logged and replaced with EC_UNKNOWN, so callers only ever see
            // one of the constants above.
            default:
                ATLog.i(TAG, "EngineCode:0x%02X, Unknown", EC_UNKNOWN);
                nEngineCode = EC_UNKNOWN;
                break;
        }

        return nEngineCode;
    }

    @SuppressLint("DefaultLocale")
    public synchronized String getRevision() {

        String prodName = "";
        String buildNumber = "";

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // / Request Revision
        if (mProtocol.sendPacket(MotorolaCommand.REQUEST_REVISION, output) == false) {
            ATLog.e(TAG, "ERROR. Failed to request revision");
            // A failed request returns an empty string rather than a partial revision.
            return "";
        }

        byte[] revInfo = output.toByteArray();
        int pos1 = 0;
        int pos2 = 0;

        pos1 = 0;
        pos1 = findPos(revInfo, 0x20, pos1);

        if (pos1 > 0) {
            prodName = new String(revInfo, 0, pos1 - 0);
        }

        // Moves past the first space so the next search and the build-number text start after it.
        pos1++;

        pos2 = pos1;
        pos2 = findPos(revInfo, 0x20, pos2);

        if (pos2 > 0) {
            buildNumber = new String(revInfo, pos1, pos2 - pos1);
        }

        pos2++;
        // The byte is appended as an unsigned decimal number, not as a character.
        buildNumber += (revInfo[pos2] & 0x000000FF);

        return prodName + "-" + buildNumber;
    }

    /**
     * Returns the index of the first byte equal to what at or after start, or -1 when there is
     * none; what is cast to byte so values such as 0x20 compare with the signed array bytes.
     */
    private int findPos(byte[] revInfo, int what, int start) {
        for (int i = start; i < revInfo.length; i++) {
            if (revInfo[i] == (byte) what) {
                return i;
            }
        }
        return -1;
    }

    // / <summary>
    // / Set Param
    // / </summary>
    public synchronized boolean paramSend(SSIParamValueList params) {
        // Parameters are encoded for the engine code in effect at call time, so calling this
        // before connect() uses EC_UNKNOWN.
        return mProtocol.sendPacket(MotorolaCommand.PARAM_SEND, params.toBytes(mEngineCode));
    }

    // / <summary>
    // / Request Param
    // / </summary>
    public synchronized SSIParamValueList paramRequest(SSIParamName[] names) {
        // Returns a new empty list, never null, when writing a name or sending the request fails;
        // otherwise returns the parsed reply.
        SSIParamValueList list = null;
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean isEAN8Query = false;

        // / Set Command Data
        for (SSIParamName param : names) {
            // Noted while building the request so the entry can be added after parsing.
            if ((mEngineCode == EC_SE965HP_IEC825_CLASS2 || mEngineCode == EC_SE965HP_IEC825_CLASS1) && param == SSIParamName.Convert_EAN_8_To_EAN_13_Type) {
                // SE-965HP engines: this parameter is added to the result after parsing
                isEAN8Query = true;
            }

            // SSIParamName => Command Bytes
            try {
                // The byte forms of all names are concatenated into one payload and sent as a
                // single PARAM_REQUEST; an empty names array sends an empty payload.
                params.write(param.toBytes());
                params.flush();
            } catch (IOException e) {
                ATLog.e(TAG, "ERROR. Failed to write parameter output", e);
                return new SSIParamValueList();
            }
        }

        // / Send Command Data
        if ((mProtocol.sendPacket(MotorolaCommand.PARAM_REQUEST, params.toByteArray(), answer)) == false) {
            ATLog.e(TAG, "ERROR. Failed to send PARAM_REQUEST");
            return new SSIParamValueList();
        }

        // The reply is parsed with the current engine code, matching how paramSend() encodes
        // values.
        list = SSIParamValueList.parseParams(answer.toByteArray(), mEngineCode);

        if (isEAN8Query == true) {
            // Adds the entry with value false after parsing, whatever the reply held for it.
            list.add(SSIParamName.Convert_EAN_8_To_EAN_13_Type, false);
        }

        return list;
    }

    // / <summary>
    // / Set Default Parameter
    // / </summary>
    public synchronized boolean paramDefaults() {

        // / Send Command
        if (mProtocol.sendPacket(MotorolaCommand.PARAM_DEFAULTS) == false) {
            ATLog.e(TAG, "ERROR. Failed to send default parameter");
            return false;
        }

        // / Set Init param
        if (initDeviceParam() == false) {
            ATLog.e(TAG, "ERROR. Failed to initialize parameter after default parameter");
            return false;
        }

        return true;
    }

    // / <summary>
    // / Scan Enable
    // / </summary>
    public synchronized boolean scanEnable() {
        return mProtocol.sendPacket(MotorolaCommand.SCAN_ENABLE);
    }

    // / <summary>
    // / Scan Disable
    // / </summary>
    public synchronized boolean scanDisable() {
        return mProtocol.sendPacket(MotorolaCommand.SCAN_DISABLE);
    }

    // / <summary>
    // / Sleep
    // / </summary>
    public synchronized boolean sleep() {
        return mProtocol.sendPacket(MotorolaCommand.SLEEP);
    }

    // / <summary>
    // / Is Decoding ?
    // / </summary>
    public synchronized boolean isDecode() {
        return mProtocol.getIsDecodeing();
    }

    // / <summary>
    // / Start Decode
    // / </summary>
    public synchronized boolean startDecode() {
        try {
            // The command goes out through postPacket, unlike the sendPacket calls above, and the
            // decoding flag is set only once posting succeeds.
            mProtocol.postPacket(MotorolaCommand.START_DECODE);
        } catch (Exception e) {
            ATLog.e(TAG, "ERROR. Failed to send start decode", e);
            return false;
        }

        mProtocol.setDecoding(true);
        return true;
    }

    // / <summary>
    // / Stop Decode
    // / </summary>
    public synchronized boolean stopDecode() {
        // When no decode is running the method does nothing and returns true.
        if (mProtocol.getIsDecodeing()) {
            // The flag is cleared before the stop command is posted, so a failed post returns
            // false with the flag already false.
            mProtocol.setDecoding(false);

            try {
                mProtocol.postPacket(MotorolaCommand.STOP_DECODE);
            } catch (Exception e) {
                ATLog.e(TAG, "ERROR. Failed to send stop decode", e);
                return false;
            }
        }

        return true;
    }

    // / <summary>
    // / Wake-Up
    // / </summary>
    public synchronized boolean wakeUp() {
        // Writes a single zero byte, the default value of a new one-element array, to wake the
        // engine before the first command.
        return mProtocol.write(new byte[1]);
    }

    /**
     * Not synchronized, unlike the command methods; it only reads the protocol's charset setting.
     */
    public String getCharSetName() {
        return mProtocol.getCharSetName();
    }

    /**
     * Returns the protocol's result for the new charset name.
     */
    public boolean setCharSetName(String charSetName) {
        return mProtocol.setCharSetName(charSetName);
    }
}
