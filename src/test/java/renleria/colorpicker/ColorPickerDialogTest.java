/*
 * Opens ColorPickerDialog over a fully set-up RenleRia, taps the picker view at fractions of its
 * size, then clicks the new colour panel and checks the colour the listener received. The open
 * helper waits until the picker view has a width, because touch turns those fractions into pixels
 * using the view's current size.
 */
package renleria.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renleria.base.Book;
import renleria.base.R;
import renleria.base.RenleRia;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /**
     * A one-element array lets the listener lambda store the picked colour where the test can read
     * it afterwards.
     */
    final int[] picked = {0};

    ColorPickerDialog open(int color, boolean alpha) {
        RenleRia a = Robolectric.buildActivity(RenleRia.class).setup().get();
        Book.settle(a);
        ColorPickerDialog d = new ColorPickerDialog(a, color);
        d.setAlphaSliderVisible(alpha);
        d.setOnColorChangedListener(c -> picked[0] = c);
        d.show();
        Book.waitFor(() -> d.findViewById(R.id.color_picker_view).getWidth() > 0);
        return d;
    }

    static void touch(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Fractions scale with the laid-out size, so on a view with zero size every tap would land
        // at 0,0.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pickedColourReachesTheListenerOpaqueWithoutTheSlider() {
        // The starting colour carries alpha 0x80, yet with the slider hidden the listener must
        // receive full alpha 0xFF.
        ColorPickerDialog d = open(0x80FF0000, false);
        View picker = d.findViewById(R.id.color_picker_view);
        // The top left of the square: no saturation, full value, so white.
        touch(picker, 0.01f, 0.01f);
        d.findViewById(R.id.new_color_panel).performClick();
        assertEquals(0xFF, Color.alpha(picked[0]));
        assertTrue(Color.red(picked[0]) > 240 && Color.green(picked[0]) > 240 && Color.blue(picked[0]) > 240);
        // Clicking the new colour panel both reports the colour and closes the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void alphaSliderSetsTheAlpha() {
        ColorPickerDialog d = open(Color.BLUE, true);
        View picker = d.findViewById(R.id.color_picker_view);
        // The alpha bar runs along the bottom: its left end is transparent.
        touch(picker, 0.0f, 0.97f);
        d.findViewById(R.id.new_color_panel).performClick();
        // The bar's left end must give alpha below 16 while blue stays at full strength from the
        // starting colour.
        assertTrue(Integer.toHexString(picked[0]), Color.alpha(picked[0]) < 16);
        assertEquals(0xFF, Color.blue(picked[0]));
    }
}
