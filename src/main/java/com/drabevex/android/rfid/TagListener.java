package com.drabevex.android.rfid;

/**
 * In the shown readers, both callbacks run on the background reading thread.
 */
public interface TagListener {
	public void onTagReadEvent(Tag tag);
	
	public void onReaderError(Exception ex);
	
}
