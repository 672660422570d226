/*
 * Drives an SE4710 barcode imager over a 9600-baud serial port through ProtocolMotorola, which
 * sends SSI packets and passes decode events to the ScanSSIEventListener. connect opens the port,
 * starts the protocol, wakes the engine, checks from the revision reply that it is an SE4710, then
 * sends a fixed parameter set. A failed wake-up or engine check closes the port again. mEngineCode
 * is learned in connect and passed to every parameter encode and parse. The command methods are
 * synchronized on this module, so two of them never run at once.
 */
package com.ellevio.lib.dev.barcode;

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

/**
 * SE4710 imager decoding in hardware, over SSI on the barcode port (the port and power pin the
 * SE955 uses in the same slot).
 */
public class ModuleSE4710 extends Module {

    private static final String TAG = ModuleSE4710.class.getSimpleName();

    /** Engine code of the SE4710 in the revision reply: the byte before its last space */
    private static final int EC_SE4710 = 0x47;

    private static final int B9600 = 9600;

    private final IDevice mDevice;

    private final ProtocolMotorola mProtocol;

    /**
     * Stays -1 until connect reads an engine code, and is set back to -1 when the reply has no
     * byte before its last space.
     */
    private int mEngineCode = -1;

    public ModuleSE4710(ScanSSIEventListener listener) {
        // The models listed below use /dev/ttyS3; every other model uses /dev/ttySAC1.
        ATDeviceType type = ATDeviceManager.getDeviceType();
        String portName = "/dev/ttySAC1";
        if (type == ATDeviceType.AT911N || type == ATDeviceType.AT511 || type == ATDeviceType.AT311
                || type == ATDeviceType.AT312 || type == ATDeviceType.AT911N_HILTI_EU
                || type == ATDeviceType.AT911N_HILTI_US || type == ATDeviceType.AT870A) {
            portName = "/dev/ttyS3";
        }
        mDevice = new SerialPort(portName, B9600);
        mProtocol = new ProtocolMotorola(mDevice, listener);
    }

    @Override
    public void powerOn() {
        try {
            ModuleControl.power1dBarcodeDevice(true);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. Failed to power on barcode module");
            return;
        }
        // Pauses 200 ms only after a successful power-on; a failed power call returns at once
        // without the pause.
        SysUtil.sleep(200);
    }

    @Override
    public void powerOff() {
        try {
            ModuleControl.power1dBarcodeDevice(false);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. Failed to power off barcode module");
        }
    }

    /** False when no SE4710 answers */
    @Override
    public boolean connect() {
        // A second connect reports success without checking the engine again.
        if (isConnected()) {
            return true;
        }
        if (!mDevice.connect()) {
            ATLog.e(TAG, "ERROR. Failed to connect SE4710 device");
            return false;
        }
        // The protocol is started before any command is written, and disconnect stops it again.
        mProtocol.start();

        if (!wakeUp()) {
            ATLog.e(TAG, "ERROR. Failed to wake up device");
            disconnect();
            return false;
        }
        // When the request fails the reply may be empty, and pos then stays -1.
        byte[] revision = requestRevision();
        int pos = -1;
        // Keeps the last 0x20 found. Example: for a reply ending 0x47 0x20 0x31, the space is the
        // second-to-last byte, the byte before it is 0x47, and mEngineCode becomes 0x47.
        for (int i = 0; i < revision.length; i++) {
            if (revision[i] == 0x20) {
                pos = i;
            }
        }
        // pos 0 or -1 gives -1, because there is no byte before the space. & 0xFF turns the signed
        // byte into 0-255 so it can compare with EC_SE4710.
        mEngineCode = pos < 1 ? -1 : revision[pos - 1] & 0xFF;
        if (mEngineCode != EC_SE4710) {
            ATLog.e(TAG, "ERROR. this engine(%d) is not SE4710", mEngineCode);
            disconnect();
            return false;
        }

        // A failed parameter send returns false, with the port still open and the protocol still
        // running.
        return initDeviceParam();
    }

    /** Host-triggered decodes in packets, with the code-ID character and a no-read message */
    private boolean initDeviceParam() {
        // All eight values go in one PARAM_SEND packet, encoded with mEngineCode.
        return paramSend(new SSIParamValueList(new SSIParamValue(SSIParamName.PowerMode, SSIPowerMode.Continuous),
                new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
                new SSIParamValue(SSIParamName.TransmitCodeIDCharacter, TransmitCodeIdCharacter.SymbolCodeIdCharacter),
                new SSIParamValue(SSIParamName.DecodeDataPacketFormat, 1),
                new SSIParamValue(SSIParamName.ScanDataTransmissionFormat, ScanDataTransmissionFormat.Data),
                new SSIParamValue(SSIParamName.SoftwareHandshaking, true),
                new SSIParamValue(SSIParamName.TransmitNoReadMessage, true),
                new SSIParamValue(SSIParamName.DecodeEvent, false)));
    }

    @Override
    public void disconnect() {
        mProtocol.stop();
        mDevice.disconnect();
    }

    @Override
    public boolean isConnected() {
        return mDevice.isConnected();
    }

    @Override
    public boolean isAvailable() {
        return mDevice.isAvailable();
    }

    private byte[] requestRevision() {
        // On failure the error is only logged, and whatever bytes arrived, possibly none, are
        // returned.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!mProtocol.sendPacket(MotorolaCommand.REQUEST_REVISION, output)) {
            ATLog.e(TAG, "ERROR. Failed to request revision");
        }
        return output.toByteArray();
    }

    public synchronized String getRevision() {
        // Decoded with the platform default charset, then trimmed.
        return new String(requestRevision()).trim();
    }

    public synchronized boolean startDecode() {
        try {
            // postPacket reports failure by IOException rather than by a boolean. The decoding
            // flag is set only after the send succeeds.
            mProtocol.postPacket(MotorolaCommand.START_DECODE);
        } catch (IOException e) {
            ATLog.e(TAG, e, "ERROR. Failed to send start decode");
            return false;
        }
        mProtocol.setDecoding(true);
        return true;
    }

    public synchronized boolean stopDecode() {
        // Acts only while decoding. The flag is cleared before the send, so it stays cleared even
        // when sending STOP_DECODE fails.
        if (mProtocol.getIsDecodeing()) {
            mProtocol.setDecoding(false);
            try {
                mProtocol.postPacket(MotorolaCommand.STOP_DECODE);
            } catch (IOException e) {
                ATLog.e(TAG, e, "ERROR. Failed to send stop decode");
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isDecode() {
        return mProtocol.getIsDecodeing();
    }

    public String getCharSetName() {
        return mProtocol.getCharSetName();
    }

    public boolean setCharSetName(String charSetName) {
        return mProtocol.setCharSetName(charSetName);
    }

    /** A single zero byte; a sleeping engine drops the first byte it gets */
    public synchronized boolean wakeUp() {
        return mProtocol.write(new byte[1]);
    }

    public synchronized boolean sleep() {
        return mProtocol.sendPacket(MotorolaCommand.SLEEP);
    }

    public synchronized boolean aimOn() {
        return mProtocol.sendPacket(MotorolaCommand.AIM_ON);
    }

    public synchronized boolean aimOff() {
        return mProtocol.sendPacket(MotorolaCommand.AIM_OFF);
    }

    public synchronized boolean ledOn() {
        return mProtocol.sendPacket(MotorolaCommand.LED_ON, new byte[] { 0x01 });
    }

    public synchronized boolean ledOff() {
        return mProtocol.sendPacket(MotorolaCommand.LED_OFF, new byte[] { 0x01 });
    }

    public synchronized boolean scanEnable() {
        return mProtocol.sendPacket(MotorolaCommand.SCAN_ENABLE);
    }

    public synchronized boolean scanDisable() {
        return mProtocol.sendPacket(MotorolaCommand.SCAN_DISABLE);
    }

    /** An empty list when the engine does not answer */
    public synchronized SSIParamValueList paramRequest(SSIParamName[] names) {
        // Joins each name's wire bytes, one to three per name, into a single request.
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        for (SSIParamName name : names) {
            byte[] bytes = name.toBytes();
            params.write(bytes, 0, bytes.length);
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (!mProtocol.sendPacket(MotorolaCommand.PARAM_REQUEST, params.toByteArray(), answer)) {
            ATLog.e(TAG, "ERROR. Failed to send PARAM_REQUEST");
            return new SSIParamValueList();
        }
        // Parsed with mEngineCode, which is -1 before a successful connect.
        return SSIParamValueList.parseParams(answer.toByteArray(), mEngineCode);
    }

    public synchronized boolean paramSend(SSIParamValueList params) {
        return mProtocol.sendPacket(MotorolaCommand.PARAM_SEND, params.toBytes(mEngineCode));
    }

    public synchronized boolean paramDefaults() {
        // Restores the engine defaults, then sends this class's settings again; the second step
        // runs only if the first succeeded.
        return mProtocol.sendPacket(MotorolaCommand.PARAM_DEFAULTS) && initDeviceParam();
    }
}
