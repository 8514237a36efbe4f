package com.belvidex.village.lazyImages;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images as files in the app's cache folder, one per URL, named by the URL's hash.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "LazyList");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * The file may not exist yet; the loaders write the download into it.
     */
    public File getFile(String url) {
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
