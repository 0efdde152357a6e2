/*
 * Registers a NotificationsLifecycleListener when the application starts, so it receives lifecycle
 * callbacks for activities created afterwards.
 */
package com.cymeza.unity_app;

import android.app.Application;

import com.cymeza.notifications.NotificationsLifecycleListener;

public class UnityMainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new NotificationsLifecycleListener());
    }
}
