package com.garvetro.mabn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SignInTest extends AppTest {

	private SharedPreferences routines() {
		return app.getSharedPreferences("com.garvetro.mabn.routines", 0);
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private LoginActivity login(String username, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	private RegisterUser register(String username, String password, String email, String mobile) {
		RegisterUser register = Robolectric.buildActivity(RegisterUser.class).setup().get();
		type(register, R.id.fullname, "Field Reporter");
		type(register, R.id.username, username);
		type(register, R.id.password, password);
		type(register, R.id.emailid, email);
		type(register, R.id.mobile, mobile);
		register.findViewById(R.id.register).performClick();
		return register;
	}

	private Otac registeredOtac() throws Exception {
		RegisterUser register = register(newUsername(), "secret", "r@news.example", "9876543210");
		waitFor(() -> register.isFinishing());
		started(register);
		return Robolectric.buildActivity(Otac.class).setup().get();
	}

	private static void verify(Otac otac, String code) {
		type(otac, R.id.otacEntry, code);
		otac.findViewById(R.id.buttonVerify).performClick();
	}

	@Test
	public void loginOpensHomeForRightPassword() throws Exception {
		JSONObject user = newsroom("registration=true&username=" + newUsername() + "&password=pass1&mobile=9876543210");
		LoginActivity login = login(user.getString("username"), "pass1");
		waitFor(() -> login.isFinishing());
		assertEquals(UserActivity.class.getName(), started(login));
		assertTrue(new SessionManager(app).isLoggedIn());
		assertEquals(user.getString("username"), new SessionManager(app).getUserDetails().get("username"));
	}

	@Test
	public void loginShowsServerErrorForWrongPassword() throws Exception {
		JSONObject user = newsroom("registration=true&username=" + newUsername() + "&password=pass1&mobile=9876543210");
		LoginActivity login = login(user.getString("username"), "wrong");
		waitFor(() -> dialog().startsWith("Oops! Errors Found"));
		assertEquals("Oops! Errors Found: Invalid Username or Password", dialog());
		assertFalse(new SessionManager(app).isLoggedIn());
		assertNull(started(login));
	}

	@Test
	public void helpAndCreditsOpenPortalPages() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(login).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(login).getNextStartedActivity();
		shadowOf(login).clickMenuItem(R.id.menu_credits);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://portal.example/help/", help.getDataString());
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://portal.example/", home.getDataString());
	}

	@Test
	public void registerChecksEachField() throws Exception {
		String[][] cases = {
				{ " ", "secret", "r@news.example", "9876543210", "Username Cannot be empty" },
				{ "abcd", "secret", "r@news.example", "9876543210", "Choose a Username of minimum 5 Characters" },
				{ "abc de", "secret", "r@news.example", "9876543210", "Username can contain only Alphanumeric Characters" },
				{ "abcde", " ", "r@news.example", "9876543210", "Password Cannot be empty" },
				{ "abcde", "secret", "", "9876543210", "Email ID Cannot be empty" },
				{ "abcde", "secret", "news.example", "9876543210", "Invalid Email ID" },
				{ "abcde", "secret", "r@news.example", "", "Mobile Number Cannot be empty" },
				{ "abcde", "secret", "r@news.example", "6876543210", "Invalid Mobile Number: 6876543210" } };
		for (String[] c : cases) {
			register(c[0], c[1], c[2], c[3]);
			assertEquals("Oops! Errors Found: " + c[4], dialog());
		}
		RegisterUser nri = register(newUsername(), "secret", "r@news.example", "+4412345678");
		assertEquals("Requesting ABN Server: Registering Your Details...", dialog());
		waitFor(() -> nri.isFinishing());
	}

	@Test
	public void registerWithoutNetworkShowsConnectivityDialog() {
		network(false);
		RegisterUser register = register(newUsername(), "secret", "r@news.example", "9876543210");
		assertTrue(dialog().startsWith("Connectivity Issues: "));
		assertNull(started(register));
	}

	@Test
	public void registerStoresSessionAndCodeThenOpensOtac() throws Exception {
		String username = newUsername();
		RegisterUser register = register(username, "secret", "r@news.example", "9876543210");
		waitFor(() -> register.isFinishing());
		assertEquals(Otac.class.getName(), started(register));
		assertEquals(username, new SessionManager(app).getUserDetails().get("username"));
		assertTrue(routines().getString("otac", "").matches("\\d{6}"));
		assertFalse(routines().getBoolean("verified", true));

		RegisterUser again = register(username, "secret", "r@news.example", "9876543210");
		waitFor(() -> dialog().startsWith("Oops!"));
		assertEquals("Oops! Errors Found: Username " + username + " is already registered", dialog());
		assertNull(started(again));

		newsroom("outage=true");
		RegisterUser down = register(newUsername(), "secret", "r@news.example", "9876543210");
		waitFor(() -> dialog().endsWith("Please Try Later."));
		assertEquals("Oops! Errors Found: Invalid Action. No Server Response. Please Try Later.", dialog());
		assertFalse(((ProgressDialog) ReflectionHelpers.getField(down, "progDialog")).isShowing());
		assertNull(started(down));
	}

	@Test
	public void otacRejectsWrongAndExpiredCodes() throws Exception {
		Otac otac = registeredOtac();
		String code = routines().getString("otac", null);
		verify(otac, code.equals("000000") ? "111111" : "000000");
		assertEquals("User Verification: Invalid Code Entered.", dialog());
		assertFalse(routines().getBoolean("verified", true));

		routines().edit().remove("otac").commit();
		otac = Robolectric.buildActivity(Otac.class).setup().get();
		verify(otac, "na");
		assertEquals("User Verification: Verification Code Expired! Click on Resend to get a new Code.", dialog());
	}

	@Test
	public void otacRightCodeVerifiesOnServerAndOpensHome() throws Exception {
		Otac otac = registeredOtac();
		verify(otac, routines().getString("otac", null));
		assertFalse(routines().getBoolean("verified", true));
		waitFor(() -> otac.isFinishing());
		assertTrue(routines().getBoolean("verified", false));
		assertEquals(UserActivity.class.getName(), started(otac));
	}

	@Test
	public void otacServerErrorClearsRoutines() throws Exception {
		Otac otac = registeredOtac();
		String code = routines().getString("otac", null);
		new SessionManager(app).createLoginSession(new JSONObject("{username:nobody12,email:e,mobile:'9000000000',"
				+ "name:n,userlevel:'1',active:'1',master:nobody12}"));
		verify(otac, code);
		waitFor(() -> dialog().startsWith("Oops!"));
		assertEquals("Oops! Errors Found: No account for nobody12 with that mobile number", dialog());
		assertTrue(routines().getAll().isEmpty());
		assertNull(started(otac));

		Otac down = registeredOtac();
		newsroom("outage=true");
		verify(down, routines().getString("otac", null));
		waitFor(() -> dialog().endsWith("No Server Response."));
		assertEquals("Oops! Errors Found: Invalid Action. No Server Response.", dialog());
		assertFalse(((ProgressDialog) ReflectionHelpers.getField(down, "progDialog")).isShowing());
		assertFalse(routines().getBoolean("verified", true));
		assertNull(started(down));
	}

	@Test
	public void resendStoresNewCodeThenAsksToWait() throws Exception {
		Otac otac = registeredOtac();
		String first = routines().getString("otac", null);
		otac.findViewById(R.id.buttonSend).performClick();
		waitFor(() -> !first.equals(routines().getString("otac", first)));
		assertEquals("Verification Code Sent", ShadowToast.getTextOfLatestToast());
		long wait = routines().getLong("timeInterval", 0) - System.currentTimeMillis() / 1000;
		assertTrue(wait > 170 && wait <= 180);

		otac.findViewById(R.id.buttonSend).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Wait for "));
		verify(otac, routines().getString("otac", null));
		waitFor(() -> otac.isFinishing());
		assertEquals(UserActivity.class.getName(), started(otac));
		assertNotEquals(first, routines().getString("otac", null));
	}
}
