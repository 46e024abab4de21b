/*
 * Drives the editor activities under Robolectric with native graphics, so the canvas really paints
 * pixels that the checks read back. Each test starts an editor through start, then acts through
 * built touch events, toolbox views and menu items. render gives the page at its own size without
 * zoom, and screen gives the view as displayed, zoom included. Calling start again replaces the
 * controller, activity and canvas fields, so a test can run several editors in turn.
 */
package com.melnorix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.melnorix.sdk.utils.ZoomDragDetector;
import com.melnorix.sdk.views.MelnorixView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The editor as a user runs it: the app's editor on a blank page, and the SDK's own on an image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    private ActivityController<? extends EditorActivity> mController;
    private EditorActivity mActivity;
    private MelnorixView mCanvas;

    /**
     * setup takes the activity through create, start and resume, and the idle afterwards runs the
     * start-up that MelnorixView posts from onSizeChanged; without it the canvas has no bitmap and
     * ignores touches.
     */
    private void start(Class<? extends EditorActivity> editor, Intent intent) {
        mController = Robolectric.buildActivity(editor, intent.setClass(RuntimeEnvironment.getApplication(), editor)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity = mController.get();
        mCanvas = mActivity.findViewById(R.id.doodleLyView);
    }

    private void startBlankPage() {
        start(io.melnorix.messenger.EditorActivity.class, new Intent().putExtra(EditorActivity.EXTRA_EMPTY_BOND_PAPER, true));
    }

    /**
     * renderFullCanvas calls its listener before it returns, and the lambda can write into an
     * array but not into a local, so the one-element array holds the bitmap when it is read.
     */
    private Bitmap render() {
        final Bitmap[] result = new Bitmap[1];
        mCanvas.renderFullCanvas(bitmap -> result[0] = bitmap);
        return result[0];
    }

    /**
     * Checks on this one pixel depend on each stroke crossing the page's centre.
     */
    private int centrePixel() {
        Bitmap image = render();
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    /** The canvas view as the screen shows it. */
    private Bitmap screen() {
        // onDraw paints only the transformed page onto this transparent bitmap, so pixels the page
        // does not cover read 0.
        Bitmap bitmap = Bitmap.createBitmap(mCanvas.getWidth(), mCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(int action, long downTime, float... xy) {
        mCanvas.dispatchTouchEvent(event(action, downTime, xy));
    }

    /**
     * One pointer per x, y pair, with ids 0, 1 and so on; for example (x, y, x + 20, y) gives two
     * pointers 20 pixels apart.
     */
    private static MotionEvent event(int action, long downTime, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The fingers go down and up on the spot with no move between; index 1 is shifted into the
     * action for the second finger.
     */
    private void twoFingerTap(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, x, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, x, y, x + 20, y);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, x, y, x + 20, y);
        touch(MotionEvent.ACTION_UP, downTime, x, y);
    }

    /** One finger down the middle of the canvas view, across the middle of the page. */
    private void drawStroke() {
        long downTime = SystemClock.uptimeMillis();
        float x = mCanvas.getWidth() / 2f;
        // ACTION_DOWN opens the stroke at the top edge, and ACTION_UP adds the last point and
        // commits the stroke, which adds it to the history and enables undo.
        touch(MotionEvent.ACTION_DOWN, downTime, x, 0);
        touch(MotionEvent.ACTION_MOVE, downTime, x, mCanvas.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, downTime, x, mCanvas.getHeight());
    }

    private View toolboxView(String text) {
        ArrayList<View> views = new ArrayList<>();
        // Swatches carry their colour name only as a content description, so both flags are needed
        // to find them; get(0) throws when nothing matches.
        mActivity.findViewById(R.id.brushesToolbox).findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return views.get(0);
    }

    @Test
    public void fingerDrawsTheStrokeInTheChosenBrushAndColour() {
        startBlankPage();
        assertEquals(Color.WHITE, centrePixel());
        drawStroke();
        assertEquals(Color.BLACK, centrePixel());

        // The highlighter is translucent: red over the black stroke stays dark, over white it is pale red.
        toolboxView("Highlighter").performClick();
        // A button or swatch shows as selected only once the editor has taken the brush, which the
        // next assertion checks.
        toolboxView("Red").performClick();
        assertTrue(toolboxView("Highlighter").isSelected() && toolboxView("Red").isSelected());
        // Undo drops the black stroke, so the highlighter stroke falls on white.
        toolboxView("Undo").performClick();
        drawStroke();
        int pixel = centrePixel();
        // At alpha 96 of 255, red 0xE5 and green 0x43 blend with white to about 245 and 184: red
        // exceeds green by about 61 and green stays above 100, which neither opaque red nor red
        // over black would give.
        assertTrue(Color.red(pixel) - Color.green(pixel) > 40 && Color.green(pixel) > 100);
    }

    @Test
    public void undoAndRedoFollowTheStrokes() {
        startBlankPage();
        View undo = toolboxView("Undo"), redo = toolboxView("Redo");
        // The toolbox disables both in its constructor, before any history report arrives.
        assertFalse(undo.isEnabled() || redo.isEnabled());
        drawStroke();
        assertTrue(undo.isEnabled());
        undo.performClick();
        assertEquals(Color.WHITE, centrePixel());
        // Undo moved the only stroke onto the redo list, so undo has nothing left and redo has
        // one.
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertEquals(Color.BLACK, centrePixel());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void twoFingersZoomAndATapPutsItBack() throws Exception {
        startBlankPage();
        float x = mCanvas.getWidth() / 2f, y = mCanvas.getHeight() / 2f;
        // The fitted page does not reach the view's left edge, so the pixel there is transparent.
        assertEquals(0, screen().getPixel(1, (int) y));

        // A tap's reset animation is still running when the pinch begins, and the pinch stays.
        twoFingerTap(x, y);
        long downTime = SystemClock.uptimeMillis() - 1000;
        touch(MotionEvent.ACTION_DOWN, downTime, x - 10, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, x - 10, y, x + 10, y);
        // The fingers spread from 20 to 200 pixels apart, tenfold, while MelnorixView limits its
        // detector's scale to five times the fit scale.
        touch(MotionEvent.ACTION_MOVE, downTime, x - 100, y, x + 100, y);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, x - 100, y, x + 100, y);
        touch(MotionEvent.ACTION_UP, downTime, x - 100, y);
        // Detector animations report from their own thread through postInvalidate; the sleep lets
        // them finish and the idle runs the posted redraws before the screen is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The page now covers the view's edge, and the gesture drew nothing.
        assertEquals(Color.WHITE, screen().getPixel(1, (int) y));
        assertFalse(toolboxView("Undo").isEnabled());

        twoFingerTap(x, y);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, screen().getPixel(1, (int) y));
    }

    @Test
    public void aTwoFingerTapBeforeAnyPositionLimitKeepsTheMatrix() throws Exception {
        // A detector with no-op callbacks, on which no scale limit, position limit or reset is
        // ever set, unlike the one MelnorixView configures in setContentRect.
        ZoomDragDetector detector = new ZoomDragDetector(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onTransform(float deltaScale, float px, float py, float dx, float dy) {
            }

            @Override
            protected void onTouchEvent(MotionEvent event) {
            }
        };
        long downTime = SystemClock.uptimeMillis();
        detector.processTouchEvent(event(MotionEvent.ACTION_DOWN, downTime, 10, 10));
        detector.processTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, 10, 10, 30, 10));
        detector.processTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), downTime, 10, 10, 30, 10));
        detector.processTouchEvent(event(MotionEvent.ACTION_UP, downTime, 10, 10));
        Thread.sleep(500);
        assertTrue(detector.getTransformation().isIdentity());
    }

    @Test
    public void saveStoresAJpegAndStaysOpen() {
        // With storage granted before start, saving goes ahead without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startBlankPage();
        drawStroke();
        shadowOf(mActivity).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Melnorix").listFiles();
        // listFiles gives null for a missing folder, so this line also fails when nothing was
        // saved.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals(mActivity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        assertEquals(View.GONE, mActivity.findViewById(R.id.progressBar_loading).getVisibility());
    }

    @Test
    public void sendSavesAndReturnsTheDrawing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startBlankPage();
        drawStroke();
        Toolbar toolbar = mActivity.findViewById(R.id.the_toolbar);
        // A file where the Pictures/Melnorix folder belongs makes the save fail: the editor stays usable.
        File blocker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Melnorix");
        // createNewFile needs the Pictures folder, and the assertion confirms that the blocker now
        // sits where the Melnorix folder belongs.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        // Send is an action view in the toolbar, so the click goes through that view rather than
        // through clickMenuItem.
        toolbar.getMenu().findItem(R.id.action_send).getActionView().performClick();
        assertEquals(mActivity.getString(R.string.toast_unable_to_save_image), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        assertEquals(View.GONE, mActivity.findViewById(R.id.progressBar_loading).getVisibility());
        // The cover takes every touch, so it must be gone again, like the progress bar, for the
        // editor to stay usable after the failure.
        assertEquals(View.GONE, mActivity.findViewById(R.id.view_loadingCover).getVisibility());

        blocker.delete();
        toolbar.getMenu().findItem(R.id.action_send).getActionView().performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals("image/jpeg", result.getType());
        assertNotNull(result.getData());
    }

    @Test
    public void backAsksToDiscardOnlyWithStrokes() {
        startBlankPage();
        drawStroke();
        mActivity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(mActivity.isFinishing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());

        // A second editor without strokes; start replaced mActivity, so back acts on the new one
        // and closes it at once.
        startBlankPage();
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void saveAsksForStorageAndExplainsARefusal() {
        startBlankPage();
        shadowOf(mActivity).clickMenuItem(R.id.action_save);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered by hand, using the request code of the shadow's last request.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write"));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Melnorix");
        // After a refusal nothing is written, so the Melnorix folder must not exist.
        assertFalse(folder.exists());
    }

    @Test
    public void turningTheDeviceKeepsThePageBetweenToolbarAndToolbox() {
        startBlankPage();
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap screen = screen();
        int top = -1, bottom = -1;
        // Scans the middle column from top to bottom: top is the first white row and bottom the
        // last; with no page shown, top stays -1 and the first bound check fails.
        for (int y = 0; y < screen.getHeight(); y++) {
            if (screen.getPixel(screen.getWidth() / 2, y) == Color.WHITE) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        assertTrue(screen.getWidth() > screen.getHeight());
        assertTrue(top >= mActivity.findViewById(R.id.the_toolbar).getBottom());
        assertTrue(bottom < mActivity.findViewById(R.id.brushesToolbox).getTop());
    }

    @Test
    public void launchOpensTheEditorOnTheBitmap() {
        // A bare Activity is the caller, and a plain View is the photo view that launch receives.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        View photo = new View(caller);
        caller.setContentView(photo);
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        EditorActivity.launch(caller, photo, image);
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());

        // The page is expected at the bitmap's own 300 by 200, which MelnorixView gives when no
        // canvas size is set, with the bitmap's blue at its centre.
        start(EditorActivity.class, started);
        Bitmap rendered = render();
        assertEquals(300, rendered.getWidth());
        assertEquals(200, rendered.getHeight());
        assertEquals(Color.BLUE, rendered.getPixel(150, 100));
    }

    @Test
    public void extrasChooseTheCanvasShape() throws Exception {
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        start(EditorActivity.class, new Intent().putExtra(EditorActivity.EXTRAS_DATA, image)
                .putExtra(EditorActivity.EXTRA_SQUARE_CANVAS, true).putExtra(EditorActivity.EXTRA_EMPTY_BOND_PAPER, true));
        // Square and blank page are both requested, and the square is expected, with side min(300,
        // 200) = 200, as in MelnorixView's square branch.
        assertEquals(200, render().getWidth());
        assertEquals(200, render().getHeight());

        start(EditorActivity.class, new Intent().putExtra(EditorActivity.EXTRA_EMPTY_BOND_PAPER, true));
        // Letter proportions: 1650 / 1275 = 11 / 8.5, about 1.294.
        assertEquals(11f / 8.5f, (float) render().getHeight() / render().getWidth(), 0.01f);

        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 120 by 80 is under MAX_IMAGE_SIDE, so the decode keeps sample size 1 and the page takes
        // the picked image's size.
        start(EditorActivity.class, new Intent().setData(Uri.fromFile(file)));
        assertEquals(120, render().getWidth());
        assertEquals(80, render().getHeight());

        // Opening a stream on a missing file fails, and the editor is expected to report it with a
        // toast.
        start(EditorActivity.class, new Intent().setData(Uri.fromFile(new File(file.getParent(), "missing.jpg"))));
        assertEquals("Unable to open the image", ShadowToast.getTextOfLatestToast());
    }
}
