/*
 * Carries what an upload step needs in one object: the listener to report status to, the device
 * id, raw ORMLite DAOs for bins and comments, and the base URL; values are fixed at construction
 * since there are no setters.
 */
package com.drabevex.binscan.ui;

import com.j256.ormlite.dao.Dao;

public class UploadParams {

	private UploadStatusListener uploadStatusListener;
	private String deviceId;
	private Dao binDao;
	private Dao commentDao;
	private String baseUploadUrl;
	
	public UploadStatusListener getUploadStatusListener() {
		return uploadStatusListener;
	}
	
	public String getBaseUploadUrl() {
		return baseUploadUrl;
	}
	
	public Dao getBinDao() {
		return binDao;
	}
	
	public Dao getCommentDao() {
		return commentDao;
	}
	
	public String getDeviceId() {
		return deviceId;
	}


	public UploadParams (UploadStatusListener uploadStatusListener, String deviceId, Dao binDao, Dao commentDao, String baseUploadUrl) {
		
		this.uploadStatusListener = uploadStatusListener;
		this.deviceId = deviceId;
		this.binDao = binDao;
		this.commentDao = commentDao;
		this.baseUploadUrl = baseUploadUrl;
	}
}
