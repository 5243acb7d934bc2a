package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase Crashlytics crash reporter, which no registry here serves. It has only
 * the members the app calls: it keeps the custom keys that a crash report would carry and logs
 * each one under the tag "FirebaseCrashlytics". It sends nothing anywhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final Map<String, String> keys = new ConcurrentHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCustomKey(String key, String value) {
        keys.put(key, value);

        Log.i("FirebaseCrashlytics", key + "=" + value);
    }
}
