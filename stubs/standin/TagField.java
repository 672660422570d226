// Helper of the reader stand-ins (not a vendor class): the tags in the readers' field, read from
// the file named by the system property rfid.tags.file. One tag a line: its EPC (UID for an HF
// tag) in hex, then optionally its user memory in hex, separated by whitespace or a comma.
// Writes change the memory kept here, not the file.
package standin;

import cn.pda.serialport.Tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TagField {

	public static class FieldTag {
		public final byte[] id;
		public final byte[] memory;

		FieldTag(byte[] id, byte[] memory) {
			this.id = id;
			this.memory = memory;
		}
	}

	private static String loadedFrom;
	private static List<FieldTag> tags;

	/** The tags in the field, or null when no file is named or it cannot be read. */
	public static synchronized List<FieldTag> tags() {
		String path = System.getProperty("rfid.tags.file");
		if (path == null) {
			return null;
		}
		if (!path.equals(loadedFrom)) {
			List<FieldTag> read = new ArrayList<FieldTag>();
			try {
				for (String line : Files.readAllLines(Paths.get(path))) {
					String[] parts = line.trim().split("[\\s,]+");
					if (parts[0].length() > 0) {
						read.add(new FieldTag(Tools.HexString2Bytes(parts[0]),
								Tools.HexString2Bytes(parts.length > 1 ? parts[1] : "")));
					}
				}
			} catch (IOException e) {
				return null;
			}
			tags = read;
			loadedFrom = path;
		}
		return tags;
	}

	/** One inventory round of the given length: the tags in the field, none when there is no field. */
	public static List<FieldTag> inventory(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		List<FieldTag> field = tags();
		return field != null ? field : Collections.<FieldTag>emptyList();
	}

	public static FieldTag find(byte[] id) {
		for (FieldTag tag : inventory(0)) {
			if (Arrays.equals(tag.id, id)) {
				return tag;
			}
		}
		return null;
	}

	/** Bytes of user memory, or null when the range lies outside it. */
	public static byte[] read(FieldTag tag, int offset, int length) {
		if (tag == null || offset < 0 || length < 0 || offset + length > tag.memory.length) {
			return null;
		}
		return Arrays.copyOfRange(tag.memory, offset, offset + length);
	}

	public static boolean write(FieldTag tag, int offset, byte[] data, int length) {
		if (tag == null || offset < 0 || length < 0 || length > data.length
				|| offset + length > tag.memory.length) {
			return false;
		}
		System.arraycopy(data, 0, tag.memory, offset, length);
		return true;
	}
}
