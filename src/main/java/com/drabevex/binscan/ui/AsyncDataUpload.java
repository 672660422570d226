/*
 * Uploads pending bins and comments through one UploadParams object, which carries the DAOs, the
 * base URL, the device id and the listener; only params[0] is read. doInBackground stores the
 * listener in a field, and onPostExecute hands it the result on the UI thread. The UploadStatus
 * carries the ok flag, a message, the number of bins cleared and the number of comments deleted.
 */
package com.drabevex.binscan.ui;

import android.os.AsyncTask;

import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.DataUpload;
import com.drabevex.binscan.entity.PropertyComment;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Sends every bin and comment flagged as updated to the server in one JSON PUT. On HTTP 200 it
 * clears the local pending state of what it sent.
 */
public class AsyncDataUpload extends AsyncTask<UploadParams, Void, UploadStatus> {
	private UploadStatusListener uploadStatusListener;
	
	@Override
	protected UploadStatus doInBackground(UploadParams... params) {
		// Serves as the fallback result; every branch that completes replaces it.
		UploadStatus uploadStatus = new UploadStatus(false, "Upload Not OK", 0, 0);
		UploadParams uploadParams = params[0];
		uploadStatusListener = uploadParams.getUploadStatusListener();
		String baseUploadUrl = uploadParams.getBaseUploadUrl();
		// A value of -1 marks a step that was not reached, and the catch reports both counts as
		// they stand. For example, a network error while sending 3 bins reports 3 and -1.
		int deleteCount = -1;
		int updateCount = -1;

		try {
			List<Bin> binsToUpload = uploadParams.getBinDao().queryForEq("updated", true);
			List<PropertyComment> commentsToUpload = uploadParams.getCommentDao().queryForEq("updated", true);
			// When nothing is flagged, the server is not contacted, and the task returns ok with
			// zero counts.
			if (binsToUpload.size()>0 || commentsToUpload.size()>0) {
				// Set to the number of bins sent before the request, so the failure statuses
				// report it.
				updateCount = binsToUpload.size();
				DataUpload dataUpload = new DataUpload();
				for (Bin bin : binsToUpload) {
					dataUpload.addBin(bin);
				}
				for (PropertyComment propertyComment : commentsToUpload) {
					dataUpload.addComment(propertyComment);
				}
				ObjectMapper mapper = new ObjectMapper();
				String jsonInString = mapper.writeValueAsString(dataUpload);
				HttpClient httpClient = new DefaultHttpClient();
				final HttpPut request = new HttpPut(baseUploadUrl + uploadParams.getDeviceId());
				StringEntity se = new StringEntity(jsonInString);  
				se.setContentType(new BasicHeader("Content-Type", "application/json"));
				request.setHeader("Content-type", "application/json");
				request.setEntity(se);			
				HttpResponse response = httpClient.execute(request);
				int returnCode = -1;
				StringBuffer stringBuffer = new StringBuffer();	
				// The response body is read to the end before the status code is checked.
				InputStreamReader inputStreamReader = new InputStreamReader(response.getEntity().getContent());
				BufferedReader reader = new BufferedReader(inputStreamReader);						
				String line = null;
				while((line = reader.readLine()) != null){
					stringBuffer.append(line);
				}
				reader.close();
				inputStreamReader.close();
				returnCode = response.getStatusLine().getStatusCode();
				if (returnCode==200) {
					// On success, bins are kept and only the updated flag of those sent is cleared,
					// unless a bin changed again meanwhile; only the comments sent are deleted, so
					// what was added during the upload stays pending.
					UpdateBuilder<Bin, Long> updateBuilder = uploadParams.getBinDao().updateBuilder();
					updateBuilder.updateColumnValue("updated", false);
					updateCount = 0;
					for (Bin bin : binsToUpload) {
						// Each call to where() starts a new condition, so each pass clears at most
						// the row with that barcode and timestamp. updateCount can therefore end
						// below the number sent; for example, 5 bins sent with 1 edited meanwhile
						// gives 4.
						updateBuilder.where().eq("updated", true).and().eq("barcode", new SelectArg(bin.getBarcode()))
								.and().eq("lastModified", new SelectArg(bin.getLastModified()));
						updateCount += updateBuilder.update();
					}
					// Deletes exactly the comment entities that were read and sent.
					deleteCount = uploadParams.getCommentDao().delete(commentsToUpload);
					uploadStatus = new UploadStatus(true, "Upload OK", updateCount, deleteCount);
				} else {
					// On any status other than 200, nothing is cleared locally, so the same rows
					// are sent again on the next upload.
					uploadStatus = new UploadStatus(false, "Upload Failed. Status code "+returnCode, updateCount, -1);
				}
			} else {
				uploadStatus = new UploadStatus(true, "No upload needed", 0, 0);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			uploadStatus = new UploadStatus(false, "Upload Failed. Error: "+t.getMessage(), updateCount, deleteCount);
		}
		return uploadStatus;
	}
	/**
	 * The listener is set during doInBackground, so it is available by the time this runs on the
	 * UI thread.
	 */
	@Override
	protected void onPostExecute(UploadStatus uploadStatus) {
		super.onPostExecute(uploadStatus);
		uploadStatusListener.processStatus(uploadStatus);
	}
}
