package com.dordanor.geapp.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Application of GEApp, named in the manifest
 * Holds the Volley request queue and the image loader shared by every screen
 */
public class Controller extends Application
{
    private static Controller instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    /**
     * @return the running application
     */
    public static synchronized Controller getInstance()
    {
        return instance;
    }

    /**
     * @return the request queue, created the first time it is needed
     */
    private RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    /**
     * @return image loader over the request queue, with an in-memory bitmap cache
     */
    public ImageLoader getImageLoader()
    {
        if (imageLoader == null)
        {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache()
            {
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url)
                {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap)
                {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * Adds a request to the request queue
     * @param req request to send
     * @param tag tag used to cancel the request
     */
    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
