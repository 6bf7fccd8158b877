// Stand-in for the crash-reporting SDK that the app calls as com.c.a.s (not served): reports nothing, only logs.
package com.c.a;

import android.content.Context;
import android.util.Log;

public class s {

    private static final String TAG = "CrashReport";

    public static void a(Context context, String apiKey) {
    }

    public static void a(String breadcrumb) {
        Log.i(TAG, breadcrumb);
    }

    public static void a(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void a(String name, String description, Exception exception) {
        Log.w(TAG, name + ": " + description, exception);
    }
}
