/*
 * Declares a Drawable that also takes tint through the AndroidX TintAwareDrawable contract and
 * exposes its tint list; each method body throws instead of drawing or returning, so none of them
 * completes normally.
 */
package app.tint;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

public class TintableDrawable extends Drawable implements TintAwareDrawable {

    public ColorStateList getTintList() {
        throw null;
    }

    @Override
    public void draw(Canvas canvas) {
        throw null;
    }

    @Override
    public void setAlpha(int alpha) {
        throw null;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        throw null;
    }

    @Override
    public int getOpacity() {
        throw null;
    }
}
