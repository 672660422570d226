/*
 * Maps each code type byte to a constant and to the SDK's BarcodeType; ProtocolMotorola turns the
 * first byte of the reassembled decode data into a constant through valueOf(byte). Several codes
 * share one BarcodeType: 0x08, 0x48 and 0x88 all give UPCA, and every CCA_ and CCB_ code gives
 * ComCodeCCAB. The code type therefore cannot be recovered from the BarcodeType alone.
 */
package com.ellevio.lib.dev.barcode.motorola.type;

import com.ellevio.lib.dev.barcode.type.BarcodeType;

/**
 * Code type byte of an SSI DECODE_DATA packet (also the software decoder's symbology number), with
 * the barcode type the SDK reports for it.
 */
public enum SSIBarcodeType {
	/**
	 * Both the code 0x00 and every code with no constant end here, because valueOf(byte) returns
	 * Unknown instead of null.
	 */
	Unknown(0x00, BarcodeType.UnKnown),
	Code39(0x01, BarcodeType.Code39),
	Codabar(0x02, BarcodeType.Codabar),
	Code128(0x03, BarcodeType.Code128),
	D2of5(0x04, BarcodeType.D2of5),
	IATA(0x05, BarcodeType.IATA),
	I2of5(0x06, BarcodeType.I2of5),
	Code93(0x07, BarcodeType.Code93),
	UPCA(0x08, BarcodeType.UPCA),
	UPCE(0x09, BarcodeType.UPCE),
	EAN8(0x0A, BarcodeType.EAN8),
	EAN13(0x0B, BarcodeType.EAN13),
	Code11(0x0C, BarcodeType.Code11),
	/**
	 * No constant uses 0x0D, so that byte decodes to Unknown.
	 */
	MSI(0x0E, BarcodeType.MSI),
	EAN128(0x0F, BarcodeType.EAN128),
	UPCE1(0x10, BarcodeType.UPCE),
	PDF417(0x11, BarcodeType.PDF417),
	/**
	 * Code39FullASCII reports the same BarcodeType as Code39; only the SSIBarcodeType constant
	 * tells them apart.
	 */
	Code39FullASCII(0x13, BarcodeType.Code39),
	TriopticCode39(0x15, BarcodeType.TriopticCode),
	BooklandEAN(0x16, BarcodeType.BooklandEAN),
	CouponCode(0x17, BarcodeType.EAN13CouponCode),
	ISBT128(0x19, BarcodeType.ISBT128),
	MicroPDF(0x1A, BarcodeType.MicroPDF),
	DataMatrix(0x1B, BarcodeType.DataMatrix),
	QRCode(0x1C, BarcodeType.QRCode),
	Postnet(0x1E, BarcodeType.Postnet),
	Planet(0x1F, BarcodeType.PlanetCode),
	Code32(0x20, BarcodeType.Code32),
	ISBT128Concat(0x21, BarcodeType.ISBT128Concat),
	PostalJapan(0x22, BarcodeType.JapanesePost),
	PostalAustralia(0x23, BarcodeType.AustralianPost),
	PostalDutch(0x24, BarcodeType.KixPost),
	Maxicode(0x25, BarcodeType.MaxiCode),
	PostbarCA(0x26, BarcodeType.CanadianPost),
	PostalUK(0x27, BarcodeType.BritishPost),
	MacroPDF417(0x28, BarcodeType.PDF417),
	MicroQR(0x2C, BarcodeType.MicroQR),
	AztecCode(0x2D, BarcodeType.AztecCode),
	/**
	 * The three RSS codes all collapse to BarcodeType.RSS, just as MacroPDF417 collapses to
	 * PDF417.
	 */
	RSS14(0x30, BarcodeType.RSS),
	RSSLimited(0x31, BarcodeType.RSS),
	RSSExpanded(0x32, BarcodeType.RSS),
	ParameterFNC3(0x33, BarcodeType.ParameterFNC3),
	USPS4CBOneCodeInteligentMail(0x34, BarcodeType.USPS4CBOneCodeInteligentMail),
	UPUFICSPostal(0x35, BarcodeType.UPUFICSPostal),
	ScanletWebcode(0x37, BarcodeType.ScanletWebcode),
	Matrix2of5(0x39, BarcodeType.X2of5),
	/**
	 * UPCA_2 to UPCE1_2 sit 0x40 above the base UPC/EAN codes, and the _5 constants sit 0x80 above
	 * them. Each maps to the base BarcodeType.
	 */
	UPCA_2(0x48, BarcodeType.UPCA),
	UPCE_2(0x49, BarcodeType.UPCE),
	EAN8_2(0x4A, BarcodeType.EAN8),
	EAN13_2(0x4B, BarcodeType.EAN13),
	UPCE1_2(0x50, BarcodeType.UPCE),
	CCA_EAN128(0x51, BarcodeType.ComCodeCCAB),
	CCA_EAN13(0x52, BarcodeType.ComCodeCCAB),
	CCA_EAN8(0x53, BarcodeType.ComCodeCCAB),
	CCA_RSSExpanded(0x54, BarcodeType.ComCodeCCAB),
	CCA_RSSLimited(0x55, BarcodeType.ComCodeCCAB),
	CCA_RSS14(0x56, BarcodeType.ComCodeCCAB),
	CCA_UPCA(0x57, BarcodeType.ComCodeCCAB),
	CCA_UPCE(0x58, BarcodeType.ComCodeCCAB),
	CCC_EAN128(0x59, BarcodeType.ComCodeCCC),
	TLC39(0x5A, BarcodeType.TLC39),
	CCB_EAN128(0x61, BarcodeType.ComCodeCCAB),
	CCB_EAN13(0x62, BarcodeType.ComCodeCCAB),
	CCB_EAN8(0x63, BarcodeType.ComCodeCCAB),
	CCB_RSSExpanded(0x64, BarcodeType.ComCodeCCAB),
	CCB_RSSLimited(0x65, BarcodeType.ComCodeCCAB),
	CCB_RSS14(0x66, BarcodeType.ComCodeCCAB),
	CCB_UPCA(0x67, BarcodeType.ComCodeCCAB),
	CCB_UPCE(0x68, BarcodeType.ComCodeCCAB),
	UPCA_5(0x88, BarcodeType.UPCA),
	UPCE_5(0x89, BarcodeType.UPCE),
	EAN8_5(0x8A, BarcodeType.EAN8),
	EAN13_5(0x8B, BarcodeType.EAN13),
	UPCE1_5(0x90, BarcodeType.UPCE),
	MultipacketFormat(0x99, BarcodeType.MultipacketFormat),
	MacroMicroPDF(0x9A, BarcodeType.MacroMicroPDF),
	HanXin(0xB7, BarcodeType.HanXin);

	private final int mCode;
	private final BarcodeType mBarcodeType;

	SSIBarcodeType(int code, BarcodeType barcodeType) {
		mCode = code;
		mBarcodeType = barcodeType;
	}

	public int getCode() {
		return mCode;
	}

	public BarcodeType getBarcodeType() {
		return mBarcodeType;
	}

	/** Unknown for a code that names no constant */
	public static SSIBarcodeType valueOf(byte code) {
		// The byte is masked before the comparison. For example, (byte) 0xB7 is -73 as a Java
		// byte, and -73 & 0xFF is 183, which is HanXin's 0xB7.
		for (SSIBarcodeType item : values()) {
			if (item.mCode == (code & 0xFF)) {
				return item;
			}
		}
		return Unknown;
	}
}
