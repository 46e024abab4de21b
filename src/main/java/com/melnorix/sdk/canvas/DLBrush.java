package com.melnorix.sdk.canvas;

import android.graphics.Paint;

/**
 * One brush that a canvas offers: its type, the name shown for it, and how it draws a stroke.
 */
public class DLBrush {

    private final DLBrushType mType;
    private final String mName;
    private final float mWidth;
    private final int mAlpha;
    private final Paint.Cap mCap;

    public DLBrush(DLBrushType type, String name, float width, int alpha, Paint.Cap cap) {
        mType = type;
        mName = name;
        mWidth = width;
        mAlpha = alpha;
        mCap = cap;
    }

    public DLBrushType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    /**
     * A stroke paint of this brush in the given colour; the brush's alpha replaces the colour's.
     */
    public Paint createPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAlpha(mAlpha);
        paint.setStrokeWidth(mWidth);
        paint.setStrokeCap(mCap);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
}
