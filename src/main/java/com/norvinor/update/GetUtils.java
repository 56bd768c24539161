/*
 * Fetches a URL with a plain GET on a new thread and hands the body, decoded as UTF-8, to the
 * callback.
 */
package com.norvinor.update;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetUtils {
    /**
     * Runs a GET on its own thread. The body of a 200 answer goes to onSuccess; any other answer
     * or failure goes to onFailure. The callback runs on that thread.
     */
    public static void get(final String url, final HttpCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds each for connecting and for reading. A timeout throws, so it
                    // ends in onFailure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        // Any status other than 200 counts as a failure, other 2xx codes included.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new java.io.IOException("HTTP " + connection.getResponseCode());
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        body = out.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Every exception is caught here, including a malformed URL or a non-HTTP
                    // connection failing the cast.
                    e.printStackTrace();
                    callBack.onFailure();
                    return;
                }
                // Called outside the try, so an exception thrown by onSuccess is not turned into
                // onFailure.
                callBack.onSuccess(body);
            }
        }).start();
    }
}
