// Stand-in for the ad SDK com.sdk.core.SdkClient (not served): init does nothing.
package com.sdk.core;

import android.content.Context;

public class SdkClient {

    public static void init(Context context, String apiKey) {
    }
}
