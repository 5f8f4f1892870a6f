// Stand-in for Google Play services' CameraSource (com.google.android.gms:play-services-vision).
// It opens android.hardware.Camera; the text before the camera is set by showText.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    private static String shownText;
    private static CameraSource started;

    private final Detector<?> detector;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /**
     * Puts text in front of the camera (null for none). A started source sees it at once,
     * on the calling thread, and a source that starts later sees it on start.
     */
    public static void showText(String text) {
        CameraSource source;
        synchronized (CameraSource.class) {
            shownText = text;
            source = started;
        }
        if (source != null && text != null) {
            source.detector.receiveText(text);
        }
    }

    /**
     * Play services' CameraSource passes camera frames to the detector continuously on its own
     * processing thread; this one passes the shown text once, on the calling thread.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        String text;
        synchronized (CameraSource.class) {
            if (camera == null) {
                camera = Camera.open();
                if (camera == null) {
                    throw new IOException("No back camera");
                }
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
            started = this;
            text = shownText;
        }
        if (text != null) {
            detector.receiveText(text);
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (started == this) {
                started = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    public static class Builder {

        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        // The stand-in has one back camera, with no focus or frame-rate settings.
        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
