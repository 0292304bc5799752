/*
 * Common base for the app's activities. onCreate fetches the application object into app, starts
 * its services, reports a failed start through EmailError, and sets SoundManager to media volume.
 * Subclasses call initAds and loadBanner after setContentView. Both do nothing when
 * app.shouldShowAds() is false. onResume reports each resume to analytics.
 */
package com.melnobex.library.fenvivik;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.melnobex.truthordarepg.R;

import app.analytics.tracking.AnalyticsTracker;
import app.fenvivik.SoundManager;

public class BaseActivity extends FragmentActivity {
    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected FenviVikApplication app;

    private AdView adView;

    protected void initAds() {
        startMobileAds(0);
    }

    protected void startMobileAds(int flags) {
        if (!app.shouldShowAds()) return;

        MobileAds.initialize(this);
    }

    protected void loadBanner() {
        requestBannerAd(0);
    }

    protected void requestBannerAd(int flags) {
        if (!app.shouldShowAds()) return;

        // Needs a layout with an R.id.ad view, so this must run after setContentView.
        adView = (AdView) findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder()
            .build();

        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared variables
        app = (FenviVikApplication)getApplication();
        // A failed start is reported, but onCreate goes on and the activity still opens.
        if (!app.initializeServices(this)) {
            // Services failed to start; report it.
            String message = getResources().getString(R.string.errorCantConnect);
            Exception e = new Exception(message);
            EmailError.reportError(e, this);
        }

        SoundManager s = SoundManager.instance;
        s.useMediaVolume(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().activityResumed(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
