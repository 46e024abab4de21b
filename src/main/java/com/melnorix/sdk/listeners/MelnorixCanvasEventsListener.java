package com.melnorix.sdk.listeners;

import com.melnorix.sdk.views.MelnorixView;

/**
 * Callbacks for a canvas's lifecycle and for its undo/redo availability. Each lifecycle event
 * passes the canvas that fired it, so one listener can serve several canvases.
 */
public interface MelnorixCanvasEventsListener {
    /**
     * Event triggered when canvas just start it's initialization process
     *
     * @param canvasView a reference for canvas that fired the event
     */
    void onCanvasInitBegan(MelnorixView canvasView);

    /**
     * Event triggered when canvas finished it's initialization process
     *
     * @param canvasView a reference for canvas that fired the event
     */
    void onCanvasInit(MelnorixView canvasView);

    /**
     * Event triggered when canvas finished it's destroy process.
     *
     * @param canvasView a reference for canvas that fired the event
     */
    void onCanvasDestroy(MelnorixView canvasView);

    /**
     * Event triggered when some changes happened in canvas history stack
     *
     * @param isUndoEnabled true if there is actions that could be undone, otherwise false
     * @param isRedoEnabled true if some undone actions could be redo, otherwise false
     */
    void onDrawingHistoryChanged(boolean isUndoEnabled, boolean isRedoEnabled);
}
