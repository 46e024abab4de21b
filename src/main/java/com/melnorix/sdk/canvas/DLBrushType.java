package com.melnorix.sdk.canvas;

/**
 * The brushes a canvas can draw with. PermanentMarker is the editor's default.
 */
public enum DLBrushType {
    PermanentMarker,
    Pencil,
    Highlighter
}
