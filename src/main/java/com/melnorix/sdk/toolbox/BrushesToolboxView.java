package com.melnorix.sdk.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's bottom bar: a button per brush, a row of colour swatches, and undo and redo.
 * A brush or colour is shown as chosen (selected) only once the listener has taken it.
 */
public class BrushesToolboxView extends LinearLayout {

    private static final String[] COLOR_NAMES = {"Black", "White", "Red", "Green", "Blue", "Yellow"};
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, 0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835};
    private static final int CHOSEN_COLOR = 0xFFFF9800;
    private static final int BUTTON_COLOR = 0xFFE0E0E0;
    private static final int FRAME_COLOR = 0xFFBDBDBD;
    private static final float DISABLED_ALPHA = 0.4f;

    private final LinearLayout mBrushRow;
    private final List<View> mSwatchFrames = new ArrayList<>();
    private final Button mUndoButton;
    private final Button mRedoButton;
    private ToolboxListener mListener;
    private DLBrushType mBrushType;
    private int mColorIndex;

    /**
     * Handles every tap: undo, redo, a brush button (tagged with its type) or a swatch (tagged
     * with its palette index).
     */
    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mUndoButton) {
                if (mListener != null) mListener.onUndoClicked();
            } else if (v == mRedoButton) {
                if (mListener != null) mListener.onRedoClicked();
            } else if (v.getTag() instanceof DLBrushType) {
                choose((DLBrushType) v.getTag(), mColorIndex);
            } else {
                choose(mBrushType, (Integer) v.getTag());
            }
        }
    };

    public BrushesToolboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBrushRow = new LinearLayout(context);
        addView(mBrushRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < COLORS.length; i++) {
            bottomRow.addView(createSwatch(i));
        }
        bottomRow.addView(new View(context), new LayoutParams(0, 0, 1));
        mUndoButton = createButton("Undo");
        mRedoButton = createButton("Redo");
        bottomRow.addView(mUndoButton, createMarginParams(LayoutParams.WRAP_CONTENT, 0));
        bottomRow.addView(mRedoButton, createMarginParams(LayoutParams.WRAP_CONTENT, 0));
        addView(bottomRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        setUndoRedoEnabled(false, false);
        showChoice();
    }

    public void setListener(ToolboxListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds the brush buttons and chooses the selected brush in the current colour.
     */
    public void setDlBrushes(List<DLBrush> brushes, DLBrushType selected) {
        mBrushRow.removeAllViews();
        for (DLBrush brush : brushes) {
            Button button = createButton(brush.getName());
            button.setTag(brush.getType());
            mBrushRow.addView(button, createMarginParams(0, 1));
        }
        choose(selected, mColorIndex);
    }

    public void setUndoRedoEnabled(boolean undo, boolean redo) {
        mUndoButton.setEnabled(undo);
        mUndoButton.setAlpha(undo ? 1f : DISABLED_ALPHA);
        mRedoButton.setEnabled(redo);
        mRedoButton.setAlpha(redo ? 1f : DISABLED_ALPHA);
    }

    public boolean isUndoEnabled() {
        return mUndoButton.isEnabled();
    }

    /**
     * Reports the brush type in the palette colour at colorIndex and shows it once it is taken.
     * Without a brush type yet there is nothing to report, so the colour is just kept.
     */
    private void choose(DLBrushType type, int colorIndex) {
        Brush brush = new Brush(type, new BrushColor(COLORS[colorIndex]));
        if (type == null || mListener == null || mListener.onBrushChanged(brush)) {
            mBrushType = type;
            mColorIndex = colorIndex;
            showChoice();
        }
    }

    /**
     * Selects the current brush's button and the current colour's swatch, and deselects the rest.
     */
    private void showChoice() {
        for (int i = 0; i < mBrushRow.getChildCount(); i++) {
            View button = mBrushRow.getChildAt(i);
            button.setSelected(button.getTag() == mBrushType);
        }
        for (int i = 0; i < mSwatchFrames.size(); i++) {
            // A frame passes its selected state on to its swatch.
            mSwatchFrames.get(i).setSelected(i == mColorIndex);
        }
    }

    /**
     * A swatch of the palette colour at index, inside a frame that is highlighted when chosen.
     */
    private View createSwatch(int index) {
        View swatch = new View(getContext());
        swatch.setBackgroundColor(COLORS[index]);
        swatch.setContentDescription(COLOR_NAMES[index]);
        swatch.setTag(index);
        swatch.setOnClickListener(mClickListener);
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackground(createBackground(FRAME_COLOR));
        frame.setPadding(dp(3), dp(3), dp(3), dp(3));
        frame.addView(swatch, new FrameLayout.LayoutParams(dp(28), dp(28)));
        frame.setLayoutParams(createMarginParams(LayoutParams.WRAP_CONTENT, 0));
        mSwatchFrames.add(frame);
        return frame;
    }

    private Button createButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.BLACK);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(createBackground(BUTTON_COLOR));
        button.setPadding(dp(6), dp(4), dp(6), dp(4));
        button.setOnClickListener(mClickListener);
        return button;
    }

    /**
     * Row child params with a small margin; a weight above 0 shares the row's width.
     */
    private LayoutParams createMarginParams(int width, float weight) {
        LayoutParams params = new LayoutParams(width, LayoutParams.MATCH_PARENT, weight);
        params.setMargins(dp(1), dp(2), dp(1), dp(2));
        return params;
    }

    /**
     * A rounded background in the given colour, in the highlight colour while selected.
     */
    private Drawable createBackground(int color) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_selected}, createRect(CHOSEN_COLOR));
        background.addState(new int[0], createRect(color));
        return background;
    }

    private Drawable createRect(int color) {
        GradientDrawable rect = new GradientDrawable();
        rect.setColor(color);
        rect.setCornerRadius(dp(4));
        return rect;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
