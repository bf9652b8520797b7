package com.evvenix.android.evvenix;

import posbackend.PosBackend;

/** Starts the backend stand-in once per test run and points the app at it (pos.domain). */
final class TestBackend {

    static String url() {
        synchronized (System.class) {
            if (System.getProperty("pos.domain") == null) {
                try {
                    System.setProperty("pos.domain", PosBackend.start(0).url());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return System.getProperty("pos.domain");
        }
    }
}
