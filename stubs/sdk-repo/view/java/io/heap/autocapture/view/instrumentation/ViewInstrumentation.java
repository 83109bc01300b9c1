package io.heap.autocapture.view.instrumentation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/** Stand-in view autocapture SDK: the static methods that its specs call. */
public final class ViewInstrumentation {
    private static final String TAG = "HeapAutocapture";

    private ViewInstrumentation() {}

    public static void onClick(View view, String className, String methodName) {
        Log.d(TAG, "click on " + view + " in " + className + "." + methodName);
    }

    public static void onActivityResumed(Activity activity) {
        Log.d(TAG, "resumed " + activity.getClass().getName());
    }

    public static void onMethodEntry(String className, String methodName) {
        Log.d(TAG, "entered " + className + "." + methodName);
    }

    public static void startActivity(Activity activity, Intent intent, String source) {
        Log.d(TAG, "start " + intent + " from " + source + " " + activity.getClass().getName());
        activity.startActivity(intent);
    }
}
