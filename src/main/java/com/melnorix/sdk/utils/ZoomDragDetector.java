/*
 * Turns touch events into a zoom-and-pan Matrix while passing single-finger input through to a
 * subclass. Events reach processTouchEvent; one-finger down, move and up go to onTouchEvent. Once
 * a second finger lands, the gesture takes over: the ratio of successive polygonArea values gives
 * the scale, and the movement of the pointers' centroid gives the translation. The scale is
 * clamped to the limits, and when a limit rectangle is set it resists being dragged out of its
 * container. On release it either snaps back or, after a quick tap, returns to the initial matrix,
 * using a separate animation thread. mMatrix is the shared state; the synchronized methods and the
 * animation thread's lock on this detector order writes to it.
 */
package com.melnorix.sdk.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

public abstract class ZoomDragDetector {

    /**
     * Fraction of each move's out-of-bounds shift that is pulled back, so content dragged past its
     * container follows the fingers at 40% speed.
     */
    public static final float OVER_DRAG_EFFECT = 0.6f;
    /**
     * Tap tolerance of 5 dp in pixels; at density 2 it is 10 px of total pointer travel.
     */
    private final float mMoveThreshold;
    Matrix mMatrix = new Matrix();
    /**
     * Both limits start at 0 and are compared with the matrix's X scale on every multi-touch move,
     * so setScaleLimit should be called before a pinch.
     */
    private float mMinScale;
    private float mMaxScale;
    /**
     * Content bounds in untransformed coordinates; while null, no edge resistance or snapping
     * happens. mLimitContainer is the area those bounds, once mapped through mMatrix, are kept
     * within.
     */
    private RectF mLimitRect;
    private RectF mLimitContainer;

    /**
     * Pointer positions at the last pointer-down and the last gesture move, compared by deltaMove
     * to detect a tap.
     */
    private PointF[] mTouchStart;
    private PointF[] mTouchEnd;
    /**
     * Nonzero exactly while a multi-touch gesture is active, and the previous area or distance
     * that the next move divides by. It stays at 1 after fingers drop to one, so a remaining
     * single finger still pans.
     */
    private float touchArea = 0f;
    private PointF touchCenter = new PointF();

    private final Matrix mInitialMatrix = new Matrix();
    private boolean mResetOnTap = true;
    // The running animation's thread; a gesture or a new matrix that begins clears it.
    private Thread mAnimation;

    public ZoomDragDetector(Context context) {
        mLimitRect = null;
        mMatrix.set(mInitialMatrix);
        float density = context.getResources().getDisplayMetrics().density;
        mMoveThreshold = (5 * density);
    }

    /**
     * Uses the last historical sample when the event batches history, else the current
     * coordinates. On POINTER_UP it drops the lifting pointer, so that area and centroid describe
     * the fingers that remain; with 3 pointers and index 1 lifting, the result is [p0, p2].
     */
    private static PointF[] getPoints(MotionEvent event) {
        int lastHistoryIndex = event.getHistorySize() - 1;
        int count = event.getPointerCount();
        PointF[] result = new PointF[count];
        if (lastHistoryIndex < 0) {
            for (int i = 0; i < count; i++) {
                result[i] = new PointF(event.getX(i), event.getY(i));
            }
        } else {
            for (int i = 0; i < count; i++) {
                result[i] = new PointF(event.getHistoricalX(i, lastHistoryIndex), event.getHistoricalY(i, lastHistoryIndex));
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            PointF[] newResult = new PointF[count - 1];
            int pointerIdx = event.getActionIndex();
            for (int i = 0; i < pointerIdx; i++)
                newResult[i] = result[i];
            for (int i = pointerIdx + 1; i < count; i++)
                newResult[i - 1] = result[i];
            result = newResult;
        }
        return result;
    }

    /**
     * Gives 1 for a single point, the distance for two, and the shoelace signed area for three or
     * more. Only ratios between consecutive calls with the same pointer count are used, since each
     * pointer down or up resets the baseline.
     */
    private static float polygonArea(PointF[] src) {
        float result;
        if (src.length < 2) {
            result = 1;
        } else if (src.length == 2) {
            float dx = src[0].x - src[1].x;
            float dy = src[0].y - src[1].y;
            result = (float) Math.sqrt(dx * dx + dy * dy);
        } else {
            result = 0;
            for (int i = 0, j = src.length - 1; i < src.length; j = i++) {
                result += ((src[j].x + src[i].x) * (src[j].y - src[i].y));
            }
            result /= 2;
        }
        return result;
    }

    /**
     * Returns true while a multi-touch gesture owns the stream, so the caller can tell that the
     * event was consumed as a transform.
     */
    public synchronized boolean processTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        PointF[] points = getPoints(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mTouchEnd = null;
            touchArea = 0;
            touchCenter = polygonCenter(points);
            onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_UP) {
            long duration = event.getEventTime() - event.getDownTime();
            if (touchArea != 0) {
                touchArea = 0;
                // tap action
                if (duration < 300 && deltaMove(mTouchStart, mTouchEnd) < mMoveThreshold) {
                    if (mResetOnTap)
                        animateToInitialMatrix();
                } else {
                    if (mLimitRect != null) {
                        checkOverDrag(true);
                    }
                }
            } else onTouchEvent(event);
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_DOWN) {
            // cancel current
            if (touchArea == 0) {
                // Sends a copy as ACTION_CANCEL so that the subclass abandons its single-finger
                // action before the gesture takes over; the copy is recycled, and the original is
                // left untouched.
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
            touchArea = polygonArea(points);
            touchCenter = polygonCenter(points);
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                mTouchStart = points;
                // Clearing the field makes any running animation thread stop at its next frame
                // check.
                mAnimation = null;
            }
        } else if (action == MotionEvent.ACTION_MOVE && touchArea != 0) {
            mTouchEnd = points;

            float newTouchArea = polygonArea(points);
            float deltaArea = newTouchArea / touchArea;
            touchArea = newTouchArea;

            PointF newTouchCenter = polygonCenter(points);
            float deltaX = newTouchCenter.x - touchCenter.x;
            float deltaY = newTouchCenter.y - touchCenter.y;
            touchCenter = newTouchCenter;

            // The pivot is the midpoint of the old and new centroids; from (100,100) to (120,100)
            // it is (110,100).
            float pivotX = touchCenter.x - deltaX / 2;
            float pivotY = touchCenter.y - deltaY / 2;

            RectF rOld = new RectF();
            if (mLimitRect != null) {
                mMatrix.mapRect(rOld, mLimitRect);
            }
            mMatrix.postScale(deltaArea, deltaArea, pivotX, pivotY);
            float[] matrix = new float[9];
            mMatrix.getValues(matrix);
            float scaleX = matrix[0];
            // Rescales back onto the limit about the same pivot; with a max of 4 and a result of
            // 5, d is 0.8, which lands on 4.
            if (scaleX > mMaxScale) {
                float d = mMaxScale / scaleX;
                mMatrix.postScale(d, d, pivotX, pivotY);
            } else if (scaleX < mMinScale) {
                float d = mMinScale / scaleX;
                mMatrix.postScale(d, d, pivotX, pivotY);
            }
            mMatrix.postTranslate(deltaX, deltaY);

            if (mLimitRect != null) {
                float dx = 0, dy = 0;
                RectF r = new RectF();
                mMatrix.mapRect(r, mLimitRect);

                // When the content is no wider than the container, 60% of its centre shift is
                // undone. Otherwise only this move's new overshoot past an edge is resisted: with
                // the container's left at 0, an old left of -10 and a new left of 20 give dx =
                // -12, ending at 8.
                if (r.width() <= mLimitContainer.width()) {
                    dx = (rOld.centerX() - r.centerX()) * OVER_DRAG_EFFECT;
                } else if (r.left > mLimitContainer.left) {
                    dx = (Math.max(rOld.left, mLimitContainer.left) - r.left) * OVER_DRAG_EFFECT;
                } else if (r.right < mLimitContainer.right) {
                    dx += (mLimitContainer.right - r.right - Math.max(mLimitContainer.right - rOld.right, 0)) * OVER_DRAG_EFFECT;
                }

                if (r.height() <= mLimitContainer.height()) {
                    dy = (rOld.centerY() - r.centerY()) * OVER_DRAG_EFFECT;
                } else if (r.top > mLimitContainer.top) {
                    dy = (Math.max(rOld.top, mLimitContainer.top) - r.top) * OVER_DRAG_EFFECT;
                } else if (r.bottom < mLimitContainer.bottom) {
                    dy += (mLimitContainer.bottom - r.bottom - Math.max(mLimitContainer.bottom - rOld.bottom, 0)) * OVER_DRAG_EFFECT;
                }

                if (dx != 0 || dy != 0) {
                    mMatrix.postTranslate(dx, dy);
                }
            }
            // Reports the raw gesture deltas, not the resistance correction; the exact result is
            // read from getTransformation().
            onTransform(deltaArea, pivotX, pivotY, deltaX, deltaY);
        } else if (action == MotionEvent.ACTION_MOVE) {
            onTouchEvent(event);
        }
        return touchArea != 0;
    }

    /**
     * Computes the full correction: content smaller than the container is centred, and larger
     * content has its crossing edge aligned. With a container of 0..1000 and content at 50..1250,
     * dx is -50. When animating, the thread reports; otherwise onTransform(0,…) signals a change
     * made outside the gesture.
     */
    private void checkOverDrag(boolean animate) {
        if (mLimitRect == null) {
            onTransform(0, 0, 0, 0, 0);
            return;
        }
        float dx = 0, dy = 0;
        RectF r = new RectF();
        mMatrix.mapRect(r, mLimitRect);

        if (r.width() <= mLimitContainer.width()) {
            dx = mLimitContainer.centerX() - r.centerX();
        } else if (r.left > mLimitContainer.left) {
            dx -= (r.left - mLimitContainer.left);
        } else if (r.right < mLimitContainer.right) {
            dx += (mLimitContainer.right - r.right);
        }

        if (r.height() <= mLimitContainer.height()) {
            dy = mLimitContainer.centerY() - r.centerY();
        } else if (r.top > mLimitContainer.top) {
            dy -= (r.top - mLimitContainer.top);
        } else if (r.bottom < mLimitContainer.bottom) {
            dy += (mLimitContainer.bottom - r.bottom);
        }

        if (dx != 0 || dy != 0) {
            Matrix toMatrix = new Matrix(mMatrix);
            toMatrix.postTranslate(dx, dy);

            if (animate) {
                // the animation thread reports the transforms itself
                animateTo(toMatrix);
                return;
            } else {
                mMatrix.set(toMatrix);
            }

        }
        onTransform(0, 0, 0, 0, 0);
    }

    /**
     * Sums the per-index distances between matching pointers over the shorter array; null on
     * either side yields 0.
     */
    private float deltaMove(PointF[] downEvent, PointF[] upEvent) {
        float result = 0;
        if (downEvent != null && upEvent != null) {
            for (int i = Math.min(downEvent.length, upEvent.length) - 1; i >= 0; i--) {
                float dx = downEvent[i].x - upEvent[i].x;
                float dy = downEvent[i].y - upEvent[i].y;
                result += Math.sqrt(dx * dx + dy * dy);
            }
        }
        return result;
    }

    private void animateToInitialMatrix() {
        animateTo(mInitialMatrix);
    }

    /**
     * The target is first fitted to the container, when a limit is set, by the same rules as
     * checkOverDrag. Only scale and translation (indices 0, 4, 2, 5) are interpolated, over 300 ms
     * in about 20 ms frames.
     * This runs on a new thread, so onTransform is called off the caller's thread.
     */
    private void animateTo(final Matrix toMatrix) {
        RectF r = new RectF();

        final Matrix fittedMatrix = new Matrix(toMatrix);

        if (mLimitRect != null) {
            toMatrix.mapRect(r, mLimitRect);
            float dx = 0, dy = 0;

            if (r.width() <= mLimitContainer.width()) {
                dx = mLimitContainer.centerX() - r.centerX();
            } else if (r.left > mLimitContainer.left) {
                dx -= (r.left - mLimitContainer.left);
            } else if (r.right < mLimitContainer.right) {
                dx += (mLimitContainer.right - r.right);
            }

            if (r.height() <= mLimitContainer.height()) {
                dy = mLimitContainer.centerY() - r.centerY();
            } else if (r.top > mLimitContainer.top) {
                dy -= (r.top - mLimitContainer.top);
            } else if (r.bottom < mLimitContainer.bottom) {
                dy += (mLimitContainer.bottom - r.bottom);
            }

            if (dx != 0 || dy != 0) {
                fittedMatrix.postTranslate(dx, dy);
            }
        }

        // Assigning the new thread before it starts marks it as current, so any earlier animation
        // thread fails its identity check and exits.
        mAnimation = new Thread(new Runnable() {
            public void run() {
                float[] m = new float[9];
                // The start values are read when the thread runs, not when animateTo was called;
                // skew and perspective entries keep their current values in m.
                mMatrix.getValues(m);
                float fromScaleX = m[0];
                float fromScaleY = m[4];
                float fromTransX = m[2];
                float fromTransY = m[5];
                float[] tm = new float[9];
                fittedMatrix.getValues(tm);
                float toScaleX = tm[0];
                float toScaleY = tm[4];
                float toTransX = tm[2];
                float toTransY = tm[5];

                DecelerateInterpolator interpolator = new DecelerateInterpolator(2f);
                long start = System.currentTimeMillis();
                while (System.currentTimeMillis() < start + 300) {
                    float rate = interpolator.getInterpolation((System.currentTimeMillis() - start) / 300f);
                    m[0] = toScaleX * rate + fromScaleX * (1 - rate);
                    m[4] = toScaleY * rate + fromScaleY * (1 - rate);
                    m[2] = toTransX * rate + fromTransX * (1 - rate);
                    m[5] = toTransY * rate + fromTransY * (1 - rate);
                    // Frames are written under the detector's lock, and stop once a gesture or a
                    // new matrix has replaced this animation.
                    synchronized (ZoomDragDetector.this) {
                        if (mAnimation != Thread.currentThread()) return;
                        mMatrix.setValues(m);
                    }
                    onTransform(0, 0, 0, 0, 0);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // Copies the target into the live matrix, so matrices obtained earlier from
                // getTransformation() follow it.
                synchronized (ZoomDragDetector.this) {
                    if (mAnimation != Thread.currentThread()) return;
                    mMatrix.set(fittedMatrix);
                }
                onTransform(0, 0, 0, 0, 0);
            }
        });
        mAnimation.start();
    }

    /**
     * Arithmetic mean of the points, used as the gesture centre for panning.
     */
    protected PointF polygonCenter(PointF[] src) {
        PointF result = new PointF();
        for (PointF p : src) {
            result.offset(p.x, p.y);
        }
        result.x /= src.length;
        result.y /= src.length;
        return result;
    }

    /**
     * Returns the live matrix, which keeps changing as gestures run. An animation writes it from
     * its own thread, under this detector's lock.
     */
    public Matrix getTransformation() {
        return mMatrix;
    }

    public void setScaleLimit(float minScale, float maxScale) {
        mMinScale = minScale;
        mMaxScale = maxScale;
    }

    /**
     * Keeps the passed container RectF itself, so later changes to that object move the bounds.
     */
    public void setPosLimit(float left, float top, float width, float height, RectF pos) {
        mLimitRect = new RectF(left, top, left + width, top + height);
        mLimitContainer = pos;
    }

    /**
     * The container starts at the origin and has the given size.
     */
    public void setPosLimit(float left, float top, float width, float height, int containerWidth, int containerHeight) {
        mLimitRect = new RectF(left, top, left + width, top + height);
        mLimitContainer = new RectF(0, 0, containerWidth, containerHeight);
    }

    /**
     * Refits the current matrix into bounds without animation and reports the change.
     */
    public synchronized void invalidate() {
        checkOverDrag(false);
    }

    /**
     * Cancels any animation, restores the initial matrix and fits it into bounds.
     */
    public synchronized void reset() {
        mAnimation = null;
        mMatrix.set(mInitialMatrix);
        checkOverDrag(false);
        onTransform(0, 0, 0, 0, 0);
    }

    /**
     * Only redefines the initial matrix as scale then translate; the live matrix changes when
     * reset() or a tap animation next uses it.
     */
    public void reset(float scale, float dx, float dy) {
        mInitialMatrix.reset();
        mInitialMatrix.postScale(scale, scale);
        mInitialMatrix.postTranslate(dx, dy);
    }

    /**
     * Copies the given matrix into the live one, stopping any animation, then fits it and reports
     * through checkOverDrag.
     */
    public synchronized void setMatrix(Matrix matrix) {
        mAnimation = null;
        mMatrix.set(matrix);
        checkOverDrag(false);
    }

    public void setResetOnTap(boolean resetOnTap) {
        mResetOnTap = resetOnTap;
    }

    /**
     * Zero arguments mean that the matrix changed through snapping, animation or reset rather than
     * through a gesture step.
     */
    protected abstract void onTransform(float deltaScale, float px, float py, float dx, float dy);

    /**
     * Receives single-finger down, move and up events, plus the synthesized cancel when a second
     * finger lands.
     */
    protected abstract void onTouchEvent(MotionEvent event);
}
