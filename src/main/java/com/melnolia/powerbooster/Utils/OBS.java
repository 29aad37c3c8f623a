/*
 * The application class stores itself in a static field when created, so code without a Context
 * can reach resources and system services through getInstance. At startup it binds CounterService.
 * The binding completes later through mCounterConnection, which stores the ICounterService or
 * clears it. getImageLoader builds one Volley queue, with a disk cache and a small in-memory
 * bitmap cache, on first use and returns that same loader afterwards.
 */
package com.melnolia.powerbooster.Utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.melnolia.powerbooster.service.CounterService;
import com.melnolia.powerbooster.service.ICounterService;

import java.io.File;

/**
 * The application: one Volley queue and image loader for the whole app, and the usage counter
 * service, bound when the app starts.
 */
public class OBS extends Application {
    /**
     * The value is null until onCreate has run.
     */
    private static OBS mInstance;
    private ImageLoader mImageLoader;
    private ICounterService mCounterService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before binding, so anything that runs afterwards can already call getInstance.
        mInstance = this;
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously through mCounterConnection.
        bindService(new Intent(this, CounterService.class), mCounterConnection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized OBS getInstance() {
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        // Built lazily: the first call creates and starts the queue's threads, and later calls
        // reuse it.
        if (mImageLoader == null) {
            // Responses are cached on disk under the app's cache folder in "volley" and fetched
            // over HttpURLConnection through HurlStack.
            RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
            mImageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, with
                // the least recently used evicted first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Null until the counter service is connected.
     */
    public ICounterService getCounterService() {
        return mCounterService;
    }

    private ServiceConnection mCounterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works if the binder the service returns implements ICounterService.
            mCounterService = (ICounterService) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so getCounterService returns null again.
            mCounterService = null;
        }
    };
}
