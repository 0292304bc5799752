/*
 * Loads a font file from the app's assets on the first request and hands every later caller that
 * same cached Typeface; only the first caller's activity is used.
 */
package app.fenvivik;

import android.app.Activity;
import android.graphics.Typeface;

public class FontLoader {

  private static Typeface customTypeface;

  public static Typeface getCustomTypeface(Activity activity) {
    // Lazy load and cache custom font typeface
    if (customTypeface == null) {
      customTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/customFont.TTF");
    }
    return customTypeface;
  }
}
