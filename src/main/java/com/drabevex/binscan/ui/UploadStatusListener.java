/*
 * Callback through which an upload hands back its UploadStatus.
 */
package com.drabevex.binscan.ui;

public interface UploadStatusListener {
	public void processStatus (UploadStatus uploadStatus);
}
