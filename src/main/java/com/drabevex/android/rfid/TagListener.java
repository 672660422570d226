package com.drabevex.android.rfid;

/**
 * In these drivers, both callbacks run on a background thread: the driver's reading thread, or for
 * ATID a new thread for each tag.
 */
public interface TagListener {
	public void onTagReadEvent(Tag tag);
	
	public void onReaderError(Exception ex);
	
}
