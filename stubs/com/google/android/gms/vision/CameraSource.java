// Stand-in for Google Play services' vision CameraSource (not served by any registry), a device
// camera. Once its preview starts with the camera permission granted, it hands its detector the
// barcode that the camera is shown: the system property "pos.camera.barcode", which the run or the
// test sets. Frames arrive on a background thread, as on a device. README: "Stand-ins".
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private volatile boolean running;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Camera permission not granted");
        }
        if (running) return this;
        running = true;
        new Thread(() -> {
            String shown = System.getProperty("pos.camera.barcode", "");
            if (running && !shown.isEmpty()) detector.receiveFrame(shown);
        }, "camera-preview").start();
        return this;
    }

    public void release() {
        running = false;
    }

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(context, detector);
        }
    }
}
