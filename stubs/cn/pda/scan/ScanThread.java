// Stands in for the LP006 handheld's barcode scanner SDK class. The barcodes it decodes are the
// lines of the file named by the system property scanner.barcodes.file, one barcode a line, in
// order; each scan() posts the next one to the handler as message 1001 with the text under "data".
// The app opens a new ScanThread on each resume; they share the one scanner's place in the file.
package cn.pda.scan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Objects;

public class ScanThread extends Thread {

	private static final LinkedList<String> barcodes = new LinkedList<String>();
	private static String readFrom;
	private final Handler handler;
	private boolean open = true;

	public ScanThread(Handler handler) throws IOException {
		this.handler = handler;
		String path = System.getProperty("scanner.barcodes.file");
		synchronized (barcodes) {
			if (!Objects.equals(path, readFrom)) {
				barcodes.clear();
				readFrom = path;
				if (path != null) {
					for (String line : Files.readAllLines(Paths.get(path))) {
						if (line.trim().length() > 0) {
							barcodes.add(line.trim());
						}
					}
				}
			}
		}
	}

	public void scan() {
		synchronized (barcodes) {
			if (!open || barcodes.isEmpty()) {
				return;
			}
			Message msg = handler.obtainMessage(1001);
			Bundle data = new Bundle();
			data.putString("data", barcodes.removeFirst());
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	public void stopScan() {
		// a scan decodes at once, so none is left to stop
	}

	public synchronized void close() {
		open = false;
	}
}
