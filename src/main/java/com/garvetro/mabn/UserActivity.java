package com.garvetro.mabn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home screen of a signed-in user: the navigation list picks the fragment shown in content_frame,
 * and SyncService is started at once and again every ALARM_INTERVAL seconds.
 */
public class UserActivity extends Activity {

	// 1 while an FTP transfer runs; SyncService does nothing until it is back to 0
	public static int SYNC_LOCK = 0;
	// seconds until the next sync, read each time the sync is scheduled
	public static int ALARM_INTERVAL = 60;

	private SessionManager session;
	private Handler syncHandler = new Handler();

	private Runnable syncRunnable = new Runnable() {
		public void run() {
			startService(new Intent(UserActivity.this, SyncService.class));
			syncHandler.postDelayed(this, ALARM_INTERVAL * 1000L);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		session = new SessionManager(this);

		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
				getResources().getStringArray(R.array.navigation_array)));
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		if (savedInstanceState == null)
			selectItem(0);
		syncRunnable.run();
	}

	/**
	 * Positions follow navigation_array: Assignments, Photos, Audios, Videos, Credits, Logout.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		if (position == 0) {
			fragment = new AssignmentsHome();
		} else if (position <= 3) {
			fragment = new FilesHome();
			Bundle args = new Bundle();
			args.putString("filetype", String.valueOf(position));
			fragment.setArguments(args);
		} else if (position == 4) {
			fragment = new Credits();
		} else {
			session.logoutUser();
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_audio) {
			startActivity(new Intent(this, AudioRecorder.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		syncHandler.removeCallbacks(syncRunnable);
	}
}
