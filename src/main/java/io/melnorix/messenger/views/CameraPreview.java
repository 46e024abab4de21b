package io.melnorix.messenger.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the preview of one of the device's cameras, turned to match the display. The cameras are
 * taken in turn by switchCamera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnCameraActivateListener {
        void onCameraActivate(int cameraId, Camera camera);
    }

    private int mCameraId;
    private Camera mCamera;
    private boolean mRunning;
    private OnCameraActivateListener mOnCameraActivateListener;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnCameraActivateListener(OnCameraActivateListener listener) {
        mOnCameraActivateListener = listener;
    }

    /**
     * Opens the current camera if it is not open and starts its preview. If the surface does not
     * exist yet, surfaceCreated starts the preview again once it does.
     */
    public void activate() {
        if (mCamera == null) {
            mCamera = Camera.open(mCameraId);
        }
        Camera.CameraInfo info = getCameraInfo();
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so it turns the other way.
            mCamera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
        startPreview();
        mOnCameraActivateListener.onCameraActivate(mCameraId, mCamera);
    }

    public void deactivate() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void restart() {
        mCamera.stopPreview();
        startPreview();
    }

    /**
     * Releases this camera and activates the next one, after the last one the first again.
     */
    public void switchCamera() {
        deactivate();
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        activate();
    }

    /**
     * True when the open camera has a flash mode other than off.
     */
    public boolean hasFlash() {
        if (mCamera == null) {
            return false;
        }
        List<String> modes = mCamera.getParameters().getSupportedFlashModes();
        return modes != null && modes.size() > (modes.contains(Camera.Parameters.FLASH_MODE_OFF) ? 1 : 0);
    }

    /**
     * Sets the mode that follows the current one among those of modes that the camera supports,
     * and returns it; null when there is no flash.
     */
    public String switchFlash(String[] modes) {
        if (!hasFlash()) {
            return null;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> supported = new ArrayList<>();
        for (String mode : modes) {
            if (parameters.getSupportedFlashModes().contains(mode)) {
                supported.add(mode);
            }
        }
        String mode = supported.get((supported.indexOf(parameters.getFlashMode()) + 1) % supported.size());
        parameters.setFlashMode(mode);
        mCamera.setParameters(parameters);
        return mode;
    }

    /**
     * Takes a JPEG. The preview stops with the picture, so it has to be restarted after it.
     */
    public void takePicture(Camera.PictureCallback callback) {
        mRunning = false;
        mCamera.takePicture(null, null, callback);
    }

    public int getCameraOrientation() {
        return getCameraInfo().orientation;
    }

    private Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mCamera.startPreview();
        mRunning = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            restart();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mRunning = false;
        }
    }
}
