/*
 * Wraps a drawable, starting with none, and provides static helpers that compute how far content
 * sits inside a rounded shadow. With addPadding set, each helper adds the part of the shadow
 * beyond a 45-degree corner; the instance methods each throw instead of returning.
 */
package app.shadow;

import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

public class ShadowDrawable extends DrawableWrapper {

    /**
     * About 0.7071, so (1 - COS_45) is about 0.29.
     */
    static final double COS_45 = Math.cos(Math.toRadians(45));

    public static float computeEdgeOffset(float radius, float shadowSize, boolean addPadding) {
        if (addPadding) {
            // Radius 8 and shadow 4 give 8 + 0.29 * 4, about 9.17; without padding the result is
            // 8.
            return (float) (radius + (1 - COS_45) * shadowSize);
        }
        return radius;
    }

    public static float computeCornerOffset(float radius, float shadowSize, boolean addPadding) {
        if (addPadding) {
            // Radius 8 and shadow 4 give 12 + 1.17, about 13.17; without padding the result is 12.
            return (float) (radius * 1.5f + (1 - COS_45) * shadowSize);
        }
        return radius * 1.5f;
    }

    protected ShadowDrawable() {
        super(null);
    }

    public float getCornerRadius() {
        throw null;
    }

    public final void setCornerRadius(float radius) {
        throw null;
    }

    public void setShadowSize(float size) {
        throw null;
    }

    @Override
    public boolean getPadding(Rect padding) {
        throw null;
    }

    public void setShadowSizes(float cornerRadius, float size) {
        throw null;
    }
}
