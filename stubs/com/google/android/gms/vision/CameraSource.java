// Stand-in for Google Play services' vision CameraSource (not served by any registry), a device
// camera. Once its preview starts with the camera permission granted, it hands its detector the
// barcode that the camera is shown: the system property "pos.camera.barcode", which the run or the
// test sets. Frames arrive on a background thread, one every 30 ms until release, as on a device,
// whose one camera a second source can't open while another holds it. README: "Stand-ins".
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private static CameraSource inUse;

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
        synchronized (CameraSource.class) {
            if (inUse != null && inUse != this) throw new IOException("Fail to connect to camera service");
            if (running) return this;
            inUse = this;
            running = true;
        }
        new Thread(() -> {
            while (running) {
                String shown = System.getProperty("pos.camera.barcode", "");
                if (!shown.isEmpty()) detector.receiveFrame(shown);
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "camera-preview").start();
        return this;
    }

    public void release() {
        synchronized (CameraSource.class) {
            running = false;
            if (inUse == this) inUse = null;
        }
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
