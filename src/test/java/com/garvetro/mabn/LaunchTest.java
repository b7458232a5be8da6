/*
 * Launches the app with and without a stored session. The first test checks the title's styling,
 * the storage folders and that two launches broadcast one shortcut. It then prints and renders the
 * laid-out login window. The second test checks that a stored session leads to UserActivity, or to
 * Otac once the verified flag is false.
 */
package com.garvetro.mabn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launch; run alone it is also the start command: it prints what the login screen shows
 * and saves it as target/login-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

	@Test
	public void launchShowsLoginScreenAndPreparesStorage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView title = login.findViewById(R.id.mreporter_title);
		Spanned text = (Spanned) title.getText();
		ForegroundColorSpan[] coloured = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals("mABN", text.toString());
		// Only the first letter carries the colour span, which ends at index 1.
		assertEquals(Color.argb(255, 154, 5, 5), coloured[0].getForegroundColor());
		assertEquals(1, text.getSpanEnd(coloured[0]));
		assertNotNull(title.getTypeface());
		// Launch creates the four storage folders.
		for (String folder : new String[] { "video", "audio", "photo", "cache" })
			assertTrue(new File(Environment.getExternalStorageDirectory(), "mediaReporter/" + folder).isDirectory());

		// A second launch must not broadcast another install-shortcut intent, so the total stays
		// 1.
		Robolectric.buildActivity(LoginActivity.class).setup();
		int shortcuts = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()))
				shortcuts++;
		assertEquals(1, shortcuts);

		View screen = login.getWindow().getDecorView();
		printTexts(screen);
		// setup() has laid the window out, so the decor view has a real size to draw at.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/login-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	@Test
	public void launchSendsSignedInUsersOn() throws Exception {
		signIn();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(UserActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// The session stays, but with verified false in these preferences the launch goes to Otac
		// instead.
		app.getSharedPreferences("com.garvetro.mabn.routines", 0).edit().putBoolean("verified", false).commit();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(Otac.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private static void printTexts(View view) {
		// Walks the view tree depth-first and prints only non-empty texts, in layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
