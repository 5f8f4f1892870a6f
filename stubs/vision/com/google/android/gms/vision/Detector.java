// Stand-in for Google Play services' Detector (com.google.android.gms:play-services-vision).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in the text before the camera. */
    protected abstract SparseArray<T> detect(String text);

    void receiveText(String text) {
        Processor<T> p = processor;
        // With no processor set the text is dropped here, where Play services' Detector throws
        // IllegalStateException.
        if (p != null) {
            p.receiveDetections(new Detections<T>(detect(text)));
        }
    }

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
}
