/*
 * Extends Switch so that it sizes itself in density-independent pixels and replaces the platform
 * thumb and track with two drawables painted from code. Both drawables extend StateDrawable, which
 * reads checked and enabled from the view's drawable state and dims its paint to 55% of the alpha
 * the view passes in when disabled. The Switch sets their bounds and calls draw. The track paints
 * a rounded bar, plus a highlight stripe when checked. The thumb paints a rabbit face in a fixed
 * 36 by 40 unit grid scaled to its bounds, and its ear angles and colors follow the checked state.
 */
package ru.dralevio.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Switch;

/**
 * Собственный переключатель: дорожка и ползунок рисуются вручную и
 * реагируют на android:state_checked и android:state_enabled.
 */
public final class BunnySwitch extends Switch {
    public BunnySwitch(Context context) {
        super(context);
        setShowText(false);
        setSplitTrack(false);
        setSwitchMinWidth(dp(68));
        setSwitchPadding(dp(14));
        setMinHeight(dp(52));
        setTextSize(16);
        setTextColor(Color.rgb(0x53, 0x23, 0x41));
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, dp(4), 0, dp(4));
        // Density is read once and handed to both drawables so they can scale their own geometry
        // without a Resources reference.
        float density = getResources().getDisplayMetrics().density;
        setThumbDrawable(new BunnyThumb(density));
        setTrackDrawable(new BunnyTrack(density));
        // Clearing both tint lists stops a theme tint from recoloring the colors the drawables
        // pick themselves.
        setThumbTintList(null);
        setTrackTintList(null);
    }

    /**
     * Rounds to the nearest pixel, so 68 dp at density 2.75 becomes 187 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private abstract static class StateDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        boolean checked;
        /**
         * Starts true so a drawable drawn before its first state change is not dimmed.
         */
        boolean enabled = true;
        int alpha = 255;
        ColorFilter filter;

        StateDrawable(float density) {
            this.density = density;
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public boolean isStateful() { return true; }

        @Override
        protected boolean onStateChange(int[] states) {
            // Both flags start false because only their presence in the state array sets them, so
            // a missing state_enabled means disabled.
            boolean nextChecked = false;
            boolean nextEnabled = false;
            for (int state : states) {
                if (state == android.R.attr.state_checked) nextChecked = true;
                if (state == android.R.attr.state_enabled) nextEnabled = true;
            }
            boolean changed = nextChecked != checked || nextEnabled != enabled;
            checked = nextChecked;
            enabled = nextEnabled;
            // Redraws and reports a change only when a flag flipped, which saves a repaint on
            // unrelated state changes.
            if (changed) invalidateSelf();
            return changed;
        }

        void ink(int color, Paint.Style style, float width) {
            paint.setColor(color);
            // A disabled drawable at full alpha paints at round(255 * 0.55) = 140.
            paint.setAlpha(enabled ? alpha : Math.round(alpha * 0.55f));
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            // The paint is shared by every shape, so the color filter is applied again on each
            // call.
            paint.setColorFilter(filter);
        }

        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
        @SuppressWarnings("deprecation") @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class BunnyTrack extends StateDrawable {
        private final RectF rect = new RectF();

        BunnyTrack(float density) { super(density); }

        /**
         * Matches the 68 dp minimum switch width set in the constructor.
         */
        @Override public int getIntrinsicWidth() { return Math.round(68 * density); }
        @Override public int getIntrinsicHeight() { return Math.round(26 * density); }

        @Override
        public boolean getPadding(Rect padding) {
            // Three dp on each side are reported as padding, which Switch reads when it places the
            // thumb inside the track.
            int inset = Math.round(3 * density);
            padding.set(inset, 0, inset, 0);
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The rectangle is inset by one dp so the outline stroke, centered on the edge, stays
            // inside the bounds.
            rect.set(bounds.left + density, bounds.top + density, bounds.right - density, bounds.bottom - density);
            ink(checked ? Color.rgb(0xF5, 0x2A, 0x9F) : Color.rgb(0xFD, 0xE7, 0xF5), Paint.Style.FILL, 1);
            // A 13 dp radius is half the 26 dp intrinsic height, which gives fully round ends at
            // intrinsic size.
            canvas.drawRoundRect(rect, 13 * density, 13 * density, paint);
            ink(checked ? Color.rgb(0xC7, 0x1A, 0x7C) : Color.rgb(0xAE, 0x7B, 0x9E), Paint.Style.STROKE, 1.3f * density);
            canvas.drawRoundRect(rect, 13 * density, 13 * density, paint);
            if (checked) {
                // The checked highlight is a strip 3 dp tall, starting 4 dp below the top and
                // inset 8 dp from each side.
                rect.set(bounds.left + 8 * density, bounds.top + 4 * density, bounds.right - 8 * density, bounds.top + 7 * density);
                ink(Color.rgb(0xFF, 0x9C, 0xDA), Paint.Style.FILL, 1);
                canvas.drawRoundRect(rect, 2 * density, 2 * density, paint);
            }
        }
    }

    private static final class BunnyThumb extends StateDrawable {
        private final RectF oval = new RectF();

        BunnyThumb(float density) { super(density); }

        /**
         * The 36 by 40 dp intrinsic size matches the unit grid used in draw.
         */
        @Override public int getIntrinsicWidth() { return Math.round(36 * density); }
        @Override public int getIntrinsicHeight() { return Math.round(40 * density); }

        /**
         * Reuses one RectF and the shared paint, so drawing allocates nothing.
         */
        private void ellipse(Canvas canvas, float left, float top, float right, float bottom, int color) {
            oval.set(left, top, right, bottom);
            ink(color, Paint.Style.FILL, 1);
            canvas.drawOval(oval, paint);
        }

        /**
         * Each ear is three nested ovals (border, fill, inner) rotated about a point near its base
         * at (x, 19). The save and restore keep the rotation from reaching later shapes.
         */
        private void ear(Canvas canvas, float x, float angle, int border, int fill, int inner) {
            canvas.save();
            canvas.rotate(angle, x, 19);
            ellipse(canvas, x - 5, 2, x + 5, 24, border);
            ellipse(canvas, x - 4, 3, x + 4, 23, fill);
            ellipse(canvas, x - 2, 5, x + 2, 18, inner);
            canvas.restore();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            // Maps the 36 by 40 grid onto the bounds. For example, 99 by 110 px bounds give a
            // scale of 2.75 on both axes.
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 36f, bounds.height() / 40f);
            int border = checked ? Color.rgb(0xA2, 0x4F, 0x8F) : Color.rgb(0x9F, 0x7A, 0x97);
            int fill = checked ? Color.rgb(0xFF, 0xF9, 0xFF) : Color.rgb(0xF4, 0xED, 0xF8);
            int inner = checked ? Color.rgb(0xFF, 0x80, 0xCC) : Color.rgb(0xD7, 0xB0, 0xCF);
            int ink = Color.rgb(0x4C, 0x1F, 0x42);
            // Negative angles tilt the left ear outward. The ears spread to 21 degrees when
            // unchecked and close to 8 degrees when checked.
            ear(canvas, 12, checked ? -8 : -21, border, fill, inner);
            ear(canvas, 24, checked ? 8 : 21, border, fill, inner);
            // The head's fill oval sits one unit inside the border oval, and the gap shows as the
            // outline.
            ellipse(canvas, 4, 14, 32, 38, border);
            ellipse(canvas, 5, 15, 31, 37, fill);
            ellipse(canvas, 8, 27, 13, 31, Color.rgb(0xFA, 0xA6, 0xD0));
            ellipse(canvas, 23, 27, 28, 31, Color.rgb(0xFA, 0xA6, 0xD0));
            ellipse(canvas, 10, 23, 13, 27, ink);
            ellipse(canvas, 23, 23, 26, 27, ink);
            ellipse(canvas, 10.5f, 23, 11.6f, 24.2f, Color.WHITE);
            ellipse(canvas, 23.5f, 23, 24.6f, 24.2f, Color.WHITE);
            ellipse(canvas, 16, 27, 20, 30, checked ? Color.rgb(0xE3, 0x29, 0x8E) : Color.rgb(0xAA, 0x6C, 0x94));
            // The stroke width is one grid unit, so the mouth lines thicken with the scale.
            ink(ink, Paint.Style.STROKE, 1);
            canvas.drawLine(18, 30, 18, 32, paint);
            canvas.drawLine(18, 32, 15.5f, 33, paint);
            canvas.drawLine(18, 32, 20.5f, 33, paint);
            ellipse(canvas, 11, 17, 21, 19, Color.WHITE);
            // Undoes the translate and scale before Switch draws anything else on the canvas.
            canvas.restore();
        }
    }
}
