package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's FirebaseApp (the Firebase client, which talks to Google's servers that
 * are not here). Firebase's init provider makes the default app at app start; here it is made on
 * the first call.
 */
public class FirebaseApp {

    private static final List<FirebaseApp> sApps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (sApps.isEmpty() && context != null) {
            sApps.add(new FirebaseApp());
        }
        return new ArrayList<>(sApps);
    }
}
