/*
 * Keeps contact images in one process-wide map and shows them in ImageViews, falling back to a
 * placeholder. Every method synchronizes on the single instance, so additions from worker threads
 * and loads on the main thread never interleave.
 */
package org.belrito.iris.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache of contact images, keyed by jid.
 */
public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Unbounded: an entry stays until removeImage is called, and a second add for the same key
     * replaces the first.
     */
    private final Map<String, Drawable> images = new HashMap<>();

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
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

    /**
     * Shows the cached image of the key (a jid, user id or photo uri) in the target, on the frame
     * background, or else the placeholder on the no-image frame (a frame of 0 is none). Returns the
     * cached image, null when there is none.
     */
    public synchronized Drawable load(String key, Drawable placeholder, ImageView target, int frameRes, int noImageFrameRes) {
        // A null key goes straight to the placeholder without a map lookup.
        Drawable image = key == null ? null : images.get(key);
        target.setImageDrawable(image != null ? image : placeholder);
        // The frame is chosen together with the image. A resource id of 0 makes
        // setBackgroundResource remove the background.
        target.setBackgroundResource(image != null ? frameRes : noImageFrameRes);
        return image;
    }
}
