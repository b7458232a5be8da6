/*
 * Lists the user's stored media files of one type from Files_DB, optionally narrowed to one
 * assignment, and lets the user open, share, delete or attach them to an assignment. onCreate
 * builds the query filter and its arguments, onActivityCreated turns matching rows into display
 * maps through buildData, and onViewCreated wires a multi-choice action mode. That mode records
 * checked positions in selectValues. shareFiles and getAllItems then walk those positions, read
 * each file name back from the adapter's row view and look the database row up again by name.
 * After a delete or attach, restartFragment swaps in a fresh copy of this fragment so the list is
 * rebuilt from the database.
 */
package com.garvetro.mabn;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesHome extends ListFragment {

	private ViewGroup vgContainer;
	private ShareActionProvider mShareActionProvider;
	private ArrayList<Map<String , String>> list;
	private SessionManager session;
	private HashMap<String,String> user;
	LazyAdapter adapter;
	/**
	 * Filetype code. In the path logic below, "2" maps to the audio folder, "3" to video and
	 * anything else to photo.
	 */
	private String showFileType = "1";
	/**
	 * Selection clause with one placeholder per entry in searchValues. onCreate may add an
	 * assignment clause, and the clause and the values must stay in step.
	 */
	private String searchFor = "filetype=? AND username=?";
	private String searchValues[];
	private String assignment = null;
	/**
	 * One slot per list position. A slot holds the item id as text while the row is checked, and
	 * the marker "null" otherwise.
	 */
	private String selectValues[];
	private int selections = 0;
	/**
	 * Row i holds the name and id of the assignment shown as dialog item i, so a dialog choice
	 * index maps straight to an assignment id.
	 */
	private String assignmentData[][];
	AlertDialog.Builder ab;
	ImageView checkBox;

	private PopupMenu popupMenu;
	
	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(getActivity());
		user = session.getUserDetails();
		Bundle bundle=getArguments();
		// With no arguments, filetype defaults to "1" and assignment to "0", so the clause still
		// gains an assignment check, for "0". If there are arguments but no "assignment" key,
		// getString yields null and no assignment clause is added.
		showFileType = bundle != null ? bundle.getString("filetype") : "1";
		searchValues = new String[]{showFileType, user.get("username")};
		assignment = bundle != null ? bundle.getString("assignment") : "0";
		if (assignment != null) {
			searchFor = searchFor + " AND assignment=?";
			// The third value lines up with the third placeholder added just above.
			searchValues = new String[]{showFileType, user.get("username"),assignment};
		}
	}
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		vgContainer = container;

        return inflater.inflate(R.layout.files_listview, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Files_DB files_db = new Files_DB(getActivity());
        list = buildData();
        // The array is sized to the freshly built list and starts with every mark cleared.
        // onItemCheckedStateChanged then fills it by position.
        selectValues = new String[list.size()];
        for ( int i=0; i<selectValues.length; i++) {
        	selectValues[i] = "null";
        }
        // When nothing matches, no adapter is set and the activity's filesHome layout gets a
        // background image instead.
        if (files_db.getRecordsCount(searchFor,searchValues) > 0) {
	        adapter = new LazyAdapter(getActivity(), list);
	        setListAdapter(adapter);
        } else {
        	RelativeLayout relativeLayout = (RelativeLayout) getActivity().findViewById(R.id.filesHome);
        	relativeLayout.setBackgroundResource(R.drawable.centered_user_bg2);
        }
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);
		// Modal multiple choice makes checking rows start the action mode whose callbacks follow.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override			
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				((ListView) parent).setItemChecked(position, (((ListView) parent).isItemChecked(position)));
				return false;
			}
		});
		
		// The options are loaded once per view. Filling assignmentData in the same pass keeps
		// dialog items and assignment ids in the same order.
		final String[] items = getAssignmentOptions();
		ab = new AlertDialog.Builder(getActivity());
		ab.setTitle("Choose Assignment to attach file(s)");
		
		getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			// Count of rows checked in the current action mode, shown in the title and the toasts.
			private int nr = 0;
			
			@Override
			public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
				MenuInflater inflater = getActivity().getMenuInflater();
				inflater.inflate(R.menu.listcab_menu, menu);
				return true;
			}
 
			@Override
			public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
				return false;
			}
 
			@Override
			public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
				// The shared builder gets a new item listener on every action click. The chosen
				// index is passed as option to getAllItems, which reads the assignment id from
				// that row of assignmentData.
				ab.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface d, int choice) {
						Toast.makeText(getActivity(), nr+" Files attached to Assignment selected", Toast.LENGTH_SHORT).show();
						getAllItems(getView(), vgContainer,"attach",choice);
						adapter.notifyDataSetChanged();
						// The replacement fragment reloads rows from the database, so the list
						// reflects the new assignments.
						restartFragment();
						mode.finish();
				    }
				});
				switch (item.getItemId()) {
				case R.id.attachFile:
					// show() returns at once. The toast, attach, refresh and finish run in the item
					// listener once an assignment is chosen.
					ab.show();
					break;
				case R.id.discardFile:
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.setTitle("Confirm Deleting Files");
					alertDialog.setMessage("Are you sure you want proceed deleting?\nFiles on your device will also be deleted.\n\n Note: This won't remove files on Cloud");
					alertDialog.setIcon(R.drawable.content_discard_b);
					alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							// Deletion runs only on YES. NO just cancels the dialog and leaves the
							// selection in place.
							getAllItems(mode.getCustomView(), vgContainer,"delete",0);
							Toast.makeText(getActivity(), nr+" Files deleted", Toast.LENGTH_SHORT).show();
							adapter.notifyDataSetChanged();
							// Rebuilding the fragment drops the rows whose records were just
							// deleted.
							restartFragment();
							mode.finish();
						}
					});
					alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();
					break;
				case R.id.shareFile:
					shareFiles(mode.getCustomView(), vgContainer);
					break;
				}
				return false;
			}
 
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// The selection count and the marks start again from zero for the next action mode.
				nr = 0;
				Arrays.fill(selectValues, "null");
			}
 
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				if (checked) {
					nr++;
					// Storing the id at the row's position lets the later loops tell checked
					// positions from cleared ones.
					selectValues[position] = String.valueOf(id);
				} else {
					nr--;
					selectValues[position] = "null";
				}
				mode.setTitle(nr+" Done");
 
			}
			private void setShareIntent(Intent shareIntent) {
			    if (mShareActionProvider != null) {
			        mShareActionProvider.setShareIntent(shareIntent);
			    }
			}	
		});
	}
	
	public void restartFragment() {
		Bundle bundle = new Bundle();          
		Fragment fragment = new FilesHome();   
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The assignment is passed on too, so the new fragment keeps any assignment filter.
		bundle.putString("assignment", assignment);
		// Only codes "1", "2" and "3" are copied. Any other value leaves filetype out of the
		// bundle, so the new fragment reads null for it.
		if (showFileType.equals("1")) {
			bundle.putString("filetype", "1");
		} else if (showFileType.equals("2")) {
			bundle.putString("filetype", "2");
		} else if (showFileType.equals("3")) {
			bundle.putString("filetype", "3");
		}
		fragment.setArguments(bundle);
		// replace removes this fragment from content_frame, so its selection state is discarded
		// with it.
		ft.replace(R.id.content_frame, fragment).commit();      
	}
	
	private void shareFiles(View v, ViewGroup vg) {
		Files_DB files_db = new Files_DB(getActivity());
		AssignmentFiles assignmentFiles;
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		// The type starts as the generic image type. It stays that way when no row is checked and
		// the URI list is empty.
		String shareType = "image/*";
		for (int i = 0; i < selectValues.length; i++) {
			if(!selectValues[i].equals("null")) {
				TextView filename = (TextView) adapter.getView(i, v, vg).findViewById(R.id.fileName);
				assignmentFiles = files_db.getRow("filename=?", new String[]{filename.getText().toString()});
				// The folder follows the row's filetype: photo by default, audio for "2", video
				// for "3".
				String filePath = Environment.getExternalStorageDirectory().getPath()+"/mediaReporter/photo/"+assignmentFiles.getKey("filename");
				if(assignmentFiles.getKey("filetype").equals("2")) {
					filePath = Environment.getExternalStorageDirectory().getPath()+"/mediaReporter/audio/"+assignmentFiles.getKey("filename");
				} else if (assignmentFiles.getKey("filetype").equals("3")) {
					filePath = Environment.getExternalStorageDirectory().getPath()+"/mediaReporter/video/"+assignmentFiles.getKey("filename");
				}
				// Files of different or unknown types are shared as any type.
				String type = getMimeType(filePath);
				shareType = type != null && (fileUris.isEmpty() || type.equals(shareType)) ? type : "*/*";
				fileUris.add(Uri.fromFile(new File(filePath)));
			}
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		shareIntent.setType(shareType);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "I want to Share these files from my mReporter App with You.");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, user.get("userFullname")
                + " Shared files with You from mReporter");

		startActivity(Intent.createChooser(shareIntent, "Share Selected Files..."));
		
	}
	
	public String[] getAssignmentOptions() {
		Assignments_DB assignments_db = new Assignments_DB(getActivity());
		// Both arrays are sized by getAssignmentsCount and filled in the order getAllAssignments
		// returns them. Index i in the dialog and in assignmentData therefore refer to the same
		// assignment.
		String[] value =new String[assignments_db.getAssignmentsCount()];
		assignmentData = new String[assignments_db.getAssignmentsCount()][2];
		List<Assignments> records = assignments_db.getAllAssignments();
		int i = 0;
		for (Assignments rowData : records) {
			value[i] = rowData.getKey("assignment");
			assignmentData[i][0] = rowData.getKey("assignment");
			assignmentData[i][1] = rowData.getKey("id");
			i++;
		}
		return value;
	}
	
	public void getAllItems(View v, ViewGroup vg, String action, int option) {
		Files_DB files_db = new Files_DB(getActivity());
		AssignmentFiles assignmentFiles;
		for (int i = 0; i < selectValues.length; i++) {
			// Unchecked positions hold the "null" marker and are skipped.
			if(!selectValues[i].equals("null")) {
				// The file name is taken from the adapter's view for position i, and the database
				// row is then found by that name.
				TextView filename = (TextView) adapter.getView(i, v, vg).findViewById(R.id.fileName);
				assignmentFiles = files_db.getRow("filename=?", new String[]{filename.getText().toString()});
				if (action.equals("delete")) {
					String removeFrom = "/photo/";
					if(assignmentFiles.getKey("filetype").equals("2")) {
						removeFrom = "/audio/";
					} else if (assignmentFiles.getKey("filetype").equals("3")) {
						removeFrom = "/video/";
					}
					// The path uses the same folder rule as shareFiles: photo unless filetype is
					// "2" or "3".
					String filePath = Environment.getExternalStorageDirectory().getPath()+"/mediaReporter"+removeFrom+assignmentFiles.getKey("filename");
					File delfile = new File(filePath);
					delfile.delete();
					// The media file is removed from external storage first, then the records
					// matching that file name.
					files_db.deleteRecordBySearch("filename", filename.getText().toString());
					list = buildData();
				} else if (action.equals("attach")) {
					Log.d("FilesHome", "Filename:"+assignmentFiles.getKey("filename")+" - Sync:"+assignmentFiles.getKey("sync"));
					// Only rows whose sync value is "2" are reassigned, taking the chosen
					// assignment id with sync "3" and syncstatus "0". Other rows get a toast and
					// stay unchanged.
					if (assignmentFiles.getKey("sync").equals("2")) {
						assignmentFiles.setKey("assignment", assignmentData[option][1]);
						assignmentFiles.setKey("sync", "3");
						assignmentFiles.setKey("syncstatus", "0");
						files_db.updateRecord(assignmentFiles);
					} else {
						Toast.makeText(getActivity(), assignmentFiles.getKey("filename") + " is Locked for Sync. Please try later.", Toast.LENGTH_LONG).show();
					}
					// This runs for every checked row in attach mode, whatever its sync value.
					UserActivity.ALARM_INTERVAL = 30;
				}
			}
		}
	}
	
	private String getMimeType(String url) 
    {

          // Example: ".../photo/pic.jpg" has "jpg" as its last part, which gives "image/jpeg". A
          // path with no dot leaves the whole path as the extension. getMimeTypeFromExtension
          // returns null for an extension it does not know, and that null is returned.
          String parts[]=url.split("\\.");

          String extension=parts[parts.length-1];

          String type = null;
          if (extension != null) {
              MimeTypeMap mime = MimeTypeMap.getSingleton();
              type = mime.getMimeTypeFromExtension(extension);
          }

          return type;

    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Name and type are read from the clicked row's TextViews, not from the list data.
		TextView filename = (TextView) v.findViewById(R.id.fileName);
		TextView filetype = (TextView) v.findViewById(R.id.fileType);
		String folder = "photo";
		String fileT = filetype.getText().toString();
		if(fileT.equals("2")) {
			folder = "audio";
		}
		if(fileT.equals("3")) {
			folder = "video";
		}
        String file_path = Environment.getExternalStorageDirectory().toString()+"/mediaReporter/"+folder+"/"+filename.getText().toString();
        File temp_file = new File(file_path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The MIME type may be null when the extension is unknown, so the intent may carry only
        // the file URI.
        intent.setDataAndType(Uri.fromFile(temp_file), getMimeType(temp_file.getAbsolutePath()));
        startActivity(intent);
	}
	
	private ArrayList<Map<String, String>> buildData() {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Files_DB records = new Files_DB(getActivity());
		// The count query sizes valList and searchRecord then fills it row by row, so both queries
		// must return the same number of rows.
		int totalRecords = records.getRecordsCount(searchFor, searchValues);
		String[][] valList = new String[totalRecords][8];
		// Eight keys are read per row. putData keeps six of them and leaves id and sync out of the
		// display map.
		String[] keyList = new String[8];
		if (totalRecords > 0) {
	        int i = 0;
			List<AssignmentFiles> filesViewList = records.searchRecord(searchFor, searchValues);
			keyList[0] = "filetype";
	        keyList[1] = "filename";
	        keyList[2] = "location";
	        keyList[3] = "assignment";
	        keyList[4] = "timestamp";
	        keyList[5] = "id";
	        keyList[6] = "syncstatus";
	        keyList[7] = "sync";
	        for (AssignmentFiles rowData : filesViewList) {
	        	for (int j = 0; j < keyList.length; j++) {
	        		valList[i][j] = rowData.getKey(keyList[j]);
	        	}
	        	i++;
	        }
		}
		// When totalRecords is 0, valList is empty and an empty list is returned.
		for (int i = 0; i < valList.length; i++) {
			String filename = valList[i][1];
			// Only the file name is tested against Java null. The other fields are compared with
			// the text "null", which is treated as a missing value and replaced by a default.
			if (filename == null) {
				filename = "No Name";
			}
			String filetype = valList[i][0];
			if (filetype.equals("null")) {
				filetype = "1";
			}
			String location = valList[i][2];
			if (location.equals("null")) {
				location = "none";
			}
			String assignmentName = valList[i][3];
			if (assignmentName.equals("null")) {
				assignmentName = "Not Assigned";
			} else {
				Assignments_DB assignments_DB = new Assignments_DB(getActivity());
				// The stored value is an assignment id. It is replaced by that assignment's name,
				// or by a notice when no assignment has that id.
				if(assignments_DB.getRecordsCount("id=?", new String[]{assignmentName}) > 0) {
					Assignments assignments = assignments_DB.getRow("id=?", new String[]{assignmentName});
					assignmentName = assignments.getKey("assignment");
					// Example: a 50-character name becomes its first 35 characters plus "...", 38
					// characters in all.
					if (assignmentName.length() > 40) {
						assignmentName = assignmentName.substring(0, 35) + "...";
					}
				} else {
					assignmentName = "Not Assigned Or Assignment Deleted";
				}
			}
			String timestamp = valList[i][4];
			if (timestamp.equals("null")) {
				timestamp = "Unknown";
			} else {
				// stored timestamps are in seconds
				long millis = Long.valueOf(timestamp) * 1000;
				// For example, a stored "90" gives 90000 milliseconds after the epoch.
				Date date = new Date(millis);
				// The backquote is not a pattern letter and is printed as it is. "hh" is the 1–12
				// hour that goes with the am/pm marker.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM`yy hh:mm a");
				// SimpleDateFormat built this way uses the device's default locale, and the date
				// is shown in the default time zone.
				timestamp = sdf.format(date);
			}
			String syncstatus = valList[i][6];
			if (syncstatus.equals("null")) {
				// A missing sync status is shown as "0".
				syncstatus = "0";
			}
			list.add(putData(filetype, filename, location, assignmentName, timestamp, syncstatus));
		}
		return list;
	}

	/**
	 * The map keys are the same column names that buildData reads through keyList. The display
	 * value replaces the stored one, so "assignment" holds a name rather than an id.
	 */
	private HashMap<String, String> putData(String filetype, String filename, String location, String assignmentName, String timestamp, String syncstatus) {
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("filetype", filetype);
		item.put("filename", filename);
		item.put("location", location);
		item.put("assignment", assignmentName);
		item.put("timestamp", timestamp);
		item.put("syncstatus", syncstatus);
		return item;
	}	
}
