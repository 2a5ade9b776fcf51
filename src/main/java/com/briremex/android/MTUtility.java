/*
 * Static helpers for files and connectivity: they build the MTTmp and MTSite folder paths under
 * the app's external files directory, check whether a network is up, read a file into memory,
 * append bytes to a file, delete a directory tree and extract a zip archive into a folder. The
 * path helpers only build File objects, while saveToFile and unzipFileToPath create folders as
 * they write. Most failures come back as null or false; saveToFile lets I/O exceptions escape, and
 * unzipFileToPath throws only for null arguments.
 */
package com.briremex.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class MTUtility {
    /**
     * With a null type this returns the app-specific external root, which can be null when
     * external storage is unavailable.
     */
    static File getExtFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Only builds the path; nothing is created on disk here.
     */
    static File getTmpDir(File extFileDir) {
        return new File(extFileDir, "MTTmp");
    }

    static File getSiteDir(File extFileDir) {
        return new File(extFileDir, "MTSite");
    }

    /**
     * A null context or no active network leaves info null and returns false; a network that is
     * still connecting counts as online.
     */
    static boolean isOnline(Context context) {
        ConnectivityManager cm = null;
        if (context != null) {
            cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo info = null;
        if (cm != null) {
            info = cm.getActiveNetworkInfo();
        }
        return (info != null && info.isConnectedOrConnecting());
    }

    /**
     * Returns the whole file as bytes, or null when the file is null, missing or unreadable; a
     * 2500-byte file is copied in reads of 1024, 1024 and 452 bytes before read returns -1.
     */
    static byte [] loadFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int r = in.read(buffer);
                if (-1 == r) {
                    break;
                }
                out.write(buffer, 0, r);
            }
            out.flush();
            return out.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // Closing in finally runs on both return paths, and a close failure is only printed so
            // it cannot replace the result.
            try { if (in != null) { in.close(); } } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * The stream opens in append mode, so two calls with the same name leave both payloads in the
     * file, one after the other.
     */
    static boolean saveToFile(File path, byte [] data, String fileName) throws Exception {
        // Proceeds when the directory already exists or mkdirs created it; otherwise the logged
        // false result is returned.
        if (!path.exists() && path.mkdirs() || path.exists()) {
            File file = new File(path, fileName);
            if (file.exists() || file.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(data);
                fos.close();
                return true;
            }
            else {
                Log.e("!", "saveToFile: could not create file");
            }
        }
        else {
            Log.e("!", "saveToFile: could not create dir: " + path.getAbsolutePath());
        }
        return false;
    }

    /**
     * Deletes depth first: files are deleted until the first failure, after which the remaining
     * files are left, and subdirectories are recursed into without their result being recorded in
     * rmok.
     */
    static boolean removeFile(File path) {
        if (path == null) {
            return false;
        }
        File[] children = path.listFiles();
        boolean rmok = true;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    removeFile(child);
                } else {
                    if (rmok) {
                        if (child.delete()) {
                            rmok = true;
                        }
                        else {
                            rmok = false;
                        }
                    }
                    else {
                        rmok = false;
                    }
                }
            }
        }
        // A plain file has null children and is deleted directly; a directory deletes only when
        // empty, so a leftover entry anywhere below makes the call return false.
        return rmok && path.delete();
    }

    /**
     * Null arguments throw; any other failure is caught below and returns false, possibly after
     * some entries were already written.
     */
    static boolean unzipFileToPath(File sourceFile, File destPath) throws Exception {
        if (sourceFile == null || destPath == null) {
            throw new Exception("Null input parameters");
        }
        boolean ok = true;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipFileName = zipEntry.getName();
                // Canonical paths resolve "..", so an entry named ../x lands outside destPath and
                // fails the prefix check; the added separator also keeps a sibling folder such as
                // dest2 from matching dest.
                File destFile = new File(destPath, zipFileName);
                // reject entries that would be written outside the destination directory
                if (!destFile.getCanonicalPath().startsWith(destPath.getCanonicalPath() + File.separator)) {
                    throw new Exception("Entry is outside of the target dir: " + zipFileName);
                }
                if (zipEntry.isDirectory()) {
                    if (!destFile.isDirectory() && !destFile.mkdirs()) {
                        throw new Exception("Could not make dirs for path: " + destFile.getAbsolutePath());
                    }
                } else {
                    FileOutputStream fileOutputStream = null;
                    try {
                        // An entry can come before its directory entry, or have none, so the
                        // parent folder is made here too.
                        destFile.getParentFile().mkdirs();
                        fileOutputStream = new FileOutputStream(destFile.getAbsoluteFile());
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = zipInputStream.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, n);
                        }
                    }
                    catch (Throwable t) {
                        throw new Exception(t);
                    }
                    finally {
                        // closeEntry moves the stream past this entry's data before the next
                        // getNextEntry.
                        try { zipInputStream.closeEntry(); } catch (Throwable t2) { Log.e("unzipInputStream", "Error: " + t2.getMessage()); }
                        try { if (fileOutputStream != null) { fileOutputStream.close(); } } catch (Throwable t3) { Log.e("unzipInputStream", "Error: " + t3.getMessage()); }
                    }
                }
            }
        }
        catch (Throwable t) {
            ok = false;
        }
        finally {
            try { if (zipInputStream != null) { zipInputStream.close(); } } catch (Throwable t) { Log.e("unzipInputStream", "Error: " + t.getMessage()); }
        }
        return ok;
    }
}
