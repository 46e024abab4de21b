/*
 * Runs the camera screen that starts a new drawing from a photo, a library image or a blank
 * canvas, and sends finished drawings on to Messenger. Camera permission, the lifecycle callbacks
 * and a delayed runnable decide when the CameraPreview is activated or deactivated. Once a camera
 * is live, onCameraActivate enables the controls again and refreshes the flash icon. Each start
 * path opens EditorActivity under REQUEST_DRAW_DOODLE. A successful result is shared through
 * shareToMessenger from SuperActivity, while a cancelled one reactivates the preview. Rotation
 * reports from the base class turn the on-screen buttons so they stay upright.
 */
package io.melnorix.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.appevents.AppEventsLogger;
import com.melnorix.sdk.views.CoverView;

import io.melnorix.messenger.views.CameraPreview;

import java.util.HashMap;

public class CameraActivity extends SuperActivity implements CameraPreview.OnCameraActivateListener {

    private final static int REQUEST_DRAW_DOODLE = 1;
    private static final int REQUEST_IMAGE = 2;
    private static final int PERMISSIONS_REQUEST_CAMERA = 11;

    /**
     * Maps camera flash mode strings to button icons. Red-eye and torch reuse the flash-on icon,
     * and updateFlashMode shows flash-off for any mode missing from this map.
     */
    private HashMap<String, Integer> mFlashImageResIds = new HashMap<>();

    private CameraPreview mCameraPreview;
    private View mButtonPhotoLibrary;
    private View mButtonShutter;
    private View mButtonSwitchCamera;
    private ImageButton mButtonFlash;
    private View mButtonBlankCanvas;
    private View mButtonNavigationUp;
    /**
     * Holds every control button so onDeviceRotationChange can turn them together; it is filled in
     * onCreate after the views are found.
     */
    private View[] mMenuButtons;

    private Handler mHandler = new Handler();
    /**
     * Activates and restarts the preview only if it is not already running. It is posted from
     * onResume and cancelled by onPause, onCameraActivate and onActivityResult, so it does not
     * fire after the screen is left or once a camera is live.
     */
    private Runnable mRunnableActivateCamera = new Runnable() {
        @Override
        public void run() {
            if (mCameraPreview != null && !mCameraPreview.isRunning()) {
                mCameraPreview.activate();
                mCameraPreview.restart();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which reads this flag to create the sensor manager. Set
        // afterwards, the flag would be true with no sensor manager, and the base onResume would
        // fail on registerListener.
        enableDeviceRotationSensor(true);
        super.onCreate(savedInstanceState);
        mFlashImageResIds.put("auto", R.drawable.flash_auto);
        mFlashImageResIds.put("off", R.drawable.flash_off);
        mFlashImageResIds.put("on", R.drawable.flash_on);
        mFlashImageResIds.put("red-eye", R.drawable.flash_on);
        mFlashImageResIds.put("torch", R.drawable.flash_on);
        setContentView(R.layout.activity_camera);
        mButtonPhotoLibrary = findViewById(R.id.imageButton_photoLibrary);
        mButtonShutter = findViewById(R.id.imageButton_shutter);
        mButtonBlankCanvas = findViewById(R.id.imageButton_blankCanvas);
        mButtonFlash = findViewById(R.id.button_flash);
        mButtonSwitchCamera = findViewById(R.id.button_switchCamera);
        mButtonNavigationUp = findViewById(R.id.button_navigationUp);
        mMenuButtons = new View[] { mButtonPhotoLibrary, mButtonShutter, mButtonBlankCanvas, mButtonFlash, mButtonSwitchCamera, mButtonNavigationUp };
        mCameraPreview = findViewById(R.id.cameraPreview);
        mCameraPreview.setOnCameraActivateListener(this);
        // Without camera permission the preview is kept inactive until onRequestPermissionsResult
        // reports a grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mCameraPreview.deactivate();
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, PERMISSIONS_REQUEST_CAMERA);
        }
        // With one camera or none there is nothing to switch to, so the button is removed from the
        // layout.
        if (Camera.getNumberOfCameras() <= 1) {
            mButtonSwitchCamera.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial leaves the preview inactive, and permission is only requested again
                    // when onCreate runs.
                    mCameraPreview.activate();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        App.sendScreenView("Main Screen - Camera");
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Activation is posted 300 ms after resume and skipped entirely without permission.
            mHandler.postDelayed(mRunnableActivateCamera, 300);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRunnableActivateCamera);
        AppEventsLogger.deactivateApp(this);
    }

    public void onNavigationUpButtonClick(View v) {
        finish();
    }

    public void onFlashButtonClick(View v) {
        // The button cycles only among auto, off and on. switchFlash receives this list, and the
        // mode string or null it returns drives the icon.
        String modes[] = new String[] { Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON };
        updateFlashMode(mCameraPreview.switchFlash(modes));
    }

    private void updateFlashMode(String flashMode) {
        // A null mode, as onCameraActivate passes when the camera has no flash, hides the button.
        if (flashMode == null) {
            mButtonFlash.setVisibility(View.GONE);
        } else if (!mFlashImageResIds.containsKey(flashMode)) {
            mButtonFlash.setImageResource(R.drawable.flash_off);
            mButtonFlash.setVisibility(View.VISIBLE);
        } else {
            mButtonFlash.setImageResource(mFlashImageResIds.get(flashMode));
            mButtonFlash.setVisibility(View.VISIBLE);
        }
    }

    public void onSwitchCameraButtonClick(View v) {
        // Both buttons stay disabled until onCameraActivate runs for the new camera, so repeated
        // taps cannot start a second switch.
        mButtonSwitchCamera.setEnabled(false);
        mButtonFlash.setEnabled(false);
        mCameraPreview.switchCamera();
    }

    public void onChooserPhotoFromLibButtonClick(View v) {
        // The picked image comes back to onActivityResult under REQUEST_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, getString(R.string.alert_chose_a_picture));
        startActivityForResult(chooser, REQUEST_IMAGE);
    }

    @Override
    public void onCameraActivate(int cameraId, Camera camera) {
        // A camera is already live, so any pending delayed activation is dropped.
        mHandler.removeCallbacks(mRunnableActivateCamera);
        mButtonSwitchCamera.setEnabled(true);
        mButtonFlash.setEnabled(true);
        updateFlashMode(
                mCameraPreview.hasFlash() ? camera.getParameters().getFlashMode() : null
        );
    }

    /**
     * The cover and progress bar block the screen while the picture is taken and processed. Both
     * are hidden again in the callback once the editor has been started.
     */
    public void onCaptureClick(View view) {
        ((CoverView) findViewById(R.id.coverView)).show();
        findViewById(R.id.progressBar_loading).setVisibility(View.VISIBLE);
        mCameraPreview.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bmpPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Center-crops to a square of the shorter side. For example, a 1920x1080 photo
                // gives size 1080, hOffset 840 and vOffset 0, so the crop starts at x 420, y 0.
                int size = Math.min(bmpPhoto.getWidth(), bmpPhoto.getHeight());
                int hOffset = bmpPhoto.getWidth() - size;
                int vOffset = bmpPhoto.getHeight() - size;
                Matrix matrix = new Matrix();
                // getDeviceRotation is in quarter turns, and the photo is turned by the camera
                // orientation minus the device angle. For example, orientation 90 with device
                // rotation 1 gives 90 - 90 = 0.
                int deviceRotation = getDeviceRotation() * 90;
                int cameraOrientation = mCameraPreview.getCameraOrientation();
                int rotation = cameraOrientation - deviceRotation;
                matrix.postRotate(rotation);
                // The rotation is applied while the crop is copied, without filtering.
                Bitmap bmpSquarePhoto = Bitmap.createBitmap(bmpPhoto, hOffset / 2, vOffset / 2, size, size, matrix, false);
                // The full-size decode is released once the square copy exists.
                bmpPhoto.recycle();
                Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
                EditorActivity.postBitmap(intent, bmpSquarePhoto);
                intent.putExtra("title", getThreadName());
                startActivityForResult(intent, REQUEST_DRAW_DOODLE);
                ((CoverView) findViewById(R.id.coverView)).hide();
                findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
                App.sendEvent("UX", "New Doodle", "Camera");
            }
        });
    }

    public void onBlankCanvasClick(View view) {
        Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
        // Opens the editor with the EMPTY_BOND_PAPER flag and no image data, unlike the camera and
        // library paths.
        intent.putExtra("EMPTY_BOND_PAPER", true);
        intent.putExtra("title", getThreadName());
        startActivityForResult(intent, REQUEST_DRAW_DOODLE);
        App.sendEvent("UX", "New Doodle", "Blank Canvas");
    }

    @Override
    protected void onDeviceRotationChange(int prevRelativeRotation, int relativeRotation, int absRotation) {
        // The buttons counter-rotate by a quarter turn per relative rotation step. The blank
        // canvas button's current angle stands in for all of them. If the target is more than 180
        // degrees away it is shifted by 360: going from 0 to step 3 gives -270, which becomes 90,
        // so the animation takes the short way.
        int rotate = relativeRotation * -90;
        if (Math.abs(mButtonBlankCanvas.getRotation() - rotate) > 180) {
            rotate += 360;
        }
        for (View view : mMenuButtons) {
            view.animate().rotation(rotate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch below chooses activation itself, so any pending delayed activation is
        // dropped first.
        mHandler.removeCallbacks(mRunnableActivateCamera);
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
                // Copies the chooser result's extras, URI and MIME type so the editor loads the
                // picked image.
                intent.putExtras(data);
                intent.setDataAndType(data.getData(), data.getType());
                intent.putExtra("title", getThreadName());
                startActivityForResult(intent, REQUEST_DRAW_DOODLE);
                App.sendEvent("UX", "New Doodle", "Library");
                // The preview stays inactive while the editor is in front; a cancelled pick
                // reactivates it instead.
                mCameraPreview.deactivate();
            } else {
                mCameraPreview.activate();
            }
        } else if (requestCode == REQUEST_DRAW_DOODLE) {
            if (resultCode == Activity.RESULT_OK) {
                // Shares the saved drawing's URI and type with fixed JSON metadata that marks it
                // as a doodle. The preview stays inactive until the share request returns.
                shareToMessenger(data.getData(), data.getType(), "{ \"type\": \"Doodle\" }");
                App.sendEvent("UX", "NewDoodle", "Share To Messenger");
                mCameraPreview.deactivate();
            } else {
                mCameraPreview.activate();
            }
        } else if (requestCode == REQUEST_CODE_SHARE_TO_MESSENGER) {
            // Returning from the Messenger share started by shareToMessenger brings the camera
            // back.
            mCameraPreview.activate();
        }
    }
}
