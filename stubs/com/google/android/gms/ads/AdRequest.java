/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (built by AdRequest.Builder). It carries
 * nothing, since no ad service exists on these machines.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
