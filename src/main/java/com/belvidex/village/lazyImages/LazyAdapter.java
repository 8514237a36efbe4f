/*
 * Builds an image URL for each exercise in a training plan and passes it to ImageLoader together
 * with one shared button. Loading starts from the constructor.
 */
package com.belvidex.village.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.SubPlanoTreino;

public class LazyAdapter {
    
	private SubPlanoTreino firstExercise;
	/**
	 * Static, so each new adapter overwrites the inflater held for all instances.
	 */
	private static LayoutInflater inflater=null;

    public ImageLoader imageLoader; 
    private Activity activity;
    public ImageButton bt_imagemExercicio;
    private ListaPlanoTreino planoTreino;
    
    public LazyAdapter(Activity a, ListaPlanoTreino planoTreino, ImageButton image, SubPlanoTreino firstExercise) {
        
    	this.firstExercise = firstExercise;
    	this.planoTreino = planoTreino;
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext(),this.firstExercise);
        this.bt_imagemExercicio = image;
        // Loading starts inside the constructor, so planoTreino and the button must be ready
        // before construction.
        getImagesOfExercises();
       
    }
    
    
    

    public void getImagesOfExercises(){
    	
    	 int numeroElementos = planoTreino.receberTamanho();
    	 
    	 // Positions 0 to size-1 are read by index, and null entries are skipped.
    	 for(int i = 0; i < numeroElementos; i++ ){
    		 
    		 SubPlanoTreino exercise = planoTreino.receberExercicioPorId(i);
    		 
    		 if(exercise != null){
    			 
    			  	// The folder is picked from the exercise's runtime simple class name, compared
    			  	// ignoring case, and any other name falls back to the alongamentos folder. For
    			  	// example, a CardioFitness with id 12 gives .../cardioFitness/12.png.
    			  	String entry = exercise.getClass().getSimpleName();
    			  	
    			  	String idExercicio = exercise.getIdExercicio();
    			     
        	      String url;
    			  	
    			  	if(entry.equalsIgnoreCase("Musculacao"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/musculacao/"+idExercicio+".png";
    				  else if(entry.equalsIgnoreCase("TreinoFuncional"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/treinoFuncional/"+idExercicio+".png";
    				  else if(entry.equalsIgnoreCase("CardioFitness"))
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/cardioFitness/"+idExercicio+".png";
    				  else 
    					  url = "https://cdn.fitness-media.example/media/images/club/exercises/alongamentos/"+idExercicio+".png";
    			  			            		
    			     // Every exercise is passed with the same bt_imagemExercicio button.
    			     imageLoader.DisplayImage(url, exercise, bt_imagemExercicio);
    		 }
       }
    	
    	
    }

    
}
