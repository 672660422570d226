// Stands in for the Zebra software decoder's reader (decoding camera frames on the handheld). What
// the camera sees are the barcodes in the file named by the system property scanner.barcodes.file,
// one a line, read anew at each open: each startDecode decodes the next one as Code 128 (symbology
// 3, the SSI code type) behind the Symbol code-ID 'D', or reports a failed decode (length -1) once
// none is left. Like the real reader, it calls back on the main looper. Parameters are kept by
// number; an unset one reads as -1.
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class BarCodeReader {

	public interface DecodeCallback {
		void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

		void onEvent(int event, int info, byte[] data, BarCodeReader reader);
	}

	private static final int SYMBOLOGY_CODE128 = 3;

	private final LinkedList<String> barcodes = new LinkedList<String>();
	private final Map<Integer, Integer> params = new HashMap<Integer, Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile DecodeCallback callback;

	private BarCodeReader() throws IOException {
		String path = System.getProperty("scanner.barcodes.file");
		if (path != null) {
			for (String line : Files.readAllLines(Paths.get(path))) {
				if (line.trim().length() > 0) {
					barcodes.add(line.trim());
				}
			}
		}
	}

	/** Throws RuntimeException when the barcodes file cannot be read, as the real one does when the camera cannot be opened */
	public static BarCodeReader open(int cameraId) {
		try {
			return new BarCodeReader();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static BarCodeReader open(int cameraId, Context context) {
		return open(cameraId);
	}

	public void setDecodeCallback(DecodeCallback cb) {
		callback = cb;
	}

	public synchronized void startDecode() {
		final String barcode = barcodes.poll();
		handler.post(new Runnable() {
			@Override
			public void run() {
				DecodeCallback cb = callback;
				if (cb == null) {
					return;
				}
				if (barcode == null) {
					cb.onDecodeComplete(0, -1, new byte[0], BarCodeReader.this);
				} else {
					byte[] data = ("D" + barcode).getBytes(StandardCharsets.UTF_8);
					cb.onDecodeComplete(SYMBOLOGY_CODE128, data.length, data, BarCodeReader.this);
				}
			}
		});
	}

	public void stopDecode() {
		// a decode ends at once, so none is left to stop
	}

	public void release() {
		callback = null;
	}

	public synchronized void setDefaultParameters() {
		params.clear();
	}

	public String getStrProperty(int property) {
		return "BarCodeReader stand-in";
	}

	public synchronized int getNumParameter(int param) {
		Integer value = params.get(param);
		return value == null ? -1 : value;
	}

	public synchronized int setParameter(int param, int value) {
		params.put(param, value);
		return 0;
	}
}
