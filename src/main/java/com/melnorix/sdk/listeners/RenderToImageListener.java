package com.melnorix.sdk.listeners;

import android.graphics.Bitmap;

/**
 * Receives the image that a canvas rendered at its own size.
 */
public interface RenderToImageListener {
    void onImageRendered(Bitmap bitmap);
}
