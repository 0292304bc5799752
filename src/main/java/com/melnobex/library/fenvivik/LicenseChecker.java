/*
 * Runs a licence check for a FenviVik activity and feeds its outcome into the activity's state
 * machine. The constructor builds the validator and checker from the device's ANDROID_ID, the
 * package name and the googleLicenseKey string. verifyLicense posts a UI reset and passes the
 * inner callback to the checker, whose methods post state 5 or 3 through the shared handler.
 * Static helpers store first-run and last-check times in the private TRUTH_OR_DARE preferences.
 */
package com.melnobex.library.fenvivik;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.provider.Settings.Secure;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.d_2;
import com.google.android.vending.licensing.e_2;
import com.google.android.vending.licensing.l;
import com.melnobex.truthordarepg.R;

import java.util.Date;

public class LicenseChecker {

    // Placeholder salt; supply the app's own 20 random bytes.
    private static final byte[] obfuscationKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private Handler handler;
    private AESObfuscator obfuscator;
    private l validator;
    private d_2 checker;
    private e_2 callback;
    /**
     * Cleared on each verifyLicense and set to ERROR UNKNOWN by b.
     */
    public String errorMessage = "";
    private FenviVik activity;

    private class LicenseCallback implements e_2 {
        @Override
        public void a(int reason) {
            // Skipping a finishing activity avoids queuing a state change for it; the posted
            // runnable does not check again.
            if (activity.isFinishing()) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.setFsmStateAndRun(5);
                }
            });
        }

        @Override
        public void b(int reason) {
            if (activity.isFinishing()) return;
            errorMessage = "ERROR UNKNOWN";
            // Delegating to a means this path also ends in state 5, only with errorMessage set.
            a(reason);
        }

        @Override
        public void c(int reason) {
            if (activity.isFinishing()) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.setFsmStateAndRun(3);
                }
            });
        }
    }

    public LicenseChecker(FenviVik activity) {
        this.activity = activity;
        // A Handler made without arguments binds to the calling thread's Looper, so construct this
        // on a thread that has one; every runnable posted here runs on that thread.
        handler = new Handler();
        String deviceId = Secure.getString(this.activity.getContentResolver(), Secure.ANDROID_ID);
        obfuscator = new AESObfuscator(obfuscationKey, this.activity.getPackageName(), deviceId);
        validator = new l(this.activity, obfuscator);
        checker = new d_2(this.activity, validator, this.activity.getString(R.string.googleLicenseKey));
        callback = new LicenseCallback();
    }

    public static Date getFirstRunDate(Application activity) {
        SharedPreferences settings = activity.getSharedPreferences("TRUTH_OR_DARE", Activity.MODE_PRIVATE);
        // An unset value reads as 0, so callers get the epoch, Date(0).
        long timeStamp = settings.getLong("firstRunDate", 0);
        Date ret = new Date(timeStamp);
        return ret;
    }

    public static Date getLicenseCheckedDate(FenviVikApplication activity) {
        long defaultDate = 0;
        // With no stored value, a pro app gets Date(0) and any other app Date(1), one millisecond
        // later.
        if (!activity.isAppPro) defaultDate = 1;
        SharedPreferences settings = activity.getSharedPreferences("TRUTH_OR_DARE", Activity.MODE_PRIVATE);
        long timeStamp = settings.getLong("licenseCheckedDate", defaultDate);
        Date ret = new Date(timeStamp);
        return ret;
    }

    public static void setFirstRunDate(Application activity, Date date) {
        SharedPreferences settings = activity.getSharedPreferences("TRUTH_OR_DARE", Activity.MODE_PRIVATE);
        Editor poke = settings.edit();
        poke.putLong("firstRunDate", date.getTime());
        poke.commit();
    }

    public static void setLicenseCheckedDate(Application activity, Date date) {
        SharedPreferences settings = activity.getSharedPreferences("TRUTH_OR_DARE", Activity.MODE_PRIVATE);
        Editor poke = settings.edit();
        poke.putLong("licenseCheckedDate", date.getTime());
        poke.commit();
    }

    public void checkLicense() {
        checker.m();
    }

    public void verifyLicense() {
        // Posted before the check starts, so the reset and progress display are queued on the
        // handler ahead of any result runnable the callback posts there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                errorMessage = "";
                activity.showLicenseProgress();
            }
        });
        checker.f(callback);
    }

}
