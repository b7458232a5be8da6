/*
 * Runs the screen where a user types a verification code and either confirms it or requests a new
 * one. onCreate reads the stored code and the resend deadline from the
 * "com.garvetro.mabn.routines" preferences, wires the Verify and Resend buttons, and shows an
 * intro dialog. verifyOtac compares the typed text with the stored code and, on a match, posts it
 * with the session's username, mobile and device details to the server. sendCode asks the server
 * for a new code and stores it with a deadline 180 seconds ahead. Both methods share the otac,
 * timeInterval and progDialog fields, and their network replies arrive later in callbacks.
 */
package com.garvetro.mabn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Otac extends Activity {	

	/**
	 * otac holds the last stored code, with "na" meaning none is held; userCode holds the text the
	 * user last submitted.
	 */
	public String otac, userCode="ua";	
	// earliest time (epoch seconds) at which a new code may be requested
	private long timeInterval=0;
	/**
	 * Shared by both requests; each response callback dismisses whichever progress dialog was
	 * shown last.
	 */
	private ProgressDialog progDialog;
	private SessionManager session;
	/**
	 * Rebuilt on every verifyOtac call, so earlier title, icon and message settings do not carry
	 * over.
	 */
	AlertDialog.Builder ab;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.otac);
		session=new SessionManager(this);
		Typeface rl=Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
		TextView title = (TextView)findViewById(R.id.mreporter_title);
		Spannable wordToSpan = new SpannableString("mABN");		      
		// Colors only the first character (span 0 to 1) of the title text.
		wordToSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 154, 5, 5)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 		        
		title.setText(wordToSpan);
		TextView subtitle = (TextView)findViewById(R.id.app_subtitle);
		TextView technology_by = (TextView)findViewById(R.id.technology_by);
		subtitle.setTypeface(rl);
		technology_by.setTypeface(rl);		
		Button verify =(Button) findViewById(R.id.buttonVerify);
		Button sendAgain =(Button) findViewById(R.id.buttonSend);
		final SharedPreferences routinePrefs = getSharedPreferences(
        		"com.garvetro.mabn.routines", MODE_PRIVATE);					
		// With the default "na", a first visit with no code sent leads verifyOtac to the "expired"
		// message.
		otac=routinePrefs.getString("otac", "na");
		// The default of 1 lies in the past, so the first Resend press always passes the check
		// below.
		timeInterval=routinePrefs.getLong("timeInterval",1);		
		sendAgain.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				long curTime=System.currentTimeMillis()/1000;				
				// Example: a code sent at second 1000 sets the deadline to 1180; a press at second
				// 1100 shows "Please Wait for 80 sec".
				if(curTime>timeInterval)
				   sendCode();
				else
				{
				   Toast.makeText(Otac.this,"Please Wait for "+String.valueOf(timeInterval-curTime)+" sec until next retry for getting code.", Toast.LENGTH_SHORT).show();
				}
			}
		}); 
		verify.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				verifyOtac();				
			}
		});
		AlertDialog.Builder popAlert = new AlertDialog.Builder(this); 
		popAlert.setCancelable(true)
		.setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		      dialog.cancel();                            	
		     }
		}); 		           	
		// The intro text can come from the server through preferences, falling back to a fixed
		// prompt.
		popAlert.setMessage(routinePrefs.getString("otacmessage", "Get your account verified by entering verification code here."));
		popAlert.setTitle("Verify your account");
		popAlert.create().show();
	}
	
	private void verifyOtac() 
	{
		EditText otacEntry = (EditText)findViewById(R.id.otacEntry);
		ab = new AlertDialog.Builder(this);
		try{			
			userCode = otacEntry.getText().toString();
			if(userCode==null)
			  userCode="na";			
		}catch(Exception ex)
		{
			Log.d("OTAC","Error:"+ex.getMessage());
		}		
		ab.setTitle("User Verification");		
		ab.setCancelable(true)
		.setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		      dialog.cancel();                            	
		     }
		});
		// "na" is the marker for no current code, so the expired branch runs before any
		// comparison.
		if(!otac.equals("na"))
		{
			// The match is exact, so a typed code with extra spaces or different case fails.
			if(otac.equals(userCode))
			{
				// Read again here so the callbacks below can update the same preferences file.
				final SharedPreferences routinePrefs = getSharedPreferences(
		        		"com.garvetro.mabn.routines", MODE_PRIVATE);					
				// Passing true makes the progress dialog indeterminate; being cancelable lets the
				// user dismiss it while the request runs.
				progDialog= ProgressDialog.show(this, "Requesting ABN Server", "Verifying Your Account...", true);
				progDialog.setCancelable(true);
				HashMap<String, String> user = session.getUserDetails();
				final AlertDialog.Builder popAlert = new AlertDialog.Builder(this); 
					popAlert.setCancelable(true)
					.setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					      dialog.cancel();                            	
					     }
					});					
				RequestParams params = new RequestParams();			
				params.put("otacVerified", "true");
				// the server checks the code itself
				params.put("otac", userCode);
				params.put("username", user.get("username"));
				params.put("mobile", user.get("mobile"));
				// Device details are joined into one string of "Label:value" parts separated by "
				// - ".
				String deviceParams="Device:"+Build.DEVICE;
				deviceParams+=" - Display:"+Build.DISPLAY;
				deviceParams+=" - Manufacturer:"+Build.MANUFACTURER;
				deviceParams+=" - Model:"+Build.MODEL;
				deviceParams+=" - IMEI:"+getImei();
				params.put("deviceinfo", deviceParams);						
				AsyncHttpClient client = new AsyncHttpClient();
				client.post("https://api.service.example/mobile.php", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {						
						// Dismissed first so the dialog never lingers, whether parsing succeeds or
						// not.
						progDialog.dismiss();						
						Log.d("HTTP Response",response);
						try {										
							JSONObject result = new JSONObject(response);
							String res = result.getString("result");		
							// Trimmed so trailing whitespace in the server's result field still
							// counts as success.
							if(res.trim().equals("success"))
							{	
								SharedPreferences.Editor edit = routinePrefs.edit();
								edit.putBoolean("verified", true);
								edit.commit();
								// The extra tells UserActivity which fragment to open; finish
								// removes this screen from the back stack.
								Intent intent = new Intent(Otac.this,UserActivity.class);
								intent.putExtra("open_fragment", "OTAC");
								startActivity(intent);
								finish();
							}
							else
							{
								SharedPreferences.Editor edit = routinePrefs.edit();
								// Clearing wipes every key in the file, so the next onCreate reads
								// otac as "na" and the deadline as 1.
								edit.clear();
								edit.commit();
								popAlert.setTitle("Oops! Errors Found");
								popAlert.setMessage(result.getString("error"));
								popAlert.create().show();
							}
						} catch (JSONException e) { 
						  popAlert.setTitle("Oops! Errors Found");
						  popAlert.setMessage("Invalid Action. No Server Response.");
						  popAlert.create().show();		
						}						
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Network or HTTP failures show the same message as an unreadable reply.
						progDialog.dismiss();
						popAlert.setTitle("Oops! Errors Found");
						popAlert.setMessage("Invalid Action. No Server Response.");
						popAlert.create().show();
					}
				});	
			}
			else
			{
				ab.setIcon(R.drawable.rating_bad);
				ab.setMessage("Invalid Code Entered.");		
				ab.show();
			}
		}
		else
		{
			ab.setIcon(R.drawable.rating_bad);
			ab.setMessage("Verification Code Expired! Click on Resend to get a new Code.");		
			ab.show();			
		}		
	}

	/**
	 * Requests a new code; it only proceeds for a logged-in session with a non-empty username and
	 * an active connection.
	 */
	private void sendCode() {
		final AlertDialog.Builder popAlert = new AlertDialog.Builder(this); 
		popAlert.setCancelable(true)
		.setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
		      dialog.cancel();                            	
		   }
		});		
		try{
			HashMap<String, String> user = session.getUserDetails();			
			// If the session is not logged in nothing is shown; a null username throws here and
			// lands in the catch below.
			if(session.isLoggedIn() && user.get("username").length()>0)
			{
				if(haveNetworkConnection())
				{ 				
					// Assigning the shared field means a still-open verify dialog is replaced and
					// will not be dismissed by its own callback.
					progDialog= ProgressDialog.show(Otac.this, "Requesting ABN Server", "Requesting for New Verification Code...", true);
					progDialog.setCancelable(true);				
					RequestParams params = new RequestParams();			
					params.put("resendVerification", "true");
					params.put("username", user.get("username"));
					params.put("mobile", user.get("mobile"));
					String deviceParams="Device:"+Build.DEVICE;
					deviceParams+=" - Display:"+Build.DISPLAY;
					deviceParams+=" - Manufacturer:"+Build.MANUFACTURER;
					deviceParams+=" - Model:"+Build.MODEL;
					deviceParams+=" - IMEI:"+getImei();
					params.put("deviceinfo", deviceParams);
					AsyncHttpClient client = new AsyncHttpClient();
					client.post("https://api.service.example/mobile.php", params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							progDialog.dismiss();						
							try {										
								JSONObject result = new JSONObject(response);
								String res = result.getString("result");		
								if(res.trim().equals("success"))
								{								
									Toast.makeText(Otac.this,"Verification Code Sent", Toast.LENGTH_LONG).show();
									popAlert.setMessage(result.getString("message"));
									popAlert.setTitle("Verify your account");
									popAlert.create().show();
									final SharedPreferences routinePrefs = getSharedPreferences(
											"com.garvetro.mabn.routines", MODE_PRIVATE);					
									SharedPreferences.Editor edit = routinePrefs.edit();
									long curTime=System.currentTimeMillis()/1000;
									// Sets the next allowed resend to 180 seconds after this
									// reply, and it is stored so the limit survives a restart.
									timeInterval=curTime+180;
									edit.putLong("timeInterval", timeInterval);
									edit.putString("otac", result.getString("otac"));
									edit.commit();
									// Reads the value just committed, so the in-memory code
									// matches the stored one for the next verifyOtac call.
									otac = routinePrefs.getString("otac", "otac");									
								}
								else
								{
									popAlert.setTitle("Oops! Errors Found");
									popAlert.setMessage(result.getString("error"));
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
				}  
				else
				{
					popAlert.setTitle("Connectivity Issues");
					popAlert.setMessage("Please make sure that you are connected to an Active Internet connection to complete registration!");
					popAlert.create().show();
				}
	        }
		}catch(Exception ex)
		{
			// Any exception, including a missing username, is only printed, so the user sees no
			// dialog.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the telephony device identifier, which is appended to the device details sent with
	 * both requests.
	 */
	private String getImei()
	{
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE); 
		return mTelephonyMgr.getDeviceId(); 
	}
	
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;		 
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Each network entry is matched on its type name, ignoring case, and only connected ones
		// count.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		// True when at least one Wi-Fi or mobile network is connected; other network types are
		// ignored.
		return haveConnectedWifi || haveConnectedMobile;
	}
}
