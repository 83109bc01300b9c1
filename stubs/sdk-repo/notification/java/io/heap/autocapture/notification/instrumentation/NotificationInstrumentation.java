package io.heap.autocapture.notification.instrumentation;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Log;

/** Stand-in notification autocapture SDK: the static method that its spec calls. */
public final class NotificationInstrumentation {
    private NotificationInstrumentation() {}

    public static void notify(NotificationManager manager, int id, Notification notification) {
        Log.d("HeapAutocapture", "notification " + id);
        manager.notify(id, notification);
    }
}
