/*
 * Draws a colour picker from three touch regions and keeps the colour as hue, saturation and value
 * plus a separate alpha. onMeasure and onSizeChanged use the same formula to size a square of at
 * most 300dp and place the bars beside and below it. onDraw paints from the hsv and alpha fields,
 * and onTouchEvent writes those fields back from the touch position. Each change made by touch
 * reports getColor to the listener, while setColor updates the fields silently.
 */
package renleria.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A square for saturation (left to right) and value (top to bottom), a bar for hue on its right
 * and, when shown, a bar for alpha below it. A touch in one of them sets that part of the colour.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final float dp = getResources().getDisplayMetrics().density;
    private final float bar = 30 * dp, gap = 10 * dp;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
    /**
     * Starts at hue 0, saturation 0 and value 1, which is opaque white until setColor is called.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 255;
    private boolean alphaSliderVisible = false;
    /**
     * Holds the region where the current gesture started, so a drag that leaves that region still
     * adjusts the same part until ACTION_UP.
     */
    private RectF touched;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        // The measured height grows or shrinks by gap plus bar when the alpha bar is shown or
        // hidden, so a new layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    /** Without the alpha slider the colour is always opaque. */
    public int getColor() {
        return Color.HSVToColor(alphaSliderVisible ? alpha : 255, hsv);
    }

    public void setColor(int color) {
        // The alpha is kept even while the slider is hidden, so it comes back if the slider is
        // shown later.
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = (int) (300 * dp);
        // With dp = 1 and a 400px width, the side is min(400 - 30 - 10, 300) = 300 and the height
        // is 300, or 340 with the alpha bar. With a 200px width, the side is 160.
        int side = (int) Math.min(width - bar - gap, 300 * dp);
        setMeasuredDimension(width, (int) (side + (alphaSliderVisible ? gap + bar : 0)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float side = Math.min(w - bar - gap, 300 * dp);
        svRect.set(0, 0, side, side);
        hueRect.set(side + gap, 0, side + gap + bar, side);
        // The alpha bar lies below the square and runs across the full width of both the square
        // and the hue bar.
        alphaRect.set(0, side + gap, side + gap + bar, side + gap + bar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiplying a white-to-black vertical gradient by a white-to-pure-hue horizontal
        // gradient gives white at the top left, the pure hue at the top right and black along the
        // bottom, which matches the touch mapping of saturation to x and value to 1 - y.
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        Shader val = new LinearGradient(0, svRect.top, 0, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader sat = new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new ComposeShader(val, sat, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);

        int[] hues = new int[7];
        // The seven stops step down from 360 to 0 in 60-degree steps from top to bottom, so the
        // marker below sits at top + (1 - hue/360) * height.
        for (int i = 0; i < 7; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(hsv);
            // The bar runs from the current RGB with alpha cleared on the left to the same RGB
            // fully opaque on the right.
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        // The shader must be removed before drawing, or the marker strokes would be painted with
        // the last gradient instead of their flat colour.
        paint.setShader(null);

        // Markers of the chosen point in each part.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * dp);
        // The ring turns black on light colours, where value is above 0.5, and white on dark ones,
        // so it stays visible.
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1f - hsv[2]) * svRect.height(), 6 * dp, paint);
        paint.setColor(Color.WHITE);
        float y = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left - dp, y - 2 * dp, hueRect.right + dp, y + 2 * dp, paint);
        if (alphaSliderVisible) {
            float x = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(x - 2 * dp, alphaRect.top - dp, x + 2 * dp, alphaRect.bottom + dp, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (svRect.contains(x, y)) touched = svRect;
            else if (hueRect.contains(x, y)) touched = hueRect;
            else if (alphaSliderVisible && alphaRect.contains(x, y)) touched = alphaRect;
            else touched = null;
        }
        // Returning false on ACTION_DOWN outside all regions tells Android not to send the rest of
        // that gesture.
        if (touched == null) return false;
        if (touched == svRect) {
            // Clamping keeps a drag past the edges at the edge value. A touch at the square's top
            // left gives saturation 0 and value 1, which is white.
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
        } else if (touched == hueRect) {
            // A touch at the top gives 360 * (1 - 0) = 360, capped at 359.9. A touch halfway down
            // gives 180.
            hsv[0] = Math.min(359.9f, 360f * (1f - clamp((y - hueRect.top) / hueRect.height())));
        } else {
            // A touch in the middle of the bar gives round(255 * 0.5) = 128.
            alpha = Math.round(255 * clamp((x - alphaRect.left) / alphaRect.width()));
        }
        // The final position is applied before the region is released.
        if (event.getAction() == MotionEvent.ACTION_UP) touched = null;
        if (listener != null) listener.onColorChanged(getColor());
        invalidate();
        return true;
    }

    /**
     * Limits f to the range 0 to 1, so -0.2 becomes 0 and 1.3 becomes 1.
     */
    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
