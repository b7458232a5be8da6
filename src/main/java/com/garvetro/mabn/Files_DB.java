/*
 * Stores one row per captured media file in a single SQLite table and converts rows to and from
 * AssignmentFiles objects, whose string keys match the column names. The write methods take values
 * out of an AssignmentFiles with getKey. The read methods build new AssignmentFiles with setKey,
 * except getRecord, which fills one from a JSONObject. Each method opens the database through the
 * helper, runs one statement and closes it again, so no connection is held between calls. The
 * constructor runs a count query at once, which opens the database and makes the helper create the
 * table on first use.
 */
package com.garvetro.mabn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Files_DB extends SQLiteOpenHelper {
	 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "mediaReporter";
 
    // Files table name
    private static final String TABLE_NAME = "assignment_files";
    
    // Column names
    private static final String KEY_ASSIGNMENT = "assignment";
    
    /**
     * The getKey calls in addRecord and updateRecord use literal strings equal to these values,
     * not the constants, so renaming a constant does not change which key they read.
     */
    private static final String KEY_FILE_TYPE = "filetype";
  
     private static final String KEY_FILE_NAME = "filename";
     
     private static final String KEY_TIMESTAMP = "timestamp";
     
     private static final String KEY_USER = "username";
     
     /**
      * Integer primary key, so SQLite assigns it on insert; addRecord never sets it, and every
      * by-id lookup, update and delete binds it as a string.
      */
     private static final String KEY_ID = "id";     
     
     private static final String KEY_LOCATION = "location";
     
     /**
      * Not declared UNIQUE in the table; addRecord fills it by joining username and timestamp, and
      * updateRecord leaves it unchanged.
      */
     private static final String KEY_UNIQUE_ID = "uniqueid";     
     
     /**
      * LazyAdapter shows its sync-done icon only for a row map whose "syncstatus" value is the
      * string "1".
      */
     private static final String KEY_SYNC_STATUS = "syncstatus";   
     
     private static final String KEY_SYNC_PERMISSION = "sync";
     
     
	    
    
    public Files_DB(Context context){
        super(context,DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here through the count query makes the helper run onCreate on a
        // fresh install before any other method is called; the count itself is discarded.
        getRecordsCount();
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
        // Column order here is id, uniqueid, assignment, filetype, filename, location, syncstatus,
        // sync, timestamp, username. getAllRecords reads by these positions because it selects *,
        // while the other queries name their columns in a different order.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME +"("
       		 + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UNIQUE_ID + " TEXT,"+ KEY_ASSIGNMENT + " TEXT,"
       		 + KEY_FILE_TYPE + " TEXT," + KEY_FILE_NAME + " TEXT," 
                + KEY_LOCATION + " TEXT ," + KEY_SYNC_STATUS + " TEXT ," + KEY_SYNC_PERMISSION + " TEXT ,"+KEY_TIMESTAMP + " TEXT"
                +"," + KEY_USER + " TEXT"+")";
        db.execSQL(CREATE_TABLE);
    }

	/**
	 * Any version change drops the table, so stored file records are not migrated; onCreate then
	 * rebuilds it empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
 
        // Create tables again
        onCreate(db);
		
	}
	
	 // Adding new file record
    void addRecord(AssignmentFiles rowValues) {
        // Nothing is read back: insert returns the new row id, or -1 on failure, and that value is
        // dropped, so the caller cannot tell whether the row was written.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_ASSIGNMENT, rowValues.getKey("assignment")); // Assignment Name
        values.put(KEY_FILE_NAME, rowValues.getKey("filename")); // FileName
        values.put(KEY_FILE_TYPE, rowValues.getKey("filetype")); // FileType
        values.put(KEY_LOCATION, rowValues.getKey("location")); // Location
        values.put(KEY_SYNC_STATUS,rowValues.getKey("syncstatus"));
        values.put(KEY_SYNC_PERMISSION,rowValues.getKey("sync"));
        values.put(KEY_TIMESTAMP, rowValues.getKey("timestamp")); // Timestamp
        values.put(KEY_USER, rowValues.getKey("username")); // User
        
        // Plain concatenation with no separator, e.g. username "u1" and timestamp "42" give
        // "u142"; a null part becomes the text "null".
        String uniqueid = rowValues.getKey("username")+rowValues.getKey("timestamp");
        
        values.put(KEY_UNIQUE_ID, uniqueid); // UniqueID
 
        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        // Closing here means the next call reopens the database through the helper.
        db.close(); // Closing database connection
    }
 
    // Getting single file record by id
    AssignmentFiles getRecord(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
 
         // Columns are projected in the order read by index below, which differs from the table
         // order that getAllRecords relies on.
         Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID,
                 KEY_ASSIGNMENT,KEY_FILE_TYPE, KEY_FILE_NAME, KEY_LOCATION, KEY_SYNC_STATUS,KEY_SYNC_PERMISSION,
                 KEY_TIMESTAMP ,KEY_USER, KEY_UNIQUE_ID }, KEY_ID + "=?",
                 new String[] { id }, null, null, null, null);
       // When no row has that id, the JSON object stays empty and the AssignmentFiles is still
       // built from it, so callers get an object rather than null.
       boolean found = cursor.moveToFirst();
       JSONObject returnObj = new JSONObject();
             try {
            	if (found) {
				// The JSON keys are the column names, the same keys the other readers pass to
				// setKey.
				returnObj.put("id", cursor.getString(0));
				returnObj.put("assignment", cursor.getString(1));
				returnObj.put("filetype", cursor.getString(2));
		        returnObj.put("filename", cursor.getString(3));
		        returnObj.put("location", cursor.getString(4));
		        returnObj.put("syncstatus", cursor.getString(5));
		        returnObj.put("sync", cursor.getString(6));
		        returnObj.put("timestamp", cursor.getString(7));
		        returnObj.put("username", cursor.getString(8));
		        returnObj.put("uniqueid", cursor.getString(9));
            	}
			} catch (JSONException e) {
				// A JSONException is only printed; fields put before it stay in the object.
				e.printStackTrace();
			}
        
         AssignmentFiles rowResponse = new AssignmentFiles(returnObj);
 
        cursor.close();
        db.close();
		return rowResponse;
    }
    
    
    
 // Getting all rows matching the where clause
    public List<AssignmentFiles> searchRecord(String whereClause, String[] matchArray) 
    {    
     	// whereClause is a selection with ? placeholders filled from matchArray in order, and a
     	// null whereClause selects every row. The list is empty, never null, when nothing matches.
     	SQLiteDatabase db = this.getReadableDatabase();
     	
       	List<AssignmentFiles> assignmentFilesList = new ArrayList<AssignmentFiles>();
     	
        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID,
                KEY_ASSIGNMENT,KEY_FILE_TYPE, KEY_FILE_NAME, KEY_LOCATION, KEY_SYNC_STATUS,KEY_SYNC_PERMISSION,
                KEY_TIMESTAMP, KEY_USER, KEY_UNIQUE_ID }, whereClause,
                matchArray, null, null, null, null);
        
        // moveToFirst is false on an empty cursor, so the do-while body runs only when at least
        // one row exists.
        if (cursor.moveToFirst() ) {
        	do{
        		AssignmentFiles responseSet = new AssignmentFiles();
        		responseSet.setKey(KEY_ID, cursor.getString(0));
        		responseSet.setKey(KEY_ASSIGNMENT, cursor.getString(1));
        		responseSet.setKey(KEY_FILE_TYPE, cursor.getString(2));
        		responseSet.setKey(KEY_FILE_NAME, cursor.getString(3));
        		responseSet.setKey(KEY_LOCATION, cursor.getString(4));
        		responseSet.setKey(KEY_SYNC_STATUS, cursor.getString(5));
        		responseSet.setKey(KEY_SYNC_PERMISSION, cursor.getString(6));
        	    responseSet.setKey(KEY_TIMESTAMP, cursor.getString(7));
        	    responseSet.setKey(KEY_USER, cursor.getString(8));
        	    responseSet.setKey(KEY_UNIQUE_ID, cursor.getString(9));
        	    assignmentFilesList.add(responseSet);
            } while (cursor.moveToNext());
        } 
        cursor.close();
        db.close();
		return assignmentFilesList;
    }
    
    
    // Getting the first row matching the where clause
    public AssignmentFiles getRow(String whereClause, String[] matchArray) 
    {    
     	// Same query as searchRecord, but only the first matching row is read. With no match the
     	// result is a fresh AssignmentFiles with no keys set, not null. With no ORDER BY, SQLite
     	// decides which row comes first.
     	SQLiteDatabase db = this.getReadableDatabase();
     	
     	AssignmentFiles responseSet = new AssignmentFiles();
     	
        Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID,
                KEY_ASSIGNMENT,KEY_FILE_TYPE, KEY_FILE_NAME, KEY_LOCATION, KEY_SYNC_STATUS,KEY_SYNC_PERMISSION,
                KEY_TIMESTAMP, KEY_USER, KEY_UNIQUE_ID }, whereClause,
                matchArray, null, null, null, null);
        
        
        if (cursor.moveToFirst() ) {
        		responseSet.setKey(KEY_ID, cursor.getString(0));
        		responseSet.setKey(KEY_ASSIGNMENT, cursor.getString(1));
        		responseSet.setKey(KEY_FILE_TYPE, cursor.getString(2));
        		responseSet.setKey(KEY_FILE_NAME, cursor.getString(3));
        		responseSet.setKey(KEY_LOCATION, cursor.getString(4));
        		responseSet.setKey(KEY_SYNC_STATUS, cursor.getString(5));
        		responseSet.setKey(KEY_SYNC_PERMISSION, cursor.getString(6));
        	    responseSet.setKey(KEY_TIMESTAMP, cursor.getString(7));
        	    responseSet.setKey(KEY_USER, cursor.getString(8));
        	    responseSet.setKey(KEY_UNIQUE_ID, cursor.getString(9));
        } 
        cursor.close();
        
        db.close();
		return responseSet;
    }
    
    public List<AssignmentFiles> getAllRecords() {
        List<AssignmentFiles> records = new ArrayList<AssignmentFiles>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
 
        // Because the query is SELECT *, the indexes below follow the CREATE TABLE column order,
        // not the projection order used by the other readers.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list (columns in table order)
        if (cursor.moveToFirst()) {
            do {
            	AssignmentFiles singleRecord = new AssignmentFiles();
            	// Index 1 is uniqueid here, while in searchRecord and getRow index 1 is
            	// assignment.
            	singleRecord.setKey(KEY_ID, cursor.getString(0));
            	singleRecord.setKey(KEY_UNIQUE_ID, cursor.getString(1));
            	singleRecord.setKey(KEY_ASSIGNMENT, cursor.getString(2));
            	singleRecord.setKey(KEY_FILE_TYPE, cursor.getString(3));
            	singleRecord.setKey(KEY_FILE_NAME, cursor.getString(4));
            	singleRecord.setKey(KEY_LOCATION, cursor.getString(5));
            	singleRecord.setKey(KEY_SYNC_STATUS, cursor.getString(6));
            	singleRecord.setKey(KEY_SYNC_PERMISSION, cursor.getString(7));
            	singleRecord.setKey(KEY_TIMESTAMP, cursor.getString(8));
            	singleRecord.setKey(KEY_USER, cursor.getString(9));
 
                // Adding record to list
                records.add(singleRecord);
            } while (cursor.moveToNext());
        }
 
        // return record list
        cursor.close();
        db.close();
		return records;
    }
 
    // Updating single file record
    public int updateRecord(AssignmentFiles assignment) {
        // Writes every column except id and uniqueid, so the unique id keeps the value built at
        // insert time even if username or timestamp change. Returns the number of rows updated: 1
        // for an existing id, 0 when no row has it.
        SQLiteDatabase db = this.getWritableDatabase();
        
        
        ContentValues values = new ContentValues();
        values.put(KEY_ASSIGNMENT, assignment.getKey("assignment")); // Assignment Name
        values.put(KEY_FILE_TYPE, assignment.getKey("filetype")); // FileType
        values.put(KEY_FILE_NAME, assignment.getKey("filename")); // FileName
        values.put(KEY_LOCATION, assignment.getKey("location"));  // Location
        values.put(KEY_USER, assignment.getKey("username"));
        values.put(KEY_TIMESTAMP, assignment.getKey("timestamp"));
        values.put(KEY_SYNC_STATUS, assignment.getKey("syncstatus"));
        values.put(KEY_SYNC_PERMISSION, assignment.getKey("sync"));
 
        // updating row
        int returnSize = db.update(TABLE_NAME, values, KEY_ID + " = ?",
                new String[] { assignment.getKey("id")});
        db.close();
        return returnSize;
        
    }
 
    // Deleting single file record by id
    public void deleteRecord(String id) {
        // Deleting an id that does not exist raises no error; the row count that delete returns is
        // dropped.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, KEY_ID + " = ?",
                new String[] { id });
        db.close();
    }
    
    // Deleting records where the given column matches the value
    public void deleteRecordBySearch(String searchIndex, String searchTerms) {
        // searchIndex is placed into the clause as a column name, while searchTerms is bound as
        // the single ? argument; for example ("assignment", "A") removes every row whose
        // assignment is A.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME,searchIndex + " = ?",
                new String[] { searchTerms });
        db.close();
    }
    

    // Getting records count
    public int getRecordsCount() {
        // The count is the cursor's row count, so every id is fetched rather than counted in SQL;
        // an empty table gives 0.
        String countQuery = "SELECT  id as _id FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();        
        Cursor cursor = db.rawQuery(countQuery, null);
        int counter = cursor.getCount();
        cursor.close();
        db.close();
		return counter;
    }
    // Getting count of records matching the where clause
    public int getRecordsCount(String whereIndex, String[] whereValue) {
        SQLiteDatabase db = this.getReadableDatabase();
        
        // Only id is projected because only the number of rows matters; whereIndex and whereValue
        // work as in searchRecord, so a null whereIndex counts all rows.
        Cursor cursor = db.query(TABLE_NAME, new String[] { "id"}, whereIndex, whereValue,null, null, null, null);
        int counter = cursor.getCount();
        cursor.close();
        db.close();
		return counter;
    }

}
