/*
 * Exercises the bundle download-and-install path against a fake HTTP host on port 8081, which
 * serves index.html and Archive.zip from the hostFiles map, while the app's own site server
 * answers on port 8080. publish fills that map. checkAndUpdate drives
 * MTBundleManager.checkAndUpdate and waits for its completion handler. await pumps the Robolectric
 * main looper so callbacks posted there can run. The hostOpen latch lets a test hold every host
 * response until it is ready, and the tests cover installing and serving, unchanged versus changed
 * index, failure reporting, re-unzipping into existing folders and main-thread delivery of
 * asynchronous requests.
 */
package com.briremex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MTBundleManagerTest {

    /**
     * Requests to this port go through MTURLConnection and reach the app's site server, not the
     * fake host, answering 200 for installed files and 500 otherwise.
     */
    private static final String SITE_URL = "http://localhost:8080/index.html";
    /**
     * Root of the fake host started in setUp, which serves index.html and Archive.zip below it.
     */
    private static final String BASE_URL = "http://localhost:8081/";

    /**
     * Response bodies keyed by path without its leading slash, e.g. "index.html"; a path not in
     * the map gets 404.
     */
    private final Map<String, byte[]> hostFiles = new HashMap<>();
    private HttpServer siteHost;
    /**
     * Starts at zero so requests pass straight through; a test swaps in a count of one to hold
     * responses until it counts down. It is volatile because the handler reads it on the server's
     * thread.
     */
    private volatile CountDownLatch hostOpen = new CountDownLatch(0);
    private File extFilesDir;

    @Before
    public void setUp() throws Exception {
        // Binding fails if port 8081 is busy; a backlog of 0 leaves the queue length to the system
        // default.
        siteHost = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        siteHost.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Blocks this request until the current latch reaches zero, so a download
                    // can't finish before the test has set up what it wants to observe.
                    hostOpen.await();
                }
                catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // substring(1) drops the leading slash, so /Archive.zip looks up "Archive.zip" and
                // nested paths keep their inner slashes.
                byte[] body = hostFiles.get(exchange.getRequestURI().getPath().substring(1));
                // A length of -1 tells HttpServer there is no body, which the 404 needs since
                // nothing is written for it.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                // Closing the exchange ends the response on both paths, including the 404 where no
                // stream was opened.
                exchange.close();
            }
        });
        siteHost.start();
        extFilesDir = MTUtility.getExtFilesDir(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 8081 for the next test's setUp.
        siteHost.stop(0);
    }

    /**
     * Serves indexHtml as index.html and also packs it, with one entry per extra name, into
     * Archive.zip. Names ending in / become empty directory entries and every other entry holds
     * its own name as content, so css/site.css contains "css/site.css". Calling it again replaces
     * both files.
     */
    private void publish(String indexHtml, String... entries) throws Exception {
        hostFiles.put("index.html", indexHtml.getBytes("UTF-8"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("index.html"));
        out.write(indexHtml.getBytes("UTF-8"));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            if (!entry.endsWith("/")) {
                out.write(entry.getBytes("UTF-8"));
            }
        }
        out.close();
        hostFiles.put("Archive.zip", zip.toByteArray());
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so work
     * posted there runs; returns null if nothing arrived by then.
     */
    private static <T> T await(AtomicReference<T> answer) throws Exception {
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private Object[] checkAndUpdate(String baseUrl) throws Exception {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        // Uses the app's own tmp and site folders, so an install stays in place for the next call
        // within the same test.
        MTBundleManager.checkAndUpdate(baseUrl, MTUtility.getTmpDir(extFilesDir), MTUtility.getSiteDir(extFilesDir), new MTCompletionHandler<Boolean, Void>() {
            @Override
            public void completed(Boolean updated, Void attachment, Exception exc) {
                // Index 0 holds the Boolean result and index 1 the exception or null.
                answer.set(new Object[] {updated, exc});
            }
        });
        return await(answer);
    }

    @Test
    public void launchInstallsTheBundleAndServesIt() throws Exception {
        // css/ comes before css/site.css, so the archive has a directory entry followed by a file
        // inside it.
        publish("<html>v1</html>", "css/", "css/site.css");
        // Holds the host until the WebView is on about:blank, so reaching SITE_URL afterwards can
        // only come from the reload after install.
        hostOpen = new CountDownLatch(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            WebView webView = controller.get().findViewById(R.id.webView);
            webView.loadUrl("about:blank");
            hostOpen.countDown();
            // Same 200 × 25 ms polling as await, waiting for the activity to reload the site once
            // the bundle is in place.
            for (int i = 0; i < 200 && !SITE_URL.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(SITE_URL, shadowOf(webView).getLastLoadedUrl());
            assertEquals("css/site.css", new String(MTUtility.loadFile(new File(MTUtility.getSiteDir(extFilesDir), "css/site.css")), "UTF-8"));
            MTConnectionResult page = MTURLConnection.sendSynchronousRequest(new URL(SITE_URL));
            assertEquals(200, page.statusCode);
            assertEquals("<html>v1</html>", page.getDataAsString(null));

            // A missing file and a path climbing out of the site folder with .. both get 500, so
            // the secret.txt one level up is not served.
            assertEquals(500, MTURLConnection.sendSynchronousRequest(new URL("http://localhost:8080/missing.html")).statusCode);
            MTUtility.saveToFile(extFilesDir, "secret".getBytes("UTF-8"), "secret.txt");
            assertEquals(500, MTURLConnection.sendSynchronousRequest(new URL("http://localhost:8080/../secret.txt")).statusCode);
        }
        finally {
            // Tears the activity down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void sameIndexKeepsTheSiteAndAChangedOneReplacesIt() throws Exception {
        publish("<html>v1</html>", "old.js");
        // The first install answers true; the same index again answers false with no exception.
        assertEquals(true, checkAndUpdate(BASE_URL)[0]);
        Object[] same = checkAndUpdate(BASE_URL);
        assertEquals(false, same[0]);
        assertNull(same[1]);

        // An archive with only index.html replaces the whole site: old.js is gone and the tmp
        // folder is removed afterwards.
        publish("<html>v2</html>");
        assertEquals(true, checkAndUpdate(BASE_URL)[0]);
        File siteDir = MTUtility.getSiteDir(extFilesDir);
        assertEquals("<html>v2</html>", new String(MTUtility.loadFile(new File(siteDir, "index.html")), "UTF-8"));
        assertFalse(new File(siteDir, "old.js").exists());
        assertFalse(MTUtility.getTmpDir(extFilesDir).exists());
    }

    @Test
    public void failuresAnswerFalseWithTheException() throws Exception {
        // Nothing listens on port 1, so the connection is refused and the ConnectException itself
        // comes back with false.
        Object[] unreachable = checkAndUpdate("http://localhost:1/");
        assertEquals(false, unreachable[0]);
        assertTrue(unreachable[1] instanceof ConnectException);

        // An entry that climbs out with .. makes the unzip fail as a whole, and no outside.txt
        // lands in extFilesDir.
        publish("<html>v1</html>", "../outside.txt");
        Object[] refused = checkAndUpdate(BASE_URL);
        assertEquals(false, refused[0]);
        assertEquals("Could not unzip Archive", ((Exception) refused[1]).getMessage());
        assertFalse(new File(extFilesDir, "outside.txt").exists());
    }

    @Test
    public void unzipIntoFoldersThatExist() throws Exception {
        publish("<html>v1</html>", "css/", "css/site.css");
        MTUtility.saveToFile(extFilesDir, hostFiles.get("Archive.zip"), "Archive.zip");
        File archive = new File(extFilesDir, "Archive.zip");
        File destPath = new File(extFilesDir, "dest");
        assertTrue(MTUtility.unzipFileToPath(archive, destPath));
        // The second run unzips over the css folder the first one created and must still succeed.
        assertTrue(MTUtility.unzipFileToPath(archive, destPath));
    }

    @Test
    public void asynchronousRequestAnswersOnTheMainThread() throws Exception {
        // A file: URL keeps the request local, so no server is involved.
        MTUtility.saveToFile(extFilesDir, "local".getBytes("UTF-8"), "local.txt");
        final URL url = new File(extFilesDir, "local.txt").toURI().toURL();
        final AtomicReference<MTConnectionResult> answer = new AtomicReference<>();
        final AtomicReference<Looper> looper = new AtomicReference<>();
        MTURLConnection.sendAsynchronousRequest(url, new MTCompletionHandler<MTConnectionResult, URL>() {
            @Override
            public void completed(MTConnectionResult result, URL attachment, Exception exc) {
                // Looper.myLooper is null on a thread without a looper, so matching the main
                // looper shows the callback ran on the main thread.
                looper.set(Looper.myLooper());
                answer.set(result);
            }
        });
        assertTrue(await(answer).isStatusOK());
        assertArrayEquals("local".getBytes("UTF-8"), answer.get().data);
        assertSame(Looper.getMainLooper(), looper.get());
    }
}
