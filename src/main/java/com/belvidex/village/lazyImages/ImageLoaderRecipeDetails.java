package com.belvidex.village.lazyImages;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image into the file cache in the background, then hands the cache File to the
 * callback on the UI thread.
 */
public class ImageLoaderRecipeDetails extends AsyncTask<Void, Void, Void>{
   
	
    MemoryCache memoryCache;
    FileCache fileCache;
    
    File file = null;
    
    String url;
    
    public interface AsyncImageDisplay {
    	public void displayImage(File f);
    }
    	
    	AsyncImageDisplay asyncImageDisplay;
    
    public ImageLoaderRecipeDetails(Context context, AsyncImageDisplay asyncImageDisplay, String url){
    	
    	memoryCache = new MemoryCache();
        fileCache = new FileCache(context);
        this.asyncImageDisplay = asyncImageDisplay;
        this.url = url;
        
    }
    
   
        
    /**
     * Errors are printed and swallowed; the file may be missing afterwards.
     */
    private void getBitmap(String url) 
    {
        File f=fileCache.getFile(url);
        file = f;
        
        //from web
        try {
            URL imageUrl = new URL(url);
            
            
         // download the image into the cache file
     	InputStream is=null;
         OutputStream os=null;
         
         // get input stream
         
         HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
         
			// Connect and read each give up after 30 seconds.
			conn.setConnectTimeout(30000);
		    conn.setReadTimeout(30000);
		    conn.setInstanceFollowRedirects(true);
        is = conn.getInputStream();
     	
        // Constructs a new FileOutputStream that writes to file
        // if file not exist then it will create file
        os = new FileOutputStream(f);

        // See Utils class CopyStream method
        // It will simply read from input stream and write to output stream
        Utils.CopyStream(is, os);
        
        os.close();
        
        conn.disconnect();
        
         		                      
        } catch (Throwable ex){
           ex.printStackTrace();
           f.delete();
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           
        }
    }

	@Override
	protected Void doInBackground(Void... params) {
        
		file=fileCache.getFile(url);
		
		// An existing cache file is used as is and no request is made.
		if(file.exists())
			return null;
		else
			getBitmap(url);
		
		return null;
	
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		 // The callback receives the File whether or not the download succeeded, so receivers must
		 // check it.
		 asyncImageDisplay.displayImage(file);
		
	}
    
     
}
