/*
 * Lists the assignments whose master column equals the logged-in user's name. onCreate reads the
 * user details from SessionManager, so they exist before onActivityCreated calls buildData.
 * buildData loads the matching rows, turns their timestamps into dates and shortens long texts,
 * and putData wraps each row in a map for a SimpleAdapter. Tapping a row reads the id from the
 * row's hidden id view and opens AssignmentHome with it.
 */
package com.garvetro.mabn;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignmentsHome extends ListFragment {
	 	
	/**
	 * Filled in onCreate. Its "username" entry is the value that buildData matches against the
	 * master column.
	 */
	private HashMap<String, String> user;
	private SessionManager session;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 // session manager
        session = new SessionManager(getActivity());
        user = session.getUserDetails();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.drawer_list_item2, container,false);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// created extended object for get related methods
		Assignments_DB assignments_db = new Assignments_DB(getActivity());
		ArrayList<Map<String, String>> listItems = buildData();
		
		// Each key in arrayFields is drawn into the view at the same position in arrayViewIDs. For
		// example, "assignmentId" goes into R.id.assignmentId, which onListItemClick reads back.
		String[] arrayFields = new String[] {"assignment","description","timestamp","assignmentId"};
		int[] arrayViewIDs = new int[] {R.id.assignmentName,R.id.assignmentDescription,R.id.assignmentTime,R.id.assignmentId};
		
		// With no rows, no adapter is set, and the container shows a background image instead of
		// an empty list.
		if(listItems.size()>0){
			SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItems,R.layout.assignment_home, arrayFields,arrayViewIDs);
			setListAdapter(adapter);
		}else{
			RelativeLayout container = (RelativeLayout)getActivity().findViewById(R.id.assignmentHome);
			container.setBackgroundResource(R.drawable.centered_user_bg);
		}
		
		
	}
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The assignment id comes from the row's assignmentId view, which the adapter filled from
        // the "assignmentId" key. It does not come from the position or id parameters.
        TextView assignmentId = (TextView) v.findViewById(R.id.assignmentId);
        
        FragmentManager fragmentManager = getFragmentManager();
        Fragment assignmentHome = new AssignmentHome();
        Bundle args = new Bundle();
        // AssignmentHome reads this "assignmentId" argument in its onCreate.
        args.putString("assignmentId",assignmentId.getText().toString());
        assignmentHome.setArguments(args);
        fragmentManager.beginTransaction()
        .replace(R.id.content_frame, assignmentHome).addToBackStack(null).commit();
    }
	
	/**
     * Method gets data to Arraylist
     */
	 private ArrayList<Map<String, String>> buildData() {
	        ArrayList<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	        
	        // initialize classes
	        Assignments_DB assignments = new Assignments_DB(getActivity());
	        
			// Only rows whose master column equals the logged-in username are listed.
			String searchFor = "master=?";
			String[] searchVal = new String[] {user.get("username")};
			
	        // The table has one row per matching record and four columns. With zero matches it is
	        // empty, so no list items are built and the empty-state background appears.
	        String[][] valList = new String[assignments.getRecordsCount(searchFor, searchVal)][4];
	        int i=0;
	        
	        //if there is any record
	        if (assignments.getAssignmentsCount()>0){
	           // The order of keyList sets the column indexes used below: 0 is id, 1 is
	           // assignment, 2 is description and 3 is timestamp.
	           List<Assignments> assignmentsList = assignments.searchRecord(searchFor, searchVal);
	           String[] keyList = {"id","assignment","description","timestamp"};
	        
	        //loop records and get the data
	           for (Assignments rowData : assignmentsList) {
	        	//get needed data set
	        	for(int n=0; n<keyList.length; n++){
	        		// i counts matching records. Each record fills the next row of valList.
	        		valList[i][n] = rowData.getKey(keyList[n]);
	        	}
	        	 i++;
	           }
	         
	        }//record availability check
	        
	        
	        /*
	         * loop records and generate lists
	         */
	        for(i=0; i<valList.length; i++){
	        	// The stored value is seconds since the epoch. It is multiplied by 1000 for Date
	        	// and formatted in the same pattern as AssignmentHome. A missing value shows
	        	// "Unknown".
	        	String tmstamp = valList[i][3];
				if(tmstamp==null){tmstamp="Unknown";}else{
					long dv = Long.valueOf(tmstamp)*1000;// its need to be in milisecond
					Date df = new Date(dv);
					tmstamp = new SimpleDateFormat("dd MMM`yy hh:mm a").format(df);
				}

	        	// String.valueOf turns a null into the text "null", which is skipped by the length
	        	// check and shown as it is. Text longer than 40 characters keeps its first 35 and
	        	// gets "..." added. For example, 50 characters become 38, while 36 to 40
	        	// characters are kept whole.
	        	String description = String.valueOf(valList[i][2]);
	        	if(!description.equals("null") && description.length()>40){
					description = description.substring(0,35)+"...";
				}

	        	String assignment = String.valueOf(valList[i][1]);
	        	if(!assignment.equals("null") && assignment.length()>40){
					assignment = assignment.substring(0,35)+"...";
				}
	        	// The id is passed on without change, so a tap can hand it to AssignmentHome.
	        	listItems.add(putData(valList[i][0],assignment,description,tmstamp));
	        }

	        return listItems;
	    }
	    
	    /**
	     * Wraps one row's values in a HashMap for the list adapter
	     */
	    private HashMap<String, String> putData(String id,String assignment,
	            String description, String timestamp) {
	        // These keys must match arrayFields in onActivityCreated.
	        HashMap<String, String> item = new HashMap<String, String>();
	        item.put("assignmentId", id);
	        item.put("assignment", assignment);
	        item.put("description", description);
	        item.put("timestamp", timestamp);
	        
	        
	        return item;
	    }
}
