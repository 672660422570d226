/*
 * Downloads tenants, properties, bins, bin requests and system preferences for this device from a
 * server, writes them into the local database, and then reports the result on the UI thread.
 * doInBackground refuses to start while any bin or comment is still flagged updated, so local
 * edits are uploaded before server data can overwrite them. It then GETs JSON from the download
 * URL plus the device id, parses it with Jackson into a DataDownload, upserts all rows inside one
 * ORMLite batch, and finally sends a PUT to the sync-time URL. The outcome travels as a
 * DownloadStatus to onPostExecute, which dismisses the activity's progress dialog and picks one of
 * three messages.
 */
package com.drabevex.binscan.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.DataDownload;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.entity.SystemPrefs;
import com.drabevex.binscan.entity.Tenant;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Takes no parameters and publishes no progress; the only value passed from the background thread
 * to the UI thread is the DownloadStatus.
 */
public class AsyncDataDownload extends AsyncTask<Void, Void, AsyncDataDownload.DownloadStatus> {

	private MainActivity activity;
	private Dao<Tenant, Long> tenantDao;
	Dao<Property, Long> propertyDao;
	Dao<Bin, Long> binDao;
	Dao<BinRequest, Long> binRequestDao;
	private final Dao<PropertyComment, Long> commentDao;
	/**
	 * Base URLs are joined to the device id by plain concatenation, so any separator the server
	 * expects must already end the base string.
	 */
	private String downloadUrl;
	private String timeSyncUrl;
	private String deviceId;
	private Dao<SystemPrefs, Long> sysPrefsDao;

	public AsyncDataDownload(MainActivity activity, Dao<Property, Long> propertyDao, Dao<Bin, Long> binDao,
			Dao<BinRequest, Long> binRequestDao, final Dao<Tenant, Long> tenantDao,
			final Dao<PropertyComment, Long> commentDao, String baseDownloadUrl, String baseSyncTimeUrl,
			String deviceId, Dao<SystemPrefs, Long> sysPrefsDao) {

		this.activity = activity;
		this.tenantDao = tenantDao;
		this.propertyDao = propertyDao;
		this.binDao = binDao;
		this.binRequestDao = binRequestDao;
		this.commentDao = commentDao;
		this.downloadUrl = baseDownloadUrl;
		this.timeSyncUrl = baseSyncTimeUrl;
		this.deviceId = deviceId;
		this.sysPrefsDao = sysPrefsDao;
	}
	
	/**
	 * Every path returns a DownloadStatus, and any exception is turned into a failure status
	 * rather than thrown, so onPostExecute always receives a non-null status.
	 */
	@Override
	protected DownloadStatus doInBackground(Void... params) {		
		String targetUrl = getBaseDownloadUrl();		
		
		DataDownload dataDownload;
		try {
			StringBuilder strBuilderAll = new StringBuilder();
			long totalServerToUpload = 0;			
			// Counts rows still waiting for upload; for example, 2 edited bins and 0 comments give
			// 2, which blocks the download.
			totalServerToUpload += getBinDao().queryBuilder().where().eq("updated", true).countOf();
			totalServerToUpload += getCommentDao().queryBuilder().where().eq("updated", true).countOf();
			// A pending count above zero returns isOk false with isUploadNeeded true, which makes
			// onPostExecute show the upload-needed message instead of an error.
			if (totalServerToUpload>0) {//Not allowed to download until upload of changes is done			
				strBuilderAll.append("upload needed");				
				return new DownloadStatus(false, true, "Download Needed");
			}
	
			InputStream instream = null;
			HttpResponse response = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet requestjson = new HttpGet(targetUrl);
			requestjson.setHeader("Accept", "application/json");
			requestjson.setHeader("Content-type", "application/json");
			
			showMessage("Starting data download");			
			Log.i("HTTP", "started json download");
			response = httpClient.execute(requestjson);
			int returnCode = response.getStatusLine().getStatusCode();
			Log.i("HTTP", "returnCode ="+returnCode);                
			// Only exactly 200 counts as success; every other code, including other 2xx codes,
			// ends the task with a failure status that carries the code.
			if (returnCode!=200) {
				return new DownloadStatus(false, false, "Download Failed with HTTP status " + returnCode);
			}
			Log.i("HTTP", "finished json download");			
			instream = response.getEntity().getContent();
			
			Log.i("JSON", "started parsing of json download");			
			try {
				ObjectMapper objectMapper = new ObjectMapper();
				dataDownload = objectMapper.readValue(instream, DataDownload.class);
				Log.i("JSON", "finished parsing of json download");			
			} catch (IOException ex) {
				ex.printStackTrace();                    
				return new DownloadStatus(false, false, "Download Failed with Error " + ex.getMessage());                    
			}finally {
				try {
					if (instream != null) {                        
						instream.close();
					}					
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
			
			final String responseAll = response.toString();
			Log.e("response", "response -----" + responseAll);
			
			// If the parser yields null, for example from a body that is the JSON literal null,
			// the database and the time sync are skipped, and the result is still a success with
			// an empty count text.
			if (dataDownload!=null) {
				Log.d("tenants", "tenants.length:"+dataDownload.getTenants().length);
				Log.d("properties", "properties.length:"+dataDownload.getProperties().length);
				Log.d("bins", "bins.length:"+dataDownload.getBins().length);
				Log.d("sysPrefs", "sysPrefs.length: " + dataDownload.getSystemPrefs().size());
				Log.i("SQL", "started data insertion");			
				final Tenant[] tenants = dataDownload.getTenants();
				final Property[] properties = dataDownload.getProperties();
				final Bin[] bins = dataDownload.getBins();
				final Map<String, String> systemPrefs = dataDownload.getSystemPrefs();				
									
				// Tenants are saved before the batch, because the batch stores their ids on
				// property, bin request and bin rows.
				for (Tenant tenant : tenants) {
					getTenantDao().createOrUpdate(tenant);
				}
										
		        // ORMLite runs the callable as one batch; any exception thrown inside propagates
		        // to the outer catch, which turns it into a failure status.
		        getPropertyDao().callBatchTasks(                    
                    new Callable<Void>() {
                        public Void call() throws Exception {
        					Log.i("SQL", "started property data insertion");			
                            for(Property property: properties) {
                            	// Upserts by trying an update first and inserting only when zero
                            	// rows matched, which keeps the server's id; for example, a new
                            	// property with id 7 updates nothing and is then inserted with id
                            	// 7. Each property must carry a tenant, because
                            	// getTenant().getId() is called without a null check.
                            	int rowcount = getPropertyDao().updateRaw("update property set tenant_id=?, barcode=?, fullText=? where id=?"
                            			, String.valueOf(property.getTenant().getId()), property.getBarcode(), property.getFullText(), String.valueOf(property.getId()));
                            	if (rowcount==0) {
                            		getPropertyDao().updateRaw("insert into property(id, barcode, fullText, tenant_id) values (?,?,?,?)"
                            				, String.valueOf(property.getId()), property.getBarcode(), property.getFullText(), String.valueOf(property.getTenant().getId()));                            		
                            	}
    							
    							// A property's bin requests are deleted and then re-inserted from
    							// the download, so the local set mirrors the server and requests
    							// dropped on the server disappear locally.
    							getBinRequestDao().updateRaw("delete from binrequest where property_id=?", String.valueOf(property.getId()));
    							for (BinRequest binrequest : property.getRequestedBins()) {
									// Links each request to its parent object in memory; the
									// insert below takes the ids directly from the property.
									binrequest.setProperty(property);
		                        	// updateRaw runs whatever SQL text it is given, so statements
		                        	// for the binrequest and bin tables can go through the
		                        	// property DAO.
		                        	getPropertyDao().updateRaw("insert into binrequest(id, type, qty, property_id,tenant_id) values (?,?,?,?,?)"
		                        			, String.valueOf(binrequest.getId()), binrequest.getType().name(), String.valueOf(binrequest.getQty()), String.valueOf(property.getId()), String.valueOf(property.getTenant().getId()));
								}
                            }
        					Log.i("SQL", "finished property data insertion");			
        					
        					Log.i("SQL", "started bin data insertion");			
                            // Bins are matched by barcode, not by id, and a missing tenant or
                            // property is stored as SQL NULL. The update leaves updated,
                            // lastModified and deliveredDate untouched, so local state on existing
                            // rows survives, while new rows start with updated set to 0 and are
                            // not pending upload.
                            for(Bin newbin: bins) {
                            	int rowcount = getPropertyDao().updateRaw("update bin set tenant_id=?, type=?,epc=?,property_id=? where barcode=?",
                            			newbin.getTenant()!=null?String.valueOf(newbin.getTenant().getId()):null, newbin.getType().name(), newbin.getEpc(), newbin.getProperty()!=null?String.valueOf(newbin.getProperty().getId()):null, newbin.getBarcode());                            						
                            	if (rowcount==0) {
                            		getPropertyDao().updateRaw("insert into bin(tenant_id, barcode, type,epc,property_id,updated, lastModified, deliveredDate) values (?,?,?,?,?,?,?,?)",
                            				newbin.getTenant()!=null?String.valueOf(newbin.getTenant().getId()):null, newbin.getBarcode(), newbin.getType().name(), newbin.getEpc(), newbin.getProperty()!=null?String.valueOf(newbin.getProperty().getId()):null, "0", null, null);
                            	}
							}
							Log.i("SQL", "finished bin data insertion");
							
							Log.i("SQL", "started systemPrefs insertion");
							// Preferences are upserted by key1; a key already present has its
							// value1 replaced, and a new key is inserted as a new row.
							for (Map.Entry<String, String> entry : systemPrefs.entrySet()) {
								String key = entry.getKey();
								String value = entry.getValue();
								Log.i("SQL", "inserting key:"+key+", value:"+value);			
								
								int rowcount = getSystemPrefsDao().updateRaw("update systemPrefs set value1=? where key1=?", value, key);                            						
                            	if (rowcount==0) {
                            		getSystemPrefsDao().updateRaw("insert into systemPrefs(key1, value1) values (?,?)", key, value);                            		
                            	}								
							}
							Log.i("SQL", "finished systemPrefs insertion");
													
							Log.i("SQL", "finished data insertion");			
							
							// Returns null because the callable's type is Void.
							return null;
                        }
                    });
								
				// The time sync runs only after the batch has completed. Its status code is only
				// logged, so a failed sync still ends in Download OK.
				String targetTimeSyncUrl = getBaseSyncTimeUrl();
				
				DefaultHttpClient httpClientSyncTime = new DefaultHttpClient();
				final HttpPut requestSyncTime = new HttpPut(targetTimeSyncUrl);
				
				HttpResponse responseSyncTime = httpClientSyncTime.execute(requestSyncTime);
	
				returnCode = responseSyncTime.getStatusLine().getStatusCode();
				Log.i("HTTP", "time sync returnCode ="+returnCode);                
			}            
		} catch(Exception ex) {
			ex.printStackTrace();                    
			return new DownloadStatus(false, false, "Download Failed with Error " + ex.getMessage());                    
		}
		// With 12 properties and 30 bins, the message reads "Download OK. 12 properties and 30
		// bins downloaded".
		return new DownloadStatus(true, false, "Download OK. " + (dataDownload!=null?dataDownload.getProperties().length+" properties and "+dataDownload.getBins().length+" bins downloaded":""));
	}
	
	private Dao<Tenant, Long> getTenantDao() {
		return tenantDao;
	}

	/**
	 * The code produces three combinations: ok without upload needed means success, not ok with
	 * upload needed means pending local changes, and not ok without upload needed means an error
	 * with a message.
	 */
	public class DownloadStatus {
		private boolean isOk;
		private boolean isUploadNeeded;
		private String message;
		
		public DownloadStatus(boolean isOk, boolean isUploadNeeded, String message) {
			this.isOk = isOk;
			this.isUploadNeeded = isUploadNeeded;
			this.message = message;
		}
		public boolean isOk() {
			return isOk;
		}
		public boolean isUploadNeeded() {
			return isUploadNeeded;
		}
		public String getMessage() {
			return message;
		}
	}
		
	/**
	 * Runs on the UI thread. The progress dialog is dismissed on every outcome before the success,
	 * upload-needed or error message is chosen.
	 */
	@Override
	protected void onPostExecute(DownloadStatus downloadStatus) {
		super.onPostExecute(downloadStatus);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.getDownloadProgress().dismiss();
			}
		});
		
		if (downloadStatus.isOk()) {
			// Only a successful download reloads the activity's bin types, which may have changed
			// with the new data.
			activity.loadLimitedBinTypes();
			activity.displayNotificationMessage("Download successful", downloadStatus.getMessage());
		} else {
			if (downloadStatus.isUploadNeeded()) {
				activity.displayUploadNeededMessage();
			} else {
				showErrorMessage(downloadStatus.getMessage());
			}
		}
	}
	
	/**
	 * Posts the toast to the UI thread because the caller, doInBackground, runs on a background
	 * thread.
	 */
	private void showMessage(final String str){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showErrorMessage(String message){
		activity.displayErrorMessage("Download Error", message);
	}

	/**
	 * For example, a base ending in "download/" with device id "D1" gives "download/D1".
	 */
	private String getBaseDownloadUrl() {
		return downloadUrl + getDeviceId();
	}
	private String getBaseSyncTimeUrl() {
		return timeSyncUrl + getDeviceId();
	}
	private String getDeviceId() {
		return deviceId;
	}
	public Dao<Property, Long> getPropertyDao() {
		return propertyDao;
	}
	public Dao<Bin, Long> getBinDao() {
		return binDao;
	}
	public Dao<BinRequest, Long> getBinRequestDao() {
		return binRequestDao;
	}

	public Dao<PropertyComment, Long> getCommentDao() {
		return commentDao;
	}
	
	public Dao<SystemPrefs, Long> getSystemPrefsDao() {
		return sysPrefsDao;
	}
	
}
