/*
 * Sends one picture-translate request. send fills a FormData with the image file and the request
 * fields, signs it with RequestSigner, and starts a thread that posts it and delivers either the
 * body or the IOException. The live connection and a cancelled flag are shared with cancel, which
 * another thread can call to drop the request and keep the callback silent.
 */
package com.norvinor.translate.api;

import com.norvinor.translate.model.TranslateParams;
import com.norvinor.translate.net.FormData;
import com.norvinor.translate.net.TextCallback;
import com.norvinor.translate.sign.RequestSigner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;

/**
 * Uploads a screenshot to the picture-translate API as a signed multipart request, on a thread of
 * its own, and hands the answer's text to a TextCallback.
 */
public class OcrClient {
    private static final String API_URL = "https://fanyi-api.baidu.com/api/trans/sdk/picture";
    private TranslateParams params;
    /**
     * Set by post while a request runs, so cancel can disconnect it from another thread; volatile
     * for that cross-thread read.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public void setParams(TranslateParams params) {
        this.params = params;
    }

    /**
     * Nothing is delivered after cancel.
     */
    public void send(final TextCallback callback) {
        // Reset so that a cancel from an earlier request does not silence this one.
        cancelled = false;
        final FormData form = new FormData();
        form.addFile("image", new File(params.getImagePath()), "image/png");
        form.addField("from", params.getFrom());
        form.addField("to", params.getTo());
        form.addField("appid", params.getAppId());
        // A fresh random salt for each request, one of the signed fields.
        form.addField("salt", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
        form.addField("cuid", "APICUID");
        form.addField("mac", "mac");
        form.addField("version", "3");
        form.addField("paste", String.valueOf(params.getPaste()));
        form.addField("erase", String.valueOf(params.getErase()));
        // Built after every other field is in the form so the signature covers them; sign itself
        // is the last field added.
        form.addField("sign", RequestSigner.buildSignature(params, form));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = post(form);
                    // A cancel that lands after the body has been read still drops it.
                    if (!cancelled) {
                        callback.deliver(body);
                    }
                } catch (IOException e) {
                    // The disconnect from cancel can surface here as an IOException, and the flag
                    // keeps it from reaching fail.
                    if (!cancelled) {
                        callback.fail(e);
                    }
                }
            }
        }, "ocr-client").start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        // Copied to a local first, because post clears the field in its finally block and could do
        // so between the check and the call.
        if (current != null) {
            current.disconnect();
        }
    }

    private String post(FormData form) throws IOException {
        // The boundary is built from the time in milliseconds and must match every part marker
        // written below.
        String boundary = "----aw" + System.currentTimeMillis();
        HttpURLConnection http = (HttpURLConnection) new URL(API_URL).openConnection();
        connection = http;
        try {
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            DataOutputStream out = new DataOutputStream(http.getOutputStream());
            // Text fields are written first, then the files; each part opens with --boundary and a
            // Content-Disposition header, then a blank line.
            for (Map.Entry<String, String> field : form.getFields().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, FormData.FilePart> file : form.getFiles().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + file.getValue().file.getName() + "\"\r\nContent-Type: "
                        + file.getValue().contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file.getValue().file)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing marker ends with -- so the server knows that no part follows.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.close();
            // Any status other than 200 becomes an IOException, so the caller sees it through
            // fail.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                copy(in, body);
            }
            return body.toString("UTF-8");
        } finally {
            // Clears the shared field whatever the outcome, so a later cancel does not touch a
            // finished connection.
            http.disconnect();
            connection = null;
        }
    }

    private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
