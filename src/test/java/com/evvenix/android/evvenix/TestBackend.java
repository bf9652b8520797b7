package com.evvenix.android.evvenix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import posbackend.PosBackend;

/** Starts the backend stand-in once per test run and points the app at it (pos.domain). */
final class TestBackend {

    private static PosBackend backend;

    static String url() {
        synchronized (System.class) {
            if (System.getProperty("pos.domain") == null) {
                try {
                    backend = PosBackend.start(0);
                    System.setProperty("pos.domain", backend.url());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return System.getProperty("pos.domain");
        }
    }

    /** Runs the action while the backend does not answer, then brings it back on the same port. */
    static void whileDown(Runnable action) throws Exception {
        url();
        backend.stop();
        try {
            action.run();
        } finally {
            backend = PosBackend.start(Integer.parseInt(url().replaceFirst(".*:", "")));
        }
    }

    /** A request of another till: GET when the body is null, else a POST of that body. */
    static String call(String path, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
