// Stands in for the Zebra software decoder's store of saved parameters: what save() keeps in this
// process, load() sets on a reader and delete() forgets.
package com.zebra.adc.decoder;

import java.util.HashMap;
import java.util.Map;

public class SWDecoderParameter {

	private static final Map<Integer, Integer> saved = new HashMap<Integer, Integer>();

	public void load(BarCodeReader reader) {
		synchronized (saved) {
			for (Map.Entry<Integer, Integer> param : saved.entrySet()) {
				reader.setParameter(param.getKey(), param.getValue());
			}
		}
	}

	public void save(int param, int value) {
		synchronized (saved) {
			saved.put(param, value);
		}
	}

	public void delete() {
		synchronized (saved) {
			saved.clear();
		}
	}
}
