package com.melnorix.sdk.toolbox;

/**
 * A colour a brush can draw with.
 */
public class BrushColor {

    private final int mIntColor;

    public BrushColor(int intColor) {
        mIntColor = intColor;
    }

    /**
     * The colour as an ARGB int.
     */
    public int getIntColor() {
        return mIntColor;
    }
}
