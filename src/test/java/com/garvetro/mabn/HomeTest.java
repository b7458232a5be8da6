/*
 * Drives the signed-in user's screens end to end. Before each test a freshly registered user is
 * signed in. home() launches through LoginActivity so UserActivity gets the intent it forwards.
 * Each test seeds rows through Assignments_DB and Files_DB and places real files under external
 * storage. It then clicks through drawer positions, list items, contextual action items and dialog
 * buttons. Fragment commits and handler posts only take effect once the main looper runs, so the
 * helpers idle it before reading views. The recording tests step the looper one task at a time
 * while the recorder thread works.
 */
package com.garvetro.mabn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {

	/**
	 * Owner of the seeded file rows and master of the assignments that should count as the user's
	 * own.
	 */
	private String username;

	@Before
	public void signedIn() throws Exception {
		// signIn registers a new name on each call, so rows left by earlier tests belong to other
		// users.
		username = signIn().getString("username");
	}

	/** Launches the app as a signed-in user does: LoginActivity sends them on to UserActivity. */
	private UserActivity home() {
		// With a session stored, LoginActivity starts UserActivity at once, and that started
		// intent is reused here.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(UserActivity.class, next).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment shown(UserActivity home) {
		// Fragment transactions commit asynchronously, so the looper is idled before asking which
		// fragment fills content_frame.
		idle();
		return home.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static Fragment navigate(UserActivity home, int position) {
		// Goes through the drawer's item listener, just as a tap would.
		shadowOf((ListView) home.findViewById(R.id.left_drawer)).performItemClick(position);
		return shown(home);
	}

	private static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	private static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		// Reads only the child views currently laid out, not every adapter row.
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	/** Stores an assignment as SyncService does for a download; returns its row id. */
	private String assignment(String name, String master, String uniqueid) throws Exception {
		// The timestamp is in seconds, and the time check multiplies it by 1000. The master field
		// decides whose list the assignment appears in.
		JSONObject json = new JSONObject().put("id", "0").put("assignment", name).put("description", name + " for the evening bulletin")
				.put("timestamp", "1700000000").put("master", master).put("slave", "newsroom").put("sync", "1")
				.put("syncstatus", "1").put("uniqueid", uniqueid);
		Assignments_DB db = new Assignments_DB(app);
		db.addRecord(new Assignments(json));
		// The row id comes from the database, so it is read back through the unique id.
		return db.getRow("uniqueid=?", new String[] { uniqueid }).getKey("id");
	}

	/** Puts a photo (1), audio (2) or video (3) file in place with its row. */
	private File file(String name, String type, String assignment, String sync, String syncstatus) throws Exception {
		// Type "1" picks photo, "2" audio and "3" video. Any other number throws
		// ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
		File file = new File(Environment.getExternalStorageDirectory(), "mediaReporter/"
				+ new String[] { "photo", "audio", "video" }[Integer.parseInt(type) - 1] + "/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A real 8×8 PNG, so thumbnail code has something to decode.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AssignmentFiles row = new AssignmentFiles();
		row.setKey("username", username);
		row.setKey("filetype", type);
		row.setKey("filename", name);
		row.setKey("location", file.getPath());
		// In these tests, sync "2" with syncstatus "1" shows the sync icon, while sync "1" with
		// "0" shows none and makes the row locked for attaching.
		row.setKey("sync", sync);
		row.setKey("syncstatus", syncstatus);
		// "0" means the file is attached to no assignment.
		row.setKey("assignment", assignment);
		row.setKey("timestamp", "1700000000");
		new Files_DB(app).addRecord(row);
		return file;
	}

	@Test
	public void homeShowsAssignmentsNavigatesAndSyncs() {
		UserActivity home = home();
		// onCreate selects position 0 when there is no saved state.
		assertTrue(shown(home) instanceof AssignmentsHome);
		for (int type = 1; type <= 3; type++) {
			Fragment files = navigate(home, type);
			assertTrue(files instanceof FilesHome);
			// Positions 1 to 3 are passed on as the file type string.
			assertEquals(String.valueOf(type), files.getArguments().getString("filetype"));
		}
		assertTrue(navigate(home, 4) instanceof Credits);
		assertTrue(navigate(home, 0) instanceof AssignmentsHome);

		shadowOf(home).clickMenuItem(R.id.action_audio);
		assertEquals(AudioRecorder.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// onCreate runs the sync runnable once directly, so exactly one service start is recorded
		// so far.
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// The repost from onCreate was scheduled with the old 60 s. So one start comes after 60 s,
		// and that run reposts with 30 s, which the last check covers.
		UserActivity.ALARM_INTERVAL = 30;
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void assignmentsListShowsOwnAssignmentsCutAndOpensOne() throws Exception {
		// Shown cut to its first 35 characters plus "...": "Budget session of the state assembl"
		// is 35 characters.
		String longName = "Budget session of the state assembly, day two";
		assignment("Flood relief", username, "u1");
		String id = assignment(longName, username, "u2");
		// Its master is another user, so the list holds 2 rows.
		assignment("Someone else's story", "otheruser", "u3");
		Fragment assignments = shown(home());
		ListView list = list(assignments);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("[Flood relief, Budget session of the state assembl...]", column(list, R.id.assignmentName).toString());
		assertEquals("Budget session of the state assembl...", column(list, R.id.assignmentDescription).get(1));
		// Formatted with the default zone and locale, matching what the list uses.
		String time = new SimpleDateFormat("dd MMM`yy hh:mm a").format(new Date(1700000000000L));
		assertEquals(time, column(list, R.id.assignmentTime).get(0));

		shadowOf(list).performItemClick(1);
		Fragment opened = shown((UserActivity) assignments.getActivity());
		assertTrue(opened instanceof AssignmentHome);
		assertEquals(id, opened.getArguments().getString("assignmentId"));
	}

	@Test
	public void emptyListsShowPlaceholderBackground() {
		UserActivity home = home();
		// With no rows the list gets no adapter, and the layout shows its placeholder background
		// instead.
		assertNull(list(shown(home)).getAdapter());
		assertNotNull(home.findViewById(R.id.assignmentHome).getBackground());
		assertNull(list(navigate(home, 2)).getAdapter());
		assertNotNull(home.findViewById(R.id.filesHome).getBackground());
	}

	@Test
	public void assignmentShowsCountsOpensFilesAndDeletes() throws Exception {
		// Only the three files tied to this assignment are counted: 2 photos, 1 audio, 0 videos.
		// The two unattached files are left out.
		String id = assignment("Flood relief", username, "u1");
		file("a.png", "1", id, "2", "1");
		file("b.png", "1", id, "2", "1");
		file("c.mp3", "2", id, "2", "1");
		file("d.png", "1", "0", "2", "1");
		file("e.mp3", "2", "0", "2", "1");
		UserActivity home = home();
		shadowOf(list(shown(home))).performItemClick(0);
		// Idles again so the click's transaction to AssignmentHome has committed.
		shown(home);
		assertEquals("Flood relief", ((TextView) home.findViewById(R.id.assignmentName)).getText().toString());
		assertEquals("Flood relief for the evening bulletin", ((TextView) home.findViewById(R.id.assignmentDescription)).getText().toString());
		assertEquals("2 Photos", ((TextView) home.findViewById(R.id.viewPhotos)).getText().toString());
		assertEquals("1 Audios", ((TextView) home.findViewById(R.id.viewAudio)).getText().toString());
		assertEquals("0 Videos", ((TextView) home.findViewById(R.id.viewVideo)).getText().toString());

		// The count view opens the file list filtered by type "2" and this assignment.
		home.findViewById(R.id.viewAudio).performClick();
		Fragment audios = shown(home);
		assertEquals("2", audios.getArguments().getString("filetype"));
		assertEquals(id, audios.getArguments().getString("assignment"));
		assertEquals("[c.mp3]", column(list(audios), R.id.fileName).toString());
		select(list(audios), R.id.discardFile, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The only audio was discarded, so the list is back to having no adapter.
		assertNull(list(shown(home)).getAdapter());

		// Returning works because the file list was put on the back stack.
		home.getFragmentManager().popBackStackImmediate();
		home.findViewById(R.id.deleteAssignment).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm Deleting Assignment", shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the transaction back to the assignments list commit.
		idle();
		assertEquals(0, new Assignments_DB(app).getAssignmentsCount());
		assertTrue(shown(home) instanceof AssignmentsHome);
	}

	@Test
	public void lookupsOfMissingRowsAndTheAssignmentCursor() throws Exception {
		assignment("Flood relief", username, "u1");
		// A missing id yields a row whose keys are null, not null itself.
		assertNull(new Assignments_DB(app).getAssignment("999").getKey("assignment"));
		assertNull(new Files_DB(app).getRecord("999").getKey("filename"));
		Cursor cursor = new Assignments_DB(app).argumentCursor();
		assertTrue(cursor.moveToFirst());
		// Column 1 of the cursor holds the assignment name.
		assertEquals("Flood relief", cursor.getString(1));
		cursor.close();
	}

	@Test
	public void filesListShowsRowsAndOpensFile() throws Exception {
		String id = assignment("Flood relief", username, "u1");
		file("a.mp3", "2", id, "2", "1");
		// Assignment "7" matches no row, so its name column shows the placeholder text.
		file("b.mp3", "2", "7", "1", "0");
		Fragment audios = navigate(home(), 2);
		ListView list = list(audios);
		assertEquals("[a.mp3, b.mp3]", column(list, R.id.fileName).toString());
		assertEquals("[Flood relief, Not Assigned Or Assignment Deleted]", column(list, R.id.assignmentName).toString());
		// Synced row: icon set. Unsynced row: none.
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.syncStatus)).getDrawable());
		assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.syncStatus)).getDrawable());

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mediaReporter/audio/a.mp3")), open.getData());
		assertEquals("audio/mpeg", open.getType());
		// a synced row's view, scrolled out and reused for the unsynced row
		View recycled = list.getAdapter().getView(1, list.getChildAt(0), list);
		// getView must clear the icon on a reused view, or the synced row's icon would carry over.
		assertNull(((ImageView) recycled.findViewById(R.id.syncStatus)).getDrawable());
	}

	/** Checks rows as a long-press does and picks an item of the contextual action bar. */
	private static ActionMode select(ListView list, int action, int... positions) {
		// Checking an item on a modal multiple-choice list starts the contextual action mode.
		for (int position : positions)
			list.setItemChecked(position, true);
		// AbsListView keeps the started mode in this private field, with no public getter.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// Runs the menu item as a tap on the action bar would.
		mode.getMenu().performIdentifierAction(action, 0);
		idle();
		return mode;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void filesAttachDeleteAndShareSelectedFiles() throws Exception {
		String id = assignment("Flood relief", username, "u1");
		file("a.png", "1", "0", "2", "1");
		File b = file("b.png", "1", "0", "1", "0");
		File c = file("c.png", "1", "0", "2", "1");
		UserActivity home = home();

		ListView photos = list(navigate(home, 1));
		// The thumbnail is cached under cache with the file's own name.
		File thumb = new File(Environment.getExternalStorageDirectory(), "mediaReporter/cache/a.png");
		assertTrue(thumb.isFile());
		Bitmap row = ((BitmapDrawable) ((ImageView) photos.getChildAt(0).findViewById(R.id.list_image)).getDrawable()).getBitmap();
		assertTrue(row.sameAs(BitmapFactory.decodeFile(thumb.getPath())));
		// Selects a.png and b.png; b.png has sync "1".
		select(photos, R.id.attachFile, 0, 1);
		// Nothing is reported before an assignment is chosen.
		assertEquals(0, ShadowToast.shownToastCount());
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is the only assignment stored.
		shadowOf(choose).clickOnItem(0);
		idle();
		// The toast counts both selected rows. The locked one then gets its own toast, and its row
		// keeps sync "1".
		assertTrue(ShadowToast.showedToast("2 Files attached to Assignment selected"));
		AssignmentFiles a = new Files_DB(app).getRow("filename=?", new String[] { "a.png" });
		assertEquals(id, a.getKey("assignment"));
		// Attaching sets sync to "3".
		assertEquals("3", a.getKey("sync"));
		assertEquals("1", new Files_DB(app).getRow("filename=?", new String[] { "b.png" }).getKey("sync"));
		assertEquals("b.png is Locked for Sync. Please try later.", ShadowToast.getTextOfLatestToast());

		// Positions 0 and 2 are a.png and c.png. finish() closes the action mode the share left
		// open, so the next selection starts a new one.
		select(list(shown(home)), R.id.shareFile, 0, 2).finish();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals(Uri.fromFile(c), uris.get(1));

		// Position 1 is b.png. Confirming deletes both the file and its row.
		select(list(shown(home)), R.id.discardFile, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(b.exists());
		assertEquals(0, new Files_DB(app).getRecordsCount("filename=?", new String[] { "b.png" }));
		assertEquals("[a.png, c.png]", column(list(shown(home)), R.id.fileName).toString());
	}

	/** Runs the main looper task by task (AudioRecorder's timer reposts itself at once) until the condition holds. */
	private static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs a single task because a full idle would never return while the timer reposts
			// itself.
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The short sleep lets the recording thread run between tasks.
			Thread.sleep(1);
		}
	}

	@Test
	public void recordAudioWritesMp3AndStoresRow() throws Exception {
		// Every read fills the buffer with a sine of amplitude 8000, 440 cycles per 8000 samples.
		// Each read restarts at phase 0, and reads never block or fail.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					buffer[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
				return size;
			}
		});
		shadowOf(home()).clickMenuItem(R.id.action_audio);
		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextView status = recorder.findViewById(R.id.statusTextView);
		recorder.findViewById(R.id.btnStart).performClick();
		runUntil(() -> status.getText().toString().equals("Recording Started"));
		// Gives the worker time to encode some audio before stopping.
		Thread.sleep(300);
		runUntil(() -> !((TextView) recorder.findViewById(R.id.timerValue)).getText().toString().equals("00:00:000"));
		recorder.findViewById(R.id.btnStop).performClick();
		// The toast appears on the click itself; the status only changes once the worker's final
		// message arrives.
		assertEquals("File Saved!", ShadowToast.getTextOfLatestToast());
		waitFor(() -> status.getText().toString().equals("Recording Stopped"));

		File[] recorded = new File(Environment.getExternalStorageDirectory(), "mediaReporter/audio").listFiles();
		assertEquals(1, recorded.length);
		assertTrue(recorded[0].getName().matches("\\d{14}_audio\\.mp3"));
		byte[] mp3 = Files.readAllBytes(recorded[0].toPath());
		assertTrue(mp3.length > 1000);
		// The first 11 bits of an MPEG audio frame header are all set. So the file must start with
		// 0xFF followed by a byte whose top three bits are set.
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xE0, mp3[1] & 0xE0);
		AssignmentFiles row = new Files_DB(app).getRow("filename=?", new String[] { recorded[0].getName() });
		// Type audio, sync "1", syncstatus "0", attached to no assignment, owned by the signed-in
		// user.
		assertEquals("2 1 0 0 " + username, row.getKey("filetype") + " " + row.getKey("sync") + " "
				+ row.getKey("syncstatus") + " " + row.getKey("assignment") + " " + row.getKey("username"));

		// a second take on the same screen keeps the first
		Thread.sleep(1000);
		recorder.findViewById(R.id.btnStart).performClick();
		runUntil(() -> status.getText().toString().equals("Recording Started"));
		recorder.findViewById(R.id.btnStop).performClick();
		waitFor(() -> status.getText().toString().equals("Recording Stopped"));
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "mediaReporter/audio").listFiles().length);
		// The first file is unchanged, so the second take wrote a new file.
		assertEquals(mp3.length, recorded[0].length());
		assertEquals(2, new Files_DB(app).getRecordsCount("filetype=?", new String[] { "2" }));
		// The first take's row was not duplicated.
		assertEquals(1, new Files_DB(app).getRecordsCount("filename=?", new String[] { recorded[0].getName() }));
	}

	@Test
	public void recordAudioReportsFileThatCannotBeCreated() throws Exception {
		File audio = new File(Environment.getExternalStorageDirectory(), "mediaReporter/audio");
		audio.getParentFile().mkdirs();
		// A plain file where the audio folder should be, so the recorder cannot create its output
		// file.
		audio.createNewFile();
		ActivityController<AudioRecorder> screen = Robolectric.buildActivity(AudioRecorder.class).setup();
		AudioRecorder recorder = screen.get();
		recorder.findViewById(R.id.btnStart).performClick();
		runUntil(() -> "Error creating file".equals(ShadowToast.getTextOfLatestToast()));
		recorder.findViewById(R.id.btnStop).performClick();
		// Creation failed before recording started, so the status text was never set.
		assertEquals("", ((TextView) recorder.findViewById(R.id.statusTextView)).getText().toString());

		// leaving the screen while the timer runs stops the timer
		recorder.findViewById(R.id.btnStart).performClick();
		// Destroys the screen while the second start's timer is running.
		screen.pause().stop().destroy();
		// Private fields, read by reflection.
		Handler timer = ReflectionHelpers.getField(recorder, "customHandler");
		assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(recorder, "updateTimerThread")));
	}

	@Test
	public void creditsShowWithFonts() {
		Fragment credits = navigate(home(), 4);
		TextView title = credits.getView().findViewById(R.id.mreporter_title);
		assertEquals("mABN", title.getText().toString());
		assertNotNull(((TextView) credits.getView().findViewById(R.id.developer_credits)).getTypeface());
	}

	@Test
	public void logoutClearsSessionAndReturnsToLogin() {
		app.getSharedPreferences("com.garvetro.mabn.routines", 0).edit().putString("otac", "123456").commit();
		UserActivity home = home();
		navigate(home, 5);
		assertFalse(new SessionManager(app).isLoggedIn());
		assertNull(new SessionManager(app).getUserDetails().get("username"));
		assertTrue(app.getSharedPreferences("com.garvetro.mabn.routines", 0).getAll().isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
