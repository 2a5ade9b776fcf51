/*
 * Keeps a local copy of a web site in step with a remote base URL. On a background thread it
 * compares the local index.html with the remote one. When they differ, or the local copy is
 * missing or unreadable, it downloads Archive.zip, stages it in tmpDir, replaces siteDir with the
 * unzipped contents and then deletes tmpDir. The outcome always reaches the handler on the main
 * looper: true after a successful replace, false with a null exception when nothing changed, and
 * false with the exception on any failure.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.URL;

class MTBundleManager {

    /**
     * Runs on the worker thread started by checkAndUpdate. Every step either succeeds or throws,
     * so the catch below turns the first failing step into a single false callback.
     */
    private static void downloadAndProcessSiteArchive(URL archiveUrl, File tmpDir, File siteDir, final MTCompletionHandler<Boolean, Void> handler) throws Exception {
        try {
            Log.e("!", "STARTING downloadAndProcessSiteArchive");

            MTConnectionResult zipResult = MTURLConnection.sendSynchronousRequest(archiveUrl);
            if (zipResult == null || !zipResult.isStatusOK())
                throw new Exception("Could not download zipped site bundle");
            Log.e("!", "zipResult OK");
            // Clearing tmpDir first keeps files left over from an earlier run away from the new
            // archive.
            if (tmpDir.exists() && !MTUtility.removeFile(tmpDir))
                throw new Exception("Could not delete tmpDir");
            Log.e("!", "removeFile(tmpDir) OK");
            if (!MTUtility.saveToFile(tmpDir, zipResult.data, "Archive.zip"))
                throw new Exception("Could not save Archive to tmpDir");
            Log.e("!", "saveToFile(tmpDir, zipResult.data, \"Archive.zip\") OK");
            // siteDir is deleted before unzipping, so if the unzip then fails the site has no
            // index.html, and the next check downloads it again.
            if (siteDir.exists() && !MTUtility.removeFile(siteDir))
                throw new Exception("Could not delete siteDir");
            Log.e("!", "removeFile(siteDir) OK");
            if (!MTUtility.unzipFileToPath(new File(tmpDir, "Archive.zip"), siteDir))
                throw new Exception("Could not unzip Archive");
            Log.e("!", "unzipFileToPath(new File(tmpDir, \"Archive.zip\"), siteDir) OK");
            // The staged archive is only needed for the unzip, so it is removed once siteDir holds
            // the new content.
            if (tmpDir.exists() && !MTUtility.removeFile(tmpDir))
                throw new Exception("Could not delete tmpDir");
            Log.e("!", "removeFile(tmpDir) OK");
            // Posting to the main looper makes the handler run on the UI thread rather than on
            // this worker.
            if (handler != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        handler.completed(true, null, null);
                    }
                });
            }
        } catch (final Exception exc) {
            if (handler != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        handler.completed(false, null, exc);
                    }
                });
            }
        }
    }

    static void checkAndUpdate(final String baseUrl, final File tmpDir, final File siteDir, final MTCompletionHandler<Boolean, Void> handler) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.e("!", "STARTING checkAndUpdate");
                    // File names are appended directly, so baseUrl must end with a slash: a base
                    // ending in /site/ yields /site/Archive.zip.
                    final URL archiveUrl = new URL(baseUrl + "Archive.zip");
                    final File localIndexFile = new File(siteDir, "index.html");
                    // A missing or unreadable local index forces a full download without asking
                    // the server for its index.
                    if (!localIndexFile.exists()) {
                        Log.e("!", "localIndexFile not existing");
                        downloadAndProcessSiteArchive(archiveUrl, tmpDir, siteDir, handler);
                        return;
                    }
                    byte[] localIndexData = MTUtility.loadFile(localIndexFile);
                    if (localIndexData == null) {
                        Log.e("!", "localIndexData not existing");
                        downloadAndProcessSiteArchive(archiveUrl, tmpDir, siteDir, handler);
                        return;
                    }
                    // The local bytes are decoded with the platform default charset and the remote
                    // bytes as UTF-8. Because the comparison is exact string equality, any
                    // difference triggers a full update.
                    String localIndexHtml = new String(localIndexData);
                    MTConnectionResult remoteIndexResult = MTURLConnection.sendSynchronousRequest(new URL(baseUrl + "index.html"));
                    if (remoteIndexResult == null || !remoteIndexResult.isStatusOK())
                        throw new Exception("remoteIndexResult is null or status NOT OK");
                    String remoteIndexHtml = remoteIndexResult.getDataAsString(null);
                    if (!localIndexHtml.equals(remoteIndexHtml)) {
                        Log.e("!", "localIndexHtml != remoteIndexHtml");
                        downloadAndProcessSiteArchive(archiveUrl, tmpDir, siteDir, handler);
                    } else {
                        Log.e("!", "NO NEED TO UPDATE, files are equal");
                        if (handler != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // False with a null exception means already up to date, which
                                    // the exception argument distinguishes from a failure.
                                    handler.completed(false, null, null);
                                }
                            });
                        }
                    }
                } catch (final Exception exc) {
                    if (handler != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                handler.completed(false, null, exc);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
