/*
 * Stands in for the Zebra software decoder's native libraries (IAL, SDL, barcodereader44), which
 * ATScanSE4710Parameter loads: empty libraries, the build makes one of each name from this file.
 * The decoding itself is done by the Java stand-in com.zebra.adc.decoder.BarCodeReader.
 */
typedef int zebra_decoder_stand_in;
