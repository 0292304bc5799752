/*
 * Exposes one public constant array of integer attribute ids for other code to read; the class
 * holds no logic.
 */
package com.melnobex.library.fenvivik;

// Attribute resource ids.
public final class ThemeAttrs {
  public static final int[] themeAttrs = new int[] {
           2130968630,           2130968718,           2130968728,
           2130968836,           2130968838,           2130968891,
           2130968892,           2130968893,           2130968974,
           2130969031,           2130969032 };
}
