/*
 * Initialises the Facebook SDK at application start and keeps one app-events logger in a static
 * field that both send methods share, so they may only be called after onCreate has run.
 */
package io.melnorix.messenger;

import android.app.Application;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * The application. Screen views and events go to Facebook's app events, which every screen
 * activates.
 */
public class App extends Application {

    private static AppEventsLogger sLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        sLogger = AppEventsLogger.newLogger(this);
    }

    public static void sendScreenView(String screenName) {
        Bundle parameters = new Bundle();
        parameters.putString("screen_name", screenName);
        sLogger.logEvent("screen_view", parameters);
    }

    /**
     * The action becomes the event name, while category and label travel as event parameters.
     */
    public static void sendEvent(String category, String action, String label) {
        Bundle parameters = new Bundle();
        parameters.putString("category", category);
        parameters.putString("label", label);
        sLogger.logEvent(action, parameters);
    }
}
