/*
 * Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy), with the member the app calls. The Tapjoy
 * service can't be reached from these machines, so a connect always ends in onConnectFailure.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    public static void connect(Context context, String sdkKey, Hashtable<String, String> flags,
                               TJConnectListener listener) {
        if (listener != null)
            listener.onConnectFailure();
    }
}
