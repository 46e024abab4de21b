package com.melnorix.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melnorix.sdk.canvas.DLBrush;
import com.melnorix.sdk.canvas.DLBrushType;
import com.melnorix.sdk.listeners.MelnorixCanvasEventsListener;
import com.melnorix.sdk.listeners.RenderToImageListener;
import com.melnorix.sdk.utils.Utils;
import com.melnorix.sdk.utils.ZoomDragDetector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A drawing canvas with a size of its own in pixels: a background (an image, or a white page)
 * and the strokes drawn on it. The canvas is fitted into the content rect, then zoomed and panned
 * with two fingers; one finger draws with the current brush and colour.
 */
public class MelnorixView extends View {

    public enum CanvasSize {
        SQUARE,
        BOND_PAPER
    }

    private static final int SQUARE_SIDE = 1024;
    // Letter paper, 8.5 x 11 inches at 150 dpi.
    private static final int BOND_PAPER_WIDTH = 1275;
    private static final int BOND_PAPER_HEIGHT = 1650;
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final float MAX_ZOOM = 5f;

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<DLBrush> mBrushes = Arrays.asList(
            new DLBrush(DLBrushType.PermanentMarker, "Marker", 12, 255, Paint.Cap.ROUND),
            new DLBrush(DLBrushType.Pencil, "Pencil", 3, 255, Paint.Cap.ROUND),
            new DLBrush(DLBrushType.Highlighter, "Highlighter", 32, 96, Paint.Cap.SQUARE));
    private DLBrush mBrush = mBrushes.get(0);
    private int mColor = Color.BLACK;

    private MelnorixCanvasEventsListener mListener;
    private Bitmap mBackground;
    private CanvasSize mCanvasSize;
    private int mCanvasWidth;
    private int mCanvasHeight;
    private final List<Stroke> mStrokes = new ArrayList<>();
    private final List<Stroke> mUndoneStrokes = new ArrayList<>();
    private Stroke mCurrentStroke;

    private boolean mResumed;
    // The rendered background and strokes; null while the canvas is torn down.
    private Bitmap mCanvasBitmap;
    private final RectF mContentRect = new RectF();
    private float mFitScale;
    private final ZoomDragDetector mZoomDragDetector;

    public MelnorixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateCanvasSize();
        mZoomDragDetector = new ZoomDragDetector(context) {
            @Override
            protected void onTransform(float deltaScale, float px, float py, float dx, float dy) {
                // Animations report from their own thread.
                postInvalidate();
            }

            @Override
            protected void onTouchEvent(MotionEvent event) {
                onDrawingTouch(event);
            }
        };
    }

    public void setCanvasEventsListener(MelnorixCanvasEventsListener listener) {
        mListener = listener;
    }

    public void setBackgroundImage(Bitmap image) {
        mBackground = image;
        updateCanvasSize();
    }

    /**
     * Reads the image through the ContentResolver, scaled down by powers of two to at most
     * MAX_IMAGE_SIDE, and turns it upright. Throws when the image can't be read.
     */
    public void setBackgroundImage(Uri imageUri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        decode(imageUri, options);
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap image = decode(imageUri, options);
        if (image == null) {
            throw new IOException("Unable to decode " + imageUri);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(Utils.getImageOrientation(getContext(), imageUri));
        setBackgroundImage(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
    }

    private Bitmap decode(Uri imageUri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(imageUri);
        if (in == null) {
            throw new FileNotFoundException(imageUri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public void setCanvasSize(CanvasSize canvasSize) {
        mCanvasSize = canvasSize;
        updateCanvasSize();
    }

    /**
     * A square takes the shorter side of the image, a page has letter proportions, and with
     * neither the canvas takes the image's size, or a page's without an image.
     */
    private void updateCanvasSize() {
        if (mCanvasSize == CanvasSize.SQUARE) {
            mCanvasWidth = mBackground != null ? Math.min(mBackground.getWidth(), mBackground.getHeight()) : SQUARE_SIDE;
            mCanvasHeight = mCanvasWidth;
        } else if (mCanvasSize == null && mBackground != null) {
            mCanvasWidth = mBackground.getWidth();
            mCanvasHeight = mBackground.getHeight();
        } else {
            mCanvasWidth = BOND_PAPER_WIDTH;
            mCanvasHeight = BOND_PAPER_HEIGHT;
        }
    }

    /**
     * Fits the canvas into the band of the view between left, top, right and bottom. After a
     * rotation (keepZoom) the user's zoom and the canvas point at the band's centre are kept;
     * otherwise the canvas is fitted anew.
     */
    public void setContentRect(int left, int top, int right, int bottom, boolean keepZoom) {
        Matrix current;
        // An animation may be writing the matrix from its own thread.
        synchronized (mZoomDragDetector) {
            current = new Matrix(mZoomDragDetector.getTransformation());
        }
        float[] centre = {mContentRect.centerX(), mContentRect.centerY()};
        boolean hadContent = !mContentRect.isEmpty();
        float zoom = mFitScale > 0 ? current.mapRadius(1) / mFitScale : 1;

        mContentRect.set(left, top, right, bottom);
        mFitScale = Math.min(mContentRect.width() / mCanvasWidth, mContentRect.height() / mCanvasHeight);
        mZoomDragDetector.setScaleLimit(mFitScale, mFitScale * MAX_ZOOM);
        mZoomDragDetector.setPosLimit(0, 0, mCanvasWidth, mCanvasHeight, mContentRect);
        mZoomDragDetector.reset(mFitScale, mContentRect.centerX() - mCanvasWidth * mFitScale / 2,
                mContentRect.centerY() - mCanvasHeight * mFitScale / 2);
        if (keepZoom && hadContent) {
            Matrix inverse = new Matrix();
            current.invert(inverse);
            inverse.mapPoints(centre);
            float scale = mFitScale * zoom;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate(mContentRect.centerX() - centre[0] * scale, mContentRect.centerY() - centre[1] * scale);
            mZoomDragDetector.setMatrix(matrix);
        } else {
            mZoomDragDetector.reset();
        }
    }

    /**
     * The brushes this canvas draws with, or null until the canvas is ready.
     */
    public List<DLBrush> getBrushes() {
        return mCanvasBitmap != null ? mBrushes : null;
    }

    /**
     * The brush and colour of the next strokes; false for a brush this canvas does not have.
     */
    public boolean setBrush(DLBrushType brushType, int color) {
        for (DLBrush brush : mBrushes) {
            if (brush.getType() == brushType) {
                mBrush = brush;
                mColor = color;
                return true;
            }
        }
        return false;
    }

    public void undo() {
        moveLastStroke(mStrokes, mUndoneStrokes);
    }

    public void redo() {
        moveLastStroke(mUndoneStrokes, mStrokes);
    }

    private void moveLastStroke(List<Stroke> from, List<Stroke> to) {
        if (!from.isEmpty()) {
            to.add(from.remove(from.size() - 1));
            if (mCanvasBitmap != null) {
                mCanvasBitmap = render();
            }
            onHistoryChanged();
        }
    }

    private void onHistoryChanged() {
        invalidate();
        if (mListener != null) {
            mListener.onDrawingHistoryChanged(!mStrokes.isEmpty(), !mUndoneStrokes.isEmpty());
        }
    }

    /**
     * Background and strokes at the canvas's own size, without zoom, as a new Bitmap.
     */
    public void renderFullCanvas(RenderToImageListener listener) {
        listener.onImageRendered(render());
    }

    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (mBackground != null) {
            // The image covers the canvas, centred and cropped where the shapes differ.
            float scale = Math.max((float) mCanvasWidth / mBackground.getWidth(),
                    (float) mCanvasHeight / mBackground.getHeight());
            float width = mBackground.getWidth() * scale, height = mBackground.getHeight() * scale;
            RectF dst = new RectF((mCanvasWidth - width) / 2, (mCanvasHeight - height) / 2,
                    (mCanvasWidth + width) / 2, (mCanvasHeight + height) / 2);
            canvas.drawBitmap(mBackground, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        return bitmap;
    }

    public void onResume() {
        mResumed = true;
        if (getWidth() > 0) {
            initCanvas();
        }
    }

    /**
     * Ends a stroke under way and tears the canvas down; the strokes stay for the next resume.
     */
    public void onPause() {
        mResumed = false;
        endStroke();
        if (mCanvasBitmap != null) {
            mCanvasBitmap.recycle();
            mCanvasBitmap = null;
            if (mListener != null) {
                mListener.onCanvasDestroy(this);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener lays out other views, so the canvas starts once this layout pass is over.
        post(new Runnable() {
            @Override
            public void run() {
                if (mResumed && mCanvasBitmap == null) {
                    initCanvas();
                }
            }
        });
    }

    private void initCanvas() {
        if (mListener != null) {
            mListener.onCanvasInitBegan(this);
        }
        mCanvasBitmap = render();
        invalidate();
        if (mListener != null) {
            mListener.onCanvasInit(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvasBitmap != null) {
            canvas.save();
            synchronized (mZoomDragDetector) {
                canvas.concat(mZoomDragDetector.getTransformation());
            }
            canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
            if (mCurrentStroke != null) {
                canvas.drawPath(mCurrentStroke.path, mCurrentStroke.paint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCanvasBitmap == null) {
            return false;
        }
        mZoomDragDetector.processTouchEvent(event);
        return true;
    }

    /**
     * One finger's events, in view coordinates, mapped onto the canvas.
     */
    private void onDrawingTouch(MotionEvent event) {
        Matrix inverse = new Matrix();
        mZoomDragDetector.getTransformation().invert(inverse);
        float[] points = new float[(event.getHistorySize() + 1) * 2];
        for (int i = 0; i < event.getHistorySize(); i++) {
            points[i * 2] = event.getHistoricalX(i);
            points[i * 2 + 1] = event.getHistoricalY(i);
        }
        points[points.length - 2] = event.getX();
        points[points.length - 1] = event.getY();
        inverse.mapPoints(points);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentStroke = new Stroke(mBrush.createPaint(mColor));
                mCurrentStroke.path.moveTo(points[0], points[1]);
                // A tap leaves a dot.
                mCurrentStroke.path.lineTo(points[0] + 0.1f, points[1]);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (mCurrentStroke != null) {
                    for (int i = 0; i < points.length; i += 2) {
                        mCurrentStroke.path.lineTo(points[i], points[i + 1]);
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        endStroke();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mCurrentStroke = null;
                break;
        }
        invalidate();
    }

    private void endStroke() {
        if (mCurrentStroke != null) {
            mStrokes.add(mCurrentStroke);
            mUndoneStrokes.clear();
            if (mCanvasBitmap != null) {
                new Canvas(mCanvasBitmap).drawPath(mCurrentStroke.path, mCurrentStroke.paint);
            }
            mCurrentStroke = null;
            onHistoryChanged();
        }
    }
}
