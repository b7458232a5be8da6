/*
 * Holds one assignment row as string fields. Rows are built either from a JSON object, as
 * Assignments_DB.getAssignment does, or field by field with setKey, as the other readers there do.
 * The string keys match the column names, with "sync" holding the sync permission column. getKey
 * reads a field back by the same key.
 */
package com.garvetro.mabn;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignments {
	
	/**
	 * All fields are null until set. getKey returns that null for a known key.
	 */
	String assignment,description,timestamp,id,master,slave,syncstatus,sync,uniqueid;
	
	/**
     * Constructor
     * */
    public Assignments(){

    }
    /**
     * Reads "id" first. An empty JSON object, which getAssignment builds when no row matches,
     * makes that first getString throw and leaves every field null. A key missing further down
     * leaves that field and all later ones null.
     */
    public Assignments(JSONObject json){
        try {
			this.id = json.getString("id");
			this.assignment = json.getString("assignment");
	        this.description = json.getString("description");
	        this.timestamp  = json.getString("timestamp");
	        this.master = json.getString("master");
	        this.slave = json.getString("slave");
	        this.sync  = json.getString("sync");
	        this.syncstatus  = json.getString("syncstatus");
	        this.uniqueid = json.getString("uniqueid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    }
	
	/**
     * get any filed related to the record
     * */
	public String getKey(String key){
               
        	// An unknown key yields the text "error". A null key throws NullPointerException.
        	if (key.equals("id")) {return this.id;}
    		else if (key.equals("assignment")) {return this.assignment;}
    		else if (key.equals("description")){return this.description;}
    		else if (key.equals("timestamp")){return this.timestamp;}
        	else if (key.equals("master")){return this.master;}
        	else if (key.equals("slave")){return this.slave;}
        	else if (key.equals("sync")){return this.sync;}
        	else if (key.equals("syncstatus")){return this.syncstatus;}
        	else if (key.equals("uniqueid")){return this.uniqueid;}
			else {return "error";}
		
        
    }
	/**
     * set any filed related to the record
     * */
    public void setKey(String key,String value){

    	// An unknown key changes nothing. A null key throws.
    	if (key.equals("id")) {this.id=value;}
		else if (key.equals("assignment")) {this.assignment=value;}
		else if (key.equals("description")){this.description=value;}
		else if (key.equals("timestamp")){this.timestamp=value;}
		else if (key.equals("master")){this.master=value;}
		else if (key.equals("slave")){this.slave=value;}
		else if (key.equals("sync")){this.sync=value;}
		else if (key.equals("syncstatus")){this.syncstatus=value;}
		else if (key.equals("uniqueid")) {this.uniqueid=value;}


    }
}
