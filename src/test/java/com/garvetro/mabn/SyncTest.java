package com.garvetro.mabn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncTest extends AppTest {

	private JSONObject user;
	private String username;
	private final File ftpRoot = new File(System.getProperty("mabn.ftp.root"));

	@Before
	public void signedIn() throws Exception {
		user = signIn();
		username = user.getString("username");
		// the app's start, which creates the database and the storage folders
		Robolectric.buildActivity(LoginActivity.class).setup();
	}

	private SyncService service() {
		return Robolectric.buildService(SyncService.class).create().get();
	}

	/** One run of the service, as Android starts it. */
	private void sync() {
		Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
	}

	private JSONObject queue(String assignment) throws Exception {
		return newsroom("queueAssignment=true&master=" + username + "&assignment="
				+ URLEncoder.encode(assignment, "UTF-8") + "&description=Cover+it");
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(0);
	}

	private static String title(Notification notification) {
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	private AssignmentFiles row(String filename) {
		return new Files_DB(app).getRow("filename=?", new String[] { filename });
	}

	/** A recorded audio file and its row, as AudioRecorder stores them. */
	private File recorded(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "mediaReporter/audio/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("audio of " + name).getBytes(StandardCharsets.UTF_8));
		AssignmentFiles row = new AssignmentFiles();
		row.setKey("username", username);
		row.setKey("filetype", "2");
		row.setKey("filename", name);
		row.setKey("location", file.getPath());
		row.setKey("sync", "1");
		row.setKey("syncstatus", "0");
		row.setKey("assignment", "0");
		row.setKey("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		new Files_DB(app).addRecord(row);
		return file;
	}

	private void uploaded(String name, String home) throws Exception {
		File file = recorded(name);
		sync();
		waitFor(() -> "2".equals(row(name).getKey("sync")) && UserActivity.SYNC_LOCK == 0);
		String path = home + "/" + username + "/audio/" + name;
		assertEquals(path, row(name).getKey("location"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(ftpRoot, path).toPath()));
	}

	@Test
	public void downloadStoresOldestAssignmentWithNotification() throws Exception {
		JSONObject first = queue("Flood relief");
		queue("Budget session");
		queue("Metro launch");
		sync();
		Assignments_DB db = new Assignments_DB(app);
		waitFor(() -> db.getAssignmentsCount() == 1);
		Assignments stored = db.getRow("uniqueid=?", new String[] { first.getString("uniqueid") });
		assertEquals("Flood relief|Cover it|" + first.getString("timestamp") + "|" + username + "|0",
				stored.getKey("assignment") + "|" + stored.getKey("description") + "|" + stored.getKey("timestamp")
						+ "|" + stored.getKey("master") + "|" + stored.getKey("syncstatus"));
		assertEquals("New Assignment", title(notification()));
		assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("Flood relief \nCreated "));
		assertEquals(30, UserActivity.ALARM_INTERVAL);

		service().dbSyncDownload();
		waitFor(() -> "Assignment Updated".equals(title(notification())));
		assertEquals(1, db.getAssignmentsCount());
	}

	@Test
	public void recordSyncMarksRowsSyncedAndConfirmsAssignment() throws Exception {
		queue("Flood relief");
		sync();
		Assignments_DB db = new Assignments_DB(app);
		waitFor(() -> db.getAssignmentsCount() == 1);
		AssignmentFiles moved = new AssignmentFiles();
		moved.setKey("filename", "moved.mp3");
		moved.setKey("filetype", "2");
		moved.setKey("username", username);
		moved.setKey("timestamp", "1700000000");
		moved.setKey("sync", "4");
		moved.setKey("syncstatus", "0");
		moved.setKey("assignment", db.getRow(null, null).getKey("id"));
		new Files_DB(app).addRecord(moved);
		moved.setKey("filename", "loose.mp3");
		moved.setKey("timestamp", "1700000001");
		moved.setKey("assignment", "0");
		new Files_DB(app).addRecord(moved);

		service().dbSync();
		waitFor(() -> "1".equals(db.getRow(null, null).getKey("syncstatus")) && "1".equals(row("moved.mp3").getKey("syncstatus"))
				&& "1".equals(row("loose.mp3").getKey("syncstatus")));
		assertEquals(db.getRow(null, null).getKey("uniqueid"),
				newsroom("fileRecord=true&id=" + row("moved.mp3").getKey("uniqueid")).getString("assignmentAppId"));
		assertEquals("0", newsroom("fileRecord=true&id=" + row("loose.mp3").getKey("uniqueid")).getString("assignmentAppId"));

		queue("Budget session");
		sync();
		waitFor(() -> db.getAssignmentsCount() == 2);
		assertEquals("New Assignment", title(notification()));
		assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("Budget session"));
	}

	@Test
	public void uploadStoresFileUnderUserHomeForEachLevel() throws Exception {
		uploaded("first.mp3", "/mABNUSER");

		new SessionManager(app).createLoginSession(user.put("userlevel", "2"));
		uploaded("second.mp3", "/mediaReporter");

		// two tasks made before either runs each upload their own file
		File one = recorded("one.mp3"), two = recorded("two.mp3");
		UploadToFTP first = new UploadToFTP(app, "2", one.getPath(), one, username, "0", 32, "1");
		new UploadToFTP(app, "2", two.getPath(), two, username, "0", 32, "2");
		first.execute();
		waitFor(() -> "2".equals(row("one.mp3").getKey("sync")));
		String path = "/mABNUSER/" + username + "/audio/one.mp3";
		assertEquals(path, row("one.mp3").getKey("location"));
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(ftpRoot, path).toPath()));
	}

	@Test
	public void uploadDeletesRowWhoseFileIsGone() throws Exception {
		recorded("gone.mp3").delete();
		sync();
		assertEquals(0, new Files_DB(app).getRecordsCount("filename=?", new String[] { "gone.mp3" }));
	}

	@Test
	public void moveAttachedFileIntoAssignmentFolder() throws Exception {
		queue("Flood relief");
		sync();
		waitFor(() -> new Assignments_DB(app).getAssignmentsCount() == 1);
		uploaded("story.mp3", "/mABNUSER");
		AssignmentFiles attached = row("story.mp3");
		attached.setKey("assignment", new Assignments_DB(app).getRow(null, null).getKey("id"));
		attached.setKey("sync", "3");
		new Files_DB(app).updateRecord(attached);

		sync();
		waitFor(() -> "4".equals(row("story.mp3").getKey("sync")));
		String path = "/mABNUSER/" + username + "/Flood_relief/story.mp3";
		assertEquals(path, row("story.mp3").getKey("location"));
		assertTrue(new File(ftpRoot, path).isFile());
		assertFalse(new File(ftpRoot, "/mABNUSER/" + username + "/audio/story.mp3").exists());
	}
}
