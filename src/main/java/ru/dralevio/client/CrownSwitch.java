/*
 * Builds a Switch whose thumb is a crown and whose track is a rounded pill, both drawn in code
 * with the screen density. The constructor sets sizes, text style and padding in dp, then installs
 * one CrownDrawable as the thumb and one CrownTrack as the track. Both drawables extend
 * StateDrawable, which copies the checked and enabled states the Switch pushes to them and picks
 * colors and alpha from those flags at draw time.
 */
package ru.dralevio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Switch;

public final class CrownSwitch extends Switch {
    public CrownSwitch(Context context) {
        super(context);
        // Text on the thumb is off and the track is not split around the thumb, so CrownTrack
        // paints one continuous shape.
        setShowText(false);
        setSplitTrack(false);
        // The minimum width equals the 68 dp intrinsic width CrownTrack reports.
        setSwitchMinWidth(dp(68));
        setSwitchPadding(dp(16));
        setMinHeight(dp(52));
        setTextSize(16);
        setTextColor(Color.rgb(0x55, 0x28, 0x3F));
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, dp(4), 0, dp(4));
        float density = getResources().getDisplayMetrics().density;
        setThumbDrawable(new CrownDrawable(density));
        setTrackDrawable(new CrownTrack(density));
        // Clearing the tint lists keeps a theme tint from recoloring the state-dependent colors
        // the drawables pick themselves.
        setThumbTintList(null);
        setTrackTintList(null);
    }
    /**
     * Rounds to whole pixels; at density 2.75, dp(68) gives 187 px.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Holds the state flags, alpha and filter that both drawables share, and applies them to one
     * Paint through ink before each shape is drawn.
     */
    private abstract static class StateDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        boolean checked;
        /**
         * Starts true so a drawable drawn before any state arrives is not dimmed.
         */
        boolean enabled = true;
        int alpha = 255;
        ColorFilter filter;
        StateDrawable(float density) {
            this.density = density;
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        /**
         * Returning true makes the framework pass the Switch's state set to onStateChange.
         */
        @Override public boolean isStateful() { return true; }
        /**
         * A flag is true only if its attribute appears in the array, so an empty array means
         * unchecked and disabled. It redraws and returns true only when one of the two flags
         * changed, so changes to other states cause no redraw.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextChecked = false;
            boolean nextEnabled = false;
            for (int state : states) {
                if (state == android.R.attr.state_checked) nextChecked = true;
                if (state == android.R.attr.state_enabled) nextEnabled = true;
            }
            boolean changed = nextChecked != checked || nextEnabled != enabled;
            checked = nextChecked;
            enabled = nextEnabled;
            if (changed) invalidateSelf();
            return changed;
        }
        // Disabled drawables are dimmed to 55% of the current alpha.
        void ink(int color, Paint.Style style, float width) {
            paint.setColor(color);
            // For example, alpha 255 becomes 140 when disabled.
            paint.setAlpha(enabled ? alpha : Math.round(alpha * 0.55f));
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            // The filter is set again on every call because the single Paint is reconfigured
            // before each shape.
            paint.setColorFilter(filter);
        }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Thumb drawable: crown polygon, base bar and three dots, with colors chosen by the checked
     * flag.
     */
    private static final class CrownDrawable extends StateDrawable {
        private final Path crown = new Path();
        private final RectF base = new RectF();
        CrownDrawable(float density) { super(density); }
        @Override public int getIntrinsicWidth() { return Math.round(density * 36); }
        @Override public int getIntrinsicHeight() { return Math.round(density * 36); }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            // Drawn on a 36x36 grid scaled to the bounds.
            canvas.translate(bounds.left, bounds.top);
            // With bounds 72 px square the scale is 2, so the point (33, 10) lands 66 px right of
            // and 20 px below the top-left corner.
            canvas.scale(bounds.width() / 36f, bounds.height() / 36f);
            // The path is rebuilt on each draw; reset clears the earlier contour, otherwise the
            // segments would pile up.
            crown.reset();
            crown.moveTo(6, 25);
            crown.lineTo(3, 10);
            crown.lineTo(12, 16);
            crown.lineTo(18, 5);
            crown.lineTo(24, 16);
            crown.lineTo(33, 10);
            crown.lineTo(30, 25);
            crown.close();
            // Each shape is filled and then stroked, so the outline sits on top of the fill.
            ink(checked ? Color.rgb(0xC8, 0x3E, 0x79) : Color.rgb(0xA4, 0x6D, 0x8B),
                Paint.Style.FILL, 1f);
            canvas.drawPath(crown, paint);
            ink(checked ? Color.rgb(0x89, 0x25, 0x52) : Color.rgb(0x80, 0x48, 0x6C),
                Paint.Style.STROKE, 1.8f);
            canvas.drawPath(crown, paint);
            // The base spans y 23 to 29 and is drawn after the crown, so it covers the crown's
            // bottom edge at y 25.
            base.set(6, 23, 30, 29);
            ink(checked ? Color.rgb(0xDB, 0x5A, 0x91) : Color.rgb(0xB5, 0x7F, 0x9C),
                Paint.Style.FILL, 1f);
            canvas.drawRoundRect(base, 2f, 2f, paint);
            ink(checked ? Color.rgb(0x89, 0x25, 0x52) : Color.rgb(0x80, 0x48, 0x6C),
                Paint.Style.STROKE, 1.4f);
            canvas.drawRoundRect(base, 2f, 2f, paint);
            // The dots use the same color in both states and are drawn last, above the crown and
            // base.
            ink(Color.rgb(0xFF, 0xF9, 0xD9), Paint.Style.FILL, 1f);
            canvas.drawCircle(18, 20, 2.4f, paint);
            canvas.drawCircle(10, 11, 1.2f, paint);
            canvas.drawCircle(26, 11, 1.2f, paint);
            // Undoes the translate and scale so later drawing on this canvas is not shifted.
            canvas.restore();
        }
    }

    private static final class CrownTrack extends StateDrawable {
        private final RectF rect = new RectF();
        CrownTrack(float density) { super(density); }
        @Override public int getIntrinsicWidth() { return Math.round(density * 68); }
        @Override public int getIntrinsicHeight() { return Math.round(density * 25); }
        /**
         * Reports 3 dp of padding left and right and none top and bottom; returning true says the
         * padding was set.
         */
        @Override public boolean getPadding(Rect padding) {
            padding.set(Math.round(density * 3), 0, Math.round(density * 3), 0);
            return true;
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The 1 dp inset on every side keeps the 1.5 dp stroke, which reaches 0.75 dp outside
            // the rectangle, inside the bounds.
            rect.set(bounds.left + density, bounds.top + density,
                bounds.right - density, bounds.bottom - density);
            ink(checked ? Color.rgb(0xF8, 0xCC, 0xDE) : Color.rgb(0xFF, 0xEE, 0xF6),
                Paint.Style.FILL, 1f);
            // After the inset, a 25 dp track is 23 dp tall, so a 13 dp radius exceeds half the
            // height and both ends come out fully round.
            canvas.drawRoundRect(rect, density * 13, density * 13, paint);
            ink(checked ? Color.rgb(0xB6, 0x4C, 0x7F) : Color.rgb(0xA8, 0x70, 0x8F),
                Paint.Style.STROKE, density * 1.5f);
            canvas.drawRoundRect(rect, density * 13, density * 13, paint);
        }
    }
}
