/*
 * Stand-in for the Tapjoy SDK's connect listener (com.tapjoy.TJConnectListener), in the no-argument
 * form the app implements.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
