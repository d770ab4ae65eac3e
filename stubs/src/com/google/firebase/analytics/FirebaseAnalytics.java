/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase is not on a served
 * registry), written from its callers: screen views, item selections and user properties. This
 * build sends and stores no analytics, so every event and property is dropped.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    /** The one instance of the process. */
    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /** Drops the event: nothing is recorded. */
    public void logEvent(@NonNull String name, @Nullable Bundle params) {
    }

    /** Drops the id: nothing is recorded. */
    public void setUserId(@Nullable String id) {
    }

    /** Drops the property: nothing is recorded. */
    public void setUserProperty(@NonNull String name, @Nullable String value) {
    }

    /** Event names. */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SELECT_ITEM = "select_item";

        private Event() {
        }
    }

    /** Event parameter names. */
    public static class Param {
        public static final String ITEM_LIST_ID = "item_list_id";
        public static final String ITEM_LIST_NAME = "item_list_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";

        private Param() {
        }
    }
}
