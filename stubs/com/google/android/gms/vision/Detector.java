// Stand-in for Google Play services' vision Detector (not served by any registry): a device part
// that the app's scanner runs on. README: "Stand-ins".
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one frame; the frame here is the text that the camera is shown. */
    protected abstract SparseArray<T> detect(String frame);

    void receiveFrame(String frame) {
        if (processor != null) processor.receiveDetections(new Detections<>(detect(frame)));
    }
}
