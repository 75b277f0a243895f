/*
 * Tracks which activity is in front by listening to the application's activity lifecycle, and
 * hands the application context to AuthInfoStorage and MRGSDevice. A later init replaces the
 * shared instance and the stored contexts.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The core. The game calls init with its Application once; from then on getCurrentActivity is
 * the resumed activity.
 */
public class MRGService implements Application.ActivityLifecycleCallbacks {
    private static MRGService self;
    private Activity currentActivity;

    /**
     * Must run before any storage or device call, since both read the context set here.
     */
    public static void init(Application application) {
        self = new MRGService();
        application.registerActivityLifecycleCallbacks(self);
        AuthInfoStorage.init(application);
        MRGSDevice.init(application);
    }

    public static MRGService instance() {
        return self;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the activity that set the field clears it, so a pause of another activity does not
        // drop the current one. Between a pause and the next resume the field is null.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
