/*
 * Uploads one local media file to an FTPS server on a background thread and, on success, records
 * the remote path in the file's database row. The constructor builds that path and sets
 * UserActivity.SYNC_LOCK to 1, which stops SyncService from starting more syncs. doInBackground
 * connects, enters or creates the home, user and media-type directories in turn, and stores the
 * file. onPostExecute disconnects, clears the lock, and then either marks the row uploaded or
 * shows mErrorMsg.
 */
package com.garvetro.mabn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPSClient;

public class UploadToFTP extends AsyncTask<Void, Long, Boolean> {
	private Context mContext;
	private FTPSClient mFTP;
	private String HOME_DIRECTORY = "/mediaReporter";
	private String USER_DIRECTORY = "/Guest";
	private String ASSIGNMENT_DIRECTORY = "";
	private String LOCAL_PATH = "";
	/**
	 * The host comes from the mabn.ftp.host system property, with a fixed fallback.
	 */
	private static String SERVER_IP = System.getProperty("mabn.ftp.host", "203.0.113.10");
	private static String FTP_USER = "YOUR_FTP_USER";
	private static String FTP_PASSWORD = "YOUR_FTP_PASSWORD";
	/**
	 * Filetype code: "1" photo, "2" audio, "3" video.
	 */
	private String fileType = "1";
	private String mPath;
	private final String PHOTO_DIR = "photo";
	private final String VIDEO_DIR = "video";
	private final String AUDIO_DIR = "audio";
	private File mFile;
	private String fileName;
	private String mErrorMsg;
	private int uploadPercent = 0;
	/**
	 * Buffer factor in kilobytes, supplied by the caller.
	 */
	private int netSpeed = 32;
	
	public UploadToFTP(Context context, String filetype, String filepath, File file, String username, String assignment, int networkSpeed, String userlevel ) {
		mContext = context.getApplicationContext();
		// FTP over TLS (AUTH TLS), the server's certificate and name checked as for HTTPS
		mFTP = new FTPSClient();
		mFTP.setTrustManager(null);
		mFTP.setEndpointCheckingEnabled(true);
		mFile = file;
		fileName = mFile.getName();
		USER_DIRECTORY = username;
		ASSIGNMENT_DIRECTORY = assignment;
		this.netSpeed = networkSpeed;
		if(userlevel != null && userlevel.equals("1"))
			HOME_DIRECTORY = "/mABNUSER";
		else
			HOME_DIRECTORY = "/mediaReporter";
		// Example: userlevel "1", user u1 and filetype 2 give /mABNUSER/u1/audio/ plus the file
		// name; mPath is only saved to the row, while the upload walks the directories one at a
		// time.
		mPath = HOME_DIRECTORY + "/" + USER_DIRECTORY + "/";
		if(filetype.equals("1"))
			mPath += PHOTO_DIR + "/";
		else if( filetype.equals("2") ) 
			mPath += AUDIO_DIR + "/";
		else if( filetype.equals("3") )
			mPath += VIDEO_DIR + "/";
		fileType = filetype;
		LOCAL_PATH = filepath;
		mPath += fileName;
		// Set while the task is being built, before execute, so the lock is held from the moment
		// the task exists.
		UserActivity.SYNC_LOCK = 1;
		Log.d("UploadToFTP", "File Properties - Filename:" + fileName + " - Size:" + mFile.length() + " - Size:" );
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		try {
			mFTP.setConnectTimeout(3000);
			mFTP.connect(SERVER_IP);
			mFTP.login(FTP_USER, FTP_PASSWORD);
			// PBSZ 0 followed by PROT P requests an encrypted data channel; both commands come
			// after login on the TLS control channel.
			mFTP.execPBSZ(0);
			mFTP.execPROT("P");
			mFTP.setFileType(FTP.BINARY_FILE_TYPE);
			// Passive mode makes the client open the data connection to the server.
			mFTP.enterLocalPassiveMode();
			mFTP.setKeepAlive(true);
			mFTP.setControlKeepAliveTimeout(3000);
			mFTP.setDataTimeout(3000);
			mFTP.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			// Example: netSpeed 64 gives a 65536-byte buffer.
			mFTP.setBufferSize(1024 * this.netSpeed);
		
			// Each level is entered with a relative change from the previous one, so the order
			// home, user, type matters; if a level cannot be created, the later steps run in
			// whatever directory is current.
			if (!mFTP.changeWorkingDirectory(HOME_DIRECTORY) ) {
				Log.d(this.getClass().getSimpleName(),"Creating mediaReporter Directory");
				if (mFTP.makeDirectory(HOME_DIRECTORY)) {
					mFTP.changeWorkingDirectory(HOME_DIRECTORY);
				} else {
					Log.d(this.getClass().getSimpleName(), "Creating " + HOME_DIRECTORY + " failed:: Sys Reply: " + mFTP.getReplyString());
				}
			}
			if (!mFTP.changeWorkingDirectory(USER_DIRECTORY)) {
				Log.d(this.getClass().getSimpleName(), "Creating User Directory:" + USER_DIRECTORY);
				if (mFTP.makeDirectory(USER_DIRECTORY)) {
					mFTP.changeWorkingDirectory(USER_DIRECTORY);
				}
				else {
					Log.d(this.getClass().getSimpleName(), "Creating " + USER_DIRECTORY + " failed:: Sys Reply: " + mFTP.getReplyString());
				}
			}
			Log.d(this.getClass().getSimpleName(), "Working Directory:" + mFTP.printWorkingDirectory());
			String fileDirectory = "";
			if(fileType.equals("1"))
				fileDirectory = PHOTO_DIR;
			else if(fileType.equals("2"))
				fileDirectory = AUDIO_DIR;
			else if(fileType.equals("3"))
				fileDirectory = VIDEO_DIR;
			
			if(!mFTP.changeWorkingDirectory(fileDirectory)){
				Log.d("FTP Directory", "Creating File Directory");
				if(mFTP.makeDirectory(fileDirectory)){
					mFTP.changeWorkingDirectory(fileDirectory);
				}else{
					Log.d(this.getClass().getSimpleName(), "Creating " + fileDirectory + " failed:: Sys Reply: " + mFTP.getReplyString());
				}
			}
			
			boolean status;
			// try-with-resources closes the local stream whether storeFile succeeds or throws.
			try (FileInputStream srcFileStream = new FileInputStream(LOCAL_PATH)) {
				status = mFTP.storeFile(fileName, srcFileStream);
			}
			 
			// A false storeFile result falls through to return false; the lock then stays set
			// until onPostExecute runs.
			if (status) {
				return true;
			} 		
		} catch (SocketException e) {
			Log.d(this.getClass().getSimpleName(), "Socket Exception:" + e.getMessage());
			// Exceptions clear the lock here as well as in onPostExecute.
			UserActivity.SYNC_LOCK = 0;
 		} catch (IOException e) {
			Log.d(this.getClass().getSimpleName(), "IO Exception:" + e.getMessage());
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
			UserActivity.SYNC_LOCK = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// showToast ignores a null message, so a failure without mErrorMsg shows nothing.
		if (result) 
			updateSyncStatus();
		else
			showToast(mErrorMsg);
	}

	private void updateSyncStatus() {
		Files_DB files_db = new Files_DB(this.mContext);
		// The row is found by bare file name, so file names serve as unique keys in Files_DB.
		AssignmentFiles assignmentFiles = files_db.getRow("filename=?",new String[] { fileName });
		Log.d("UploadToFTP", "In here, File Uploaded:" + assignmentFiles.getKey("filename"));		
		// sync 2 with syncstatus 0 makes SyncService post the row, with its new remote location,
		// on the next dbSync.
		assignmentFiles.setKey("syncstatus", "0");
		assignmentFiles.setKey("sync", "2");
		assignmentFiles.setKey("location", mPath);
		files_db.updateRecord(assignmentFiles);
	}

	private void showToast(String msg) {
		if( msg != null ){
			Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
			error.show();
		}
	}
}
