/*
 * Moves a file that is already on an FTPS server from its per-type folder into an assignment
 * folder, as a background AsyncTask. The constructor builds two absolute server paths:
 * CURRENT_PATH (home/user/type/file) and mPath (home/user/assignment/file). It also sets the
 * shared UserActivity.SYNC_LOCK to 1. doInBackground logs in, makes sure the folders exist, and
 * renames CURRENT_PATH to mPath. If the file isn't found at CURRENT_PATH, it uses the location
 * stored in Files_DB instead. onPostExecute disconnects, clears the lock and, on success, marks
 * the local row as synced with its new location.
 */
package com.garvetro.mabn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class CopyOnFTP extends AsyncTask<Void, Long, Boolean> {
	private String HOME_DIRECTORY = "/mediaReporter";
	private String USER_DIRECTORY = "/Guest";
	private String CURRENT_PATH = "";
	private String fileType = "1";
	private String ASSIGNMENT_DIRECTORY = "";
	private final String PHOTO_DIR = "photo";
	private final String VIDEO_DIR = "video";
	private final String AUDIO_DIR = "audio";
	/**
	 * The host comes from the JVM system property mabn.ftp.host, with a built-in default.
	 */
	private static String SERVER_IP = System.getProperty("mabn.ftp.host", "203.0.113.10");
	private static String FTP_USER = "FTP_USER_PLACEHOLDER";
	private static String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
	private FTPSClient mFTP;
	private File mFile;
	private Context mContext;
	private String mErrorMsg;
	private int netSpeed;
	private String fileName;
	private String mPath;

	/**
	 * Example: level "0", user "ann", type "2", file "x.mp3" and assignment "City Hall" give
	 * CURRENT_PATH "/mediaReporter/ann/audio/x.mp3" and mPath
	 * "/mediaReporter/ann/City_Hall/x.mp3".
	 */
	public CopyOnFTP(Context context, String filetype, String filepath, String file, String username, String assignment, int networkSpeed, String userlevel) {
		mContext = context.getApplicationContext();
		// Level-"1" users have a home folder of their own, the same one UploadToFTP uses.
		HOME_DIRECTORY = userlevel.equals("1") ? "/mABNUSER" : "/mediaReporter";
		// FTP over TLS (AUTH TLS), the server's certificate and name checked as for HTTPS
		mFTP = new FTPSClient();
		mFTP.setTrustManager(null);
		mFTP.setEndpointCheckingEnabled(true);
		netSpeed = networkSpeed;
		fileName = file;
		USER_DIRECTORY = username;
		
		if (assignment != null){
			// Spaces become underscores, so "City Hall Fire" becomes folder "City_Hall_Fire". A
			// null assignment leaves the folder empty and mPath ends up directly under the user
			// folder.
			String[] folder_name = assignment.split(" ");
			ASSIGNMENT_DIRECTORY = folder_name[0];
			for (int i=1; i< folder_name.length; i++) {
				ASSIGNMENT_DIRECTORY += "_"+folder_name[i];
			}
		}

		mPath = HOME_DIRECTORY+"/"+USER_DIRECTORY+"/"+ASSIGNMENT_DIRECTORY;
		
		CURRENT_PATH = HOME_DIRECTORY+"/"+USER_DIRECTORY+"/";
		if (assignment != null)
			mPath += "/";
		
		// A type other than "1", "2" or "3" adds no subfolder. With a null assignment, both paths
		// are then the same and doInBackground does no rename.
		if (filetype.equals("1")) {
			CURRENT_PATH += PHOTO_DIR+"/";
		} else if (filetype.equals("2")) {
			CURRENT_PATH += AUDIO_DIR+"/";
		} else if (filetype.equals("3")) {
			CURRENT_PATH += VIDEO_DIR+"/";
		}
		
		fileType = filetype;
		CURRENT_PATH += fileName;

		mPath += fileName;
		// Held at 1 for the whole transfer; it is set back to 0 on an I/O error or in
		// onPostExecute.
		UserActivity.SYNC_LOCK = 1;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mFTP.connect(SERVER_IP);
			mFTP.login(FTP_USER, FTP_PASSWORD);
			// PBSZ 0 followed by PROT P asks the server to protect the data channel as well as the
			// control channel.
			mFTP.execPBSZ(0);
			mFTP.execPROT("P");
			mFTP.setFileType(FTPClient.LOCAL_FILE_TYPE);
			mFTP.enterLocalPassiveMode();
			// The transfer buffer scales with the reported speed; for example, networkSpeed 64
			// gives 65536 bytes.
			mFTP.setBufferSize(netSpeed*1024);
			
			// Each level is entered if present, otherwise created and then entered, so the working
			// directory ends in the user folder.
			if (!mFTP.changeWorkingDirectory(HOME_DIRECTORY)) {
					if (mFTP.makeDirectory(HOME_DIRECTORY)) {
						mFTP.changeWorkingDirectory(HOME_DIRECTORY);
					} else {
						Log.d("CopyOnFTP", "Creating "+HOME_DIRECTORY+" failed:: Sys Reply: "+mFTP.getReplyString());
					}
					
			}
			
			if (!mFTP.changeWorkingDirectory(USER_DIRECTORY)) {
				Log.d("CopyOnFTP", "Creating User Directory");
				if (mFTP.makeDirectory(USER_DIRECTORY)) {
					mFTP.changeWorkingDirectory(USER_DIRECTORY);
				} else {
					Log.d("CopyOnFTP", "Creating "+USER_DIRECTORY+" failed:: Sys Reply: "+mFTP.getReplyString());
				}
				
			}
			
			// We will create assignment folder
			// check if folder exists
			if (mFTP.changeWorkingDirectory(ASSIGNMENT_DIRECTORY)) {
				// The folder exists. Going to its parent, then to the absolute home path and the
				// relative user path, returns to the user folder. The type folder below is
				// therefore also created under the user folder.
				Log.d("CopyOnFTP", "Checked if Assignment directory exists");
				// change to parent directory
				mFTP.changeToParentDirectory();
				// come back to the user directory
				mFTP.changeWorkingDirectory(HOME_DIRECTORY);
				mFTP.changeWorkingDirectory(USER_DIRECTORY);
			} else {
				Log.d("CopyOnFTP", "Creating Assignment Directory");
				if (!mFTP.makeDirectory(ASSIGNMENT_DIRECTORY)) {
					Log.d("CopyOnFTP", "Creating "+ASSIGNMENT_DIRECTORY+" failed:: Sys Reply: "+mFTP.getReplyString());
				}
			}
			
			// Let us check for type of directory and change accordingly
			String directory = "";
			if (fileType.equals("1")) {
				directory = PHOTO_DIR;
			} else if (fileType.equals("2")){
				directory = AUDIO_DIR;
			} else if (fileType.equals("3")){
				directory = VIDEO_DIR;
			}
			// The type folder is made under the user folder, which matches the folder named in
			// CURRENT_PATH.
			if (!mFTP.changeWorkingDirectory(directory)) {
					Log.d("CopyOnFTP", "Creating "+directory+" Directory");
				if (mFTP.makeDirectory(directory)) {
					mFTP.changeWorkingDirectory(directory);
				} else {
						Log.d("CopyOnFTP", "Creating "+directory+" failed:: Sys Reply: "+mFTP.getReplyString());
				}
			}

			// Move CURRENT_PATH to mPath if both are not the same.
			if (!mPath.equals(CURRENT_PATH)) {
				// Check if CURRENT_PATH is present, otherwise use the stored location
				try{
					// Used as an existence probe; a null stream or reply 550 switches the source
					// to the location in the local row. An open stream is closed, and its
					// transfer completed, before the rename.
					InputStream inputStream = mFTP.retrieveFileStream(CURRENT_PATH);
					int returnCode = mFTP.getReplyCode();
					if (inputStream == null || returnCode == 550) {
						Files_DB files_db = new Files_DB(mContext);
						AssignmentFiles assignmentFiles = files_db.getRow("filename=?", new String[]{fileName});
						Log.d("CopyOnFTP", "FTP Not available:"+mFTP.getReplyString()+" - File:"+CURRENT_PATH+" - Setting Path:"+assignmentFiles.getKey("location"));
						CURRENT_PATH = assignmentFiles.getKey("location");
					} else {
						inputStream.close();
						mFTP.completePendingCommand();
					}
				} catch (IOException e) {
					Log.d("CopyOnFTP", "FTP File Check:"+mFTP.getReplyString());
				}
				// Both arguments are absolute, so the rename doesn't depend on the working
				// directory left by the steps above.
				boolean status = mFTP.rename(CURRENT_PATH, mPath);
				if (status) {
					return true;
				} else {
					Log.d("CopyOnFTP", "FTP Copy result: :"+mFTP.getReplyString());
				}
			}
		} catch (SocketException e) {
			// SocketException is a subclass of IOException, so it has to be caught first to get
			// its own log line.
			Log.d("CopyOnFTP", "Socket Exception:"+e.getMessage());
			UserActivity.SYNC_LOCK = 0;
			} 
		catch (IOException e) {
			Log.d("CopyOnFTP", "IO Exception:"+e.getMessage());
			UserActivity.SYNC_LOCK = 0;
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			mFTP.disconnect();
			// Clears the shared lock once the connection is closed, whatever the result.
			UserActivity.SYNC_LOCK = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (result) {
			updateSyncStatus();
		} else {
			showToast(mErrorMsg);

		}
	}

	/**
	 * Looks up the row by file name, sets sync "4" and syncstatus "0", and records the new server
	 * path as its location.
	 */
	private void updateSyncStatus() {
		Files_DB files_db = new Files_DB(mContext);
		AssignmentFiles assignmentFiles = files_db.getRow("filename=?", new String[]{fileName});
		assignmentFiles.setKey("syncstatus", "0");
		assignmentFiles.setKey("sync", "4");
		assignmentFiles.setKey("location", mPath);
		files_db.updateRecord(assignmentFiles);
	}
	
	private void showToast(String msg) {
		if (msg != null) {
			Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
			error.show();
		}
	}

}
