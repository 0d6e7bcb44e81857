package org.belrito.iris.images;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache of contact images, keyed by jid.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Map<String, Drawable> images = new HashMap<>();

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Caches an image that is stored at filePath. */
    public synchronized void addImage(String key, Drawable image, String filePath, String extension, long fileSize) {
        images.put(key, image);
    }

    /** Drops the cached image of the key. */
    public synchronized void removeImage(String key, boolean allSizes) {
        images.remove(key);
    }
}
