package com.belvidex.village.lazyImages;

import android.content.Context;

import com.belvidex.village.library.SubPlanoTreino;

/**
 * The loader LazyAdapterExeImages feeds; it loads exercise images just as ImageLoader does.
 */
public class ImageLoaderExeImages extends ImageLoader {

    public ImageLoaderExeImages(Context context, SubPlanoTreino firstExercise) {
        super(context, firstExercise);
    }
}
