/*
 * Base activity that initializes the Messenger SDK and detects whether Messenger's pick flow
 * launched it. Depending on that, it either returns content to the flow or starts a new share.
 * When a subclass enables the sensor before onCreate, an accelerometer listener is registered in
 * onResume and removed in onPause. That listener turns the gravity direction into quarter-turn
 * rotations relative to the starting display rotation and calls onDeviceRotationChange when the
 * device turns far enough. onConfigurationChanged re-reads the display rotation so later readings
 * use the new reference.
 */
package io.melnorix.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.util.ArrayList;
import java.util.List;

public class SuperActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Fraction of gravity on the z axis below which the device counts as upright; flatter readings
     * are ignored.
     */
    public static final double UI_SENSOR_SENSITIVITY_INCLINATION = 0.75;
    /**
     * Degrees the measured angle must move away from the current rotation before a change is
     * reported.
     */
    public static final int UI_SENSOR_SENSITIVITY_ANGLE = 60;

    protected static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1001;

    private Boolean mUseOrientationSensor = false;

    /**
     * Set when the activity is launched with ACTION_PICK, the case in which Messenger thread
     * params are read and content is returned to Messenger.
     */
    private boolean mPicking;
    private MessengerThreadParams mThreadParams;
    private int mInitialRotation;
    private double mInitialRotationAngle;
    private int mDeviceRotation;

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        Intent intent = getIntent();
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            mPicking = true;
            mThreadParams = MessengerUtils.getMessengerThreadParamsForIntent(intent);
        }
        mInitialRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps display rotation to a reference angle: 0 gives 90, 1 gives 0, 2 gives 270 and 3
        // gives 180. An upright reading in the starting orientation therefore yields azimuth 0.
        mInitialRotationAngle = (mInitialRotation * -90 + 450) % 360;
        // The flag is read only here and in onResume and onPause, so enabling it after this runs
        // leaves the sensor manager null.
        if (mUseOrientationSensor) {
            mSensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mInitialRotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        mInitialRotationAngle = (mInitialRotation * -90 + 450) % 360;
    }

    protected boolean isPicking() {
        return mPicking;
    }

    protected void enableDeviceRotationSensor(boolean value) {
        mUseOrientationSensor = value;
    }

    protected String getMetadata() {
        return mThreadParams != null ? mThreadParams.metadata : null;
    }

    protected List<String> getParticipantIds() {
        // Returns a fresh empty list rather than null when there are no thread params.
        return mThreadParams != null ? mThreadParams.participants : new ArrayList<String>();
    }

    protected String getThreadName() {
        // Returns an empty string here, so screens that do not override it pass an empty title.
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        if (mUseOrientationSensor) {
            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUseOrientationSensor) {
            mSensorManager.unregisterListener(this);
        }
        AppEventsLogger.deactivateApp(this);
    }

    protected void shareToMessenger(Uri contentUri, String mimeType, String metaData) {
        ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(contentUri, mimeType)
                .setMetaData(metaData).build();
        // In the pick flow, the content goes back to the waiting Messenger thread. Otherwise
        // Messenger is opened, and its result arrives under REQUEST_CODE_SHARE_TO_MESSENGER.
        if (mPicking) {
            MessengerUtils.finishShareToMessenger(SuperActivity.this, shareToMessengerParams);
        } else {
            MessengerUtils.shareToMessenger(
                    SuperActivity.this,
                    REQUEST_CODE_SHARE_TO_MESSENGER,
                    shareToMessengerParams);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only track rotation while the device is held upright enough, and only
        // report a change once the angle moves far enough from the current rotation.
        float linear_acceleration[] = event.values;
        float alpha = linear_acceleration[2] / SensorManager.GRAVITY_EARTH;
        if (alpha < UI_SENSOR_SENSITIVITY_INCLINATION) {
            // With reference angle 90, gravity along +y (x 0, y 9.8) gives atan2 90 and azimuth 0,
            // while gravity along +x gives atan2 0 and azimuth 270.
            double azimuthAngle = (360 + Math.toDegrees(Math.atan2(linear_acceleration[1], linear_acceleration[0])) - mInitialRotationAngle) % 360;
            double deviceAngle = mDeviceRotation * 90;
            double diffRotationAngle = (360 + azimuthAngle - deviceAngle) % 360;
            // A change is accepted only when the angle differs from the current rotation by 60 to
            // 300 degrees, which keeps readings near a boundary from flipping back and forth.
            if (diffRotationAngle >= UI_SENSOR_SENSITIVITY_ANGLE && diffRotationAngle <= 360 - UI_SENSOR_SENSITIVITY_ANGLE) {
                // Rounds the azimuth to the nearest quarter: 270 gives (int)(4 + 315/90) = 7, and
                // 7 % 4 = 3.
                int relativeRotation = ((int) (4 + (azimuthAngle + 45) / 90)) % 4;
                // Adds the starting display rotation to give the rotation in display terms.
                int absRotation = (mInitialRotation + relativeRotation) % 4;
                onDeviceRotationChange(mDeviceRotation, relativeRotation, absRotation);
                // Stored after the hook runs, so during the call the old value is still available
                // through prevRelativeRotation and getDeviceRelativeRotation.
                mDeviceRotation = relativeRotation;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Hook for subclasses, called from onSensorChanged; it does nothing here.
     */
    protected void onDeviceRotationChange(int prevRelativeRotation, int relativeRotation, int absRotation) {

    }

    protected int getDeviceRelativeRotation() {
        return mDeviceRotation;
    }

    protected int getDeviceRotation() {
        // Relative rotation minus the starting display rotation, in quarter turns. Java's % keeps
        // the sign of the left side, so the result can be negative.
        return (mDeviceRotation - mInitialRotation) % 4;
    }

    protected int getInitialRotation() {
        return mInitialRotation;
    }
}
