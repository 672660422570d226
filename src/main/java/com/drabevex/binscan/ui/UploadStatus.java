/*
 * Result of an upload: whether it succeeded, a message, and how many bins and comments were sent.
 * Unlike UploadParams, every field can be changed after construction.
 */
package com.drabevex.binscan.ui;

public class UploadStatus {
	
	private boolean isOk;
	private String message;
	private int uploadedBins;
	private int uploadedComments;
	
	
	public UploadStatus (boolean isOk, String message, int bins, int comments) {
		this.isOk = isOk;
		this.message = message;
		this.uploadedBins = bins;
		this.uploadedComments = comments;
	}
	
	public boolean isOk() {
		return isOk;
	}
	public void setIsOk(boolean isOk) {
		this.isOk = isOk;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getUploadedBins() {
		return uploadedBins;
	}
	public void setUploadedBins(int uploadedBins) {
		this.uploadedBins = uploadedBins;
	}
	public int getUploadedComments() {
		return uploadedComments;
	}
	public void setUploadedComments(int uploadedComments) {
		this.uploadedComments = uploadedComments;
	} 
	
	
}
