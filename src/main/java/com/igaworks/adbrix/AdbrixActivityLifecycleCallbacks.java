/*
 * Forwards activity lifecycle events to the Adbrix singleton: create and resume each attempt
 * debug-mode activation, resume reports the activity with the intent captured at creation, and
 * pause reports the pause and drops that intent.
 */
package com.igaworks.adbrix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public class AdbrixActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AdbrixActivityLifecycleCallbacks";

    /**
     * One instance receives events from every activity, so this holds the intent from the latest
     * onActivityCreated until the next pause.
     */
    private Intent intentWhenOnCreate;


    public AdbrixActivityLifecycleCallbacks() {
        return ;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Adbrix.getInstance().activateDebugMode(activity);
        this.intentWhenOnCreate = activity.getIntent();

        return ;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        return ;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Adbrix.getInstance().getLogger().i(TAG, "onActivityResumed", false);

        Adbrix.getInstance().activateDebugMode(activity);
        // Both branches pass the stored intent, so a resume not preceded by a create, such as
        // returning from the background, reports null.
        if (this.intentWhenOnCreate != null)
            Adbrix.getInstance().resumeActivity(activity, this.intentWhenOnCreate);
        else
            Adbrix.getInstance().resumeActivity(activity, null);

        return ;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Adbrix.getInstance().getLogger().i(TAG, "onActivityPaused", false);

        Adbrix.getInstance().pauseActivity(activity);
        this.intentWhenOnCreate = null;

        return ;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        return ;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        return ;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        return ;
    }
}
