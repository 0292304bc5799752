/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), with the member the
 * app calls. No ad service exists on these machines, so there is nothing to start and no ad is ever
 * shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
