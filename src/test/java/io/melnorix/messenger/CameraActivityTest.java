/*
 * Drives CameraActivity through Robolectric with registered camera info, an accelerometer and a
 * camera shadow whose shutter hands back a prepared JPEG at once. Each test starts the activity
 * through start or startRunning, the latter advancing the main looper past the resume delay, then
 * clicks buttons and inspects the activities it starts, the results it receives or returns, and
 * the state of the last opened camera. ShadowPhotoCamera's static fields outlive a single test, so
 * setUp clears the opened camera before each one. The flows cover the permission request, preview
 * start, capture and crop, the library picker, the blank canvas, flash and camera switching,
 * rotation, and replying to a conversation.
 */
package io.melnorix.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import io.melnorix.messenger.views.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * Runs the camera screen's jobs as a user would: started from the launcher (or by Messenger),
 * with a back camera turned 90° and, where asked, a front camera turned 270° without flash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.ShadowPhotoCamera.class)
public class CameraActivityTest {

    /**
     * Image URI returned by the picker and by the editor in the tests below.
     */
    private static final Uri DRAWING = Uri.parse("content://media/external/images/media/7");

    /**
     * ShadowCamera that remembers the camera opened last and hands the JPEG callback sPhoto.
     */
    @Implements(Camera.class)
    public static class ShadowPhotoCamera extends ShadowCamera {
        /**
         * Last camera returned by open; static because the activity opens it and the test reads it
         * afterwards, and it persists between tests until setUp clears it.
         */
        static Camera sOpened;
        /**
         * JPEG bytes given to the picture callback; a capture test must set it before pressing the
         * shutter.
         */
        static byte[] sPhoto;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to ShadowCamera.open so the usual shadow behaviour is kept, then records
            // the result.
            return sOpened = ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the JPEG callback, synchronously, so a capture finishes inside
            // performClick; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(sPhoto, sOpened);
        }
    }

    private Sensor mAccelerometer;

    @Before
    public void setUp() {
        // Without this, a camera opened in an earlier test would make the assertNull in the
        // permission test fail.
        ShadowPhotoCamera.sOpened = null;
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The activity needs an accelerometer to listen to, and turnDeviceToLandscape sends its
        // events through this sensor.
        shadowOf((SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(mAccelerometer);
    }

    @Test
    public void cameraPermissionIsAskedAndThePreviewStartsOnceGranted() {
        CameraActivity activity = start(launcher(), 1, false);
        // Even well past the 300 ms resume delay, nothing opens while the permission is missing.
        idle(1000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { android.Manifest.permission.CAMERA }, request.requestedPermissions);
        assertFalse(preview(activity).isRunning());
        assertNull(ShadowPhotoCamera.sOpened);
        // The shadow grant and the callback's GRANTED result are both given, so the permission
        // state and the callback agree.
        shadowOf(getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertPreviewRuns(activity);
    }

    @Test
    public void previewRunsAfterTheResumeDelayAndOneCameraHidesTheSwitch() {
        CameraActivity activity = start(launcher(), 1, true);
        // setup() alone does not start the preview; it waits for the delay advanced below.
        assertFalse(preview(activity).isRunning());
        idle(300);
        assertPreviewRuns(activity);
        // A back camera mounted at 90° with the device upright gives a display orientation of 90.
        assertEquals(90, shadowOf(ShadowPhotoCamera.sOpened).getDisplayOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.button_switchCamera).getVisibility());
    }

    @Test
    public void shutterOpensTheEditorWithACentredSquareTurnedByCameraAndDevice() {
        CameraActivity activity = startRunning(launcher(), 1);
        // 40x20 in bands of 10 px: green, red, blue, green; the centred square is red then blue.
        int[] pixels = new int[40 * 20];
        for (int i = 0; i < pixels.length; i++) {
            // i % 40 is the column x and dividing by 10 picks its band, so columns 10 to 29, the
            // centred 20x20 square, are red then blue.
            pixels[i] = new int[] { Color.GREEN, Color.RED, Color.BLUE, Color.GREEN }[i % 40 / 10];
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the bands as sharp as JPEG allows.
        Bitmap.createBitmap(pixels, 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ShadowPhotoCamera.sPhoto = jpeg.toByteArray();
        // Camera 90° minus device 270° is half a turn.
        turnDeviceToLandscape();
        activity.findViewById(R.id.imageButton_shutter).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        // The cropped bitmap is not in the intent; a static map holds it under the key the intent
        // carries.
        Map<Integer, Bitmap> pipe = ReflectionHelpers.getStaticField(com.melnorix.sdk.EditorActivity.class, "mBitmapPipe");
        Bitmap square = pipe.get(intent.getIntExtra("data_sparse_key", -1));
        // The square's side is the photo's shorter side, 20 of 40x20.
        assertEquals(20, square.getWidth());
        assertEquals(20, square.getHeight());
        // After half a turn the left half is blue and the right half red; samples at 4 and 15 keep
        // a few pixels from the seam at 10 and the edges, away from JPEG blur.
        assertColor(Color.BLUE, square.getPixel(4, 4));
        assertColor(Color.BLUE, square.getPixel(4, 15));
        assertColor(Color.RED, square.getPixel(15, 4));
        assertColor(Color.RED, square.getPixel(15, 15));
        // The preview stays stopped while the editor is open.
        assertFalse(preview(activity).isRunning());
    }

    @Test
    public void libraryPictureOpensTheEditorAndACancelledEditorRestartsThePreview() {
        CameraActivity activity = startRunning(launcher(), 1);
        activity.findViewById(R.id.imageButton_photoLibrary).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The library button starts a chooser that wraps a GET_CONTENT request.
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // Delivering the chooser's result with DRAWING makes the activity start the editor on that
        // URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(DRAWING));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(DRAWING, editor.getData());
        assertFalse(preview(activity).isRunning());
        // A cancelled editor result must bring the preview back.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertPreviewRuns(activity);
    }

    @Test
    public void blankCanvasOpensBondPaperAndTheDrawingIsSharedToMessenger() {
        CameraActivity activity = startRunning(launcher(), 1);
        activity.findViewById(R.id.imageButton_blankCanvas).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is told through this boolean extra to start from an empty page.
        assertTrue(editor.getBooleanExtra("EMPTY_BOND_PAPER", false));
        // An OK editor result with a JPEG URI, when launched from the launcher, leads to sharing
        // rather than to returning a result.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().setDataAndType(DRAWING, "image/jpeg"));
        // Messenger is not installed, so MessengerUtils opens its store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("details?id=com.facebook.orca"));
        assertFalse(preview(activity).isRunning());
    }

    @Test
    public void flashCyclesAndSwitchOpensTheNextCamera() {
        // Camera 1 is opened once before the activity to limit its flash modes to off, then
        // released so the activity can open it.
        Camera front = Camera.open(1);
        shadowOf(front.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        front.release();
        CameraActivity activity = startRunning(launcher(), 2);
        ImageButton flash = activity.findViewById(R.id.button_flash);
        // Flash starts at auto and each click moves auto, off, on and back to auto, with the icon
        // following.
        assertFlash(flash, "auto", R.drawable.flash_auto);
        flash.performClick();
        assertFlash(flash, "off", R.drawable.flash_off);
        flash.performClick();
        assertFlash(flash, "on", R.drawable.flash_on);
        flash.performClick();
        assertFlash(flash, "auto", R.drawable.flash_auto);
        View switchCamera = activity.findViewById(R.id.button_switchCamera);
        assertEquals(View.VISIBLE, switchCamera.getVisibility());
        // Kept before switching, because the switch replaces sOpened.
        Camera back = ShadowPhotoCamera.sOpened;
        switchCamera.performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertPreviewRuns(activity);
        // The front camera is mirrored: (360 - 270) % 360.
        assertEquals(90, shadowOf(ShadowPhotoCamera.sOpened).getDisplayOrientation());
        assertTrue(switchCamera.isEnabled());
        assertTrue(flash.isEnabled());
        // The front camera supports only off, so its flash button is hidden, though both buttons
        // are enabled again.
        assertEquals(View.GONE, flash.getVisibility());
        switchCamera.performClick();
        // Switching from the last camera wraps to camera 0, whose flash modes bring the button
        // back.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
    }

    @Test
    public void navigationUpClosesTheScreen() {
        CameraActivity activity = startRunning(launcher(), 1);
        activity.findViewById(R.id.button_navigationUp).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheDeviceRotatesOnlyTheButtons() {
        CameraActivity activity = startRunning(launcher(), 2);
        turnDeviceToLandscape();
        idle(1000);
        // All six controls must turn by 90° for the landscape event.
        for (int id : new int[] { R.id.imageButton_photoLibrary, R.id.imageButton_shutter, R.id.imageButton_blankCanvas,
                R.id.button_flash, R.id.button_switchCamera, R.id.button_navigationUp }) {
            assertEquals(90f, activity.findViewById(id).getRotation(), 0.01f);
        }
        // The preview itself keeps rotation 0.
        assertEquals(0f, preview(activity).getRotation(), 0f);
    }

    @Test
    public void messengerReplyReturnsTheDrawingToTheConversation() {
        Bundle extras = new Bundle();
        // The thread token sits two bundles deep: an extras bundle inside the app-link data.
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        Bundle appLinkData = new Bundle();
        appLinkData.putBundle("extras", extras);
        Intent pick = new Intent(Intent.ACTION_PICK)
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")
                .putExtra("al_applink_data", appLinkData);
        CameraActivity activity = startRunning(pick, 1);
        activity.findViewById(R.id.imageButton_blankCanvas).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().setDataAndType(DRAWING, "image/jpeg"));
        // Started by this reply intent, the activity finishes with an OK result carrying the
        // drawing and the same thread token instead of sharing.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(DRAWING, result.getData());
        assertEquals("thread-1", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));
    }

    private static Intent launcher() {
        // Launch intent of the app's own package, as the launcher would send it.
        return getApplication().getPackageManager().getLaunchIntentForPackage("io.melnorix.messenger");
    }

    /**
     * Camera 0 faces back, turned 90°; camera 1 faces front, turned 270°.
     */
    private static CameraActivity start(Intent intent, int cameras, boolean granted) {
        // Ids run from 0 to cameras - 1; any id past 0 is a front camera turned 270°.
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Without the grant the activity asks for the permission instead of opening a camera.
        if (granted) {
            shadowOf(getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        }
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static CameraActivity startRunning(Intent intent, int cameras) {
        CameraActivity activity = start(intent, cameras, true);
        // 300 ms covers the resume delay before the preview starts, as the preview test shows.
        idle(300);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gravity along x: relative rotation 3.
     */
    private void turnDeviceToLandscape() {
        // Gravity of 9.81 on x with none on y or z; the event goes straight to the registered
        // listeners.
        shadowOf((SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mAccelerometer).setValues(new float[] { 9.81f, 0, 0 }).build());
    }

    private static CameraPreview preview(Activity activity) {
        return activity.findViewById(R.id.cameraPreview);
    }

    private static void assertPreviewRuns(Activity activity) {
        assertTrue(preview(activity).isRunning());
        // Checks the camera as well as the view: previewing and not released.
        assertTrue(shadowOf(ShadowPhotoCamera.sOpened).isPreviewing());
        assertFalse(shadowOf(ShadowPhotoCamera.sOpened).isReleased());
    }

    private static void assertFlash(ImageButton button, String mode, int imageResId) {
        assertEquals(mode, ShadowPhotoCamera.sOpened.getParameters().getFlashMode());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Compares the resource the drawable was created from, not its pixels.
        assertEquals(imageResId, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * Each channel within JPEG's loss.
     */
    private static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red, and alpha is not compared; each channel may
        // differ by up to 60, so a red of 0xF0 still matches 0xFF.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 60);
        }
    }
}
