/*
 * Drives MainActivity under Robolectric: setUp runs the full launch and idles the main looper,
 * then tests fake what the WebView, the network and location services would report. loadSitePage
 * replays a page start and finish through the activity's WebViewClient so later posts count as
 * coming from that URL. post calls the observe JavaScript interface's postMessage by reflection,
 * as the page would. setOnline changes the shadow ConnectivityManager and broadcasts
 * CONNECTIVITY_ACTION. Results are read back mostly as the last URL loaded into the WebView, which
 * is how the activity sends events to the page.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import com.google.firebase.iid.FirebaseInstanceId;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The launch loads this URL first.
     */
    private static final String SITE_URL = "http://localhost:8080/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        idle();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, so teardown only runs the lifecycle steps
        // when it is still alive.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs what has been posted to the main looper, such as broadcast handling and work
        // started by bridge messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loadSitePage(String url) {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Start then finish, in that order; the finish step injects the bridge through a
        // javascript: URL.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // Robolectric's WebView takes the injected javascript: URL as the page's; a real one keeps the page
        shadowWebView.pushEntryToHistory(url);
    }

    private void post(String message) throws Exception {
        Object bridge = shadowWebView.getJavascriptInterface("observe");
        // postMessage is looked up by reflection on whatever object was registered as observe,
        // then the looper is idled so the work it posted completes.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
        idle();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for offline; online is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The broadcast is what makes the activity's receiver re-check connectivity; changing the
        // shadow alone sends nothing.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void launchShowsTheSite() {
        assertEquals(SITE_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void offlineShowsTheOfflineViewAndOnlineReloadsUnlessLoadedRecently() {
        setOnline(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineView).getVisibility());
        // Blanking the page first makes a reload on reconnect visible as SITE_URL.
        webView.loadUrl("about:blank");
        setOnline(true);
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());
        assertEquals(SITE_URL, shadowWebView.getLastLoadedUrl());

        // Right after the site finished loading, going offline and back leaves the last URL as the
        // javascript: injection instead of reloading.
        loadSitePage(SITE_URL);
        setOnline(false);
        setOnline(true);
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void pageLoadHidesTheWebViewThenInjectsTheBridge() {
        WebViewClient client = shadowWebView.getWebViewClient();
        client.onPageStarted(webView, SITE_URL, null);
        assertEquals(View.GONE, webView.getVisibility());
        client.onPageFinished(webView, SITE_URL);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The injected script hands its body to window.atob, so it travels as base64 text.
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:(function() {"));
        assertTrue(shadowWebView.getLastLoadedUrl().contains("window.atob('"));
    }

    @Test
    public void locationWithoutFinePermissionAsksForItOrUsesTheNetwork() throws Exception {
        loadSitePage(SITE_URL);
        // With no location permission, activating asks for fine location and registers no
        // listener.
        post("{\"activateSensor\":\"locationChange\"}");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(locationManager().getRequestLocationUpdateListeners().isEmpty());

        // With only coarse permission granted, updates come from the network provider and none
        // from GPS.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        post("{\"activateSensor\":\"locationChange\"}");
        assertTrue(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(locationManager().getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void locationGoesToThePageAndStops() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loadSitePage(SITE_URL);
        post("{\"activateSensor\":\"locationChange\"}");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.5);
        // Latitude 45.5 and longitude -73.5 arrive at the page as a fireChangeEvent call guarded
        // by a window.mtbridgeview check.
        locationManager().simulateLocation(location);
        idle();
        assertEquals("javascript:if(window.mtbridgeview){window.mtbridgeview.fireChangeEvent("
                + "{location: {coords: {latitude: 45.5, longitude: -73.5}}});}", shadowWebView.getLastLoadedUrl());

        post("{\"deactivateSensor\":\"locationChange\"}");
        assertTrue(locationManager().getRequestLocationUpdateListeners().isEmpty());
        // Reactivated just before destroy, so the empty listener list shows destroy itself removes
        // the updates.
        post("{\"activateSensor\":\"locationChange\"}");
        controller.pause().stop().destroy();
        assertTrue(locationManager().getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionAnswerStartsLocationOrSendsAnError() {
        loadSitePage(SITE_URL);
        // Request code 1 with a denial sends the page the location error 'null location'; the same
        // code with a grant, once the permission is held, starts updates.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("javascript:if(window.mtbridgeview){window.mtbridgeview.fireChangeEvent("
                + "{location: {error: 'null location'}});}", shadowWebView.getLastLoadedUrl());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(locationManager().getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void tokenGoesToThePage() throws Exception {
        loadSitePage(SITE_URL);
        post("{\"activateSensor\":\"tokenChange\"}");
        // The token is quoted into the script and tagged with type 'android'.
        assertEquals("javascript:if(window.mtbridgeview){window.mtbridgeview.fireChangeEvent({token: {token: '"
                + FirebaseInstanceId.getInstance().getToken() + "', type: 'android'}});}", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void callPhoneOpensTheDialer() throws Exception {
        loadSitePage(SITE_URL);
        // callPhone starts ACTION_DIAL with a tel: URI, which opens the dialer without placing the
        // call.
        post("{\"callPhone\":\"5145551234\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:5145551234", intent.getData().toString());
    }

    @Test
    public void postsFromAPageOffTheSiteAreIgnored() throws Exception {
        // A host other than the site's makes the activity drop the post, so no activity starts.
        loadSitePage("http://example.com/index.html");
        post("{\"callPhone\":\"5145551234\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInTheWebView() {
        // With canGoBack true, back is handed to the WebView exactly once.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }
}
