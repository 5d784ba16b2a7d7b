package com.peltelin.AcademiaDoPro.lazyImages;

import android.content.Context;
import android.os.Handler;

import com.peltelin.AcademiaDoPro.library.ClassItem;

/**
 * Loads a group class's image off the UI thread and gives it to its tile's item. The image is kept
 * small, since the tile's click sends it in an Intent extra. On failure the tile keeps its logo.
 */
public class ImageLoaderImageGroupClass {

    private final Handler handler;

    public ImageLoaderImageGroupClass(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void DisplayImage(String url, String name, final ClassItem item) {
        ImageLoaderImageProf.load(handler, url, 200, bitmap -> item.setImagem(bitmap));
    }
}
