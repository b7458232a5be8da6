/*
 * Holds one file record that belongs to an assignment, as plain string fields. The fields are
 * filled either from a JSON object or one at a time through setKey, and read back through getKey.
 * Both paths use the same string keys, so "filetype" maps to file_type, "filename" to file_name
 * and "username" to user. The JSON constructor fills every field except id, which can only be set
 * with setKey.
 */
package com.garvetro.mabn;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignmentFiles {

	/**
	 * All fields start as null and stay null until the JSON constructor or setKey fills them.
	 */
	String file_type,file_name,id,uniqueid,user,assignment,timestamp,location,syncstatus,sync;
	
	/**
     * Constructor
     * */
    public AssignmentFiles(){

    }
    /**
     * Reads the keys in the listed order. If one is missing, getString throws, the trace is
     * printed, and that field and every later one stay null. For example, JSON without "timestamp"
     * leaves timestamp, location, syncstatus, sync, uniqueid and user unset.
     */
    public AssignmentFiles(JSONObject json){
        try {
			this.assignment = json.getString("assignment");
			this.file_type = json.getString("filetype");
	        this.file_name = json.getString("filename");
	        this.timestamp  = json.getString("timestamp");
	        this.location = json.getString("location");
	        this.syncstatus  = json.getString("syncstatus");
	        this.sync  = json.getString("sync");
	        this.uniqueid = json.getString("uniqueid");
	        this.user = json.getString("username");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    }
	
	/**
     * get any filed related to the record
     * */
	public String getKey(String key){
               
        	// Matching uses key.equals, so a null key throws NullPointerException. An unknown key
        	// returns the text "error", while a known but unset field returns null.
        	if (key.equals("id")) {return this.id;}
    		else if (key.equals("assignment")) {return this.assignment;}
    		else if (key.equals("filetype")){return this.file_type;}
    		else if (key.equals("filename")){return this.file_name;}
    		else if (key.equals("timestamp")){return this.timestamp;}
    		else if (key.equals("location")){return this.location;}
    		else if (key.equals("syncstatus")){return this.syncstatus;}
    		else if (key.equals("sync")){return this.sync;}
    		else if (key.equals("username")){return this.user;}
    		else if (key.equals("uniqueid")){return this.uniqueid;}
        	else {return "error";}
		
        
    }
	
	
	/**
     * set any filed related to the record
     * */
    public void setKey(String key,String value){

    	// An unknown key matches no branch and changes nothing. A null key throws
    	// NullPointerException.
    	if (key.equals("id")) {this.id=value;}
		else if (key.equals("assignment")) {this.assignment=value;}
		else if (key.equals("filetype")){this.file_type=value;}
		else if (key.equals("filename")){this.file_name=value;}
		else if (key.equals("timestamp")){this.timestamp=value;}
		else if (key.equals("location")){this.location=value;}
		else if (key.equals("syncstatus")){this.syncstatus=value;}
		else if (key.equals("sync")){this.sync=value;}
		else if (key.equals("username")){this.user=value;}
		else if (key.equals("uniqueid")) {this.uniqueid=value;}
        
    }
}
