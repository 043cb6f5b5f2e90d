/*
 * Loads images by URL through a single background thread, with two cache levels. getImage first
 * looks in an in-memory map of reference-counted drawables, then in a content-provider table of
 * stored bytes; on a miss it queues a Download and returns null. The thread waits on its own
 * monitor for queued jobs. Each job reads the response into one shared 32 KiB buffer, stores the
 * bytes in the table, decodes them into the memory map, and posts the listener callback to the
 * Handler of the thread that called create. create must run once before any getImage call.
 */
package com.pelrorix.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloader extends Thread {
    private static final String LOG_TAG = "ImageDownloader";
    
    /**
     * Responses that reach 32768 bytes are dropped, so a stored image is always smaller than this.
     */
    private static final int MAX_IMAGE_SIZE = 32 * 1024;
    private static final String[] PROJECTION = new String[] { ImageDatabase.Images.DATA };
    
    /**
     * The single instance; create throws if it is called twice, and getImage throws if create was
     * never called.
     */
    private static ImageDownloader sInstance;
    
    private ArrayList<Download> mJobs = new ArrayList<Download>();
    // Read by the callers of getImage and written by the download thread.
    private ConcurrentHashMap<String, Image> mDrawables = new ConcurrentHashMap<String, Image>();

    private ContentResolver mContentResolver;
    /**
     * Reused by every download; only the download thread touches it.
     */
    private byte[] mBuffer;
    private Handler mHandler;
    
    public static void create(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("ImageDownloader already created");
        }
        sInstance = new ImageDownloader(context);
        sInstance.start();
    }
    
    private static ImageDownloader getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("ImageDownloader not created");
        }
        return sInstance;
    }
 
    private ImageDownloader(Context context) {
        mContentResolver = context.getContentResolver();
        mBuffer = new byte[MAX_IMAGE_SIZE];
        // The Handler binds to the looper of the thread calling create, which is where listeners
        // are called back.
        mHandler = new Handler();
    }
    
    /**
     * Returns the drawable immediately when it is cached in memory or in the database, counting
     * the caller as a user. Otherwise it returns null and notifies the listener later; a null URL
     * also returns null. Each call that misses both caches queues its own job, even for a URL
     * already queued.
     */
    public static Drawable getImage(URL url, ImageDownloadListener listener) {
        if (url != null) {
            Image image;
            ImageDownloader downloader = getInstance();
            String urlAsString = url.toExternalForm();
            if ((image = downloader.mDrawables.get(urlAsString)) != null) {
                return image.addUser();
            }
            else {
                // Check if we have the image in the database
                // Selection string
                String selection = ImageDatabase.Images.URL + "=?";  
                Cursor cursor = downloader.mContentResolver.query(ImageDatabase.Images.CONTENT_URI, PROJECTION, selection, new String[] { urlAsString }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Decode data
                    byte[] data = cursor.getBlob(cursor.getColumnIndex(ImageDatabase.Images.DATA));
                    cursor.close();
                    
                    Bitmap bitmap;
                    // When the stored bytes are missing or do not decode, or building the drawable
                    // throws, control falls through to a fresh download.
                    if (data != null && (bitmap = BitmapFactory.decodeByteArray(data, 0, data.length)) != null) {
                        try {
                            Drawable drawable = new BitmapDrawable(bitmap);
                            image = downloader.new Image(drawable);
                            downloader.mDrawables.put(urlAsString, image);
                            return image.addUser();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (cursor != null) {
                    cursor.close();
                }
                    
                // Start downloading it
                synchronized (downloader) {
                    // The job is added and the thread woken under the downloader's lock, the same
                    // monitor that run waits on.
                    downloader.mJobs.add(downloader.new Download(url, listener));
                    downloader.notifyAll();
                }
            }

        }
        return null;
    }
    
    @Override
    public void run() {
        Download download;

        while (true) {
            synchronized (this) {
                // The thread sleeps only when the queue is empty; an interrupt ends the thread for
                // good.
                if (mJobs.size() == 0) {
                    try {
                        wait();
                    } 
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                // Jobs are taken first in, first out, and each runs outside the lock so getImage
                // can keep queuing.
                download = mJobs.remove(0);
            }

            if (download != null) {
                download.execute();
            }
        }
    }
    
    /**
     * A cached drawable with a count of its callers: addUser increments the count, and removeUser
     * decrements it and reports true once it reaches zero or below.
     */
    private class Image {
        private Drawable mDrawable;
        private int mUsers;
        
        public Image(Drawable drawable) {
            mDrawable = drawable;
        }
        
        public Drawable addUser() {
            mUsers++;
            return mDrawable;
        }
        
        public boolean removeUser() {
            return --mUsers <= 0;
        }
    }
    
    private class Download {
        private URL mUrl;
        private ImageDownloadListener mListener;
        
        public Download(URL url, ImageDownloadListener listener) {
            mUrl = url;
            mListener = listener;
        }
        
        public void execute() {
            InputStream stream = null;
            try {
                stream = mUrl.openStream();
                if (stream != null) {
                    boolean ok = true;
                    
                    int size = 0;
                    int count;
                    
                    byte[] buffer = mBuffer;
                    while (ok) {
                        // Each read asks only for the room left in the buffer. Example: a
                        // 10,000-byte image fills 10,000 bytes, the next read returns -1, and the
                        // image is kept. A 40,000-byte response reaches 32768, which sets ok to
                        // false and ends the loop.
                        count = stream.read(buffer, size, MAX_IMAGE_SIZE - size);
                        if (count == -1) {
                            // End of stream, the whole image was read
                            break;
                        }
                        else {
                            // Add to total number of bytes downloaded
                            size += count;
                            
                            // Did we read too many bytes?
                            if (size >= MAX_IMAGE_SIZE) {
                                // Skip this image
                                ok = false;
                            }
                        }
                    }
    
                    if (stream != null) {
                        stream.close();
                        stream = null;
                    }
                    
                    if (ok) {
                        final byte[] data = new byte[size];
                        // The bytes are copied out of the shared buffer, since the next job
                        // overwrites it.
                        System.arraycopy(buffer, 0, data, 0, size);
                    
                        // Store the image
                        String urlAsString = mUrl.toExternalForm();
                        ContentValues values = new ContentValues();
                        values.put(ImageDatabase.Images.URL, urlAsString);
                        values.put(ImageDatabase.Images.DATA, data);
                        // The database copy is written before decoding, so later getImage calls
                        // can find the image even after the memory map is lost.
                        mContentResolver.insert(ImageDatabase.Images.CONTENT_URI, values);
                        
                        // Decode data
                        final Drawable drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, size));
                        
                        Image image = new Image(drawable);
                        mDrawables.put(urlAsString, image);
                        
                        // Notify listener if one
                        if (mListener != null) {
                            // The listener runs on the Handler's thread, not on this download
                            // thread; this path does not add a user to the Image.
                            mHandler.post(new Runnable() { 
                                @Override
                                public void run() {
                                    mListener.onImageReady(drawable);
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any network, storage or decode failure only prints a trace; the listener is
                // never called and the loop moves on to the next job.
                e.printStackTrace();
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }    
    }
}
