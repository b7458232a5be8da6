/*
 * Records microphone audio to an MP3 file in external storage and shows a running stopwatch on a
 * screen with Start and Stop buttons. onCreate builds a timestamped file name and the RecMicToMp3
 * recorder, then attaches a Handler that turns the recorder's numbered messages into status text
 * or toasts. Start makes a fresh name and recorder if the current file already exists, then starts
 * the timer and the recording. Stop resets the timer, writes a row for the file through Files_DB,
 * and then stops the recorder. The timer and the recorder share the activity's fields, so both run
 * on the main thread's handlers.
 */
package com.garvetro.mabn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AudioRecorder extends Activity {
	private TextView timerValue;
	/**
	 * Uptime in milliseconds when Start was pressed; the timer measures each tick against it.
	 */
	private long startTime = 0L;
	private String format;
	private Handler customHandler = new Handler();
	/**
	 * Milliseconds since startTime, rewritten on each timer tick; updatedTime adds timeSwapBuff to
	 * it and is the value shown.
	 */
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Holds only the bare name; onCreate prefixes a timestamp, and getFilename joins it to the
	 * audio folder.
	 */
	private String filename = "audio.mp3";
	private ProgressDialog progDialog;
	private RecMicToMp3 mRecMicToMp3;
	/**
	 * Kept as a field so that recorders built later by the Start button report to the same message
	 * handler.
	 */
	private Handler recorderHandle;
	private static final String AUDIO_RECORDER_FOLDER = "mediaReporter/audio";

	private SessionManager session;
	private HashMap<String, String> user; 
	
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnStart: {
				if (new File(getFilename()).exists()) {
					// A take is already saved under this name, so the next one gets a name and a
					// recorder of its own.
					filename = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()) + "_audio.mp3";
					mRecMicToMp3 = new RecMicToMp3(getFilename(), 8000);
					mRecMicToMp3.setHandle(recorderHandle);
				}
				// true disables Start and enables Stop, so a second Start can't be pressed during
				// a take.
				enableButtons(true);
				startTime = SystemClock.uptimeMillis();
				// A zero delay queues the first tick at once on the main thread's message loop.
				customHandler.postDelayed(updateTimerThread, 0);
				startRecording();

				break;
			}
			case R.id.btnStop: {
				enableButtons(false);
				timeSwapBuff += timeInMilliseconds;
				customHandler.removeCallbacks(updateTimerThread);
				timeSwapBuff = 0L;
				timerValue.setText("00:00:000");
				// Runs before stop, while filename still holds this take's timestamped name; the
				// row stores type "2", the audio type in CopyOnFTP.
				storeFiles(filename, "2", getFilename());
				stopRecording();
				break;
			}
			}
		}
	};

	private Runnable updateTimerThread = new Runnable() {

		public void run() {
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			updatedTime = timeSwapBuff + timeInMilliseconds;
			// Example: updatedTime 75345 gives secs 75, mins 1, secs 15 and milliseconds 345,
			// shown as "1:15:345".
			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			int milliseconds = (int) (updatedTime % 1000);
			timerValue.setText("" + mins + ":" + String.format("%02d", secs)
					+ ":" + String.format("%03d", milliseconds));
			// The runnable re-posts itself with no delay, so it runs over and over until
			// removeCallbacks is called on Stop or in onDestroy.
			customHandler.postDelayed(this, 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio);
		
		session = new SessionManager(this);
		// The login check runs before the user details are read; the user map is used later by
		// storeFiles for the username column.
		session.checkLogin();
		user = session.getUserDetails();
		
		timerValue = (TextView) findViewById(R.id.timerValue);
		SimpleDateFormat s = new SimpleDateFormat("ddMMyyyyHHmmss");
		// The name becomes 14 date-time digits (24-hour clock), then "_audio.mp3", so each screen
		// gets its own file.
		filename = s.format(new Date())+"_"+filename;
		mRecMicToMp3 = new RecMicToMp3(getFilename(), 8000);
		Log.d("AudioRecorder", "Filename is set:"+getFilename());
		final TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
		setButtonHandlers();
		// false enables Start and disables Stop, the idle state before any recording.
		enableButtons(false);
		
		// The handler is assigned to recorderHandle inside the call so that the first recorder and
		// any later one share it.
		mRecMicToMp3.setHandle(recorderHandle = new Handler() {
			public void handleMessage(Message msg) {
				Log.d("AudioRecorder", "Handle Message: " + msg.toString());
				// Codes 0 and 1 report start and stop, codes 3 to 8 report failures as toasts, and
				// any other code is ignored.
				switch (msg.what) {
				case 0:
					// Recording started
					statusTextView.setText("Recording Started");
					break;
				case 1:
					// Recording stopped
					statusTextView.setText("Recording Stopped");
					break;
				case 2:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "recorder", Toast.LENGTH_LONG).show();
					break;
				case 3:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error creating file", Toast.LENGTH_LONG).show();
					break;
				case 4:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error starting recording", Toast.LENGTH_LONG).show();
					break;
				case 5:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error recording audio", Toast.LENGTH_LONG).show();
					break;
				case 6:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error Audio encoding", Toast.LENGTH_LONG).show();
					break;
				case 7:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error Saving file", Toast.LENGTH_LONG).show();
					break;
				case 8:
					statusTextView.setText("");
					Toast.makeText(AudioRecorder.this, "Error Closing file", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		});
	}

	private void setButtonHandlers() {
		((Button) findViewById(R.id.btnStart))
				.setOnClickListener(btnClick);
		((Button) findViewById(R.id.btnStop))
				.setOnClickListener(btnClick);
	}

	private void enableButton(int id, boolean isEnable) {
		((Button) findViewById(id)).setEnabled(isEnable);
	}

	private void enableButtons(boolean isRecording) {
		enableButton(R.id.btnStart, !isRecording);
		enableButton(R.id.btnStop, isRecording);
	}

	/**
	 * Returns the absolute path of the current file in the mediaReporter/audio folder on external
	 * storage, creating that folder and any missing parents first.
	 */
	private String getFilename() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, AUDIO_RECORDER_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}
		
		return (file.getAbsolutePath() + "/" + filename);
	}

	private void startRecording() {
		mRecMicToMp3.start();
	}

	private void stopRecording() {
		mRecMicToMp3.stop();
	}
	
	/**
	 * Writes one Files_DB row for a finished recording, but only when a name is given. The row
	 * carries the session's username, the given type and location, sync "1", syncstatus "0" and
	 * assignment "0".
	 */
	public void storeFiles(String file_name, String filetype, String fileUrl) {
		AssignmentFiles assignmentFiles = new AssignmentFiles();
		if (file_name != null ) {
			// Seconds since the epoch; for example, 12345678 ms becomes "12345".
			long unixTime = System.currentTimeMillis() / 1000L;
			assignmentFiles.setKey("username", user.get("username"));
			assignmentFiles.setKey("filetype", filetype);
			assignmentFiles.setKey("filename", filename);
			assignmentFiles.setKey("location", fileUrl);
			assignmentFiles.setKey("sync", "1");
			assignmentFiles.setKey("syncstatus", "0");
			assignmentFiles.setKey("assignment", "0");
			assignmentFiles.setKey("timestamp", String.valueOf(unixTime));
			Files_DB assignmentFile = new Files_DB(this);
			assignmentFile.addRecord(assignmentFiles);
			Toast.makeText(this, "File Saved!", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the recorder and the timer when the screen is destroyed so neither outlives the
		// activity.
		mRecMicToMp3.stop();
		// Removing the callbacks ends the self-reposting timer loop.
		customHandler.removeCallbacks(updateTimerThread);
	}
}
