/*
 * Hosts one WebView that shows the site served by a local web server and connects it to native
 * features. onCreate configures the WebView and registers a JavaScript object named observe whose
 * postMessage takes JSON commands. It also starts MTSimpleWebServer on siteUrl's port over the
 * MTSite folder and reloads when MTBundleManager reports an update. Native events such as location
 * fixes and the push token go back to the page as calls to window.mtbridgeview.fireChangeEvent,
 * posted to the main thread and sent only while a site page is shown. Connectivity broadcasts,
 * received between onResume and onPause, toggle the offline view and reload a stale page.
 */
package com.briremex.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_FINE_LOCATION = 1;

    private WebView webView;
    /**
     * These two flags and lastLoaded decide in connectivityChanged whether a reload is needed.
     */
    private boolean webViewLoading = false;
    private boolean webViewLoaded = false;
    private ConstraintLayout offlineView;
    private long lastLoaded = 0;
    /**
     * Written on the main thread by the WebViewClient and read by postMessage on the JavaScript
     * bridge thread, hence volatile.
     */
    private volatile String pageUrl = null;

    private BroadcastReceiver connectivityChangedReceiver = null;

    private LocationManager locationManager = null;
    private LocationListener locationListener = null;

    private MTSimpleWebServer webServer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        offlineView = findViewById(R.id.offlineView);

        // Registered only in onResume and unregistered in onPause, so connectivityChanged runs
        // from broadcasts only while the activity is in the foreground.
        connectivityChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connectivityChanged();
            }
        };

        // Only fixes are forwarded; provider status callbacks are ignored.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fireLocationChangeEvent(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        webView = findViewById(R.id.webView);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setDefaultTextEncodingName("utf-8");
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setGeolocationEnabled(true);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // File access stays enabled, but file URLs cannot read other files or other origins.
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        webViewSettings.setAllowFileAccessFromFileURLs(false);

        // Keys activateSensor, deactivateSensor and callPhone are handled in iteration order and
        // other keys are ignored, so {"activateSensor":"locationChange"} starts location updates.
        // Messages sent while pageUrl's host differs from siteUrl's are dropped.
        webView.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void postMessage(String message) {
                if (!isSitePage(pageUrl)) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(message);
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        switch (key) {
                            case "activateSensor": {
                                activateSensor(json.optString(key));
                            } break;
                            case "deactivateSensor": {
                                deactivateSensor(json.optString(key));
                            } break;
                            case "callPhone": {
                                callPhone(json.optString(key));
                            } break;
                        }
                    }
                }
                catch (Exception e) {
                    // Malformed JSON ends here and is only logged, so the page gets no error back.
                    Log.e("!", e.getMessage(), e);
                }
            }
        }, "observe");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Set as soon as loading starts so that postMessage checks the page being loaded,
                // not the previous one.
                pageUrl = url;
                webViewLoading = true;
                webViewLoaded = false;
                // Hidden until onPageFinished, so a half-loaded page is never shown.
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pageUrl = url;
                // Injected on every finished page, since each load replaces the document and its
                // scripts.
                injectScriptFile(view);

                webViewLoading = false;
                webViewLoaded = true;
                webView.setVisibility(View.VISIBLE);
                // Milliseconds since the epoch, compared against a ten-minute window in
                // connectivityChanged.
                lastLoaded = new Date().getTime();
            }

            private void injectScriptFile(WebView view) {
                try {
                    InputStream input = getAssets().open("mtbridge.js");

                    byte[] buffer = new byte[input.available()];
                    if (input.read(buffer) > 0) {
                        input.close();

                        // The script travels Base64-encoded and window.atob decodes it in the
                        // page, so its quotes and line breaks cannot break the string literal
                        // inside this javascript: URL.
                        view.loadUrl("javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                "script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
                                "parent.appendChild(script)" +
                                "})()");
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        File extFilesDir = MTUtility.getExtFilesDir(this);
        // The server takes its port from siteUrl and serves MTSite, so pages loaded from siteUrl
        // come from that folder; a siteUrl without a port gives -1 from getPort.
        webServer = new MTSimpleWebServer(Uri.parse(getString(R.string.siteUrl)).getPort(), MTUtility.getSiteDir(extFilesDir));
        webServer.start();

        // MTTmp and MTSite are passed to MTBundleManager along with siteBaseUrl; the page reloads
        // only when the handler reports updated, and an error by itself is just logged.
        MTBundleManager.checkAndUpdate(getString(R.string.siteBaseUrl), MTUtility.getTmpDir(extFilesDir), MTUtility.getSiteDir(extFilesDir), new MTCompletionHandler<Boolean, Void>() {
            @Override
            public void completed(Boolean updated, Void attachment, Exception exc) {
                if (exc != null) {
                    Log.e("!", exc.getMessage(), exc);
                }
                if (updated) {
                    webView.loadUrl(getString(R.string.siteUrl));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with webServer.start in onCreate.
        webServer.stop();
    }

    private void callPhone(String number) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        startActivity(intent);
    }

    private void activateSensor(String sensor) {
        // Unknown sensor names are ignored; tokenChange sends the current token once rather than
        // subscribing.
        switch (sensor) {
            case "locationChange": {
                activateLocationSensor();
            } break;
            case "tokenChange": {
                activateTokenChange();
            } break;
        }
    }

    private void deactivateSensor(String sensor) {
        switch (sensor) {
            case "locationChange": {
                deactivateLocationSensor();
            } break;
        }
    }

    private void activateTokenChange() {
        // The token sits inside single quotes in a JavaScript object literal; getToken returns
        // null before a token exists, which arrives as the text null.
        fireChangeEvent("{token: {token: '" + FirebaseInstanceId.getInstance().getToken() + "', type: 'android'}}");
    }

    private void activateLocationSensor() {
        // Permission is requested only when neither fine nor coarse is granted;
        // onRequestPermissionsResult calls this method again after a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // permission request
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }
        else if (locationManager == null) {
            // The null check stops a second activation from registering the listener twice. GPS
            // needs fine permission while the network provider works with coarse, so with only
            // coarse granted the fixes come from the network. Updates are limited to one per 1000
            // ms and 1 m of movement.
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListener, Looper.myLooper());
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, locationListener, Looper.myLooper());
        }
    }

    private void deactivateLocationSensor() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // Reset so that a later activation registers the listener again.
            locationManager = null;
        }
    }

    private void fireLocationChangeEvent(Location location) {
        if (location != null) {
            // For example, latitude 48.2 and longitude 16.3 send {location: {coords: {latitude:
            // 48.2, longitude: 16.3}}}.
            fireChangeEvent("{location: {coords: {latitude: " + location.getLatitude() + ", longitude: " + location.getLongitude() + "}}}");
        }
        else {
            fireChangeEvent("{location: {error: 'null location'}}");
        }
    }

    private void fireChangeEvent(String event) {
        // The guard makes a page without window.mtbridgeview ignore the event instead of throwing.
        final String js = "javascript:if(window.mtbridgeview){window.mtbridgeview.fireChangeEvent(" + event + ");}";
        // Posted to the main looper because WebView must be used on its UI thread and callers
        // include the bridge thread; the site check runs at post time so it uses the URL current
        // then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSitePage(webView.getUrl())) {
                    webView.loadUrl(js);
                }
            }
        });
    }

    /**
     * Hosts are compared case-insensitively, ignoring scheme and port. When siteUrl has no host,
     * as with a file: URL, a page matches only if it also has no host and has the same scheme.
     */
    private boolean isSitePage(String url) {
        if (url == null) {
            return false;
        }
        Uri site = Uri.parse(getString(R.string.siteUrl));
        Uri page = Uri.parse(url);
        if (site.getHost() == null) {
            return page.getHost() == null && site.getScheme() != null && site.getScheme().equalsIgnoreCase(page.getScheme());
        }
        return site.getHost().equalsIgnoreCase(page.getHost());
    }

    private void connectivityChanged() {
        // Posted to the main thread because it changes views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MTUtility.isOnline(getApplicationContext())) {
                    offlineView.setVisibility(View.GONE);
                    // Keeps the page when it is loading or loaded and lastLoaded is within 10 × 60
                    // × 1000 = 600000 ms: a page loaded 5 minutes ago stays and one loaded 11
                    // minutes ago reloads. lastLoaded is 0 before the first finished load, so the
                    // first check always loads.
                    if ((webViewLoading || webViewLoaded) && lastLoaded >= new Date().getTime() - 10 * 60 * 1000) {
                        // if it was loaded recently, i.e. within the last 10 mins, then no load is needed
                    }
                    else {
                        webView.setVisibility(View.GONE);
                        webViewLoading = true;
                        webView.loadUrl(getString(R.string.siteUrl));
                    }
                }
                else {
                    offlineView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop whenever the activity leaves the foreground and restart only when
        // the page asks again.
        deactivateLocationSensor();

        unregisterReceiver(connectivityChangedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(connectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs the check once directly so the first load and the offline view do not wait for a
        // broadcast.
        connectivityChanged();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so >= accepts only a grant;
                // a denial or an empty result from a cancelled request sends a null-location error
                // to the page.
                if (grantResults.length > 0 && grantResults[0] >= PackageManager.PERMISSION_GRANTED) {
                    activateLocationSensor();
                }
                else {
                    // fire an empty location to client
                    fireLocationChangeEvent(null);
                }
            } break;
        }

    }
}
