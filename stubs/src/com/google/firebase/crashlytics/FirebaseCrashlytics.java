/*
 * Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase is not on a served
 * registry), written from its callers: caught exceptions, breadcrumb logs and custom keys. This
 * build sends and stores no crash reports, so everything given to it is dropped.
 */
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics sInstance;

    private FirebaseCrashlytics() {
    }

    /** The one instance of the process. */
    @NonNull
    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    /** Drops the exception: nothing is recorded. */
    public void recordException(@NonNull Throwable throwable) {
    }

    /** Drops the message: nothing is recorded. */
    public void log(@NonNull String message) {
    }

    /** Drops the key: nothing is recorded. */
    public void setCustomKey(@NonNull String key, int value) {
    }
}
