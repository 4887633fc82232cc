// Stand-in for Firebase Cloud Messaging (stubs/, see README): a topic subscription is only logged.
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns void here, while the library version returns a Task.
     */
    public void subscribeToTopic(String topic) {
        Log.i("MessagingStub", "subscribed to " + topic);
    }
}
