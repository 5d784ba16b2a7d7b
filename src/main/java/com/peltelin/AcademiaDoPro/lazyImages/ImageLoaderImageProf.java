package com.peltelin.AcademiaDoPro.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a staff member's photo into an ImageView off the UI thread, keeping the photos already
 * loaded in memory. Also holds the download-and-decode path the other loaders of this package use.
 */
public class ImageLoaderImageProf {

    /** What a loader does with a loaded image, on the UI thread. */
    interface OnLoaded {
        void loaded(Bitmap bitmap);
    }

    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /** The last url asked for each view; only that one is shown. */
    private final Map<ImageView, String> requests = new WeakHashMap<>();

    private final Handler handler;

    public ImageLoaderImageProf(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /** Forgets the photos loaded so far, so they are fetched again. */
    public void clearCache() {
        cache.clear();
    }

    /** On failure the view keeps the image it has. */
    public void DisplayImage(final String url, final ImageView imageView) {
        requests.put(imageView, url);
        Bitmap cached = cache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        load(handler, url, 300, bitmap -> {
            cache.put(url, bitmap);
            if (url.equals(requests.get(imageView))) {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Downloads and decodes the image at url on a background thread, scaled so that no side is
     * over maxSide, and hands it to onLoaded through handler. A failure is only logged.
     */
    static void load(final Handler handler, final String url, final int maxSide, final OnLoaded onLoaded) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
                int side = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (side > maxSide) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / side, bitmap.getHeight() * maxSide / side, true);
                }
            } catch (Exception e) {
                bitmap = null;
            }
            if (bitmap == null) {
                Log.w("ImageLoader", "Imagem não carregada: " + url);
                return;
            }
            final Bitmap loaded = bitmap;
            handler.post(() -> onLoaded.loaded(loaded));
        });
    }
}
