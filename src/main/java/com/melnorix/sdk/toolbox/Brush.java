package com.melnorix.sdk.toolbox;

import com.melnorix.sdk.canvas.DLBrushType;

/**
 * A brush type together with the colour it draws in.
 */
public class Brush {

    private final DLBrushType mBrushType;
    private final BrushColor mColor;

    public Brush(DLBrushType brushType, BrushColor color) {
        mBrushType = brushType;
        mColor = color;
    }

    public DLBrushType getBrushType() {
        return mBrushType;
    }

    public BrushColor getColor() {
        return mColor;
    }
}
