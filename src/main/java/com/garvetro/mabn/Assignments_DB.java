/*
 * Stores assignment rows in the "assignments" table of the "mediaReporter" SQLite database and
 * also creates an "assignment_files" table. Records move in and out as Assignments objects through
 * their getKey and setKey strings. Most methods open the database, run one statement, and close
 * the cursor and the database before returning. argumentCursor returns its cursor still open.
 * addRecord acts as an insert-or-update keyed on the uniqueid column.
 */
package com.garvetro.mabn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignments_DB extends SQLiteOpenHelper {
	
	// All Static variables
  		// Database Version
  	    private static final int DATABASE_VERSION = 1;
  	 
  	    // Database Name
  	    private static final String DATABASE_NAME = "mediaReporter";
  	 
  	    // Table names
  	    private static final String TABLE_NAME = "assignments";
  	    /**
  	     * Created and dropped together with the assignments table in onCreate. No other method
  	     * here reads or writes it.
  	     */
  	    private static final String TABLE_NAME2 = "assignment_files";
  	 
  	    // Table column names
  	    private static final String KEY_ID = "id";
  	    /**
  	     * The same column names are used as the getKey and setKey strings of Assignments, except
  	     * that the "sync" column is read through the same "sync" key.
  	     */
  	    private static final String KEY_UNIQUE_ID = "uniqueid";
  	    private static final String KEY_ASSIGNMENT = "assignment";
  	    private static final String KEY_DESCRIPTION = "description";
  	    private static final String KEY_TIMESTAMP = "timestamp";
  	    private static final String KEY_MASTER = "master";
  	    private static final String KEY_SLAVE = "slave";
  	    private static final String KEY_SYNC_STATUS= "syncstatus";
  	    /**
  	     * The column named "sync" stores the sync permission.
  	     */
  	    private static final String KEY_SYNC_PERMISSION= "sync";
  	    
  	    /**
  	     * These columns exist only in the assignment_files table.
  	     */
  	    private static final String KEY_FILE_TYPE = "filetype";
  	    private static final String KEY_FILE_NAME = "filename";
  	    private static final String KEY_LOCATION = "location";
  	    private static final String KEY_USER = "username";
 	 
 	    public Assignments_DB(Context context) {
 	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
 	        // Counting opens the database, so a new file is created and onCreate runs when the
 	        // helper is built, not at the first later query.
 	        this.getAssignmentsCount();
 	    }
 	 
 	    // Creating Tables
 	    @Override
 	    public void onCreate(SQLiteDatabase db) {
 	    			// onUpgrade also calls onCreate, so the drops clear existing tables before
 	    			// they are built again.
 	    			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 	    			
 	                // The sync permission and sync status columns are declared without a type, so
 	                // SQLite gives them no type affinity and keeps values as inserted.
 	                String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "("
 	    			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +KEY_UNIQUE_ID + " TEXT,"+KEY_ASSIGNMENT + " TEXT,"
 	                + KEY_DESCRIPTION + " TEXT,"+ KEY_TIMESTAMP + " TEXT,"+KEY_MASTER + " TEXT ,"+KEY_SLAVE+ " TEXT," + KEY_SYNC_PERMISSION + "," + KEY_SYNC_STATUS +")";
 	                db.execSQL(CREATE_TABLE);
 	                
 	                // Because onCreate drops this table too, an upgrade through onUpgrade also
 	                // wipes all file rows, not just assignments.
 	                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME2);
 	                String CREATE_TABLE2 = "CREATE TABLE " + TABLE_NAME2 + "("
	     	    			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +KEY_UNIQUE_ID + " TEXT,"+KEY_ASSIGNMENT + " TEXT,"+KEY_FILE_TYPE 
	     	    			+" TEXT,"+KEY_FILE_NAME+" TEXT,"+KEY_LOCATION+" TEXT ," +KEY_SYNC_STATUS+" TEXT ," +KEY_SYNC_PERMISSION+" TEXT ," + KEY_TIMESTAMP + " TEXT," + KEY_USER + " TEXT)";
 	                db.execSQL(CREATE_TABLE2);
 	                Log.d("Database", "Db created");
 	    }
 	 
 	    // Upgrading database
 	    @Override
 	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 	        // Drop older table if existed
 	        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 	 
 	        // Create tables again
 	        onCreate(db);
 	    }
 	 
 	    // Adding new Record
 	    void addRecord(Assignments rowValues) {
 	        // The values are used only by the insert branch. The update branch copies the same
 	        // fields into the stored record instead.
 	        ContentValues values = new ContentValues();
 	    	
 	        values.put(KEY_ASSIGNMENT, rowValues.getKey("assignment")); // assignment name
 	        values.put(KEY_DESCRIPTION, rowValues.getKey("description")); // assignment description
 	        values.put(KEY_TIMESTAMP, rowValues.getKey("timestamp")); // timestamp
 	        values.put(KEY_MASTER, rowValues.getKey("master")); // Field Master
 	        values.put(KEY_SLAVE, rowValues.getKey("slave")); // Field Slave
 	        values.put(KEY_SYNC_STATUS, rowValues.getKey("syncstatus")); // sync status
 	        values.put(KEY_SYNC_PERMISSION, rowValues.getKey("sync")); // sync permission
 	        values.put(KEY_UNIQUE_ID, rowValues.getKey("uniqueid")); // unique id
 	        
 	        //check for record existence before insert
 	        if(this.getRecordsCount(KEY_UNIQUE_ID+"=?",new String[]{rowValues.getKey("uniqueid")}) >0){
 	     		// getRow returns the first match. Its id is what updateAssignment uses for the
 	     		// WHERE clause, and its uniqueid is kept.
 	     		Assignments old_assignment = this.getRow(KEY_UNIQUE_ID+"=?",new String[]{rowValues.getKey("uniqueid")});
 	     		old_assignment.setKey("assignment", rowValues.getKey("assignment"));
 	            old_assignment.setKey("description", rowValues.getKey("description")); 
 	            old_assignment.setKey("timestamp", rowValues.getKey("timestamp"));
 	            old_assignment.setKey("master", rowValues.getKey("master")); 
 	            old_assignment.setKey("slave", rowValues.getKey("slave"));
 	            old_assignment.setKey("syncstatus", rowValues.getKey("syncstatus")); 
 	            old_assignment.setKey("sync", rowValues.getKey("sync"));  
 	 			this.updateAssignment(old_assignment);	     		
 	 		}else{
 	 			// Inserting Row
 	 			SQLiteDatabase db = this.getWritableDatabase();
	 	        // Only new uniqueids reach this branch. The id column is filled by AUTOINCREMENT.
	 	        db.insert(TABLE_NAME, null, values);
	 	        db.close(); // Closing database connection
 	 		}
 	 	       	      
 	    }
 	 
 	    /**
 	     * Reading data related to an id
 	     * */
 	    public Assignments getAssignment(String id) {
 	    	SQLiteDatabase db = this.getReadableDatabase();
 	    	 
 	        // Matches on the primary key, so at most one row comes back.
 	        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID,
 	    			KEY_ASSIGNMENT, KEY_DESCRIPTION,KEY_TIMESTAMP,KEY_MASTER,KEY_SLAVE,KEY_SYNC_PERMISSION,KEY_SYNC_STATUS,KEY_UNIQUE_ID }, KEY_ID + "=?",
 	                new String[] { id }, null, null, null, null);
 	        // With no row for the id, the JSON stays empty and every field of the assignment is null.
 	        boolean found = cursor.moveToFirst();
 	 
 	        /* get data from cursor in JSONObject type. This is necessary to pass data to row class*/
 	        JSONObject json = new JSONObject();
 	        try{
 	        	if (found) {
 		        // Indexes follow the projection list above, not the order of columns in the table.
 		        json.put(KEY_ID, cursor.getString(0));
 		        json.put(KEY_ASSIGNMENT, cursor.getString(1));
 		        json.put(KEY_DESCRIPTION, cursor.getString(2));
 		        // org.json's put with a null value removes the key. A NULL column therefore drops
 		        // its key, and the Assignments constructor leaves that field and every later one
 		        // in its read order null. For example, a NULL description also empties timestamp,
 		        // master, slave, sync, syncstatus and uniqueid.
 		        json.put(KEY_TIMESTAMP, cursor.getString(3));
 		        json.put(KEY_MASTER, cursor.getString(4));
 		        json.put(KEY_SLAVE, cursor.getString(5));
 		        json.put(KEY_SYNC_PERMISSION, cursor.getString(6));
 		        json.put(KEY_SYNC_STATUS, cursor.getString(7));
 		        json.put(KEY_UNIQUE_ID, cursor.getString(8));
 	        	}
 	        }catch (JSONException e){
 	            	e.printStackTrace();
 	            }
 	        
 	        // The JSON keys are the column names, which are the same keys the Assignments
 	        // constructor reads.
 	        Assignments assignment = new Assignments(json);
 	 
 	        cursor.close();
 	        db.close();

 	        return assignment;
 	    }

 	    /**
 	     *To get particular row wise data
 	     * @param searchFor selection clause
 	     * @param searchValues selection arguments
 	     * @return data of the first matching record in Assignment object
 	     */
 	    public Assignments getRow(String searchFor, String[] searchValues){
 	        // With no match, the returned object keeps all fields null.
 	        SQLiteDatabase db = this.getReadableDatabase();
 	        Assignments assignment = new Assignments();		
 	        Cursor cursor = db
         			.query(TABLE_NAME, new String[] { KEY_ID, KEY_ASSIGNMENT,
 	                KEY_DESCRIPTION, KEY_TIMESTAMP, KEY_MASTER, KEY_SLAVE, KEY_SYNC_PERMISSION, KEY_SYNC_STATUS,KEY_UNIQUE_ID },searchFor, searchValues,
 			null, null, null, null);
 	        
 	        // Only the first matching row is read. Indexes follow this query's projection, where
 	        // sync comes before syncstatus.
 	        if (cursor.moveToFirst()) {
 	    	
 	        		assignment.setKey("id", cursor.getString(0));
 	        		assignment.setKey("assignment", cursor.getString(1)); 
 	        		assignment.setKey("description", cursor.getString(2));
 	        		assignment.setKey("timestamp", cursor.getString(3));
 	        		assignment.setKey("master", cursor.getString(4));
 	        		assignment.setKey("slave", cursor.getString(5));
 	        		assignment.setKey("sync", cursor.getString(6));
 	        		assignment.setKey("syncstatus", cursor.getString(7));
 	        		assignment.setKey("uniqueid", cursor.getString(8));
 	        }
 	        cursor.close();
 	        db.close();
 	         
 	        // return assignment
 			return assignment;          	       	
 	    }

 	    /**
 	     * Getting all assignments
 	     * */
 	    public List<Assignments> getAllAssignments() {
         	// SELECT * returns columns in table order, which differs from the projection queries
         	// elsewhere in this class.
         	List<Assignments> assignmentsList = new ArrayList<Assignments>();
         	
         	// Select All Query
         	String selectQuery = "SELECT  * FROM " + TABLE_NAME;
         	 
         	SQLiteDatabase db = this.getWritableDatabase();
         	Cursor cursor = db.rawQuery(selectQuery, null);
         	 
         	// looping through all rows and adding to list
         	if (cursor.moveToFirst()) {
     			do {
     	        		Assignments assignment = new Assignments();	 			
     					// Indexes follow the CREATE TABLE order: id, uniqueid, assignment,
     					// description, timestamp, master, slave, sync, syncstatus.
     					assignment.setKey("id", cursor.getString(0));	
     					assignment.setKey("uniqueid", cursor.getString(1)); 
     					assignment.setKey("assignment", cursor.getString(2)); 
     					assignment.setKey("description", cursor.getString(3));
     					assignment.setKey("timestamp", cursor.getString(4));
     					assignment.setKey("master", cursor.getString(5));
     					assignment.setKey("slave", cursor.getString(6));
     					assignment.setKey("sync", cursor.getString(7));	
     					assignment.setKey("syncstatus", cursor.getString(8));	
     					 
     	        			// Adding assignment to list
     	        			assignmentsList.add(assignment);
     		        } while (cursor.moveToNext());
     	        }
         	cursor.close();
         	db.close();
         	 
         	// return assignment list
         	return assignmentsList;
         }

 	    /**
 	     * Getting cursor over id, assignment and description of all records
 	     * */
 	    public Cursor argumentCursor() {
 	        // The id is renamed _id, the column name Android's cursor adapters look for.
 	        String selectQuery = "SELECT  "+KEY_ID+" as _id,"+KEY_ASSIGNMENT+","+KEY_DESCRIPTION+" FROM " + TABLE_NAME;
 	 		SQLiteDatabase db = this.getWritableDatabase();
 	        Cursor cursor = db.rawQuery(selectQuery, null);
 	        // Filling the cursor's window now keeps its rows readable once the database is closed.
 	        cursor.getCount();
 	        db.close();
 	        // The database is already closed, but the caller must still close the returned cursor.
 	        return cursor;
 	    }
 	    
 	    /**
 	     * searchFor is a full selection clause with ? placeholders, filled from searchValues in
 	     * order. A null clause returns every row.
 	     */
 	    public List<Assignments> searchRecord(String searchFor, String[] searchValues){

     		SQLiteDatabase db = this.getReadableDatabase();
     		
     			List<Assignments> assignmentsList = new ArrayList<Assignments>();		
     			Cursor cursor = db
     				.query(TABLE_NAME, new String[] { KEY_ID, KEY_ASSIGNMENT,
     					KEY_DESCRIPTION, KEY_TIMESTAMP, KEY_MASTER,KEY_SLAVE,KEY_SYNC_STATUS,KEY_SYNC_PERMISSION,KEY_UNIQUE_ID },searchFor, searchValues,
     			null, null, null, null);
     	        // In this projection syncstatus comes before sync, so index 6 is syncstatus and
     	        // index 7 is sync, unlike getRow.
     	        if (cursor.moveToFirst()) {
     			do {
     	        		Assignments assignment = new Assignments();			
     					assignment.setKey("id", cursor.getString(0));	

     					assignment.setKey("assignment", cursor.getString(1)); 
     					assignment.setKey("description", cursor.getString(2));
     					assignment.setKey("timestamp", cursor.getString(3));
     					assignment.setKey("master", cursor.getString(4));
     					assignment.setKey("slave", cursor.getString(5));
     					assignment.setKey("syncstatus", cursor.getString(6));
     					assignment.setKey("sync", cursor.getString(7));	
     					assignment.setKey("uniqueid", cursor.getString(8));			
     	        			// Adding assignment to list
     					assignmentsList.add(assignment);
     		        } while (cursor.moveToNext());
     	        }
     	        cursor.close();
     	        db.close();
     	         
     	        // return assignment list
     			return assignmentsList; 

     	}

 	    /**
 	     * Updating a single record
 	     * @param assignment object holding the relevant assignment
 	     * @return number of rows affected
 	     */
 	    public int updateAssignment(Assignments assignment) {
 	    	// Finds the row by its id and writes every field except id and uniqueid. The return
 	    	// value is the number of changed rows, 0 when no row has that id.
 	    	SQLiteDatabase db = this.getWritableDatabase();
 	    	
 	    	ContentValues values = new ContentValues();
 	    	        
 	        values.put(KEY_ASSIGNMENT, assignment.getKey("assignment"));
 	        values.put(KEY_DESCRIPTION, assignment.getKey("description"));
 	        values.put(KEY_TIMESTAMP, assignment.getKey("timestamp"));
 	        values.put(KEY_MASTER, assignment.getKey("master"));
 	        values.put(KEY_SLAVE, assignment.getKey("slave"));
 	        values.put(KEY_SYNC_PERMISSION, assignment.getKey("sync"));
 	        values.put(KEY_SYNC_STATUS, assignment.getKey("syncstatus"));
 	        // updating row
 	        int ret =  db.update(TABLE_NAME, values, KEY_ID + " = ?",
 	            new String[] { assignment.getKey("id") });
 	        db.close();
 	        
 	        return ret;
 	    }

 	    /**
 	     * The parameter holds a row id, matched against the id column.
 	     */
 	    public void deleteAssignment(String assignment) {
 	    	SQLiteDatabase db = this.getWritableDatabase();
 	     
 	    	db.delete(TABLE_NAME, KEY_ID + " = ?",
 	                new String[] { assignment });
	     	db.close(); 
	        
	    }
	    
	    /**
	     * searchFor must be a single column name, because " = ?" is appended to it. For example,
	     * "uniqueid" becomes "uniqueid = ?" bound to searchValue.
	     */
	    public void deleteRecordBySearch(String searchFor, String searchValue){
     		
     		SQLiteDatabase db = this.getWritableDatabase();
     		db.delete(TABLE_NAME,searchFor+" = ?",new String[] { searchValue });
	     	db.close();     	
     	}
 	    
 	    /**
 	     * Get the record count of entire table
 	     * @return integer of count number
 	     */
 	    public int getAssignmentsCount() {
 	        // Counts rows by fetching every id and using the cursor's row count.
 	        String countQuery = "SELECT "+KEY_ID+" as _id FROM " + TABLE_NAME;
 	        SQLiteDatabase db = this.getReadableDatabase();
 	        Cursor cursor = db.rawQuery(countQuery, null);
 	        int count = cursor.getCount();
 	        cursor.close();
 	        db.close();
 	 
 	        // return count
 	        return count;
 	        
 	    }
 	    
 	    /**
 	     * Get the number of records by matching the search value given to a particular column
 	     * @return integer of count number
 	     */
 	    public int getRecordsCount(String searchFor, String[] values){
 	    	
 	    	SQLiteDatabase db = this.getReadableDatabase();    	 
 	    	// searchFor is a complete clause with placeholders, unlike in deleteRecordBySearch.
 	    	// For example, "master=?" with {"ann"} counts that user's rows, and a null clause
 	    	// counts all rows.
 	    	Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID},searchFor,values,null,null,null,null);

	        int count = cursor.getCount();
	        cursor.close();
	        db.close();
	 
	        // return count
	        return count;
 	    }
}
