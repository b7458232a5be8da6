/*
 * Shows the details of one assignment and leads to its files. onCreate takes the assignment id
 * from the fragment arguments. onActivityCreated loads that row through Assignments_DB, counts its
 * file rows for type codes 1, 2 and 3, and labels the photo, audio and video buttons with those
 * counts. Each button opens FilesHome with the matching type code. The delete button asks for
 * confirmation, removes the row and pops the back stack. The views are found through the activity,
 * which works once this fragment's layout is part of the activity's hierarchy.
 */
package com.garvetro.mabn;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AssignmentHome extends Fragment {
	
	/**
	 * Set in onCreate, before onActivityCreated uses it for the lookup.
	 */
	public String assignmentId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arg = getArguments();
		// getArguments returns null when no Bundle was set, so the fragment must be created with
		// an "assignmentId" argument, as AssignmentsHome does.
		assignmentId = arg.getString("assignmentId");
	}
	 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.assignment_homefull, container,false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		TextView assignment = (TextView)getActivity().findViewById(R.id.assignmentName);
		TextView description = (TextView)getActivity().findViewById(R.id.assignmentDescription);
		TextView timestamp = (TextView)getActivity().findViewById(R.id.assignmentTime);
		Button viewPhoto = (Button)getActivity().findViewById(R.id.viewPhotos);
		Button viewAudio = (Button)getActivity().findViewById(R.id.viewAudio);
		Button viewVideo = (Button)getActivity().findViewById(R.id.viewVideo);
		
		Assignments_DB assignments = new Assignments_DB(getActivity());
		// When no row has this id, every field of the returned object is null, so the fallback
		// texts further down are shown.
		Assignments assignmentsList = assignments.getAssignment(assignmentId);
		
		String name = assignmentsList.getKey("assignment");
		String desc = assignmentsList.getKey("description");
		String time = assignmentsList.getKey("timestamp");
		// This local hides the field and holds the id read back from the row. The counts and every
		// click listener below use it, because listeners can only capture a local that is never
		// reassigned.
		String assignmentId = assignmentsList.getKey("id");
		
		Files_DB files_db = new Files_DB(getActivity());
		// Each count fills the two placeholders, in order, with a type code and the assignment id.
		// Codes 1, 2 and 3 go with the photo, audio and video labels here and in the listeners.
		String photoCount =String.valueOf(files_db.getRecordsCount("filetype=? AND assignment=?", new String[]{"1",assignmentId}));
		String audioCount = String.valueOf(files_db.getRecordsCount("filetype=? AND assignment=?", new String[]{"2",assignmentId}));
		String videoCount = String.valueOf(files_db.getRecordsCount("filetype=? AND assignment=?", new String[]{"3",assignmentId}));
		viewPhoto.setText(photoCount+" Photos");
		viewAudio.setText(audioCount+" Audios");
		viewVideo.setText(videoCount+" Videos");
		
		// Each listener passes its own type code and the assignment id to FilesHome. It replaces
		// the content frame and adds the transaction to the back stack, so Back returns to this
		// screen.
		viewPhoto.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Bundle args = new Bundle();
		    	Fragment fragment = new FilesHome();

		    	args.putString("filetype","1");
		    	args.putString("assignment",assignmentId);
		    	fragment.setArguments(args);
		    	FragmentManager fragmentManager = getFragmentManager();
		    	fragmentManager.beginTransaction()
		    	.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		    }});
		
		viewAudio.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Bundle args = new Bundle();
		    	Fragment fragment = new FilesHome();

		    	args.putString("filetype","2");
		    	args.putString("assignment",assignmentId);
		    	fragment.setArguments(args);
		    	FragmentManager fragmentManager = getFragmentManager();
		    	fragmentManager.beginTransaction()
		    	.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		    }});
		
		viewVideo.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	Bundle args = new Bundle();
		    	Fragment fragment = new FilesHome();

		    	args.putString("filetype","3");
		    	args.putString("assignment",assignmentId);
		    	fragment.setArguments(args);
		    	FragmentManager fragmentManager = getFragmentManager();
		    	fragmentManager.beginTransaction()
		    	.replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		    }});
		
		ImageButton deleteAssignment = (ImageButton)getActivity().findViewById(R.id.deleteAssignment);
		deleteAssignment.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {
		    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		    	alertDialog.setTitle("Confirm Deleting Assignment");
		    	alertDialog.setMessage("Are you sure you want proceed deleting?");
		    	alertDialog.setIcon(R.drawable.content_discard_b);
		    	alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog,int which) {
		    		// A new helper opens its own connection. deleteAssignment matches the row on
		    		// its id column.
		    		Assignments_DB delHandle = new Assignments_DB(getActivity());
		    		delHandle.getAssignment(assignmentId);
		    		delHandle.deleteAssignment(assignmentId);
		    		
		    		Toast.makeText(getActivity(), "Assignment Deleted!",Toast.LENGTH_LONG).show();
		    		// Popping the back stack leaves this screen, which no longer has a row to
		    		// show.
		    		getActivity().getFragmentManager().popBackStack();
		    	}
		    	});
		    	alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog,int which) {
		    	// NO only closes the dialog and leaves the row in place.
		    	dialog.cancel();
		    	}
		    	});
		    	alertDialog.show();
		    }});
		
		// A missing name or description is replaced by placeholder text instead of leaving the
		// view empty.
		if(name==null){name="No Name";}
		assignment.setText(name);
		
		if(desc==null){desc="No Description";}
		description.setText(desc);
		
		if(time==null){time="Unknown";}else{
			// The stored value is in seconds. For example, "1400000000" becomes 1400000000000 ms.
			// A non-numeric value makes Long.valueOf throw NumberFormatException. The result is
			// formatted in the device's default time zone and locale.
			long dv = Long.valueOf(time)*1000;// its need to be in milisecond
			Date df = new Date(dv);
			// hh is the 1–12 hour of the am/pm marker, and the backtick is a literal character between month and year.
			time = new SimpleDateFormat("dd MMM`yy hh:mm a").format(df);
		}
		timestamp.setText(time);
	}
}
