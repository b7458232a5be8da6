/*
 * Login screen that, on creation, sets up the title and fonts, makes sure the media folders exist,
 * adds a home-screen shortcut once, and sends an already logged-in user straight on. userLogin
 * posts the typed credentials to the server. On a success reply it stores the reply through
 * SessionManager and opens UserActivity. A shared preference file of routines holds the one-time
 * shortcut flag and the verified flag, and checkOtac reads the verified flag on each resume and
 * restart to send an unverified user to Otac.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	 /**
	  * Kept so the anonymous callbacks in userLogin can build the alert dialog on this activity.
	  */
	 final Context context = this;
	 /**
	  * Set in userLogin and dismissed by both HTTP callbacks.
	  */
	 private ProgressDialog progDialog;
	 private SessionManager session;
	 private Assignments_DB assignments;
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.login);

         assignments=new Assignments_DB(this);
         TextView title,subtitle,username_label, password_label,technology_by;
         Typeface rcb = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed_Bold.ttf");
         Typeface rl = Typeface.createFromAsset(getAssets(), "fonts/Roboto_Light.ttf");
         
         title = (TextView)findViewById(R.id.mreporter_title);
         Spannable wordToSpan = new SpannableString("mABN");
         // Colours only the first character, range 0 to 1 with the end exclusive, in dark red; the
         // rest keeps the default text colour.
         wordToSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 154, 5, 5)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         title.setText(wordToSpan);
              
         title.setTypeface(rcb);
         
         subtitle = (TextView)findViewById(R.id.app_subtitle);
         username_label = (TextView)findViewById(R.id.username_label);
         password_label = (TextView)findViewById(R.id.password_label);
         technology_by = (TextView)findViewById(R.id.technology_by);
         
         
         subtitle.setTypeface(rl);
         username_label.setTypeface(rl);
         password_label.setTypeface(rl);
         technology_by.setTypeface(rl);
         
         Button registerButton = (Button) findViewById(R.id.buttonRegister);
 		 registerButton.setOnClickListener(new View.OnClickListener() {
 				public void onClick(View view) {
 	
 				Intent regIntent = new Intent(LoginActivity.this, RegisterUser.class);
 				LoginActivity.this.startActivity(regIntent);
 				
 				}
 			});
 		 
 		 
 		 // The folder tree is created root first, then the video, audio, photo and cache folders,
 		 // but only if the root now exists; mkdir makes a single level, so it cannot create a
 		 // folder whose parent is missing.
 		 File nfile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter");
 		 	  if(!nfile.isDirectory()){nfile.mkdir();} 
 		 	  if(nfile.isDirectory()){
 		 	  				File vfile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter/video");
 		 	  				if(!vfile.isDirectory()){vfile.mkdir();}
 		 	  				File afile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter/audio");
 		 	  				if(!afile.isDirectory()){afile.mkdir();}
 		 	  				File pfile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter/photo");
 		 	  				if(!pfile.isDirectory()){pfile.mkdir();}
 		 	  				File cachefile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter/"+"cache");
 		 	  				if(!cachefile.isDirectory()){cachefile.mkdir();}
 		 	  				
 		 	  	}
 		 	  		
 		session = new SessionManager(getApplicationContext());
 		
 		//Adding Shortcut for Android
 		
 		SharedPreferences routinePrefs = getSharedPreferences("com.garvetro.mabn.routines",MODE_PRIVATE);
 		// The flag defaults to false, so the shortcut broadcast is sent only until the flag is
 		// stored; commit writes it synchronously.
 		if(!routinePrefs.getBoolean("createShortcut",false)){
 				 addShortcut();	
 				SharedPreferences.Editor edit = routinePrefs.edit();
 				edit.putBoolean("createShortcut", true);
 				edit.commit();
 				
 		}
        
 		try{
 		HashMap<String, String> user = session.getUserDetails();
 		if(session.isLoggedIn()){
 			 Log.d("LoginActivity", "Checking Otac");
 			// The default of true means a missing verified key counts as verified; only an
 			// explicit false sends a logged-in user to Otac.
 			if (!routinePrefs.getBoolean("verified",true)){
 		        Intent intent = new Intent(this, Otac.class);
 		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 		        startActivity(intent);
 		        // finish removes this screen from the stack, so Back does not return to the login
 		        // form.
 		        finish();
 			}else if(user.get("username").length() > 0){
 	        	Intent intent = new Intent(this, UserActivity.class);
 	        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 	        	startActivity(intent);
 	        	finish();
 	        	}	 		
 			}
 		}catch(Exception e){e.printStackTrace();}	
 		
     }
     
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         // Inflate the menu; this adds items to the action bar if it is present.
         getMenuInflater().inflate(R.menu.landing_menu, menu);
         return true;
     }
     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
     	// Items not matched below fall through to the default handling.
     	boolean handled = false;
     	switch (item.getItemId())
         {       
     	case R.id.menu_help:
     		Toast.makeText(this, "Launching Help", Toast.LENGTH_SHORT).show();
     			// Both menu items hand an address to whatever app handles ACTION_VIEW.
     			Uri destination = Uri.parse("http://portal.example/help/");
     			Intent launchBrowser = new Intent(Intent.ACTION_VIEW,destination);
     			startActivity(launchBrowser);
     			
             handled = true;
             break;
     	case R.id.menu_credits:
     		Uri destinationc = Uri.parse("http://portal.example/");
 			Intent launchBrowserc = new Intent(Intent.ACTION_VIEW,destinationc);
 			startActivity(launchBrowserc);
     			
             handled = true;
             break;
         }
         
         if (!handled)
             handled = super.onOptionsItemSelected(item);
         
         return handled;
         
     }
     
     /**
      * Builds the launcher broadcast for a home-screen shortcut: the inner intent relaunches this
      * activity, and the outer one carries it with a label and icon. A launcher that does not
      * handle the INSTALL_SHORTCUT action adds nothing.
      */
     private void addShortcut() {
         //Adding shortcut for LoginActivity 
         //on Home screen
         Intent shortcutIntent = new Intent(getApplicationContext(),
                 LoginActivity.class);

         shortcutIntent.setAction(Intent.ACTION_MAIN);

         Intent addIntent = new Intent();
         addIntent
                 .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
         addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "mABN");
         addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                 Intent.ShortcutIconResource.fromContext(LoginActivity.this,
                         R.drawable.ic_launcher));
         addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
         sendBroadcast(addIntent);
     }
     /**
      * Public with a single View parameter, the signature a layout onClick attribute needs. The
      * fields are sent as typed, with no local check for empty input, so the server's reply
      * decides.
      */
     public void userLogin(View view){
			EditText textBox = (EditText) findViewById(R.id.username);
	        String username = textBox.getText().toString();
	        textBox = (EditText) findViewById(R.id.password);
	        String password = textBox.getText().toString();
	        
	        
	        RequestParams params = new RequestParams();
		     params.put("login", "true");
		     params.put("username", username);
		     params.put("password", password);
		     progDialog = ProgressDialog.show(LoginActivity.this, "Requesting ABN Server","Verifying User Account...", true);
		     // Back can cancel the dialog, but the request keeps running and its callback still
		     // calls dismiss.
		     progDialog.setCancelable(true);
		     final AlertDialog.Builder popAlert= new AlertDialog.Builder(context);
		     popAlert.setCancelable(true)
		    			.setNeutralButton("Ok. Got it!", new DialogInterface.OnClickListener() {
		    			             @Override
									public void onClick(DialogInterface dialogInterface, int i) {
		                                 dialogInterface.cancel();
		                             }
		             });
		     AsyncHttpClient client = new AsyncHttpClient();
		     // Both callbacks dismiss the progress dialog first, then either move on or show the
		     // shared alert builder with a message.
		     client.post("https://portal.example/mobile.php", params, new AsyncHttpResponseHandler() {
		         @Override
		         public void onSuccess(String response) {
		             // Hide Progress Dialog
		        	 progDialog.dismiss();
		        	 try {
		        		 JSONObject result = new JSONObject(response);
						 String res = result.getString("result");
						 // Only a result of "success", ignoring surrounding spaces, logs in. The
						 // whole reply object goes to createLoginSession, and the open_fragment
						 // extra carries "Login" to UserActivity.
						 if(res.trim().equals("success")){
						 session.createLoginSession(result);
				         Intent intent = new Intent(LoginActivity.this, UserActivity.class);
				         intent.putExtra("open_fragment", "Login");
				         startActivity(intent);
				         finish();}else{
				        	 popAlert.setTitle("Oops! Errors Found");
				     	    	// The server's error field is shown; if it is absent, getString
				     	    	// throws and the generic message below is shown instead.
				     	    	popAlert.setMessage(result.getString("error"));
				     	    	popAlert.create().show();
				         }
						 
						} catch (JSONException e) {
								popAlert.setTitle("Oops! Errors Found");
								// Reached when the reply is not JSON or lacks the field being
								// read.
								popAlert.setMessage("Invalid Action. Server Response: ");
								popAlert.create().show();
							}
		             
		     	}

		         @Override
		         public void onFailure(Throwable error, String content) {
		        	 // Network errors and non-success HTTP statuses end up here.
		        	 progDialog.dismiss();
		        	 popAlert.setTitle("Oops! Errors Found");
		        	 popAlert.setMessage("Invalid Action. No Server Response. Please Try Later.");
		        	 popAlert.create().show();
		         }
		    });
        }
	 /**
	  * Unlike onCreate, this does not look at the login state: an explicit false in verified
	  * redirects to Otac, with the same default of true.
	  */
	 public void checkOtac(){
		 SharedPreferences routinePrefs = this.getSharedPreferences("com.garvetro.mabn.routines",MODE_PRIVATE);
         Log.d("LoginActivity", "Checking Otac");
			if (!routinePrefs.getBoolean("verified",true))
	        	{
		        	Intent intent = new Intent(this, Otac.class);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(intent);
		        	finish();
	        	}
		 
	 }
	  @Override
    protected void onResume() {
        super.onResume();
       // Runs on every return to the foreground, so a verified flag set to false elsewhere takes
       // effect without a new login.
       checkOtac();
       
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// onRestart is followed by onStart and onResume, so after a restart checkOtac is reached
    	// from both methods.
    	checkOtac();
    	
    }
     
 }
