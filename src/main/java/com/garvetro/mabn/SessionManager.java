package com.garvetro.mabn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = 0;

	// Sharedpref file name
	private static final String PREF_NAME = "com.garvetro.mabn.SessionFile";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// User name (make variable public to access from outside)
	public static final String USER_NAME = "username";

	// Email address (make variable public to access from outside)
	public static final String USER_EMAIL = "email";

	// full name (make variable public to access from outside)
	public static final String USER_FULL_NAME = "userFullname";

	// user Level (make variable public to access from outside)
	public static final String USER_LEVEL = "userlevel";

	// user last login time
	public static final String USER_TIME = "Last Active time";

	// mobile
	public static final String USER_MOBILE = "mobile";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */

	public void createLoginSession(JSONObject user) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);

		// Storing name in pref
		try {
			editor.putString(USER_NAME, user.getString("username"));

			// Storing email in pref
			editor.putString(USER_EMAIL, user.getString("email"));

			// Storing mobile in pref
			editor.putString(USER_MOBILE, user.getString("mobile"));

			// Storing full name in pref
			editor.putString(USER_FULL_NAME, user.getString("name"));

			// Storing userlevel in pref
			editor.putString(USER_LEVEL, user.getString("userlevel"));

			// Storing the last active value in pref
			editor.putString(USER_TIME, String.valueOf(System.currentTimeMillis() / 1000));

			editor.putString("priority", "1");
			editor.putString("active", user.getString("active"));
			editor.putString("master", user.getString("master"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// commit changes
		editor.commit();
	}

	public void createFakeSession() {
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(USER_NAME, "testuser");
		editor.putString(USER_EMAIL, "email");
		editor.putString(USER_MOBILE, "mobile");
		editor.putString(USER_FULL_NAME, "name");
		editor.putString(USER_LEVEL, "1");
		editor.putString(USER_TIME, "time");
		editor.putString("priority", "1");
		editor.putString("active", "1");
		editor.putString("master", "master");

		// commit changes
		editor.commit();
	}

	/**
	 * Check login method wil check user login status If false it will redirect
	 * user to login page Else won't do anything
	 * */
	public void checkLogin() {
		Log.d("session", "checkLogin: " + IS_LOGIN.toString());
		// Check login status
		if (!this.isLoggedIn()) {
			Log.d("session", "checkLogin return false");
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginActivity.class);
			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);

		} else {
			Log.d("session", "checkLogin return true");
		}

	}

	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		// user name
		user.put(USER_NAME, pref.getString(USER_NAME, null));

		// user email id
		user.put(USER_EMAIL, pref.getString(USER_EMAIL, null));

		// user full name
		user.put(USER_FULL_NAME, pref.getString(USER_FULL_NAME, null));

		// user level
		user.put(USER_LEVEL, pref.getString(USER_LEVEL, null));

		// user mobile
		user.put(USER_MOBILE, pref.getString(USER_MOBILE, null));

		// user priority
		user.put("priority", pref.getString("priority", null));

		// user active
		user.put("active", pref.getString("active", null));

		// user credits
		user.put("credits", pref.getString("credits", null));

		// user master
		user.put("master", pref.getString("master", null));

		// return user
		return user;
	}

	/**
	 * Clear session details
	 * */
	public void logoutUser() {

		// Clearing all data from Shared Preferences
		editor.clear();
		editor.commit();

		SharedPreferences routinePrefs = _context.getSharedPreferences(
				"com.garvetro.mabn.routines", Context.MODE_PRIVATE);
		SharedPreferences.Editor routineEditor = routinePrefs.edit();
		routineEditor.clear();
		routineEditor.commit();
	}

	/**
	 * Quick check for login **
	 */
	// Get Login State
	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}
}
