package com.melnorix.sdk.toolbox;

/**
 * Receives the user's actions in the brushes toolbox.
 */
public interface ToolboxListener {
    /**
     * The user chose a brush or a colour.
     *
     * @return true if the brush was taken, so the toolbox shows it as chosen
     */
    boolean onBrushChanged(Brush brush);

    void onUndoClicked();

    void onRedoClicked();
}
