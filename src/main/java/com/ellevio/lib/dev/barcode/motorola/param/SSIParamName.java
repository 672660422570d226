/*
 * Lists SSI parameter numbers with their wire bytes, and matches bytes received back to a name.
 * Each constant stores its bytes once: toBytes hands out a copy, and valueOf scans the constants
 * in declaration order.
 */
package com.ellevio.lib.dev.barcode.motorola.param;

/**
 * SSI parameter numbers as they go on the wire: one byte below 0xF0, two bytes after an 0xF0-0xF2
 * prefix, three bytes after 0xF8. LinearCodeTypeSecurityLevels/RedundancyLevel and
 * UPC_EAN_SecurityLevel/SecurityLevel are each one parameter under the imager's and the laser
 * engine's name, which is why SSIParamValueList reads both from one byte.
 */
public enum SSIParamName {
	BeeperVolume(0x8C),
	BeeperTone(0x91),
	BeeperFrequencyAdjustment(0xF1, 0x91),
	LaserOnTime(0x88),
	AimDuration(0xED),
	TimeoutBetweenSameSymbol(0x89),
	HostSerialResponseTimeout(0x9B),
	ScanAngle(0xBF),
	PowerMode(0x80),
	TriggerMode(0x8A),
	BeepAfterGoodDecode(0x38),
	TransmitNoReadMessage(0x5E),
	ParameterScanning(0xEC),
	BidirectionalRedundancy(0x43),
	AdaptiveScanning(0xF0, 0x64),
	UPC_A(0x01),
	UPC_E(0x02),
	UPC_E1(0x0C),
	EAN_8(0x04),
	EAN_13(0x03),
	Bookland_EAN(0x53),
	Transmit_UPC_A_CheckDigit(0x28),
	Transmit_UPC_E_CheckDigit(0x29),
	Transmit_UPC_E1_CheckDigit(0x2A),
	Convert_UPC_E_To_A(0x25),
	Convert_UPC_E1_To_A(0x26),
	EAN_8_ZeroExtend(0x27),
	UCC_CouponExtendedCode(0x55),
	Convert_EAN_8_To_EAN_13_Type(0xE0),
	ISSN_EAN(0xF1, 0x69),
	Code128(0x08),
	UCC_EAN_128(0x0E),
	ISBT128(0x54),
	ISBT_Concatenation(0xF1, 0x01),
	Check_ISBT_Table(0xF1, 0x02),
	Code39(0x00),
	Trioptic_Code39(0x0D),
	Convert_Code39_To_Code32(0x56),
	Code32_Prefix(0xE7),
	Code39_CheckDigitVerification(0x30),
	Transmit_Code39_CheckDigit(0x2B),
	Code39_Full_ASCII_Conversion(0x11),
	Buffer_Code39(0x71),
	Code93(0x09),
	Code11(0x0A),
	Transmit_Code11_CheckDigit(0x2F),
	I2of5(0x06),
	Transmit_I2of5_CheckDigit(0x2C),
	Convert_I2of5_To_EAN_13(0x52),
	D2of5(0x05),
	Codabar(0x07),
	CLSI_Editing(0x36),
	NOTIS_Editing(0x37),
	MSI(0x0B),
	Transmit_MSI_CheckDigit(0x2E),
	Ch2of5(0xF0, 0x98),
	Matrix2of5(0xF1, 0x6A),
	Matrix2of5_Check_Digit(0xF1, 0x6E),
	Transmit_Matrix2of5_Check_Digit(0xF1, 0x6F),
	Korea_3of5(0xF1, 0x45),
	US_Postnet(0x59),
	US_Planet(0x5A),
	Transmit_US_Postal_Check_Digit(0x5F),
	UK_Postal(0x5B),
	Transmit_UK_Postal_Check_Digit(0x60),
	Japan_Postal(0xF0, 0x22),
	Australia_Post(0xF0, 0x23),
	Netherlands_KIX_Code(0xF0, 0x46),
	USPS_4CB_OneCode_Intelligent_Mail(0xF1, 0x50),
	UPU_FICS_Postal(0xF1, 0x63),
	RSS_14(0xF0, 0x52),
	RSS_Limited(0xF0, 0x53),
	RSS_Expanded(0xF0, 0x54),
	Convert_GS1_DataBar_to_UPC_EAN(0xF0, 0x8D),
	Composite_CC_C(0xF1, 0x55),
	Composite_CC_AB(0xF1, 0x56),
	Composite_TLC_39(0xF1, 0x73),
	GS1_128_Emulation_Mode_for_Composite_Codes(0xF1, 0x7B),
	PDF417(0x0F),
	MicroPDF417(0xE3),
	Code128_Emulation(0x7B),
	Data_Matrix(0xF0, 0x24),
	Maxicode(0xF0, 0x26),
	QRCode(0xF0, 0x25),
	MicroQR(0xF1, 0x3D),
	Aztec(0xF1, 0x3E),
	/**
	 * Three-byte numbers after the 0xF8 prefix. valueOf matches one only when all three bytes are
	 * present.
	 */
	HanXin(0xF8, 0x04, 0x8F),
	SoftwareHandshaking(0x9F),
	DecodeEvent(0xF0, 0x00),
	BootUpEvent(0xF0, 0x02),
	ParameterEvent(0xF0, 0x03),
	TimeDelayToLowPowerMode(0x92),
	Decode_UPC_EAN_Supplementals(0x10),
	Decode_UPC_EAN_SupplementalRedundancy(0x50),
	Code128_Length_Min(0xD1),
	Code128_Length_Max(0xD2),
	ISBT_Concatenation_Redundancy(0xDF),
	Code39_Length_Min(0x12),
	Code39_Length_Max(0x13),
	Code93_Length_Min(0x1A),
	Code93_Length_Max(0x1B),
	Code11_Length_Min(0x1C),
	Code11_Length_Max(0x1D),
	I2of5_Length_Min(0x16),
	I2of5_Length_Max(0x17),
	D2of5_Length_Min(0x14),
	D2of5_Length_Max(0x15),
	Codabar_Length_Min(0x18),
	Codabar_Length_Max(0x19),
	MSI_Length_Min(0x1E),
	MSI_Length_Max(0x1F),
	Matrix2of5_Length_Min(0xF1, 0x6B),
	Matrix2of5_Length_Max(0xF1, 0x6C),
	Australia_Post_Format(0xF1, 0xCC),
	Data_Matrix_Inverse(0xF1, 0x4C),
	Decode_Mirror_Image(0xF1, 0x19),
	QR_Inverse(0xF1, 0x4B),
	Aztec_Inverse(0xF1, 0x4D),
	Prefix(0x69),
	Suffix1(0x68),
	Suffix2(0x6A),
	BaudRate(0x9C),
	Parity(0x9E),
	DecodeDataPacketFormat(0xEE),
	StopBitSelect(0x9D),
	InterchracterDelay(0x6E),
	UPC_A_Preamble(0x22),
	UPC_E_Preamble(0x23),
	UPC_E1_Preamble(0x24),
	Code11_CheckDigitVerification(0x34),
	I2of5_CheckDigitVerification(0x31),
	MSI_CheckDigit(0x32),
	MSI_CheckDigitAlgorithm(0x33),
	Inverse_1D(0xF1, 0x4A),
	RSS_Limited_Security_Level(0xF1, 0xD8),
	UPC_Composite_Mode(0xF0, 0x58),
	Composite_Beep_Mode(0xF0, 0x8C),
	HanXinInverse(0xF8, 0x04, 0x90),
	/**
	 * Shares its byte with RedundancyLevel below, as UPC_EAN_SecurityLevel does with
	 * SecurityLevel. valueOf always returns the earlier name of each pair.
	 */
	LinearCodeTypeSecurityLevels(0x4E),
	UPC_EAN_SecurityLevel(0x4D),
	RedundancyLevel(0x4E),
	SecurityLevel(0x4D),
	TransmitCodeIDCharacter(0x2D),
	ScanDataTransmissionFormat(0xEB),
	HostCharacterTimeout(0xEF),
	IlluminationPowerLevel(0xF8, 0x02, 0xAC);

	private final byte[] mBytes;

	/**
	 * Each int keeps only its low 8 bits, so 0xF1 is stored as the byte -15 and compares equal to
	 * a received 0xF1.
	 */
	SSIParamName(int... bytes) {
		mBytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			mBytes[i] = (byte) bytes[i];
		}
	}

	public byte[] toBytes() {
		// A copy, so callers cannot change the bytes the constant stores.
		return mBytes.clone();
	}

	/** The first name whose number starts at offset, or null when none does */
	public static SSIParamName valueOf(byte[] values, int offset) {
		// Example: for values {0xF1, 0x91} at offset 0, BeeperTone fails at i = 0 because 0xF1 is
		// not 0x91. BeeperFrequencyAdjustment then matches both bytes, and i reaches 2.
		for (SSIParamName name : values()) {
			byte[] bytes = name.mBytes;
			int i = 0;
			// Stops at the first differing byte or at the end of values. A number cut off by the
			// end of the array never matches, and an offset at or past the end matches nothing.
			while (i < bytes.length && offset + i < values.length && values[offset + i] == bytes[i]) {
				i++;
			}
			// A partial match falls through to the next constant. With no full match the loop ends
			// and null is returned.
			if (i == bytes.length) {
				return name;
			}
		}
		return null;
	}
}
