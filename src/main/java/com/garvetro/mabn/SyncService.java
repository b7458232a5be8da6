/*
 * Runs as a sticky background service. On each start command it pulls a new assignment from the
 * server, posts unsynced assignment and file rows, and then starts one FTP operation on a media
 * file. onStartCommand does any of this only when a Wi-Fi or mobile link is up, the session is
 * logged in and UserActivity.SYNC_LOCK is 0; UploadToFTP sets that lock while it exists. File rows
 * carry a sync stage (1 selects upload, 3 selects a server copy, 5 parks the row) and a syncstatus
 * flag (0 means the row still has to be posted). buildData chooses the row that uploadFiles or
 * moveFiles acts on, and the HTTP callbacks set syncstatus to 1 when the server answers success.
 */
package com.garvetro.mabn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service{
	private SessionManager session;
    private HashMap<String, String> user;
    private File file;
    /**
     * Last result of buildData, shared by uploadFiles and moveFiles: [0] filename, [1] filetype
     * code, [2] assignment name or an empty string.
     */
    public String[] fileList;
    /**
     * Subfolders under mediaReporter on external storage; filetype 2 maps to audio, 3 to video,
     * and any other code to photo.
     */
    private final String PHOTO_DIR = "/photo/";
    private final String VIDEO_DIR = "/video/";
    private final String AUDIO_DIR = "/audio/";
    /**
     * Replaced in onCreate by the session's value, which may be null; the FTP tasks receive it,
     * and UploadToFTP picks its home directory from it.
     */
    private String userlevel = "1";
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only does work through start commands.
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		session = new SessionManager(this);
		session.checkLogin();
		user = session.getUserDetails();
		userlevel = user.get("userlevel");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		Files_DB records = new Files_DB(this);
		Assignments_DB assignments_db = new Assignments_DB(this);
		// If any of the three checks fails, the command does nothing; a nonzero SYNC_LOCK keeps a
		// new start from overlapping a running upload.
		if( this.haveNetworkConnection() && session.isLoggedIn() && UserActivity.SYNC_LOCK == 0) {
			// dbSyncDownload and dbSync only queue asynchronous HTTP requests, so their replies
			// can arrive after the file operation below has begun.
			dbSyncDownload();
			if(records.getRecordsCount("syncstatus=?", new String[]{"0"}) > 0 || assignments_db.getRecordsCount("syncstatus=?", new String[]{"0"}) > 0 )
				dbSync();
			// At most one file operation runs per start: pending uploads (sync 1) come first, and
			// moves (sync 3) run only when no upload is pending.
			if(records.getRecordsCount("sync=?", new String[]{"1"}) > 0)
				uploadFiles();
			else if(records.getRecordsCount("sync=?", new String[]{"3"}) > 0 )
				moveFiles();
		}
		// START_STICKY asks Android to recreate the service after it is killed; the intent is not
		// read here, so the null intent of a restart changes nothing.
		return START_STICKY;
	} 
	
	public void uploadFiles(){
		fileList = buildData("sync=?", new String[]{"1"});
		if( fileList.length > 0 ){
			String filename, mPath = this.PHOTO_DIR;
			filename = fileList[0];
			if (fileList[1].equals("2"))
				mPath = this.AUDIO_DIR;
			else if (fileList[1].equals("3"))
				mPath = this.VIDEO_DIR;
			
			// Example: filename a.jpg with filetype 1 resolves to the external storage path
			// followed by /mediaReporter/photo/a.jpg.
			String filePath = Environment.getExternalStorageDirectory().getPath()+ "/mediaReporter" + mPath + filename;
			file = new File(filePath);
			if ( file.isFile() ) {
				// The task uploads the file and, on success, sets the row to sync 2 with
				// syncstatus 0, so the next dbSync posts its new remote location.
				UploadToFTP ftpUpload = new UploadToFTP(this, fileList[1], filePath, file,user.get("username"), fileList[2], networkInfo(), this.userlevel);
				ftpUpload.execute();
			}
			else{
				Files_DB files_db = new Files_DB(this);
				Log.d("SyncService", "File " +  filename + " doesn't exist!");
				// A row whose file is gone from storage is deleted, so later starts stop selecting
				// it.
				files_db.deleteRecordBySearch("filename", filename);
			}
				
		}
	}
	
	public void moveFiles(){
		fileList = buildData("sync=?", new String[]{"3"});
		if (fileList.length > 0) {
			SharedPreferences prefs = getSharedPreferences(
					"com.garvetro.mabn.sync", Context.MODE_PRIVATE);
			// The attempt counter is stored per filename in a private preference file and defaults
			// to 0 when no entry exists.
			int counter = prefs.getInt(fileList[0], 0);
			Log.d("moveFiles SyncService", "Moving File: " + fileList[0]
							+ ", Attempt:" + counter + ", Assignment:"
							+ fileList[2]);
			// Only a counter that is already positive is incremented and written back.
			if (counter > 0) {
				SharedPreferences.Editor editor = prefs.edit();
				counter++;
				editor.putInt(fileList[0], counter);
				editor.commit();
			}
			String mPath = this.PHOTO_DIR;
			if (fileList[1].equals("2"))
				mPath = this.AUDIO_DIR;
			else if (fileList[1].equals("3"))
				mPath = this.VIDEO_DIR;
			String filename = fileList[0];
			// Unlike uploadFiles, this path has no external storage prefix, and no local file
			// check is made.
			String sourcepath = "/mediaReporter" + mPath + filename;
			// Below 25 attempts CopyOnFTP is started again. At 25 or more the row is parked at
			// sync 5 with syncstatus 0, which drops it from both file selections and lets dbSync
			// post the new stage.
			if (counter < 25) {
				CopyOnFTP ftpCopy = new CopyOnFTP(this, fileList[1], sourcepath, filename,
						user.get("username"), fileList[2], networkInfo(), this.userlevel);
				ftpCopy.execute();
			} else {
				Files_DB files_db = new Files_DB(this);
				AssignmentFiles assignmentFiles = files_db.getRow(
						"filename=?", new String[] { filename });
				assignmentFiles.setKey("syncstatus", "0");
				assignmentFiles.setKey("sync", "5");
				files_db.updateRecord(assignmentFiles);
			}
		}
	}
	
	/**
	 * Posts every assignment row and then every file row whose syncstatus is 0, one asynchronous
	 * POST per row. A success reply names the row's uniqueid as appId, and the matching local row
	 * is set to syncstatus 1. Failed or non-success replies leave the row at 0, so it is sent
	 * again on a later start.
	 */
	public void dbSync(){
		// Sync Assignments with server
		int[] sizes = new int[2];
		Assignments_DB assignments_db = new Assignments_DB(this);
		sizes[0] = assignments_db.getRecordsCount("syncstatus=?",new String[] { "0" });
		sizes[1] = 9;
		// One row of nine strings per unsynced assignment, filled in keyList order; a count of
		// zero gives an empty array and the loop is skipped.
		String[][] valList = new String[sizes[0]][sizes[1]];
		int counter = 0;
		if( assignments_db.getRecordsCount("syncstatus=?",new String[] { "0" }) > 0){
			List<Assignments> syncList = assignments_db.searchRecord("syncstatus=?", new String[] { "0" });
			String[] keyList = { "id","assignment","description","timestamp","master","slave","sync","syncstatus", "uniqueid"};
			for(Assignments rowData : syncList){
				for(int i = 0; i < keyList.length ; i++)
					valList[counter][i] = rowData.getKey(keyList[i]);
				counter++;
			}
			for(int i = 0; i < valList.length; i++){
				final RequestParams params = new RequestParams();
				params.put("syncAssignment", "true");
				// The server receives the local uniqueid (index 8) as id, and the master column
				// (index 4) a second time as username.
				params.put("id", valList[i][8]);
				params.put("assignment", valList[i][1]);
				params.put("description", valList[i][2]);
				params.put("timestamp", valList[i][3]);
				params.put("master", valList[i][4]);
				params.put("slave", valList[i][5]);
				params.put("sync", valList[i][6]);
				params.put("syncstatus", valList[i][7]);
				params.put("username", valList[i][4]);		
				AsyncHttpClient client = new AsyncHttpClient();
				// Each request gets a five-second timeout.
				client.setTimeout(5000);
				client.post("https://api.example/mobile.php", params, new AsyncHttpResponseHandler() {
					@Override
		    	    public void onSuccess(String response) {
						JSONObject jObj;
		    	    	try {
		    	    		jObj = new JSONObject(response);
							String result = jObj.getString("result");
							if (result.trim().equals("success")) {
								Assignments_DB assignments_db = new Assignments_DB(getApplicationContext());
								// appId echoes the uniqueid sent as id, which is how the callback
								// finds its row without holding the loop index.
								Assignments assignments = assignments_db.getRow("uniqueid=?", new String[] { jObj.getString("appId") });
								assignments.setKey("syncstatus", "1");
								assignments_db.updateAssignment(assignments);
							}
						} 
		    	    	catch (JSONException e) {
		    	    		Log.d("Exception","Exception: " + e.toString());
						}
					}

					public void onFailure(String response) {
					}
		    	});
			}
		}
		
		// Sync Files with server
		int []sizesFiles = new int[2];
		Files_DB files_db = new Files_DB(this);
		sizesFiles[0] = files_db.getRecordsCount("syncstatus=?",new String[] { "0" });
		sizesFiles[1] = 10;
		String[][] fvalList = new String[sizesFiles[0]][sizesFiles[1]];
		if( files_db.getRecordsCount("syncstatus=?",new String[] { "0" })  > 0){
			List<AssignmentFiles> syncList = files_db.searchRecord("syncstatus=?", new String[] { "0" });
			String[] keyList = { "id","assignment","filetype","timestamp","filename","location","sync","syncstatus", "uniqueid", "username"};
			counter = 0;
			for(AssignmentFiles rowData : syncList){
				for(int i = 0; i < keyList.length ; i++)
					fvalList[counter][i] = rowData.getKey(keyList[i]);
				counter++;
			}
			for(int i = 0; i < fvalList.length; i++){
				// Stays "0" for a file without an assignment; otherwise it becomes the linked
				// assignment's uniqueid, matching the id that the server received for that
				// assignment.
				String assignmentAppid = "0";
				final RequestParams params = new RequestParams();
				params.put("syncFile", "true");
				params.put("id", fvalList[i][8]);
				params.put("assignment", fvalList[i][1]);
				if( fvalList[i][1] != null && !fvalList[i][1].equals("0")) {
					Assignments assignments = assignments_db.getRow("id=?", new String[] { fvalList[i][1] });
					assignmentAppid = assignments.getKey("uniqueid");
				}
				params.put("filetype", fvalList[i][2]);
				params.put("timestamp", fvalList[i][3]);
				params.put("filename", fvalList[i][4]);
				params.put("location", fvalList[i][5]);
				params.put("sync", fvalList[i][6]);
				params.put("syncstatus", fvalList[i][7]);
				params.put("username", fvalList[i][9]);
				params.put("assignmentAppId", assignmentAppid);
				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(5000);
				client.post("https://api.example/mobile.php", params, new AsyncHttpResponseHandler() {
					@Override
		    	    public void onSuccess(String response) {
						JSONObject jObj;
		    	    	try {
		    	    		jObj = new JSONObject(response);
							String result = jObj.getString("result");
							
							if (result.trim().equals("success")) {
								Files_DB files_db = new Files_DB(getApplicationContext());
								AssignmentFiles assignmentFiles = files_db.getRow("uniqueid=?", new String[] { jObj.getString("appId") });
								assignmentFiles.setKey("syncstatus", "1");
								files_db.updateRecord(assignmentFiles);
								
							}
						} 
		    	    	catch (JSONException e) {
		    	    		Log.d("Exception","Exception: " + e.toString());
						}
					}

					public void onFailure(String response) {
					}
		    	});
			}
		}
	}
	
	/**
	 * Asks the server, via GET, for assignments for the current user. A success reply with
	 * newCount above 0 carries one assignment's fields at the top level of the JSON; that
	 * assignment is stored locally and announced with a notification.
	 */
	public void dbSyncDownload(){
		final RequestParams params = new RequestParams();
		params.put("syncDownloadA", "true");
		params.put("username", user.get("username"));	
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(5000);
		client.get("https://api.example/mobile.php", params, new AsyncHttpResponseHandler() {
			@Override
    	    public void onSuccess(String response) {
				JSONObject jObj;
    	    	try {
    	    		jObj = new JSONObject(response);
					String result = jObj.getString("result").trim();
					
					if (result.equals("success")) {
						int newCount = jObj.getInt("newCount");
						int added = 1;
						if ( newCount > 0){
							Assignments_DB assignment_db = new Assignments_DB(SyncService.this);
							String type = "New Assignment", action = "Created ";
							// An existing uniqueid changes only the notification wording;
							// addRecord is called in both cases.
							if( assignment_db.getRecordsCount("uniqueid=?", new String[] { jObj.getString("uniqueid") } ) > 0){
								type = "Assignment Updated";
								action = "Updated ";
							}
							// added starts at 1 and counts the stored record, so it is 2 after
							// this line.
							assignment_db.addRecord(new Assignments(jObj)); added++;
							Intent notificationIntent = new Intent(SyncService.this, UserActivity.class);
							notificationIntent.putExtra("open_fragment", "1");
		    				// Request code 0 here and notification id 0 below mean each new
		    				// notification replaces the previous one instead of stacking.
		    				PendingIntent pIntent = PendingIntent.getActivity(SyncService.this, 0,notificationIntent, 0);
		    				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    		        Notification noti = null;
		    		        long timestamp = 1;
		    		        // Server timestamp is in seconds
		    		        if(jObj.getString("timestamp").length() > 0)
		    		        	timestamp = Integer.parseInt(jObj.getString("timestamp")) * 1000L;
		    		        // Appends relative text such as "5 minutes ago" to "Created " or
		    		        // "Updated ".
		    		        action = action +(DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
		    				noti = new Notification.Builder(SyncService.this).setContentTitle(type)
		    						.setContentText(jObj.getString("assignment") + " \n" + action).setSmallIcon(R.drawable.ic_launcher)
		    						.setContentIntent(pIntent).setSound(soundUri).setDeleteIntent(pIntent).build();
		    				 NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    				 // FLAG_AUTO_CANCEL dismisses the notification when it is tapped.
		    				 noti.flags |= Notification.FLAG_AUTO_CANCEL;
		    				 notificationManager.notify(0, noti);
		    				 // With added at 2, a newCount of 3 or more sets
		    				 // UserActivity.ALARM_INTERVAL to 30, otherwise to 60, so a larger
		    				 // backlog halves the value.
		    				 if ( newCount > added )
		    					 UserActivity.ALARM_INTERVAL = 30;
		    				 else
		    					 UserActivity.ALARM_INTERVAL = 60;
						}
					}
				} 
    	    	catch (JSONException e) {
    	    		Log.d("Exception","Exception: " + e.toString());
				}
			}

			public void onFailure(String response) {
			}
    	});
	}
	/**
	 * Returns the filename, filetype and assignment name of the last matching row whose filename
	 * is not null. The array always has three slots, which stay null when no row qualifies. An
	 * assignment id of null or "0" gives an empty name; any other id is looked up in
	 * Assignments_DB.
	 */
	private String[] buildData(String searchFor, String[] searchValues) {
		Files_DB records = new Files_DB(this);
		int size = records.getRecordsCount(searchFor, searchValues);
		String[] rowData = new String[3];
		if (size > 0) {
			List<AssignmentFiles> filesViewList = records.searchRecord(
					searchFor, searchValues);
			String filename;
			// Each qualifying row overwrites the slots, so the last row in searchRecord's order
			// wins.
			for (AssignmentFiles rowView : filesViewList) {
				filename = rowView.getKey("filename");
				if (filename != null) {
					rowData[0] = rowView.getKey("filename");
					rowData[1] = rowView.getKey("filetype");

					rowData[2] = rowView.getKey("assignment");
					if ( rowData[2] != null && !rowData[2].equals("0")) {
						Assignments_DB assignments_db = new Assignments_DB(this);
						Assignments assignments = assignments_db.getRow("id=?",new String[] { rowData[2] });
						rowData[2] = assignments.getKey("assignment");
					}else
						rowData[2] = "";
				}
			}
		}
		return rowData;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Toast.makeText(this,"mABN Sync Service Stopped", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Scans every network from getAllNetworkInfo and returns true when any Wi-Fi or mobile network
	 * is connected; other network types do not count.
	 */
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	/**
	 * Returns the buffer factor that UploadToFTP multiplies by 1024: 32 by default, 64 for Wi-Fi,
	 * 16 for mobile. Later entries overwrite earlier ones, so with both connected the result
	 * depends on array order.
	 */
	private int networkInfo(){
		int netSpeed = 32;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                netSpeed = 64;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                netSpeed = 16;
	    }
		return netSpeed;
	}
	
}
