/*
 * Fetches a URL into an MTConnectionResult, either synchronously or on a new thread with the
 * outcome posted to the main looper. file URLs are read straight from disk and always report
 * status 200. Other URLs go through HttpURLConnection as a GET, with the whole body buffered in
 * memory. The first time no cookie handler is set, a process-wide one that accepts all cookies is
 * installed, so all later requests share its cookie store.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MTURLConnection {
    private static final String LOG_TAG = "MTURLConnection";

    /**
     * The handler may be null. On failure it receives a null result with the exception, and the
     * URL is passed back as the attachment either way.
     */
    public static void sendAsynchronousRequest(final URL url, final MTCompletionHandler<MTConnectionResult, URL> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MTConnectionResult result = sendSynchronousRequest(url);
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.completed(result, url, null);
                            }
                        }
                    });
                } catch (final Exception exc) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.completed(null, url, exc);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public static MTConnectionResult sendSynchronousRequest(URL url) throws Exception {
        if (url == null) {
            throw new Exception("Null input parameters");
        }
        int statusCode = 0;
        byte[] data = null;
        try {
            // For file URLs any read error from loadLocalFile reaches the outer catch and is
            // rethrown.
            if (url.getProtocol().equals("file")) {
                data = loadLocalFile(new File(url.getPath()));
                statusCode = HttpURLConnection.HTTP_OK;
                return new MTConnectionResult(statusCode, data);
            } else {
                // Installed only once per process, so cookies set by one response are sent on
                // later requests through the default handler.
                if (CookieHandler.getDefault() == null) {
                    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                }
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                // Blocks until the response headers arrive.
                statusCode = urlConnection.getResponseCode();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // A failure here, for example HttpURLConnection refusing the body stream on an
                    // error status, is only logged. The result then carries the real status code
                    // with whatever bytes were read, often none.
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    int size;
                    int bufferSize = 16384;
                    byte[] buffer = new byte[bufferSize];
                    while ((size = is.read(buffer, 0, bufferSize)) != -1) {
                        baos.write(buffer, 0, size);
                    }
                } catch (Exception exc) {
                    Log.e(LOG_TAG, exc.getMessage(), exc);
                } finally {
                    try {
                        baos.flush();
                    } catch (Exception exc) {
                        Log.e(LOG_TAG, exc.getMessage(), exc);
                    }
                    try {
                        baos.close();
                    } catch (Exception exc) {
                        Log.e(LOG_TAG, exc.getMessage(), exc);
                    }
                    urlConnection.disconnect();
                }
                // On this path data is never null, even when no bytes were read.
                data = baos.toByteArray();
            }
        } catch (Exception exc) {
            Log.e(LOG_TAG, exc.getMessage(), exc);
            // Logged and rethrown, so callers see connection failures as exceptions rather than as
            // a result.
            throw exc;
        }
        return new MTConnectionResult(statusCode, data);
    }

    public static byte[] loadLocalFile(File file) throws Exception {
        FileInputStream in = null;
        FileChannel fc = null;

        try {
            in = new FileInputStream(file);
            fc = in.getChannel();
            // The size is cast to int, so the file must be smaller than 2 GiB for the array to
            // hold it.
            int size = (int) fc.size();
            // The read-only mapping is copied into a heap array, so the returned bytes stay valid
            // after the channel is closed.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, size);
            byte[] data = new byte[size];
            bb.get(data);
            return data;
        } finally {
            // Close errors are only logged, so they never replace the returned data or an
            // exception already being thrown.
            try {
                if (in != null) {
                    in.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Throwable exc) {
                Log.e("AGEURLConnection", "Error: " + exc.getMessage());
            }
        }
    }
}
