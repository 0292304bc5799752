/*
 * Derives a new ColorStateList from a source list by looking up the colors the source gives for
 * pressed, focused, hovered and selected states. On API 21 and above the result has two entries,
 * selected and everything else, both taken from the source's pressed colors with their alpha
 * doubled up to 255. Below API 21 it lists ten entries with the source colors unchanged, plus
 * transparent entries for selected-at-rest and for the default. getStateColor does each lookup and
 * applies the alpha boost only when HAS_LOLLIPOP is true.
 */
package app.colorstate;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.StateSet;

import androidx.core.graphics.ColorUtils;

public class ColorStateListFactory {

    /**
     * True on API 21 or later; it picks which table createColorStateList builds and whether
     * getStateColor doubles alpha.
     */
    public static final boolean HAS_LOLLIPOP = Build.VERSION.SDK_INT >= 21;

    /**
     * Each of these arrays serves twice: as the state passed to getColorForState on the source,
     * and as a state spec stored in the returned list.
     */
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_HOVERED_FOCUSED = {android.R.attr.state_hovered, android.R.attr.state_focused};
    private static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    private static final int[] STATE_HOVERED = {android.R.attr.state_hovered};
    private static final int[] STATE_SELECTED_PRESSED = {android.R.attr.state_selected, android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED_HOVERED_FOCUSED = {android.R.attr.state_selected, android.R.attr.state_hovered, android.R.attr.state_focused};
    private static final int[] STATE_SELECTED_FOCUSED = {android.R.attr.state_selected, android.R.attr.state_focused};
    private static final int[] STATE_SELECTED_HOVERED = {android.R.attr.state_selected, android.R.attr.state_hovered};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};

    public static ColorStateList createColorStateList(ColorStateList colorStateList) {
        if (HAS_LOLLIPOP) {
            int[][] states = new int[2][];
            int[] colors = new int[2];
            // Selected items take the selected-pressed color, everything else the pressed color.
            states[0] = STATE_SELECTED;
            colors[0] = getStateColor(colorStateList, STATE_SELECTED_PRESSED);
            // StateSet.NOTHING matches any state, so this entry must stay after the selected one
            // or it would hide it.
            states[1] = StateSet.NOTHING;
            colors[1] = getStateColor(colorStateList, STATE_PRESSED);
            return new ColorStateList(states, colors);
        }
        // A ColorStateList uses the first entry whose spec matches, so each selected combination
        // precedes the plain one it extends, and the bare selected and NOTHING entries close their
        // groups.
        int[][] states = new int[10][];
        int[] colors = new int[10];
        colors[0] = getStateColor(colorStateList, states[0] = STATE_SELECTED_PRESSED);
        colors[1] = getStateColor(colorStateList, states[1] = STATE_SELECTED_HOVERED_FOCUSED);
        colors[2] = getStateColor(colorStateList, states[2] = STATE_SELECTED_FOCUSED);
        colors[3] = getStateColor(colorStateList, states[3] = STATE_SELECTED_HOVERED);
        // A selected view that is not pressed, hovered or focused gets 0, fully transparent,
        // instead of falling through to the unselected pressed or focus colors.
        states[4] = STATE_SELECTED;
        colors[4] = 0;
        colors[5] = getStateColor(colorStateList, states[5] = STATE_PRESSED);
        colors[6] = getStateColor(colorStateList, states[6] = STATE_HOVERED_FOCUSED);
        colors[7] = getStateColor(colorStateList, states[7] = STATE_FOCUSED);
        colors[8] = getStateColor(colorStateList, states[8] = STATE_HOVERED);
        // Catch-all: any state not matched above, such as an idle unselected view, is transparent.
        states[9] = StateSet.NOTHING;
        colors[9] = 0;
        return new ColorStateList(states, colors);
    }

    private static int getStateColor(ColorStateList colorStateList, int[] states) {
        // A null source gives 0 for every state; otherwise a state the source does not list falls
        // back to the source's default color.
        int color = colorStateList != null ? colorStateList.getColorForState(states, colorStateList.getDefaultColor()) : 0;
        return HAS_LOLLIPOP ? boostAlpha(color) : color;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int boostAlpha(int color) {
        // Alpha 64 becomes 128, while alpha 200 would be 400 and is capped at 255; the RGB
        // channels are kept and color 0 stays 0.
        return ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
    }
}
