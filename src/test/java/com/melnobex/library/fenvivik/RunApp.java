package com.melnobex.library.fenvivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.melnobex.truthordarepg.R;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not part of the suite (name does not match Surefire's *Test pattern).
 * Starts the app the way the launcher does and writes a screenshot of its window:
 *   mvn -q test -Dtest=RunApp [-Dscreenshot=out.png] [-Dtap=true]
 * With -Dtap=true it then taps the splash's drawn area and goes through startup as a user does
 * (Check later on the licence dialog, Start on the populate dialog, a tap on each tip) and writes
 * the home screen instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /** Draws the activity window into a PNG file. */
    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            File png = new File(System.getProperty("screenshot", "target/screenshots/run-app.png"));
            Activity shown = Boolean.getBoolean("tap") ? tapThrough(c.get()) : c.get();
            screenshot(shown, png);
            System.out.println("RunApp: launched " + cls.getName() + ", screenshot of " + shown.getClass().getName()
                    + " " + png.getAbsolutePath());
        }
    }

    /** Taps the first drawn pixel of the splash, then answers startup as a user does; returns the home screen */
    static Activity tapThrough(Activity splash) throws Exception {
        ImageView image = splash.findViewById(R.id.mainPlayImageView);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int x = 0, y = 0;
        for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight() && bitmap.getPixel(x, y) == 0; i++) {
            x = i % bitmap.getWidth();
            y = i / bitmap.getWidth();
        }
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        Field fsm = home.getClass().getDeclaredField("fsmState");
        fsm.setAccessible(true);
        int[] tips = { R.id.overlay_main_grab_friends, R.id.overlay_main_press_go_layout,
                R.id.overlay_main_add_your_own_layout, R.id.overlay_main_menu_layout };
        for (int i = 0; i < 3000 && fsm.getInt(home) != 20; i++) { // 20: FSM_DONE
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View start = dialog == null ? null : dialog.findViewById(R.id.btnStartPopulate);
            if (dialog instanceof AlertDialog && dialog.isShowing())
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Check later
            else if (start != null && dialog.isShowing() && start.isEnabled())
                start.performClick();
            for (int id : tips)
                if (home.findViewById(id).getVisibility() == View.VISIBLE) {
                    home.findViewById(id).performClick();
                    break;
                }
        }
        ShadowLooper.idleMainLooper();
        return home;
    }
}
