/*
 * Robolectric test of ColorStateListFactory.createColorStateList. It checks that selected states
 * take the selected-pressed colour and every other state takes the pressed colour, each with its
 * alpha doubled and capped at 255.
 */
package app.colorstate;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.ColorStateList;
import android.util.StateSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorStateListFactoryTest {
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] SELECTED_PRESSED = {android.R.attr.state_selected, android.R.attr.state_pressed};

    @Test
    public void selectedTakesSelectedPressedColourOthersPressedColourWithAlphaDoubled() {
        // The alphas are 0xC8 = 200, 0x40 = 64 and 0x10 = 16; the default entry's colour
        // 0x100000FF appears in no expected result.
        ColorStateList given = new ColorStateList(
                new int[][] {SELECTED_PRESSED, PRESSED, StateSet.NOTHING},
                new int[] {0xC800FF00, 0x40FF0000, 0x100000FF});

        ColorStateList ripple = ColorStateListFactory.createColorStateList(given);

        assertEquals(0xFF00FF00, ripple.getColorForState(SELECTED, 0)); // alpha 200 doubled, capped at 255
        assertEquals(0xFF00FF00, ripple.getColorForState(SELECTED_PRESSED, 0));
        assertEquals(0x80FF0000, ripple.getColorForState(PRESSED, 0)); // alpha 64 doubled
        // An empty state set also gets the pressed colour, not the default entry's colour.
        assertEquals(0x80FF0000, ripple.getColorForState(new int[0], 0));
    }
}
