/*
 * Reads a color state list or a drawable from a styled attribute. Each method first resolves the
 * attribute's resource id through AppCompatResources and falls back to the TypedArray getter when
 * the attribute is absent, its resource id is 0 or AppCompat returns null.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class AttributeLoader {

    public static ColorStateList loadColorStateList(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            // A literal color or a value that is not a resource reference gives 0 here and skips
            // the AppCompat path.
            int value = attributes.getResourceId(index, 0);
            if (value != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, value);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        // For an absent attribute this returns null.
        return attributes.getColorStateList(index);
    }

    public static Drawable loadDrawable(Context context, TypedArray attributes, int index) {
        if (attributes.hasValue(index)) {
            int value = attributes.getResourceId(index, 0);
            if (value != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, value);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return attributes.getDrawable(index);
    }
}
