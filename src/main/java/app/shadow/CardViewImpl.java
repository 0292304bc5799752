/*
 * Declares what implementers provide: setting a background drawable and padding, and reporting
 * corner radius and whether compat padding is on.
 */
package app.shadow;

import android.graphics.drawable.Drawable;

public interface CardViewImpl {

    void setBackgroundDrawable(Drawable backgroundDrawable);

    boolean isCompatPaddingEnabled();

    float getRadius();

    void setPadding(int left, int top, int right, int bottom);
}
