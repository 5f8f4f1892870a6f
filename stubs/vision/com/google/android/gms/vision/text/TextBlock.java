// Stand-in for Google Play services' TextBlock (com.google.android.gms:play-services-vision).
package com.google.android.gms.vision.text;

/**
 * Holds only the text, without the bounding box, corner points or lines of Play services'
 * TextBlock.
 */
public class TextBlock {

    private final String value;

    TextBlock(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
