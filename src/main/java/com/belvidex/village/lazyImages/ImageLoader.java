package com.belvidex.village.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import com.belvidex.village.library.SubPlanoTreino;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads exercise images off the UI thread, checking the memory cache, then the file cache, then
 * the network. Each bitmap is handed to its exercise with setImageExercise, which tells the
 * exercise's observers; the first exercise's image is also shown on the button.
 */
public class ImageLoader {

    MemoryCache memoryCache;
    FileCache fileCache;

    /**
     * The exercise whose image goes on the button.
     */
    SubPlanoTreino firstExercise;

    /**
     * Maps an exercise to the URL most recently requested for it; tasks whose URL no longer
     * matches are dropped.
     */
    private Map<SubPlanoTreino, String> exercises = Collections.synchronizedMap(new WeakHashMap<SubPlanoTreino, String>());
    ExecutorService executorService;

    Handler handler;//handler to display images in UI thread

    public ImageLoader(Context context, SubPlanoTreino firstExercise){

        memoryCache = new MemoryCache();
        handler=new Handler(Looper.getMainLooper());
        fileCache = new FileCache(context);
        this.firstExercise = firstExercise;

        // At most five downloads run at once; further tasks wait in the executor queue.
        executorService=Executors.newFixedThreadPool(5);
    }

    public void DisplayImage(String url, SubPlanoTreino exercise, ImageButton button){

        exercises.put(exercise, url);

        Bitmap bitmap=memoryCache.get(url);

        if(bitmap!=null){
            setImage(exercise, button, bitmap);
        }else
        {
            queuePhoto(url, exercise, button);
        }
    }

    private void setImage(SubPlanoTreino exercise, ImageButton button, Bitmap bitmap){

        exercise.setImageExercise(bitmap);
        if(exercise == firstExercise && button != null)
            button.setImageBitmap(bitmap);
    }

    private void queuePhoto(String url, SubPlanoTreino exercise, ImageButton button)
    {
        PhotoToLoad p=new PhotoToLoad(url, exercise, button);
        executorService.submit(new PhotosLoader(p));
    }

    /**
     * Returns null when both the file cache and the download fail. An OutOfMemoryError also
     * empties the memory cache so later decodes have room.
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

            HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            is = conn.getInputStream();

            os = new FileOutputStream(f);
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
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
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
        return null;
    }

    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public SubPlanoTreino exercise;
        public ImageButton button;

        public PhotoToLoad(String u, SubPlanoTreino exercise, ImageButton button){
            url=u;
            this.exercise=exercise;
            this.button=button;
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
                if(exerciseReused(photoToLoad))
                    return;

                Bitmap bmp=getBitmap(photoToLoad.url);
                memoryCache.put(photoToLoad.url, bmp);

                if(exerciseReused(photoToLoad))
                    return;

                // The exercise and the button are only touched on the UI thread.
                handler.post(new BitmapDisplayer(bmp, photoToLoad));
            }catch(Throwable th){
                th.printStackTrace();
            }
        }
    }

    /**
     * True when the exercise no longer maps to this task's URL, including when the mapping is
     * gone.
     */
    boolean exerciseReused(PhotoToLoad photoToLoad){
        String tag=exercises.get(photoToLoad.exercise);
        return tag==null || !tag.equals(photoToLoad.url);
    }

    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}

        /**
         * A failed load hands the exercise a null image and leaves the button as it is.
         */
        @Override
        public void run()
        {
            if(exerciseReused(photoToLoad))
                return;

            if(bitmap!=null)
                setImage(photoToLoad.exercise, photoToLoad.button, bitmap);
            else
                photoToLoad.exercise.setImageExercise(null);
        }
    }
}
