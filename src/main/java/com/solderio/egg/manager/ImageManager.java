/*
 * A lazily created singleton around the Universal Image Loader's global ImageLoader. Only the
 * context overload of getInstance configures and initializes the loader. The first call must
 * therefore pass a context, or imageLoader stays null. Both getters use double-checked locking on
 * the volatile field.
 */
package com.solderio.egg.manager;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImageManager {

    private final static String TAG = ImageManager.class.getSimpleName();
    private static volatile ImageManager instance = null;
    private ImageLoader imageLoader;
    private Context context;

    private ImageManager() {
    }

    private ImageManager(Context context) {
        this.context = context;
        init(context);
    }

    /**
     * Returns whichever instance was created first. If this overload runs first, later
     * getInstance(context) calls return the same unconfigured instance.
     */
    public static ImageManager getInstance() {
        if (instance == null) {
            synchronized (ImageManager.class) {
                if (instance == null) {
                    instance = new ImageManager();
                }
            }
        }
        return instance;
    }

    public static ImageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageManager.class) {
                if (instance == null) {
                    // The first caller's context is the one kept and used for configuration;
                    // contexts passed later are ignored.
                    instance = new ImageManager(context);
                }
            }
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void showAvatarImage(String imageUri, ImageView imageView, int defaultResId) {
        // Avatars are cached in memory only, so they are fetched again after clearMemoryCache or a
        // process restart. The same placeholder shows while loading, on failure, and for an empty
        // URI.
        DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                .showImageOnLoading(defaultResId).showImageOnFail(defaultResId).showImageForEmptyUri(defaultResId).build();
        imageLoader.displayImage(imageUri, imageView, avatarOptions);
    }

    private void init(Context context) {
        this.context = context;
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).imageDownloader(new BaseImageDownloader(context))
                .build();
        // ImageLoader.getInstance() is the library's own process-wide singleton, so this init
        // configures image loading for the whole app.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public void clearMemoryCache() {
        imageLoader.clearMemoryCache();
    }

}
