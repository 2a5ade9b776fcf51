/*
 * Holds the status code and raw body of one request and decodes the body to text, either directly
 * or on a background thread with the answer posted to the main looper.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class MTConnectionResult {
    private static final String LOG_TAG = "MTConnectionResult";

    public final int statusCode;
    public final byte[] data;

    public MTConnectionResult(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public boolean isStatusOK() {
        // Integer division makes codes 200 through 399 count as OK: 304/200 is 1, while 199 gives
        // 0 and 400 gives 2.
        return statusCode / 200 == 1;
    }

    /**
     * A null encoding means UTF-8. Returns null when data is null or the charset name is
     * unsupported; that failure is logged, not thrown.
     */
    public String getDataAsString(String encoding) {
        String result = null;
        if (data != null) {
            try {
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                result = new String(data, encoding);
            } catch (final UnsupportedEncodingException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Both arguments are required, or this throws before any thread starts. The handler receives
     * the decoded text plus the raw bytes as its attachment, on the main thread.
     */
    public void getDataAsString(final String encoding, final MTCompletionHandler<String, byte[]> handler) throws Exception {
        if (encoding == null || handler == null) {
            throw new Exception("Illegal state: null parameters");
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    final String result = getDataAsString(encoding);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            handler.completed(result, data, null);
                        }
                    });
                } catch (final Exception exc) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            handler.completed(null, null, exc);
                        }
                    });
                }
            }
        }).start();
    }
}
