/*
 * Binds a list of string maps, one per media file, to list rows showing each file's name,
 * assignment, timestamp, sync mark and a thumbnail. For photos and videos, getView first looks for
 * a PNG thumbnail in the cache folder on external storage. If none exists, it builds one from the
 * media file and writes it there, so later binds decode the small file instead. Rows reuse
 * recycled views, so the sync icon is set or cleared on each bind. uploadCopy is a separate
 * byte-for-byte file copy.
 */
package com.garvetro.mabn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LazyAdapter extends BaseAdapter {
    
    private Activity activity;
    /**
     * getCount reads this list's size at each call, so changes made to it show after
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, String>> data;
    private LayoutInflater inflater=null;
    
    public LazyAdapter(Activity a, ArrayList<Map<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.
        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row map; callers that need the data must index the list
     * they passed in.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Only a null convertView is inflated; a recycled row keeps the text and images from its
        // last bind until they are overwritten below.
        if(convertView==null)
        	vi = inflater.inflate(R.layout.files_view_layout, null);
        
        // Both typefaces are loaded from assets again on every bind.
        Typeface rcb = Typeface.createFromAsset(activity.getAssets(), "fonts/RobotoCondensed_Bold.ttf");
        Typeface rl = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto_Light.ttf");
       
        
        TextView title = (TextView)vi.findViewById(R.id.fileName); 
        TextView assignment = (TextView)vi.findViewById(R.id.assignmentName); 
        TextView timestamp = (TextView)vi.findViewById(R.id.file_timestamp); 
        ImageView thumb_image=(ImageView)vi.findViewById(R.id.list_image);
        TextView filetypeHidden = (TextView)vi.findViewById(R.id.fileType);
        ImageView sync_status = (ImageView)vi.findViewById(R.id.syncStatus); 
        
        title.setTypeface(rcb); 
        assignment.setTypeface(rl); 
        timestamp.setTypeface(rl); 
        
        
        Map<String, String> fileRow = new HashMap<String, String>();
        try{
        // Everything after this runs inside one try. An exception from a missing key, such as a
        // null syncstatus or filename, is swallowed, and the row is returned with only the fields
        // set so far.
        fileRow = data.get(position);
        title.setText(fileRow.get("filename"));
        assignment.setText(fileRow.get("assignment"));
        timestamp.setText(fileRow.get("timestamp"));
        filetypeHidden.setText(fileRow.get("filetype"));
        
        // Clearing the drawable in the else branch stops a recycled row from showing the previous
        // row's sync mark.
        if(fileRow.get("syncstatus").equals("1"))
        	sync_status.setImageResource(R.drawable.syncdone);
        else
        	sync_status.setImageDrawable(null);
        File cachefile;
        String photoDirectory = "photo";
        // The cache folder is created here as well, since thumbnails are written into it below.
        cachefile = new File(Environment.getExternalStorageDirectory()+"/mediaReporter/"+"cache");
		if(!cachefile.isDirectory()){cachefile.mkdir();} 
        	// A filename of "none" gets the generic media icon and no thumbnail lookup.
        	if(fileRow.get("filename").equals("none")){
        		thumb_image.setImageResource(R.drawable.media_file);
        	}
        	else{
        	if(fileRow.get("filetype").equals("2")){
        		    thumb_image.setImageResource(R.drawable.play_music);
        	}
        	else if(fileRow.get("filetype").equals("3")){
        		
        		 // The play icon is set first, so the row still shows something if thumbnail
        		 // creation fails below.
        		 thumb_image.setImageResource(R.drawable.play_video);
        		
        		
        		Bitmap bmThumbnail;
					String videoDirectory = "video";
					String source = Environment
			                .getExternalStorageDirectory().toString()+"/mediaReporter/"+videoDirectory+"/"+fileRow.get("filename");
					// The cache name drops the text after the last dot and adds .png, e.g.
					// "clip.mp4" becomes "cache/clip.png". A filename with no dot makes substring
					// throw, and the outer catch absorbs it.
					String destination = Environment
			                .getExternalStorageDirectory().toString()+"/mediaReporter/"+"cache"+"/"+fileRow.get("filename").substring(0, fileRow.get("filename").lastIndexOf('.'))+".png";
					
					File checkFile = new File(destination);
					// Use the cached thumbnail if present, otherwise create and cache it
					if(checkFile.isFile()){
								Bitmap thumbnail = BitmapFactory.decodeFile(checkFile.getAbsolutePath());
								thumb_image.setImageBitmap(thumbnail);
								
								}
					else{
						Log.d("LazyAdapter", "Creating Video thumb:"+destination);
							// Builds a micro-size thumbnail from the video. If this returns null,
							// compress throws, and the catch leaves the play icon in place.
							bmThumbnail = ThumbnailUtils.createVideoThumbnail(source, Thumbnails.MICRO_KIND);
							try {
					           try (FileOutputStream vout = new FileOutputStream(destination)) {
					               // PNG is lossless, so the quality value 75 has no effect.
					               bmThumbnail.compress(Bitmap.CompressFormat.PNG, 75, vout);
					           }
					               thumb_image.setImageBitmap(bmThumbnail);
					               
					           } catch (Exception e) {
					               e.printStackTrace();
					           }
					}
        		 
        	}
        	else if(fileRow.get("filetype").equals("1")){
        		
        		
            Bitmap bMap;
    			
    				String source = Environment
                .getExternalStorageDirectory().toString()+"/mediaReporter/"+photoDirectory+"/"+fileRow.get("filename");
    				String destination = Environment
    		                .getExternalStorageDirectory().toString()+"/mediaReporter/"+"cache"+"/"+fileRow.get("filename").substring(0, fileRow.get("filename").lastIndexOf('.'))+".png";
    		
    				File checkFile = new File(destination);
			if(checkFile.isFile()){
						Bitmap thumbnail = BitmapFactory.decodeFile(checkFile.getAbsolutePath());
						thumb_image.setImageBitmap(thumbnail);
						
						}
			else{
    		Log.d("LazyAdapter", "Creating Image thumb:"+destination);
    		bMap = BitmapFactory.decodeFile(source);
    		// The decoded full image is scaled and cropped to 72 by 72 pixels before caching.
    		bMap = ThumbnailUtils.extractThumbnail(bMap, 72, 72);
    		 try {
	           try (FileOutputStream out = new FileOutputStream(destination)) {
	                bMap.compress(Bitmap.CompressFormat.PNG, 75, out);
	           }
	               
	           } catch (Exception e) {
	               e.printStackTrace();
	           }
          
            
             // The new thumbnail is shown even if writing the cache file failed, in which case the
             // next bind builds it again.
             thumb_image.setImageBitmap(bMap);
		}	
			
        	}
        	}
        }catch(Exception e){}
        return vi;
    }

	/**
	 * Copies src to dst in 1024-byte chunks and overwrites an existing dst. read returns -1 at end
	 * of file, which ends the loop. Try-with-resources closes both streams even when a read or
	 * write throws, and that exception then reaches the caller.
	 */
	public void uploadCopy(File src, File dst) throws IOException {
	    try (InputStream in = new FileInputStream(src);
	    		OutputStream out = new FileOutputStream(dst)) {

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    }
	}

	

}
