/*
 * Holds an ImageLoaderImageGroupClass for an activity. Only the three-argument constructor creates
 * the loader, so imageLoader stays null when the one-argument constructor is used.
 */
package com.belvidex.village.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import java.util.List;

public class LazyAdapterSupplementationProducts {
	
	/**
	 * Static and reassigned by every constructor call.
	 */
	private static LayoutInflater inflater=null;

   public ImageLoaderImageGroupClass imageLoader; 
   private Activity activity;

	   
   
   public LazyAdapterSupplementationProducts(Activity a) {
	 
       activity = a;
       inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
   }
   
   public LazyAdapterSupplementationProducts(Activity a, List<String> activities, ImageView thumb_image) {
	   
       activity = a;
       inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
       imageLoader=new ImageLoaderImageGroupClass(activity.getApplicationContext());

  }

}
