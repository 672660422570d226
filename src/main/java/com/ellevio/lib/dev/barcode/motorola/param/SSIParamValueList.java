/*
 * Holds an ordered list of scanner parameter settings, each a name paired with a typed value, plus
 * a beep code, and converts them to and from a compact byte layout. toBytes writes the beep code
 * byte first. Then, for each entry, it writes the name's own bytes followed by one value byte
 * whose encoding depends on the name. parseParams walks such a buffer back into a new list. The
 * overloads that take a model differ only in how ScanAngle is mapped. toInt and parseSWParams form
 * a separate per-value integer path that carries no names and no beep code.
 */
package com.ellevio.lib.dev.barcode.motorola.param;

import com.ellevio.lib.dev.barcode.motorola.type.Code11CheckDigitVerification;
import com.ellevio.lib.dev.barcode.motorola.type.CompositeBeepMode;
import com.ellevio.lib.dev.barcode.motorola.type.DecodeUpcEanSupplementals;
import com.ellevio.lib.dev.barcode.motorola.type.Gs1DataBarLimitedSecurityLevel;
import com.ellevio.lib.dev.barcode.motorola.type.I2of5CheckDigitVerification;
import com.ellevio.lib.dev.barcode.motorola.type.LinearCodeTypeSecurityLevel;
import com.ellevio.lib.dev.barcode.motorola.type.MsiCheckDigitAlgorithm;
import com.ellevio.lib.dev.barcode.motorola.type.MsiCheckDigits;
import com.ellevio.lib.dev.barcode.motorola.type.Preamble;
import com.ellevio.lib.dev.barcode.motorola.type.RedundancyLevel;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBeepCodeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBeepToneType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIBeepVolumeType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIInverseType;
import com.ellevio.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ellevio.lib.dev.barcode.motorola.type.SSIScanAngleType;
import com.ellevio.lib.dev.barcode.motorola.type.SSITimeDelay;
import com.ellevio.lib.dev.barcode.motorola.type.SSITriggerMode;
import com.ellevio.lib.dev.barcode.motorola.type.ScanDataTransmissionFormat;
import com.ellevio.lib.dev.barcode.motorola.type.SecurityLevel;
import com.ellevio.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;
import com.ellevio.lib.dev.barcode.motorola.type.UpcCompositeMode;
import com.ellevio.lib.dev.barcode.motorola.type.UpcEanSecurityLevel;
import com.ellevio.lib.diagnostics.ATLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The list accepts duplicate and null entries without checks. Every serializer calls getName and
 * casts getValue on each entry, so a null entry or a value of the wrong type for its name fails
 * with an exception during conversion, not when it is added.
 */
public class SSIParamValueList
{
    private static final String TAG = "SSIParamValueList";
    /**
     * Centre of the beeper frequency encoding. The wire byte holds the signed offset from this
     * value in steps of 10, so 2500 encodes as 0 and 2600 as 10.
     */
    private static final int DEFAULT_FREQUENCY = 2500;

    /**
     * Entries are kept in insertion order, and every serialized form keeps that order. getAt
     * returns the first entry whose name matches.
     */
    private ArrayList<SSIParamValue> list;
    /**
     * Written as the very first byte of toBytes output and read back from byte 0 by parseParams.
     * toInt and parseSWParams ignore it.
     */
    private SSIBeepCodeType beepCode;

    /**
     * Starts empty with the beep code NoChange, so a freshly built list still has a valid leading
     * byte for toBytes.
     */
    public SSIParamValueList()
    {
        this.list = new ArrayList<SSIParamValue>();
        this.beepCode = SSIBeepCodeType.NoChange;
    }

    /**
     * With exactly one argument, Java picks this overload over the varargs one; both end with the
     * same single entry.
     */
    public SSIParamValueList(SSIParamValue value)
    {
        this();
        add(value);
    }

    /**
     * Entries are appended in argument order. Passing an empty array leaves the list empty.
     */
    public SSIParamValueList(SSIParamValue... values)
    {
        this();
        add(values);
    }

    public SSIBeepCodeType getBeepCode()
    {
        return this.beepCode;
    }

    /**
     * The value must be non-null before toBytes is called, because its code is written without a
     * check. parseParams sets it from the buffer's first byte.
     */
    public void setBeepCode(SSIBeepCodeType value)
    {
        this.beepCode = value;
    }

    /**
     * Counts every entry, duplicates included. toInt sizes its result array from this same count.
     */
    public int getCount()
    {
        return this.list.size();
    }

    /**
     * Appends without checking for an existing entry of the same name. Setting a name twice yields
     * two entries, and both are serialized.
     */
    public void add(SSIParamValue value)
    {
        this.list.add(value);
    }

    /**
     * Appends each element in array order. A null array throws NullPointerException from the
     * for-each loop.
     */
    public void add(SSIParamValue[] values)
    {
        for (SSIParamValue value : values)
        {
            this.list.add(value);
        }
    }

    /**
     * The value's runtime type must match what the serializers cast to for that name, or toBytes
     * throws ClassCastException. For example, UPC_A needs a Boolean, Code39_Length_Min an Integer
     * and LaserOnTime a Float.
     */
    public void add(SSIParamName name, Object value)
    {
        this.list.add(new SSIParamValue(name, value));
    }

    /**
     * Linear scan that returns the first entry with an equal name, or null when none matches.
     */
    public SSIParamValue getAt(SSIParamName name)
    {
        for (SSIParamValue param : this.list)
        {
            if (param.getName().equals(name))
            {
                return param;
            }
        }
        return null;
    }

    /**
     * Indexes into insertion order. An index outside 0 to getCount()-1 throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public SSIParamValue get(int index)
    {
        return this.list.get(index);
    }

    /**
     * The name must be non-null and present. The log call uses name.toString(), and a missing name
     * makes getAt return null, so getValue() then throws NullPointerException.
     */
    public Object getValueAt(SSIParamName name)
    {
        ATLog.d(TAG, "name : %s", name.toString());
        return getAt(name).getValue();
    }

    /**
     * Returns the raw Object; callers cast it to the type that was stored for that entry's name.
     */
    public Object getValue(int index)
    {
        return this.list.get(index).getValue();
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of its argument, which lets the
     * enum-code and Integer cases pass ints straight through. The method returns null only if
     * flush reports an IOException. Example: beep code NoChange plus UPC_A=true gives the NoChange
     * code byte, then the UPC_A name bytes, then 0x01.
     */
    public byte[] toBytes()
    {
        ATLog.d(TAG, "+++ toBytes");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The beep code must come first, because parseParams reads byte 0 as the beep code before
        // it looks for any name.
        output.write(this.beepCode.getCode());

        for (SSIParamValue param : this.list)
        {
            SSIParamName name = param.getName();

            // write(byte[]) is declared on OutputStream with IOException, so it must be caught
            // here even though the target is an in-memory buffer.
            try
            {
                output.write(name.toBytes());
            }
            catch (IOException e)
            {
                ATLog.e(TAG, e, "ERROR. Failed to write %s parameter name", name.toString());
                // On failure the entry's value byte is skipped as well, so no value byte is
                // written without its name in front of it.
                continue;
            }

            // Every case writes exactly one byte. parseParams relies on this by reading one byte
            // after each recognized name, so a case with a wider value would need a matching
            // change there.
            switch (name)
            {
            case BeeperVolume:
                output.write(((SSIBeepVolumeType) param.getValue()).getCode());
                break;

            case BeeperTone:
                output.write(((SSIBeepToneType) param.getValue()).getCode());
                break;

            case BeeperFrequencyAdjustment:
                // The cast binds to the quotient before the mask, so the offset is narrowed to a
                // signed byte and then written as 0 to 255. 2600 gives 100/10 = 10, written 0x0A;
                // 2400 gives -10, written 0xF6. Integer division truncates, so 2555 becomes 5 and
                // reads back as 2550. Offsets -128 to 127 cover 1220 to 3770; beyond that the byte
                // wraps.
                output.write((byte) ((((Integer) param.getValue())-DEFAULT_FREQUENCY)/10) & 0xff);
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                // The float is scaled by 10 and truncated, so 2.5 gives 25 (0x19). The byte cast
                // wraps past 127, but only the low 8 bits are written and parseParams reads them
                // unsigned. So 15.0 becomes 150 (0x96) and still reads back as 15.0, giving a
                // usable range of 0.0 to 25.5.
                output.write((byte) (((Float) param.getValue()) * 10));
                break;

            case ScanAngle:
                // Uses the enum's own code with no model mapping; toBytes(int) replaces this step
                // with per-model codes.
                output.write(((SSIScanAngleType) param.getValue()).getCode());
                break;

            case PowerMode:
                output.write(((SSIPowerMode) param.getValue()).getCode());
                break;

            case TriggerMode:
                output.write(((SSITriggerMode) param.getValue()).getCode());
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case AdaptiveScanning:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case Bookland_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case Code128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case Code39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case Code93:
            case Code11:
            case Transmit_Code11_CheckDigit:
            case I2of5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2of5:
            case Codabar:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case Ch2of5:
            case Matrix2of5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case Korea_3of5:
            case US_Postnet:
            case US_Planet:
            case Transmit_US_Postal_Check_Digit:
            case UK_Postal:
            case Transmit_UK_Postal_Check_Digit:
            case Japan_Postal:
            case Australia_Post:
            case Netherlands_KIX_Code:
            case USPS_4CB_OneCode_Intelligent_Mail:
            case UPU_FICS_Postal:
            case RSS_14:
            case RSS_Limited:
            case RSS_Expanded:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case Composite_CC_C:
            case Composite_CC_AB:
            case Composite_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MicroPDF417:
            case Code128_Emulation:
            case Data_Matrix:
            case Maxicode:
            case QRCode:
            case MicroQR:
            case Aztec:
            case HanXin:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
                // Booleans go out as 1 or 0. A null value fails when it is unboxed.
                output.write((byte) (((Boolean) param.getValue()) ? 1 : 0));
                break;

            case TimeDelayToLowPowerMode:
                output.write(((SSITimeDelay) param.getValue()).getCode());
                break;

            case Decode_UPC_EAN_Supplementals:
                output.write(((DecodeUpcEanSupplementals) param.getValue()).getCode());
                break;

            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // Masked to the low byte, so values above 255 wrap: 300 is written as 44 (0x2C).
                // The debug log below shows the original value, not the masked one.
                output.write((byte) (((Integer) param.getValue()) & 0xFF));
                ATLog.d(TAG, "name: %s, value: %s", name.toString(), param.getValue().toString());
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                output.write(((Preamble) param.getValue()).getCode());
                break;

            case Code11_CheckDigitVerification:
                output.write(((Code11CheckDigitVerification) param.getValue()).getCode());
                break;

            case I2of5_CheckDigitVerification:
                output.write(((I2of5CheckDigitVerification) param.getValue()).getCode());
                break;

            case MSI_CheckDigit:
                output.write(((MsiCheckDigits) param.getValue()).getCode());
                break;

            case MSI_CheckDigitAlgorithm:
                output.write(((MsiCheckDigitAlgorithm) param.getValue()).getCode());
                break;

            case Inverse_1D:
                output.write(((SSIInverseType) param.getValue()).getCode());
                break;

            case RSS_Limited_Security_Level:
                output.write(((Gs1DataBarLimitedSecurityLevel) param.getValue()).getCode());
                break;

            case UPC_Composite_Mode:
                output.write(((UpcCompositeMode) param.getValue()).getCode());
                break;

            case Composite_Beep_Mode:
                output.write(((CompositeBeepMode) param.getValue()).getCode());
                break;

            case HanXinInverse:
                output.write(((SSIInverseType) param.getValue()).getCode());
                break;
                
            // These two names are written here as separate name/value pairs, but parseParams
            // decodes either name into both entries from a single byte.
            case LinearCodeTypeSecurityLevels:
                output.write(((LinearCodeTypeSecurityLevel) param.getValue()).getCode());
                break;

            // The same applies to this pair: written separately here, but on parsing one byte
            // fills both SecurityLevel and UPC_EAN_SecurityLevel.
            case UPC_EAN_SecurityLevel:
                output.write(((UpcEanSecurityLevel) param.getValue()).getCode());
                break;

            case RedundancyLevel:
                output.write(((RedundancyLevel) param.getValue()).getCode());
                break;

            case SecurityLevel:
                output.write(((SecurityLevel) param.getValue()).getCode());
                break;

            case TransmitCodeIDCharacter:
                output.write(((TransmitCodeIdCharacter) param.getValue()).getCode());
                break;

            case ScanDataTransmissionFormat:
                output.write(((ScanDataTransmissionFormat) param.getValue()).getCode());
                break;

            case HostCharacterTimeout:
                // Divided by 10 with truncation, then narrowed to one byte. 200 gives 20 (0x14);
                // 205 also gives 20 and reads back as 200. Values from 2560 up wrap past one byte.
                output.write((byte)(((Integer) param.getValue())/10));
                break;

            // Names with no case here, such as IlluminationPowerLevel, have already had their name
            // bytes written above but get no value byte, so the next entry's name follows
            // directly.
            default:
                break;
            }
        }

        // flush is declared with IOException, so it must be caught. If it is thrown, the method
        // returns null instead of a partial buffer.
        try
        {
            output.flush();
        }
        catch (IOException e)
        {
            ATLog.e(TAG, e, "ERROR. Failed to flush parameter values");
            return null;
        }

        ATLog.d(TAG, "--- toBytes");
        // Returns a newly allocated array; calling toBytes again re-encodes the current list.
        return output.toByteArray();
    }

    /**
     * Uses the same layout as toBytes(), except that the ScanAngle byte is chosen from the given
     * model number instead of the enum's code. Pair it with parseParams(byte[], int) using the
     * same model so the angle decodes back.
     */
    public byte[] toBytes(int model)
    {
        ATLog.d(TAG, "+++ toBytes");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(this.beepCode.getCode());

        for (SSIParamValue param : this.list)
        {
            SSIParamName name = param.getName();

            try
            {
                output.write(name.toBytes());
            }
            catch (IOException e)
            {
                // Same recovery as toBytes(): when the name cannot be written, the whole entry is
                // dropped.
                ATLog.e(TAG, e, "ERROR. Failed to write %s parameter name", name.toString());
                continue;
            }

            switch (name)
            {
            case BeeperVolume:
                output.write(((SSIBeepVolumeType) param.getValue()).getCode());
                break;

            case BeeperTone:
                output.write(((SSIBeepToneType) param.getValue()).getCode());
                break;

            case BeeperFrequencyAdjustment:
                // Same frequency offset encoding as toBytes(): (value - 2500) / 10, narrowed to a
                // signed byte.
                output.write((byte) ((((Integer) param.getValue())-DEFAULT_FREQUENCY)/10) & 0xff);
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                // Same truncating scale by 10 as toBytes(), so 2.5 becomes 25.
                output.write((byte) (((Float) param.getValue()) * 10));
                break;

            case ScanAngle:
            	// Every branch of the model switch below assigns this, so the initial 0 is never
            	// written as such.
            	int scanAngle = 0;
            	
            	SSIScanAngleType angle = (SSIScanAngleType) param.getValue();
            	// scan angle codes depend on the scanner model
            	switch (model) {
            	// Models 152 and 153 have only two codes. Narrow and Medium both become 0x05, Wide
            	// becomes 0x06, and any other angle value falls back to 0x06. A Narrow setting
            	// therefore reads back as Medium from parseParams(byte[], int).
            	case 152:
            	case 153:
                    if (angle == SSIScanAngleType.Narrow 
                            || angle == SSIScanAngleType.Medium) {
                        scanAngle = 0x05;
                    }
                    else if (angle == SSIScanAngleType.Wide) {
                    	scanAngle = 0x06;
                    }
                    else
                    {
                        scanAngle = 0x06;
                    }
                    break;
            	// Models 169 and 171 take 0, 1 and 2 for Narrow, Medium and Wide. Any other angle
            	// value is sent as 2, the same as Wide.
            	case 171:
            	case 169:
                    if (angle == SSIScanAngleType.Narrow)
                    {
                        scanAngle = 0;
                    }
                    else if (angle == SSIScanAngleType.Medium)
                    {
                        scanAngle = 0x01;
                    }
                    else if (angle == SSIScanAngleType.Wide)
                    {
                        scanAngle = 0x02;
                    }
                    else
                    {
                        scanAngle = 0x02;
                    }
                    break;
                // Any other model gets 0xFF whatever the angle. parseParams(byte[], int) adds no
                // ScanAngle entry for such models.
                default:
                	scanAngle = 0xFF;
                	break;
            	}
            	
                // Still exactly one value byte, which keeps the layout aligned with the other
                // names.
                output.write(scanAngle);
                break;

            case PowerMode:
                output.write(((SSIPowerMode) param.getValue()).getCode());
                break;

            case TriggerMode:
                output.write(((SSITriggerMode) param.getValue()).getCode());
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case AdaptiveScanning:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case Bookland_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case Code128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case Code39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case Code93:
            case Code11:
            case Transmit_Code11_CheckDigit:
            case I2of5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2of5:
            case Codabar:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case Ch2of5:
            case Matrix2of5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case Korea_3of5:
            case US_Postnet:
            case US_Planet:
            case Transmit_US_Postal_Check_Digit:
            case UK_Postal:
            case Transmit_UK_Postal_Check_Digit:
            case Japan_Postal:
            case Australia_Post:
            case Netherlands_KIX_Code:
            case USPS_4CB_OneCode_Intelligent_Mail:
            case UPU_FICS_Postal:
            case RSS_14:
            case RSS_Limited:
            case RSS_Expanded:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case Composite_CC_C:
            case Composite_CC_AB:
            case Composite_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MicroPDF417:
            case Code128_Emulation:
            case Data_Matrix:
            case Maxicode:
            case QRCode:
            case MicroQR:
            case Aztec:
            case HanXin:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
                output.write((byte) (((Boolean) param.getValue()) ? 1 : 0));
                break;

            case TimeDelayToLowPowerMode:
                output.write(((SSITimeDelay) param.getValue()).getCode());
                break;

            case Decode_UPC_EAN_Supplementals:
                output.write(((DecodeUpcEanSupplementals) param.getValue()).getCode());
                break;

            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // Masked to the low byte as in toBytes(), so 300 goes out as 44.
                output.write((byte) (((Integer) param.getValue()) & 0xFF));
                ATLog.d(TAG, "name: %s, value: %s", name.toString(), param.getValue().toString());
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                output.write(((Preamble) param.getValue()).getCode());
                break;

            case Code11_CheckDigitVerification:
                output.write(((Code11CheckDigitVerification) param.getValue()).getCode());
                break;

            case I2of5_CheckDigitVerification:
                output.write(((I2of5CheckDigitVerification) param.getValue()).getCode());
                break;

            case MSI_CheckDigit:
                output.write(((MsiCheckDigits) param.getValue()).getCode());
                break;

            case MSI_CheckDigitAlgorithm:
                output.write(((MsiCheckDigitAlgorithm) param.getValue()).getCode());
                break;

            case Inverse_1D:
                output.write(((SSIInverseType) param.getValue()).getCode());
                break;

            case RSS_Limited_Security_Level:
                output.write(((Gs1DataBarLimitedSecurityLevel) param.getValue()).getCode());
                break;

            case UPC_Composite_Mode:
                output.write(((UpcCompositeMode) param.getValue()).getCode());
                break;

            case Composite_Beep_Mode:
                output.write(((CompositeBeepMode) param.getValue()).getCode());
                break;

            case HanXinInverse:
                output.write(((SSIInverseType) param.getValue()).getCode());
                break;
                
            case LinearCodeTypeSecurityLevels:
                output.write(((LinearCodeTypeSecurityLevel) param.getValue()).getCode());
                break;

            case UPC_EAN_SecurityLevel:
                output.write(((UpcEanSecurityLevel) param.getValue()).getCode());
                break;

            case RedundancyLevel:
                output.write(((RedundancyLevel) param.getValue()).getCode());
                break;

            case SecurityLevel:
                output.write(((SecurityLevel) param.getValue()).getCode());
                break;

            case TransmitCodeIDCharacter:
                output.write(((TransmitCodeIdCharacter) param.getValue()).getCode());
                break;

            case ScanDataTransmissionFormat:
                output.write(((ScanDataTransmissionFormat) param.getValue()).getCode());
                break;

            case HostCharacterTimeout:
                // Same divide-by-10 encoding as toBytes(): 200 becomes 20.
                output.write((byte)(((Integer) param.getValue())/10));
                break;

            // As in toBytes(), an unhandled name leaves its name bytes with no value byte after
            // them.
            default:
                break;
            }
        }

        try
        {
            output.flush();
        }
        catch (IOException e)
        {
            ATLog.e(TAG, e, "ERROR. Failed to flush parameter values");
            // As in toBytes(), a failed flush yields null rather than partial bytes.
            return null;
        }

        ATLog.d(TAG, "--- toBytes");
        return output.toByteArray();
    }

    /**
     * Produces one int per handled entry, in list order, with no names, no beep code and no
     * low-byte masking. The arithmetic mostly matches the byte path. The array is sized to
     * getCount(), but entries whose name has no case get no slot, so the unused slots stay 0 at
     * the end. For example, a list of three whose middle entry is UPC_EAN_SecurityLevel yields
     * [first, third, 0].
     */
    public int[] toInt()
    {
        ATLog.d(TAG, "+++ toInt");

        int[] values = new int[this.list.size()];
        // Counts only entries that produced a value, so it can lag the loop's position in the
        // list.
        int offset = 0;

        for (SSIParamValue param : this.list)
        {
            SSIParamName name = param.getName();

            switch (name)
            {
            case BeeperVolume:
                values[offset] = ((SSIBeepVolumeType) param.getValue()).getCode();
                break;

            case BeeperTone:
                values[offset] = ((SSIBeepToneType) param.getValue()).getCode();
                break;

            case BeeperFrequencyAdjustment:
                // Unlike the byte path, there is no byte cast or mask here: 2400 yields -10, and
                // 1000 yields -150.
                values[offset] = (((Integer) param.getValue())-DEFAULT_FREQUENCY)/10;
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                // The byte cast is kept here and the result is sign-extended into the int. So 2.5
                // gives 25, but 15.0 gives -106 rather than 150.
                values[offset] = (byte) (((Float) param.getValue()) * 10);
                break;

            case ScanAngle:
                // Stores the enum code only; this method has no model-dependent scan angle
                // mapping.
                values[offset] = ((SSIScanAngleType) param.getValue()).getCode();
                break;

            case PowerMode:
                values[offset] = ((SSIPowerMode) param.getValue()).getCode();
                break;

            case TriggerMode:
                values[offset] = ((SSITriggerMode) param.getValue()).getCode();
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case AdaptiveScanning:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case Bookland_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case Code128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case Code39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case Code93:
            case Code11:
            case Transmit_Code11_CheckDigit:
            case I2of5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2of5:
            case Codabar:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case Ch2of5:
            case Matrix2of5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case Korea_3of5:
            case US_Postnet:
            case US_Planet:
            case Transmit_US_Postal_Check_Digit:
            case UK_Postal:
            case Transmit_UK_Postal_Check_Digit:
            case Japan_Postal:
            case Australia_Post:
            case Netherlands_KIX_Code:
            case USPS_4CB_OneCode_Intelligent_Mail:
            case UPU_FICS_Postal:
            case RSS_14:
            case RSS_Limited:
            case RSS_Expanded:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case Composite_CC_C:
            case Composite_CC_AB:
            case Composite_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MicroPDF417:
            case Code128_Emulation:
            case Data_Matrix:
            case Maxicode:
            case QRCode:
            case MicroQR:
            case Aztec:
            case HanXin:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
            	// Stored as 1 or 0, the same values toBytes writes.
            	values[offset] = ((Boolean) param.getValue()) ? 1 : 0;
            	break;
            	
            case TimeDelayToLowPowerMode:
                values[offset] = ((SSITimeDelay) param.getValue()).getCode();
                break;
            	
            case IlluminationPowerLevel:
            	// IlluminationPowerLevel has a case only in this method; the other encoders and
            	// decoders in this class pass it by. Its Integer is stored as is.
            	values[offset] = (Integer) param.getValue();
            	break;
            	
            case Decode_UPC_EAN_Supplementals:
                values[offset] = ((DecodeUpcEanSupplementals) param.getValue()).getCode();
                break;

            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // Stored unmasked, so 300 stays 300 here while toBytes sends 44.
                values[offset] = (Integer) param.getValue();
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                values[offset] = ((Preamble) param.getValue()).getCode();
                break;

            case Code11_CheckDigitVerification:
                values[offset] = ((Code11CheckDigitVerification) param.getValue()).getCode();
                break;

            case I2of5_CheckDigitVerification:
                values[offset] = ((I2of5CheckDigitVerification) param.getValue()).getCode();
                break;

            case MSI_CheckDigit:
                values[offset] = ((MsiCheckDigits) param.getValue()).getCode();
                break;

            case MSI_CheckDigitAlgorithm:
                values[offset] = ((MsiCheckDigitAlgorithm) param.getValue()).getCode();
                break;

            case Inverse_1D:
                values[offset] = ((SSIInverseType) param.getValue()).getCode();
                break;

            case RSS_Limited_Security_Level:
                values[offset] = ((Gs1DataBarLimitedSecurityLevel) param.getValue()).getCode();
                break;

            case UPC_Composite_Mode:
                values[offset] = ((UpcCompositeMode) param.getValue()).getCode();
                break;

            case Composite_Beep_Mode:
                values[offset] = ((CompositeBeepMode) param.getValue()).getCode();
                break;

            case HanXinInverse:
                values[offset] = ((SSIInverseType) param.getValue()).getCode();
                break;
                
            // RedundancyLevel and SecurityLevel have cases here, but LinearCodeTypeSecurityLevels
            // and UPC_EAN_SecurityLevel do not. Those two fall to the default and get no slot.
            case RedundancyLevel:
                values[offset] = ((RedundancyLevel) param.getValue()).getCode();
                break;

            case SecurityLevel:
                values[offset] = ((SecurityLevel) param.getValue()).getCode();
                break;

            case TransmitCodeIDCharacter:
                values[offset] = ((TransmitCodeIdCharacter) param.getValue()).getCode();
                break;

            case ScanDataTransmissionFormat:
                values[offset] = ((ScanDataTransmissionFormat) param.getValue()).getCode();
                break;

            case HostCharacterTimeout:
            	// Divided by 10 and narrowed to a signed byte before widening. 200 gives 20, but
            	// 2000 gives 200, which narrows to -56.
            	values[offset] = (byte)(((Integer) param.getValue())/10);
                break;
                
            default:
                // continue bypasses the increment below, so a skipped entry leaves no slot and
                // later values shift down one place.
                continue;
            }
            offset++;
        }

        ATLog.d(TAG, "--- toInt");

        // The length always equals getCount(); only the first offset elements were assigned.
        return values;
    }

    /**
     * Decodes a buffer laid out as toBytes() writes it into a new list. Byte 0 is the beep code.
     * After it, the loop repeatedly matches a name at offset, steps past the name's bytes and
     * reads one value byte chosen by the name. values must hold at least one byte. Each recognized
     * name that has a case must be followed by its value byte, or the read past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static SSIParamValueList parseParams(byte[] values)
    {
        SSIParamValueList parameters = new SSIParamValueList();
        parameters.setBeepCode(SSIBeepCodeType.valueOf(values[0]));

        // Position of the next unread byte, starting just after the beep code.
        int offset = 1;

        while (offset < values.length)
        {
            // A name's encoding is a byte array, so the step below advances by its length rather
            // than by 1.
            SSIParamName name = SSIParamName.valueOf(values, offset);

            // An unrecognized byte is skipped one at a time, so parsing resumes at the next byte
            // that starts a known name.
            if (name == null)
            {
                offset++;
                continue;
            }

            // Moves to the value byte. Every case below reads at most that one byte, using
            // offset++.
            offset += name.toBytes().length;

            switch (name)
            {
            case BeeperVolume:
                parameters.add(name, SSIBeepVolumeType.valueOf(values[offset++]));
                break;

            case BeeperTone:
                parameters.add(name, SSIBeepToneType.valueOf(values[offset++]));
                break;

            case BeeperFrequencyAdjustment:
                // The byte is read signed, so negative offsets decode correctly. 0xF6 is -10,
                // giving 2400, and 0x0A gives 2600, mirroring the encoding in toBytes.
                parameters.add(name, Integer.valueOf((int)values[offset++] * 10 + DEFAULT_FREQUENCY));
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                // Read unsigned and divided by 10: 0x19 gives 2.5 and 0x96 gives 15.0, so the
                // range is 0.0 to 25.5.
                parameters.add(name, Float.valueOf((values[offset++] & 0xFF) * 1.0f / 10));
                break;

            case ScanAngle:
                // Direct enum lookup by code. Use parseParams(byte[], int) when the byte carries
                // model-specific angle codes.
                parameters.add(name, SSIScanAngleType.valueOf(values[offset++]));
                break;

            case PowerMode:
                parameters.add(name, SSIPowerMode.valueOf(values[offset++]));
                break;

            case TriggerMode:
                parameters.add(name, SSITriggerMode.valueOf(values[offset++]));
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case AdaptiveScanning:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case Bookland_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case Code128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case Code39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case Code93:
            case Code11:
            case Transmit_Code11_CheckDigit:
            case I2of5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2of5:
            case Codabar:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case Ch2of5:
            case Matrix2of5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case Korea_3of5:
            case US_Postnet:
            case US_Planet:
            case Transmit_US_Postal_Check_Digit:
            case UK_Postal:
            case Transmit_UK_Postal_Check_Digit:
            case Japan_Postal:
            case Australia_Post:
            case Netherlands_KIX_Code:
            case USPS_4CB_OneCode_Intelligent_Mail:
            case UPU_FICS_Postal:
            case RSS_14:
            case RSS_Limited:
            case RSS_Expanded:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case Composite_CC_C:
            case Composite_CC_AB:
            case Composite_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MicroPDF417:
            case Code128_Emulation:
            case Data_Matrix:
            case Maxicode:
            case QRCode:
            case MicroQR:
            case Aztec:
            case HanXin:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
                // Any positive byte is true. The comparison is on a signed Java byte, so 0x00 and
                // 0x80 to 0xFF all decode as false; toBytes only ever writes 0x00 or 0x01 here.
                parameters.add(name, values[offset++] > 0);
                break;

            case TimeDelayToLowPowerMode:
                parameters.add(name, SSITimeDelay.valueOf(values[offset++]));
                break;

            case Decode_UPC_EAN_Supplementals:
                parameters.add(name, DecodeUpcEanSupplementals.valueOf(values[offset++]));
                break;

            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // The cast binds before the mask, giving the unsigned value 0 to 255 boxed as an
                // Integer, so 0xC8 decodes to 200, not -56.
                parameters.add(name, (int) values[offset++] & 0xFF);
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                parameters.add(name, Preamble.valueOf(values[offset++]));
                break;

            case Code11_CheckDigitVerification:
                parameters.add(name, Code11CheckDigitVerification.valueOf(values[offset++]));
                break;

            case I2of5_CheckDigitVerification:
                parameters.add(name, I2of5CheckDigitVerification.valueOf(values[offset++]));
                break;

            case MSI_CheckDigit:
                parameters.add(name, MsiCheckDigits.valueOf(values[offset++]));
                break;

            case MSI_CheckDigitAlgorithm:
                parameters.add(name, MsiCheckDigitAlgorithm.valueOf(values[offset++]));
                break;

            case Inverse_1D:
                parameters.add(name, SSIInverseType.valueOf(values[offset++]));
                break;

            case RSS_Limited_Security_Level:
                parameters.add(name, Gs1DataBarLimitedSecurityLevel.valueOf(values[offset++]));
                break;

            case UPC_Composite_Mode:
                parameters.add(name, UpcCompositeMode.valueOf(values[offset++]));
                break;

            case Composite_Beep_Mode:
                parameters.add(name, CompositeBeepMode.valueOf(values[offset++]));
                break;

            case HanXinInverse:
                parameters.add(name, SSIInverseType.valueOf(values[offset++]));
                break;
                
            // both levels are read from the same byte
            case LinearCodeTypeSecurityLevels:
            case RedundancyLevel:
                // The byte is read once without advancing, then again with offset++, so exactly
                // one byte is consumed. Both entries are added on every occurrence,
                // RedundancyLevel first. A buffer containing both names therefore produces
                // duplicates, and getAt returns the earlier ones.
                parameters.add(SSIParamName.RedundancyLevel, RedundancyLevel.valueOf(values[offset]));
                parameters.add(SSIParamName.LinearCodeTypeSecurityLevels, LinearCodeTypeSecurityLevel.valueOf(values[offset++]));
                break;

            case UPC_EAN_SecurityLevel:
            case SecurityLevel:
                // Same one-byte sharing for this pair, with SecurityLevel added first. toBytes
                // writes each of these names with its own value byte.
                parameters.add(SSIParamName.SecurityLevel, SecurityLevel.valueOf(values[offset]));
                parameters.add(SSIParamName.UPC_EAN_SecurityLevel, UpcEanSecurityLevel.valueOf(values[offset++]));
                break;

            case TransmitCodeIDCharacter:
                parameters.add(name, TransmitCodeIdCharacter.valueOf(values[offset++]));
                break;

            case ScanDataTransmissionFormat:
                parameters.add(name, ScanDataTransmissionFormat.valueOf(values[offset++]));
                break;

            case HostCharacterTimeout:
                // Read unsigned and multiplied by 10: 0x14 gives 200 and 0xFF gives 2550.
                parameters.add(name, (values[offset++] & 0xFF) * 10);
                break;
                
            // A name without a case consumes only its name bytes; the byte after it is examined as
            // the start of the next name.
            default:
                break;
            }
        }

        // Never null. An input holding only the beep code gives an empty list.
        return parameters;
    }
    
    /**
     * Same decoding as parseParams(byte[]), except that the ScanAngle byte is mapped back through
     * the code table of the given model, the inverse of toBytes(int).
     */
    public static SSIParamValueList parseParams(byte[] values, int model)
    {
        SSIParamValueList parameters = new SSIParamValueList();
        parameters.setBeepCode(SSIBeepCodeType.valueOf(values[0]));

        int offset = 1;

        while (offset < values.length)
        {
            SSIParamName name = SSIParamName.valueOf(values, offset);

            if (name == null)
            {
                offset++;
                continue;
            }

            offset += name.toBytes().length;

            switch (name)
            {
            case BeeperVolume:
                parameters.add(name, SSIBeepVolumeType.valueOf(values[offset++]));
                break;

            case BeeperTone:
                parameters.add(name, SSIBeepToneType.valueOf(values[offset++]));
                break;

            case BeeperFrequencyAdjustment:
                parameters.add(name, Integer.valueOf((int)values[offset++] * 10 + DEFAULT_FREQUENCY));
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                parameters.add(name, Float.valueOf((values[offset++] & 0xFF) * 1.0f / 10));
                break;

            case ScanAngle:
                // The value byte is consumed before the model switch, so the offset stays aligned
                // even when no entry is added.
                byte angle = values[offset++];
                // scan angle codes depend on the scanner model
                switch (model)
                {
                // Codes 0, 1 and 2 map to Narrow, Medium and Wide; any other byte is taken as
                // Wide.
                case 171:
                case 169:
                    if (angle == 0)
                    {
                        parameters.add(name, SSIScanAngleType.Narrow);
                    }
                    else if (angle == 1)
                    {
                        parameters.add(name, SSIScanAngleType.Medium);
                    }
                    else if (angle == 2)
                    {
                        parameters.add(name, SSIScanAngleType.Wide);
                    }
                    else
                    {
                        parameters.add(name, SSIScanAngleType.Wide);
                    }

                    break;
                // Only 5 and 6 are recognized, as Medium and Wide, and everything else becomes
                // Wide. No code yields Narrow, which matches toBytes(int) sending Narrow as 0x05
                // for these models.
                case 152:
                case 153:
                    if (angle == 5)
                    {
                        parameters.add(name, SSIScanAngleType.Medium);
                    }
                    else if (angle == 6)
                    {
                        parameters.add(name, SSIScanAngleType.Wide);
                    }
                    else
                    {
                        parameters.add(name, SSIScanAngleType.Wide);
                    }
                    break;

                // For any other model no ScanAngle entry is added, so the 0xFF that toBytes(int)
                // sends for such models is dropped on the way back.
                default:
                    break;
                }
                break;

            case PowerMode:
                parameters.add(name, SSIPowerMode.valueOf(values[offset++]));
                break;

            case TriggerMode:
                parameters.add(name, SSITriggerMode.valueOf(values[offset++]));
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case AdaptiveScanning:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case Bookland_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case Code128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case Code39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case Code93:
            case Code11:
            case Transmit_Code11_CheckDigit:
            case I2of5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2of5:
            case Codabar:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case Ch2of5:
            case Matrix2of5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case Korea_3of5:
            case US_Postnet:
            case US_Planet:
            case Transmit_US_Postal_Check_Digit:
            case UK_Postal:
            case Transmit_UK_Postal_Check_Digit:
            case Japan_Postal:
            case Australia_Post:
            case Netherlands_KIX_Code:
            case USPS_4CB_OneCode_Intelligent_Mail:
            case UPU_FICS_Postal:
            case RSS_14:
            case RSS_Limited:
            case RSS_Expanded:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case Composite_CC_C:
            case Composite_CC_AB:
            case Composite_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MicroPDF417:
            case Code128_Emulation:
            case Data_Matrix:
            case Maxicode:
            case QRCode:
            case MicroQR:
            case Aztec:
            case HanXin:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
                // As in parseParams(byte[]), only bytes 1 to 127 read as true.
                parameters.add(name, values[offset++] > 0);
                break;

            case TimeDelayToLowPowerMode:
                parameters.add(name, SSITimeDelay.valueOf(values[offset++]));
                break;

            case Decode_UPC_EAN_Supplementals:
                parameters.add(name, DecodeUpcEanSupplementals.valueOf(values[offset++]));
                break;

            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // Unsigned 0 to 255, as in parseParams(byte[]).
                parameters.add(name, (int) values[offset++] & 0xFF);
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                parameters.add(name, Preamble.valueOf(values[offset++]));
                break;

            case Code11_CheckDigitVerification:
                parameters.add(name, Code11CheckDigitVerification.valueOf(values[offset++]));
                break;

            case I2of5_CheckDigitVerification:
                parameters.add(name, I2of5CheckDigitVerification.valueOf(values[offset++]));
                break;

            case MSI_CheckDigit:
                parameters.add(name, MsiCheckDigits.valueOf(values[offset++]));
                break;

            case MSI_CheckDigitAlgorithm:
                parameters.add(name, MsiCheckDigitAlgorithm.valueOf(values[offset++]));
                break;

            case Inverse_1D:
                parameters.add(name, SSIInverseType.valueOf(values[offset++]));
                break;

            case RSS_Limited_Security_Level:
                parameters.add(name, Gs1DataBarLimitedSecurityLevel.valueOf(values[offset++]));
                break;

            case UPC_Composite_Mode:
                parameters.add(name, UpcCompositeMode.valueOf(values[offset++]));
                break;

            case Composite_Beep_Mode:
                parameters.add(name, CompositeBeepMode.valueOf(values[offset++]));
                break;

            case HanXinInverse:
                parameters.add(name, SSIInverseType.valueOf(values[offset++]));
                break;
            
            // both levels are read from the same byte
            case LinearCodeTypeSecurityLevels:
            case RedundancyLevel:
                // One byte yields both entries here too, RedundancyLevel added first.
                parameters.add(SSIParamName.RedundancyLevel, RedundancyLevel.valueOf(values[offset]));
                parameters.add(SSIParamName.LinearCodeTypeSecurityLevels, LinearCodeTypeSecurityLevel.valueOf(values[offset++]));
                break;

            case UPC_EAN_SecurityLevel:
            case SecurityLevel:
                parameters.add(SSIParamName.SecurityLevel, SecurityLevel.valueOf(values[offset]));
                parameters.add(SSIParamName.UPC_EAN_SecurityLevel, UpcEanSecurityLevel.valueOf(values[offset++]));
                break;

            case TransmitCodeIDCharacter:
                parameters.add(name, TransmitCodeIdCharacter.valueOf(values[offset++]));
                break;

            case ScanDataTransmissionFormat:
                parameters.add(name, ScanDataTransmissionFormat.valueOf(values[offset++]));
                break;

            case HostCharacterTimeout:
                // Multiplies the unsigned byte by 10, the inverse of the divide in toBytes(int).
                parameters.add(name, (values[offset++] & 0xFF) * 10);
                break;
                
            default:
                break;
            }
        }

        return parameters;
    }

    /**
     * Converts one integer, such as an element produced by toInt, back into the typed value for
     * name. Frequencies get multiplied by 10 and have 2500 added, times are divided by 10,
     * HostCharacterTimeout is multiplied by 10, booleans become value > 0, and plain integers pass
     * through. Enum lookups use the low byte of value. Returns null for names without a case,
     * including LinearCodeTypeSecurityLevels, UPC_EAN_SecurityLevel and IlluminationPowerLevel.
     */
    public static Object parseSWParams(SSIParamName name, int value)
    {
        Object param = null;
        switch (name)
        {
        case BeeperVolume:
            // The (byte) cast keeps only the low 8 bits, so 0x105 looks up the same code as 0x05.
            param = SSIBeepVolumeType.valueOf((byte) value);
            break;

        case BeeperTone:
            param = SSIBeepToneType.valueOf((byte) value);
            break;

        case BeeperFrequencyAdjustment:
            // -10 gives 2400 and 10 gives 2600. The int is used directly, so values outside a
            // byte's range are not wrapped here.
            param = Integer.valueOf(value * 10 + DEFAULT_FREQUENCY);
            break;

        case LaserOnTime:
        case AimDuration:
        case TimeoutBetweenSameSymbol:
        case HostSerialResponseTimeout:
            // 25 gives 2.5. The int is not masked, so a negative input stays negative.
            param = Float.valueOf(value * 1.0f / 10);
            break;

        case ScanAngle:
            // Direct enum lookup; no model-specific angle mapping is applied on this path.
            param = SSIScanAngleType.valueOf((byte) value);
            break;

        case PowerMode:
            param = SSIPowerMode.valueOf((byte) value);
            break;

        case TriggerMode:
            param = SSITriggerMode.valueOf((byte) value);
            break;

        case BeepAfterGoodDecode:
        case TransmitNoReadMessage:
        case ParameterScanning:
        case BidirectionalRedundancy:
        case AdaptiveScanning:
        case UPC_A:
        case UPC_E:
        case UPC_E1:
        case EAN_8:
        case EAN_13:
        case Bookland_EAN:
        case Transmit_UPC_A_CheckDigit:
        case Transmit_UPC_E_CheckDigit:
        case Transmit_UPC_E1_CheckDigit:
        case Convert_UPC_E_To_A:
        case Convert_UPC_E1_To_A:
        case EAN_8_ZeroExtend:
        case UCC_CouponExtendedCode:
        case Convert_EAN_8_To_EAN_13_Type:
        case ISSN_EAN:
        case Code128:
        case UCC_EAN_128:
        case ISBT128:
        case ISBT_Concatenation:
        case Check_ISBT_Table:
        case Code39:
        case Trioptic_Code39:
        case Convert_Code39_To_Code32:
        case Code32_Prefix:
        case Code39_CheckDigitVerification:
        case Transmit_Code39_CheckDigit:
        case Code39_Full_ASCII_Conversion:
        case Buffer_Code39:
        case Code93:
        case Code11:
        case Transmit_Code11_CheckDigit:
        case I2of5:
        case Transmit_I2of5_CheckDigit:
        case Convert_I2of5_To_EAN_13:
        case D2of5:
        case Codabar:
        case CLSI_Editing:
        case NOTIS_Editing:
        case MSI:
        case Transmit_MSI_CheckDigit:
        case Ch2of5:
        case Matrix2of5:
        case Matrix2of5_Check_Digit:
        case Transmit_Matrix2of5_Check_Digit:
        case Korea_3of5:
        case US_Postnet:
        case US_Planet:
        case Transmit_US_Postal_Check_Digit:
        case UK_Postal:
        case Transmit_UK_Postal_Check_Digit:
        case Japan_Postal:
        case Australia_Post:
        case Netherlands_KIX_Code:
        case USPS_4CB_OneCode_Intelligent_Mail:
        case UPU_FICS_Postal:
        case RSS_14:
        case RSS_Limited:
        case RSS_Expanded:
        case Convert_GS1_DataBar_to_UPC_EAN:
        case Composite_CC_C:
        case Composite_CC_AB:
        case Composite_TLC_39:
        case GS1_128_Emulation_Mode_for_Composite_Codes:
        case PDF417:
        case MicroPDF417:
        case Code128_Emulation:
        case Data_Matrix:
        case Maxicode:
        case QRCode:
        case MicroQR:
        case Aztec:
        case HanXin:
        case SoftwareHandshaking:
        case DecodeEvent:
        case BootUpEvent:
        case ParameterEvent:
            // Compared as an int, so any positive value, 200 included, is true.
            param = value > 0;
            break;

        case TimeDelayToLowPowerMode:
            param = SSITimeDelay.valueOf((byte) value);
            break;

        case Decode_UPC_EAN_Supplementals:
            param = DecodeUpcEanSupplementals.valueOf((byte) value);
            break;

        case Decode_UPC_EAN_SupplementalRedundancy:
        case Code128_Length_Min:
        case Code128_Length_Max:
        case ISBT_Concatenation_Redundancy:
        case Code39_Length_Min:
        case Code39_Length_Max:
        case Code93_Length_Min:
        case Code93_Length_Max:
        case Code11_Length_Min:
        case Code11_Length_Max:
        case I2of5_Length_Min:
        case I2of5_Length_Max:
        case D2of5_Length_Min:
        case D2of5_Length_Max:
        case Codabar_Length_Min:
        case Codabar_Length_Max:
        case MSI_Length_Min:
        case MSI_Length_Max:
        case Matrix2of5_Length_Min:
        case Matrix2of5_Length_Max:
        case Australia_Post_Format:
        case Data_Matrix_Inverse:
        case Decode_Mirror_Image:
        case QR_Inverse:
        case Aztec_Inverse:
        case Prefix:
        case Suffix1:
        case Suffix2:
        case BaudRate:
        case Parity:
        case DecodeDataPacketFormat:
        case StopBitSelect:
        case InterchracterDelay:
            // Passed through unchanged and autoboxed to Integer, with no masking.
            param = value;
            break;

        case UPC_A_Preamble:
        case UPC_E_Preamble:
        case UPC_E1_Preamble:
            param = Preamble.valueOf((byte) value);
            break;

        case Code11_CheckDigitVerification:
            param = Code11CheckDigitVerification.valueOf((byte) value);
            break;

        case I2of5_CheckDigitVerification:
            param = I2of5CheckDigitVerification.valueOf((byte) value);
            break;

        case MSI_CheckDigit:
            param = MsiCheckDigits.valueOf((byte) value);
            break;

        case MSI_CheckDigitAlgorithm:
            param = MsiCheckDigitAlgorithm.valueOf((byte) value);
            break;

        case Inverse_1D:
            param = SSIInverseType.valueOf((byte) value);
            break;

        case RSS_Limited_Security_Level:
            param = Gs1DataBarLimitedSecurityLevel.valueOf((byte) value);
            break;

        case UPC_Composite_Mode:
            param = UpcCompositeMode.valueOf((byte) value);
            break;

        case Composite_Beep_Mode:
            param = CompositeBeepMode.valueOf((byte) value);
            break;

        case HanXinInverse:
            param = SSIInverseType.valueOf((byte) value);
            break;
            
        // Each level name decodes on its own here, unlike parseParams, where one byte fills two
        // entries.
        case RedundancyLevel:
            param = RedundancyLevel.valueOf((byte) value);
            break;

        case SecurityLevel:
            param = SecurityLevel.valueOf((byte) value);
            break;

        case TransmitCodeIDCharacter:
            param = TransmitCodeIdCharacter.valueOf((byte) value);
            break;

        case ScanDataTransmissionFormat:
            param = ScanDataTransmissionFormat.valueOf((byte) value);
            break;

        case HostCharacterTimeout:
            // 20 gives 200, the inverse of toInt's divide by 10.
            param = value * 10;
            break;
            
        // Unlisted names leave param null, so callers must check for null before casting the
        // result.
        default:
            break;
        }
        return param;
    }
}
