/*
 * Loads images by URL for group-class items or for a single ImageView, checking an in-memory
 * cache, then a file cache, then the network. DisplayImage records the latest URL for each image
 * name in imageViews. It then either applies a cached bitmap at once or queues a PhotosLoader on a
 * five-thread pool. The loader fetches through getBitmap, stores the result in memoryCache and
 * posts a BitmapDisplayer to the handler, which sets the bitmap on every matching item or on the
 * view. imageViewReused runs before the download, after it and again on display, so a request
 * superseded before one of those checks is dropped.
 */
package com.belvidex.village.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.belvidex.village.R;
import com.belvidex.village.onlinereservations.VirtualGymListClassesActivity.ClassesItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoaderImageGroupClass {
    
    MemoryCache memoryCache;
    FileCache fileCache;
   
    
    /**
     * Maps each image name to the URL most recently requested for it, and tasks compare against it
     * to detect stale requests. Keys are held weakly, so an entry can vanish once nothing else
     * references the name string, and a task then treats its request as stale.
     */
    private Map<String, String> imageViews = Collections.synchronizedMap(new WeakHashMap<String, String>());
    ExecutorService executorService;
    
    
    Handler handler;//handler to display images in UI thread
	
	 final int stub_id = android.R.color.transparent;
    
    public ImageLoaderImageGroupClass(Context context){
    	
    	memoryCache = new MemoryCache();
    	// new Handler() binds to the calling thread's Looper, so the loader must be constructed on
    	// the UI thread for BitmapDisplayer to run there.
    	handler=new Handler();
        fileCache = new FileCache(context);
        
        
        // At most five downloads run at once; further tasks wait in the pool's queue.
        executorService=Executors.newFixedThreadPool(5);
        
       
    }
    
    
    
    
    /**
     * On a cache hit, every ClassesItem in every day whose nome_imagem equals nomeImagem gets the
     * bitmap right away, on the calling thread. On a miss, a task is queued and the same items are
     * updated later from the handler. The name is registered first so that the task's staleness
     * checks see this URL.
     */
    public void DisplayImage(String url, LinkedHashMap<String, ArrayList<ClassesItem>> listOfGroupDays, String nomeImagem){
    			
        imageViews.put(nomeImagem, url);
        
        Bitmap bitmap=memoryCache.get(url);
        
        
        if(bitmap!=null){
        	
        	for(Map.Entry<String, ArrayList<ClassesItem>> dayToDraw : listOfGroupDays.entrySet()){
        			
	          	List<ClassesItem> items= dayToDraw.getValue();
	        		 
	        		for(ClassesItem item : items){
	        			
	        			if(item.nome_imagem.equals(nomeImagem)){
	        				
	        				item.setImagem(bitmap);
	        			}
	        			
	        		}
	         }
        	
        }else
        {
            queuePhoto(url, nomeImagem, listOfGroupDays);
            
        }
    }
    
    /**
     * Same flow for a single ImageView; on a miss the task carries a null day map, which makes
     * BitmapDisplayer fall back to the view.
     */
    public void DisplayImage(String url, String nomeImagem, ImageView imageView){
       
    	 imageViews.put(nomeImagem, url);
         
         Bitmap bitmap=memoryCache.get(url);
         
         if(bitmap!=null){
            imageView.setImageBitmap(bitmap);
         }else
         {
             queuePhoto(url, nomeImagem, imageView);
            
         }
         
    }
        
    
        
    
    private void queuePhoto(String url, String nomeImagem, LinkedHashMap<String, ArrayList<ClassesItem>> listOfGroupDays)
    {
        
        PhotoToLoad p=new PhotoToLoad(url, nomeImagem, listOfGroupDays);
        executorService.submit(new PhotosLoader(p));
    }
    
   
    private void queuePhoto(String url, String nomeImagem, ImageView imageView)
    {
        
        PhotoToLoad p=new PhotoToLoad(url, nomeImagem, null, imageView);
        executorService.submit(new PhotosLoader(p));
    }
    
    
    /**
     * Tries the cached file first; decodeFile returns null for a missing file, which sends control
     * to the download. The response body is written into the cache file and decoded from there, so
     * a later call finds it on disk. Any Throwable yields null, and an OutOfMemoryError also
     * empties the memory cache to free space.
     */
    private Bitmap getBitmap(String url) 
    {
        File f=fileCache.getFile(url);
        
        //from file cache
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;
        
        //from web
        try {
            Bitmap bitmap=null;
            URL imageUrl = new URL(url);
            
            
         // download the image into the cache file
     	InputStream is=null;
         OutputStream os=null;
         
         // get input stream
         
         HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
         
			// Connect and read each time out after 30 seconds; a timeout is caught below and
			// yields null.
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
        
        bitmap=decodeFile(f);
        
         		                      
            return bitmap;
        } catch (Throwable ex){
           ex.printStackTrace();
           if(ex instanceof OutOfMemoryError)
               memoryCache.clear();
           return null;
        }
    }
    
    
    
    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels; the file is opened
            // again for the second pass because the first stream has been consumed.
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            // Halves both dimensions while each half stays at least 70, doubling scale each time.
            // For example, 600x400 becomes 300x200 (scale 2), then 150x100 (scale 4), and 75x50
            // would fail the check, so scale 4 decodes about 150x100. If the bounds could not be
            // read, the sizes are negative and scale stays 1.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        }catch(IOException ioException){
        	ioException.printStackTrace();
        }
        // A missing file or a read error ends here as null, which getBitmap takes as not cached.
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public String nomeImage;
        /**
         * valor is the day-to-items map for list requests and null for single-view requests;
         * imageView is set only by the four-argument constructor.
         */
        public LinkedHashMap<String, ArrayList<ClassesItem>> valor;
        public ImageView imageView;
        
         public PhotoToLoad(String u, String nomeImagem, LinkedHashMap<String, ArrayList<ClassesItem>> listOfGroupDays){
            url=u; 
            nomeImage=nomeImagem;
            valor=listOfGroupDays;
            
        }
         
         public PhotoToLoad(String u, String nomeImagem, LinkedHashMap<String, ArrayList<ClassesItem>> listOfGroupDays, ImageView imageView){
             url=u; 
             nomeImage=nomeImagem;
             valor=listOfGroupDays;
             this.imageView = imageView;
             
         }
        
    }
    
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
            
        }
        
        @Override
        public void run() {
            
        	try{
            // Skips the download if a newer URL was requested for this name while the task waited
            // in the queue.
            if(imageViewReused(photoToLoad))
                return;
            
            Bitmap bmp=getBitmap(photoToLoad.url);
            
            memoryCache.put(photoToLoad.url, bmp);
            
            // Checked again because the download can take up to the timeouts, and the name may be
            // requested again meanwhile.
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
            
            
            // Display is handed to the handler's thread because views must be changed on the UI
            // thread.
            handler.post(bd);
        	}catch(Throwable th){
        		th.printStackTrace();
        	}
        }
    }
    
    /**
     * Returns true when the name has no entry or maps to another URL. For example, after requests
     * for urlA and then urlB under one name, the urlA task sees urlB and stops.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        
    	String tag=imageViews.get(photoToLoad.nomeImage);
        
        if(tag==null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        @Override
        public void run()
        {
        	
           // A final check on the UI thread, since a new request may have arrived while this
           // runnable waited to run.
           if(imageViewReused(photoToLoad))
                return; 
            
            if(bitmap!=null){
            	// A day map takes precedence over imageView; each queuePhoto overload sets only
            	// one of them.
            	if(photoToLoad.valor!=null)
            	 {
                 	
                 		for( Map.Entry<String, ArrayList<ClassesItem>> dayToDraw : photoToLoad.valor.entrySet()){
                			
                 			List<ClassesItem> items= dayToDraw.getValue();
                    		 
                    		for(ClassesItem item : items){
                    			
                    			if(item.nome_imagem.equals(photoToLoad.nomeImage)){
                    				
                    				item.setImagem(bitmap);           			
                    		    }           			
                    		}
                		 }
                 }
            	else if(photoToLoad.imageView!=null){
            		photoToLoad.imageView.setImageBitmap(bitmap);
            	}
          	
            }
            else{
            	
            	// On failure, list items are cleared with null, while a single view shows the
            	// no_group_classes_images drawable.
            	if(photoToLoad.valor!=null)
            	 {
                	
                		for( Map.Entry<String, ArrayList<ClassesItem>> dayToDraw : photoToLoad.valor.entrySet()){
               			
                			List<ClassesItem> items= dayToDraw.getValue();
                   		 
                   		for(ClassesItem item : items){
                   			
                   			if(item.nome_imagem.equals(photoToLoad.nomeImage)){
                   				
                   				item.setImagem(null);           			
                   		    }           			
                   		}
               		 }
                }
           	else if(photoToLoad.imageView!=null){
        		photoToLoad.imageView.setImageResource(R.drawable.no_group_classes_images);
        	}
            	
            }
    		
    		
        }
        
        
        
    }
    
    /**
     * Clears both caches; pending tasks are not cancelled and will fill them again as they finish.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

}
