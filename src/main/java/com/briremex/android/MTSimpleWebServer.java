/*
 * Serves files from a root directory as HTTP/1.0 on a fixed port, one connection at a time on its
 * own thread. start sets the running flag and launches run, which opens the ServerSocket and loops
 * accepting, handling and closing sockets. stop clears the flag and closes the socket, which makes
 * a blocked accept throw and ends the loop. Only GET request lines are answered. A request that is
 * not GET, whose file cannot be loaded, or whose path is outside the root gets a bare 500 with no
 * headers.
 */
package com.briremex.android;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

class MTSimpleWebServer implements Runnable {

    private static final String TAG = "MTSimpleWebServer";

    private final int mPort;
    private File mRoot;
    /**
     * Volatile because stop writes these from another thread while the run loop reads them.
     */
    private volatile ServerSocket mServerSocket;
    private volatile boolean mIsRunning;

    MTSimpleWebServer(final int port, final File root) {
        mPort = port;
        mRoot = root;
    }

    void start() {
        mIsRunning = true;
        new Thread(this).start();
    }

    synchronized void stop() {
        try {
            mIsRunning = false;
            if (mServerSocket != null) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    @Override
    public void run() {
        try {
            // Checking the flag and opening the socket under the same lock as stop means either
            // stop comes first and run exits, or stop sees the socket and closes it.
            synchronized (this) {
                if (!mIsRunning) {
                    return;
                }
                mServerSocket = new ServerSocket(mPort);
            }
            while (mIsRunning) {
                // Requests are handled one after another, so a slow client delays every later one.
                Socket socket = mServerSocket.accept();
                handle(socket);
                socket.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Web server error.", e);
        }
    }

    private void handle(Socket socket) {
        BufferedReader reader = null;
        PrintStream output = null;
        try {
            String route = null;

            // Read HTTP headers and parse out the route.
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line;
            // Header lines are read until a blank line or end of stream. For example, "GET
            // /css/a.css?v=2 HTTP/1.1" gives the route "css/a.css?v=2".
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                if (line.startsWith("GET /")) {
                    int start = line.indexOf('/') + 1;
                    // If no space follows the path, indexOf returns -1 and substring throws; the
                    // catch below logs it and no response is written.
                    int end = line.indexOf(' ', start);
                    route = line.substring(start, end);
                    break;
                }
            }

            output = new PrintStream(socket.getOutputStream());
            if (route == null) {
                writeServerError(output);
                return;
            }
            if (route.contains("?")) {
                // The query string is dropped, so the route "css/a.css?v=2" becomes "css/a.css".
                route = route.split("\\?")[0];
            }

            File file = new File(mRoot, route);
            // Refuse paths that resolve outside the root directory.
            String rootPath = mRoot.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(rootPath)) {
                writeServerError(output);
                return;
            }

            // A null result is treated as a missing file.
            byte[] bytes = MTUtility.loadFile(file);
            if (bytes == null) {
                writeServerError(output);
                return;
            }

            output.println("HTTP/1.0 200 OK");
            // The type is chosen by file suffix alone, falling back to application/octet-stream.
            output.println("Content-Type: " + detectMimeType(route));
            output.println("Content-Length: " + bytes.length);
            output.println();
            output.write(bytes);
            output.flush();
        } catch (Exception e) {
            Log.e(TAG, "Web server error.", e);
        } finally {
            // Closing the stream also closes the socket's output; run closes the socket afterwards
            // as well.
            if (output != null) {
                output.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Web server error.", e);
                }
            }
        }
    }

    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    private String detectMimeType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else if (fileName.endsWith(".html")) {
            return "text/html";
        } else if (fileName.endsWith(".js")) {
            return "application/javascript";
        } else if (fileName.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }
}
