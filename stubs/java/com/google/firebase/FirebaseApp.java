package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase (a cloud service no registry serves): it stands for a configured app, so
 * there is always one app, kept with the application context (a new one for a new application).
 */
public class FirebaseApp {

    private static FirebaseApp app;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (app == null || app.context != context.getApplicationContext()) {
            app = new FirebaseApp(context.getApplicationContext());
        }
        return Collections.singletonList(app);
    }

    public static synchronized FirebaseApp getInstance() {
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
