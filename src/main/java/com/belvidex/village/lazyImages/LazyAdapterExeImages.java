/*
 * Builds an image URL for each exercise in a training plan and hands it to ImageLoaderExeImages
 * with one shared button. Loading begins as soon as the adapter is constructed.
 */
package com.belvidex.village.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.SubPlanoTreino;

public class LazyAdapterExeImages {
    
	private SubPlanoTreino firstExercise;
	/**
	 * Static, so each new adapter overwrites the inflater held for all instances.
	 */
	private static LayoutInflater inflater=null;

    public ImageLoaderExeImages imageLoader; 
    private Activity activity;
    public ImageButton bt_imagemExercicio;
    private ListaPlanoTreino planoTreino;
    
    public LazyAdapterExeImages(Activity a, ListaPlanoTreino planoTreino, ImageButton image, SubPlanoTreino firstExercise) {
        
    	this.firstExercise = firstExercise;
    	this.planoTreino = planoTreino;
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoaderExeImages(activity.getApplicationContext(),this.firstExercise);
        this.bt_imagemExercicio = image;
        // Loading runs inside the constructor, so planoTreino and the button must be ready before
        // construction.
        getImagesOfExercises();
       
    }
    
    
    

    public void getImagesOfExercises(){
    	
    	 int numeroElementos = planoTreino.receberTamanho();
    	 
    	 String url="";
    	 
    	 // Positions 0 to size-1 are read by index, and null entries are skipped.
    	 for(int i = 0; i < numeroElementos; i++ ){
    		 
    		 SubPlanoTreino exercise = planoTreino.receberExercicioPorId(i);
    		 
    		 if(exercise != null){
    			 
    			  	String entry = exercise.getClass().getSimpleName();
    			  	
    			  	String idExercicio = exercise.getIdExercicio();
    			     
        	      
    			  	// Four runtime simple class names, compared ignoring case, each map to their
    			  	// own folder under the same base path. For example, Musculacao with id 7 gives
    			  	// .../musculacao/7.png.
    			  	if(entry.equalsIgnoreCase("Musculacao"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/musculacao/"+idExercicio+".png";
    				  else if(entry.equalsIgnoreCase("TreinoFuncional"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/treinoFuncional/"+idExercicio+".png";
    				  else if(entry.equalsIgnoreCase("CardioFitness"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/cardioFitness/"+idExercicio+".png";
    				  else if(entry.equalsIgnoreCase("Alongamentos")) {
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/alongamentos/"+idExercicio+".png";
    				  }
    			  			            		
    			     // Every exercise is passed with the same bt_imagemExercicio button.
    			     imageLoader.DisplayImage(url, exercise, bt_imagemExercicio);
    		 }
       }
    	
    	
    }

    
}
