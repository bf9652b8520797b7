package com.evvenix.android.evvenix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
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

    /** Runs the action while the backend does not answer, then brings a fresh one (seed data only) back on the same port. */
    static void whileDown(Runnable action) throws Exception {
        url();
        backend.stop();
        try {
            action.run();
        } finally {
            backend = PosBackend.start(Integer.parseInt(url().replaceFirst(".*:", "")));
        }
    }

    /** Runs the action while the server's port answers every request with this plain text, as a gateway's error page. */
    static void whileAnswering(String text, Runnable action) throws Exception {
        whileDown(() -> {
            try {
                HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(url().replaceFirst(".*:", ""))), 0);
                gateway.createContext("/", exchange -> {
                    byte[] body = text.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                });
                gateway.start();
                try {
                    action.run();
                } finally {
                    gateway.stop(0);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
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
