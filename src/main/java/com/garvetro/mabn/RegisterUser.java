/*
 * Registration screen that checks the sign-up form on the device, sends it to the server, and on
 * success moves the user to the Otac screen. onCreate loads the layout and fonts. userRegister
 * takes a View, so it can serve as a click handler. It checks the fields in a fixed order and
 * keeps only the first problem. If the form passes and a network is up, it posts the form, then
 * stores the returned session through SessionManager and the one-time code fields in a preferences
 * file. A single AlertDialog builder shows every error message.
 */
package com.garvetro.mabn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser extends Activity {

	/**
	 * Held as a field so the asynchronous response callbacks can dismiss the dialog that
	 * userRegister opened.
	 */
	private ProgressDialog progDialog;
	/**
	 * Created in onCreate and used later inside the success callback to store the login session.
	 */
	private SessionManager session;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		this.session = new SessionManager(this);

		// The bold condensed face is used for the heading and the light face for the five field
		// labels.
		Typeface rcb = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoCondensed_Bold.ttf");
		Typeface rl = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto_Light.ttf");

		TextView register_heading = (TextView) findViewById(R.id.register_title);
		TextView fullname_txt = (TextView) findViewById(R.id.fullnametxt);
		TextView username_txt = (TextView) findViewById(R.id.usernametxt);
		TextView email_txt = (TextView) findViewById(R.id.emailtxt);
		TextView mobile_txt = (TextView) findViewById(R.id.mobiletxt);
		TextView password_txt = (TextView) findViewById(R.id.password_txt);

		register_heading.setTypeface(rcb);
		fullname_txt.setTypeface(rl);
		username_txt.setTypeface(rl);
		email_txt.setTypeface(rl);
		mobile_txt.setTypeface(rl);
		password_txt.setTypeface(rl);
	}

	public void userRegister(View view) {
		// The validation, server and connectivity paths all reuse this builder, and each sets its
		// own title and message before showing it.
		final AlertDialog.Builder popAlert = new AlertDialog.Builder(this);
		popAlert.setCancelable(true).setNeutralButton(
				"Ok. Got it!",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}

				});
		final String user;
		final String pass;
		final String mob;
		final String fname;
		final String email;
		int error;
		String mobilePattern;
		String nriMobile;
		final String alpha_num;

		user = ((EditText) findViewById(R.id.username)).getText().toString();
		pass = ((EditText) findViewById(R.id.password)).getText().toString();
		mob = ((EditText) findViewById(R.id.mobile)).getText().toString();
		fname = ((EditText) findViewById(R.id.fullname)).getText().toString();
		email = ((EditText) findViewById(R.id.emailid)).getText().toString();
		// The count only ever reaches 1, because each later check runs only while it is 0, so
		// errorTxt holds the first failure. For example, username "abc" gives the 5-character
		// message, and the password, email and mobile are never checked.
		error = 0;

		String errorTxt = "error";
		alpha_num = "^[a-zA-Z0-9]*$";
		// A username of spaces only, such as "     ", trims to length 0 and gets the empty
		// message. "ab cd e" passes the length check but fails the alphanumeric pattern.
		if (user.trim().length() == 0) {
			errorTxt = "Username Cannot be empty";
			error++;
		} else if (user.length() < 5) {
			errorTxt = "Choose a Username of minimum 5 Characters";
			error++;
		} else if (!user.matches(alpha_num)) {
			errorTxt = "Username can contain only Alphanumeric Characters";
			error++;
		}

		// The only rule on the password is that it is not blank.
		if (pass.trim().length() == 0 && error == 0) {
			errorTxt = "Password Cannot be empty";
			error++;
		}

		if (error == 0) {
			// check if no errors otherwise
			if (email.trim().length() == 0) {
				errorTxt = "Email ID Cannot be empty";
				error++;
			} else if (!Patterns.EMAIL_ADDRESS.matcher(email)
					.matches()) {
				errorTxt = "Invalid Email ID";
				error++;
			}
		}

		// The mobile is accepted if either pattern matches. "+912345678" passes the second one: a
		// plus sign, the digit 9, then eight digits, which is within 7 to 11.
		mobilePattern = "^([7-8-9]{1}[0-9]{9})+$";
		nriMobile = "^\\+[1-9]{1}[0-9]{7,11}$";
		if (error == 0) { // checking other errors
			if (mob.trim().length() == 0) {
				errorTxt = "Mobile Number Cannot be empty";
				error++;
			} else if (!mob.matches(mobilePattern) && !mob.matches(nriMobile)) {
				errorTxt = "Invalid Mobile Number: " + mob;
				error++;
			}
		}

		// Set once here, so every alert below, server errors included, shows this icon.
		popAlert.setIcon(R.drawable.rating_bad);

		if (error > 0) {
			popAlert.setTitle("Oops! Errors Found");
			popAlert.setMessage(errorTxt);
			popAlert.create().show();
		} else if (haveNetworkConnection()) {

			// Each callback dismisses this dialog before it shows any result.
			progDialog = ProgressDialog.show(RegisterUser.this,
					"Requesting ABN Server", "Registering Your Details...",
					true);
			progDialog.setCancelable(true);

			RequestParams params = new RequestParams();
			params.put("registration", "true");
			params.put("username", user);
			params.put("password", pass);
			params.put("mobile", mob);
			params.put("fullname", fname);
			params.put("email", email);
			// Build fields and getImei are joined into one string with " - " between them and sent
			// as the single deviceinfo parameter.
			String deviceParams = "Device:" + Build.DEVICE;
			deviceParams += " - Display:" + Build.DISPLAY;
			deviceParams += " - Manufacturer:" + Build.MANUFACTURER;
			deviceParams += " - Model:" + Build.MODEL;
			deviceParams += " - IMEI:" + getImei();
			params.put("deviceinfo", deviceParams);

			AsyncHttpClient client = new AsyncHttpClient();
			client.post("https://api.example/mobile.php", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							// The body must be a JSON object whose trimmed "result" is "success".
							// Any missing key throws JSONException and shows the generic alert. A
							// missing "otac" or "message" throws after createLoginSession has
							// already committed the session.
							progDialog.dismiss();

							try {
								JSONObject result = new JSONObject(response);
								String res = result.getString("result");
								if (res.trim().equals("success")) {
									session.createLoginSession(result);
									// The same file that SessionManager.logoutUser clears. It
									// holds the one-time code, the verified flag reset to false,
									// and the server message.
									SharedPreferences routinePrefs = getSharedPreferences(
											"com.garvetro.mabn.routines",
											MODE_PRIVATE);
									SharedPreferences.Editor edit = routinePrefs.edit();
									edit.putString("otac",
											result.getString("otac"));
									edit.putBoolean("verified", false);
									edit.putString("otacmessage",
											result.getString("message"));
									edit.commit();
									Intent intent = new Intent(
											RegisterUser.this, Otac.class);
									// With these flags and finish below, the registration screen
									// is closed once Otac starts.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									finish();
								} else {
									popAlert.setTitle("Oops! Errors Found");
									popAlert.setMessage(result
											.getString("error"));
									popAlert.create().show();
								}
							} catch (JSONException e) {
								popAlert.setTitle("Oops! Errors Found");
								popAlert.setMessage("Invalid Action. No Server Response. Please Try Later.");
								popAlert.create().show();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							progDialog.dismiss();
							popAlert.setTitle("Oops! Errors Found");
							popAlert.setMessage("Invalid Action. No Server Response. Please Try Later.");
							popAlert.create().show();
						}
					});
		} else {
			// No request is sent in this case, and the form stays filled in.
			popAlert.setTitle("Connectivity Issues");
			popAlert.setMessage("Please make sure that you are connected to an Active Internet connection to complete registration!");
			popAlert.create().show();
		}

	}

	/**
	 * Returns whatever TelephonyManager.getDeviceId gives. A null result appears as the text
	 * "null" inside deviceinfo.
	 */
	private String getImei() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return mTelephonyMgr.getDeviceId();
	}

	/**
	 * Scans every NetworkInfo and returns true when any connected network has the type name WIFI
	 * or MOBILE, ignoring case. A connection of any other type counts as offline.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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
}
