// Stand-in for Google Play services' TextRecognizer (com.google.android.gms:play-services-vision).
// It reads no image: the text before the camera comes from CameraSource.showText, one block a line.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class TextRecognizer extends Detector<TextBlock> {

    private TextRecognizer() {
    }

    public boolean isOperational() {
        // Always true here; Play services returns false until the device has its text-recognition
        // files.
        return true;
    }

    @Override
    protected SparseArray<TextBlock> detect(String text) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                blocks.append(blocks.size(), new TextBlock(line));
            }
        }
        return blocks;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
