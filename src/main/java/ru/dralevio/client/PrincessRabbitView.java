/*
 * Draws a decorative rabbit that sits on top of a button and animates it according to one of four
 * moods. Callers set the mood with setMood and may pass the button's rectangle in view pixels;
 * onDraw maps a fixed 360 by 250 design space into the view and rests the paws on the button's top
 * edge. Two animators feed onDraw: a pose animator eases earPose toward the mood's target, and an
 * endless loop drives phase for bobbing, hopping and blinking. updateAnimation is the one place
 * that starts or stops both, and attach, visibility, focus and animator-scale changes all funnel
 * into it.
 */
package ru.dralevio.client;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class PrincessRabbitView extends View {
    private static final int PLUM = Color.rgb(79, 43, 66);
    private static final int PINK = Color.rgb(255, 149, 214);
    private static final int CREAM = Color.rgb(250, 240, 255);
    private static final int ROSE = Color.rgb(245, 42, 159);
    private static final int EDGE = Color.rgb(194, 147, 196);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch objects shared by every drawing helper so onDraw allocates nothing; each helper
     * overwrites them, so it must draw before returning.
     */
    private final Path path = new Path();
    private final RectF oval = new RectF();
    private final RectF buttonBounds = new RectF();
    private final Rect spriteSource = new Rect();
    private final RectF spriteTarget = new RectF();
    private final Bitmap spriteSheet;
    /**
     * Watches the global animator duration scale so that turning animations off or on in system
     * settings stops or restarts motion without waiting for another lifecycle callback.
     */
    private final ContentObserver motionObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    updateAnimation();
                }
            };

    /**
     * Kept in 0 to 3 by setMood; moods 1 and 2 get a looping animation, while 0 and 3 stay still
     * apart from the pose easing.
     */
    private int mood;
    /**
     * Fraction through the current loop cycle, from 0 to 1, reset to 0 whenever the loop stops.
     */
    private float phase;
    /**
     * Ear pose from 0 to 1 that onDraw turns into ear angles; it eases toward targetPose() for the
     * current mood.
     */
    private float earPose;
    private boolean attached;
    /**
     * Records whether registration succeeded, so detaching only unregisters what was registered.
     */
    private boolean observing;
    /**
     * Set once valid bounds arrive and never cleared, so the default button layout applies only
     * until then.
     */
    private boolean customButtonBounds;
    private ValueAnimator loop;
    private ValueAnimator poseAnimator;

    public PrincessRabbitView(Context context) {
        super(context);
        // The view is purely decorative: hidden from accessibility and taking no focus or clicks.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        spriteSheet = loadArtwork(context);
    }

    // No bundled artwork: the rabbit is drawn with vector shapes instead.
    private static Bitmap loadArtwork(Context context) {
        return null;
    }

    /**
     * Values outside 0 to 3 throw. Repeating the current mood only re-checks the loop; a new mood
     * cancels any pose animation and eases from the current earPose, so a change mid-animation
     * continues from where the ears are rather than jumping.
     */
    public void setMood(int value) {
        if (value < 0 || value > 3) {
            throw new IllegalArgumentException("Unknown rabbit mood");
        }
        if (mood == value) {
            updateAnimation();
            return;
        }
        mood = value;
        if (poseAnimator != null) {
            poseAnimator.cancel();
            poseAnimator = null;
        }
        float target = targetPose();
        // When motion is not allowed the ears snap straight to the target.
        if (motionAllowed()) {
            poseAnimator = ValueAnimator.ofFloat(earPose, target);
            poseAnimator.setDuration(420);
            poseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            poseAnimator.addUpdateListener(animation -> {
                earPose = (float) animation.getAnimatedValue();
                invalidate();
            });
            poseAnimator.start();
        } else {
            earPose = target;
        }
        updateAnimation();
        invalidate();
    }

    /**
     * Bounds are in view pixels; an empty or inverted rectangle is ignored and earlier bounds stay
     * in place.
     */
    public void setButtonBounds(float left, float top, float right, float bottom) {
        if (right <= left || bottom <= top) return;
        buttonBounds.set(left, top, right, bottom);
        customButtonBounds = true;
        invalidate();
    }

    int currentMood() {
        return mood;
    }

    boolean hasArtwork() {
        return spriteSheet != null;
    }

    int artworkTileSize() {
        return spriteSheet == null ? 0 : spriteSheet.getWidth() / 3;
    }

    /**
     * Frame 5 for mood 3, frame 4 during a mood 2 blink, otherwise earPose rounded onto frames 0
     * to 3, with mood 1 adding a wobble of up to 0.10. For example earPose 0.28 at phase 0.25
     * gives sin 1, pose 0.38, times 3 is 1.14, frame 1; mood 2 at earPose 1 gives frame 3.
     */
    int artworkFrame() {
        if (mood == 3) return 5;
        if (mood == 2 && loop != null && phase > 0.965f) return 4;
        float pose = earPose + (mood == 1
                ? (float) Math.sin(phase * Math.PI * 2.0) * 0.10f : 0f);
        return Math.max(0, Math.min(3, Math.round(pose * 3f)));
    }

    boolean isAnimationRunning() {
        return (loop != null && loop.isRunning())
                || (poseAnimator != null && poseAnimator.isRunning());
    }

    /**
     * Mood 2 raises the ears fully, 1 partly, 3 slightly, and 0 leaves them at rest.
     */
    private float targetPose() {
        return mood == 2 ? 1f
                : mood == 1 ? 0.28f
                : mood == 3 ? 0.10f : 0f;
    }

    /**
     * Needs the view attached, shown, in a visible focused window, and animators enabled
     * system-wide; areAnimatorsEnabled is false when the duration scale is zero.
     */
    private boolean motionAllowed() {
        return attached && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus()
                && ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * When motion is not allowed both animators stop and the drawing jumps to the mood's rest
     * state; the detach path also runs through here, so no animator keeps running after the view
     * leaves its window.
     */
    private void updateAnimation() {
        if (!motionAllowed()) {
            if (loop != null) { loop.cancel(); loop = null; }
            if (poseAnimator != null) { poseAnimator.cancel(); poseAnimator = null; }
            phase = 0f;
            earPose = targetPose();
            invalidate();
            return;
        }

        // Moods 0 and 3 need no loop; a pose animation already running is left to finish.
        if (mood != 1 && mood != 2) {
            if (loop != null) { loop.cancel(); loop = null; }
            phase = 0f;
            invalidate();
            return;
        }
        // A running loop with this mood's cycle is left alone so repeated calls from focus and
        // visibility callbacks do not reset phase mid-cycle.
        long cycle = mood == 2 ? 3400 : 4100;
        if (loop != null && loop.isRunning()) {
            if (loop.getDuration() == cycle) return;
            loop.cancel();
        }

        loop = ValueAnimator.ofFloat(0f, 1f);
        loop.setDuration(cycle);
        // Repeats forever with a linear interpolator so phase sweeps 0 to 1 evenly each cycle; it
        // stops only through updateAnimation.
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        loop.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set before updateAnimation so motionAllowed can pass.
        attached = true;
        // A runtime failure to register is caught; the view keeps working but won't react to the
        // setting changing while attached.
        try {
            getContext().getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false, motionObserver);
            observing = true;
        } catch (RuntimeException e) {
            observing = false;
        }
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing attached first makes updateAnimation cancel both animators before the
        // superclass detaches.
        attached = false;
        if (observing) {
            getContext().getContentResolver().unregisterContentObserver(motionObserver);
            observing = false;
        }
        updateAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // paint is null only while the superclass constructor is still running, before this
        // class's fields are initialized, so the check skips a callback arriving that early.
        if (paint != null) updateAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        updateAnimation();
    }

    /**
     * fill and stroke set color, style and width every time because the paint is shared and each
     * shape must not inherit the previous one's settings.
     */
    private void fill(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
    }

    private void stroke(int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
    }

    private void ellipse(Canvas canvas, float left, float top, float right, float bottom, int color) {
        oval.set(left, top, right, bottom);
        fill(color);
        canvas.drawOval(oval, paint);
    }

    /**
     * Heart centred on x, with its point at y + 0.37 size and its notch at y - 0.20 size, built
     * from two mirrored cubic curves.
     */
    private void heart(Canvas canvas, float x, float y, float size, int color) {
        path.reset();
        path.moveTo(x, y + 0.37f * size);
        path.cubicTo(x - 0.62f * size, y - 0.15f * size, x - 0.55f * size, y - 0.62f * size,
                x, y - 0.20f * size);
        path.cubicTo(x + 0.55f * size, y - 0.62f * size, x + 0.62f * size, y - 0.15f * size,
                x, y + 0.37f * size);
        path.close();
        fill(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Four-pointed star with tips size away from the centre; control points at 0.17 size pull each
     * side inward to give concave edges.
     */
    private void sparkle(Canvas canvas, float x, float y, float size, int color) {
        path.reset();
        path.moveTo(x, y - size);
        path.quadTo(x + 0.17f * size, y - 0.17f * size, x + size, y);
        path.quadTo(x + 0.17f * size, y + 0.17f * size, x, y + size);
        path.quadTo(x - 0.17f * size, y + 0.17f * size, x - size, y);
        path.quadTo(x - 0.17f * size, y - 0.17f * size, x, y - size);
        path.close();
        fill(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws in a frame rotated about the ear's base, so the ellipses reaching 77 units above it
     * swing around that point; save and restore keep the rotation from leaking into later shapes.
     */
    private void ear(Canvas canvas, float baseX, float baseY, float angle) {
        canvas.save();
        canvas.translate(baseX, baseY);
        canvas.rotate(angle);
        ellipse(canvas, -15, -77, 15, 8, EDGE);
        ellipse(canvas, -13, -75, 13, 6, CREAM);
        ellipse(canvas, -7, -64, 7, -5, PINK);
        canvas.restore();
    }

    /**
     * Sagging line from shoulder to paw with its control point 8 units below the end; drawing 17
     * wide in EDGE and then 14 wide in CREAM leaves a 1.5 unit outline on each side.
     */
    private void arm(Canvas canvas, float startX, float startY, float endX, float endY) {
        path.reset();
        path.moveTo(startX, startY);
        path.quadTo((startX + endX) / 2f, endY + 8f, endX, endY);
        stroke(EDGE, 17f);
        canvas.drawPath(path, paint);
        stroke(CREAM, 14f);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;

        // Fits the 360 by 250 design space into the view at a uniform scale, centred on the other
        // axis. For a 720 by 600 view the scale is 2, ox is 0 and oy is 50.
        float scale = Math.min(getWidth() / 360f, getHeight() / 250f);
        float ox = (getWidth() - 360f * scale) / 2f;
        float oy = (getHeight() - 250f * scale) / 2f;
        canvas.save();
        canvas.translate(ox, oy);
        canvas.scale(scale, scale);

        float wave = (float) Math.sin(phase * Math.PI * 2.0);
        // Mood 2 hops up by as much as 3.2 units in the first half of each cycle and rests in the
        // second, since negative y is up and the clamp drops the sine's negative half; mood 1 bobs
        // by plus or minus 0.7.
        float jump = mood == 2
                ? -(float) Math.max(0.0, Math.sin(phase * Math.PI * 2.0)) * 3.2f
                : mood == 1 ? wave * 0.7f : 0f;

        float buttonLeft = 24f;
        float buttonRight = 336f;
        float buttonTop = 176f;
        // Custom bounds are turned from view pixels back into design units by undoing the
        // translate and scale.
        if (customButtonBounds) {
            buttonLeft = (buttonBounds.left - ox) / scale;
            buttonRight = (buttonBounds.right - ox) / scale;
            buttonTop = (buttonBounds.top - oy) / scale;
        }
        // Paws sit 24.5% in from each end of the button; with the defaults 24 to 336 that gives
        // about 100.4 and 259.6, with pawY at 173.
        float pawLeft = buttonLeft + 0.245f * (buttonRight - buttonLeft);
        float pawRight = buttonRight - 0.245f * (buttonRight - buttonLeft);
        float pawY = buttonTop - 3f;

        if (spriteSheet != null) {
            // The sprite sheet is a grid of three columns and two rows of frames.
            int frame = artworkFrame();
            int tile = spriteSheet.getWidth() / 3;
            int rowHeight = spriteSheet.getHeight() / 2;
            // Frame n uses column n % 3 and row n / 3, so frame 4 is the middle tile of the bottom
            // row.
            spriteSource.set(frame % 3 * tile, frame / 3 * rowHeight,
                    frame % 3 * tile + tile, frame / 3 * rowHeight + rowHeight);
            // The sprite is square, at most 210 units, with its bottom 6 units above the button
            // top, shifted by jump.
            float height = Math.min(210f, buttonTop - 6f);
            float width = height;
            float bottom = buttonTop - 6f + jump;
            spriteTarget.set(180f - width / 2f, bottom - height, 180f + width / 2f, bottom);
            fill(Color.WHITE);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(spriteSheet, spriteSource, spriteTarget, paint);
            // Restores before the early return to balance the save above.
            canvas.restore();
            return;
        }

        ellipse(canvas, 101, 35, 259, 184, Color.argb(65, 255, 255, 255));
        ellipse(canvas, 125, 66, 235, 169, Color.argb(70, 255, 239, 247));
        heart(canvas, 80, 54, 11, Color.argb(150, 235, 153, 188));
        heart(canvas, 280, 103, 8, Color.argb(160, 237, 167, 196));
        sparkle(canvas, 268, 45, 8, Color.argb(175, 221, 144, 177));
        sparkle(canvas, 92, 126, 5, Color.argb(145, 230, 161, 189));
        if (mood == 2) {
            sparkle(canvas, 248, 123, 4f + 1.5f * Math.max(0f, wave), Color.rgb(215, 111, 155));
            heart(canvas, 291, 70, 6, Color.argb(150, 229, 129, 175));
        }

        // Body.
        ellipse(canvas, 144, 141 + jump, 216, 199 + jump, EDGE);
        ellipse(canvas, 146, 142 + jump, 214, 199 + jump, CREAM);
        ellipse(canvas, 159, 159 + jump, 201, 192 + jump, Color.rgb(255, 232, 241));

        // Ears, rotated by the current pose.
        ear(canvas, 154, 83 + jump, -115f + 99f * earPose);
        // With earPose 0 the ears splay at -115 and 115 degrees, at 1 they stand nearly upright at
        // -16 and 16, and mood 1's 0.28 gives about -87 and 87.
        ear(canvas, 206, 83 + jump, 115f - 99f * earPose);

        // Head.
        ellipse(canvas, 132, 74 + jump, 228, 158 + jump, EDGE);
        // The head is painted after the ears so it hides their bases.
        ellipse(canvas, 134, 75 + jump, 226, 156 + jump, CREAM);
        ellipse(canvas, 141, 119 + jump, 160, 132 + jump, Color.argb(135, 246, 173, 202));
        ellipse(canvas, 200, 119 + jump, 219, 132 + jump, Color.argb(135, 246, 173, 202));

        // The blink covers the last 3.5% of each cycle, about 119 ms for mood 2 and 143 ms for
        // mood 1; with no loop the eyes stay open.
        boolean blinking = loop != null && phase > 0.965f;
        if (blinking) {
            stroke(PLUM, 2.8f);
            canvas.drawLine(155, 109 + jump, 164, 109 + jump, paint);
            canvas.drawLine(196, 109 + jump, 205, 109 + jump, paint);
        } else {
            ellipse(canvas, 156, 103 + jump, 164, 115 + jump, PLUM);
            ellipse(canvas, 196, 103 + jump, 204, 115 + jump, PLUM);
            ellipse(canvas, 158, 104 + jump, 161, 107 + jump, Color.WHITE);
            ellipse(canvas, 198, 104 + jump, 201, 107 + jump, Color.WHITE);
        }

        heart(canvas, 180, 123 + jump, 5, ROSE);
        stroke(PLUM, 1.7f);
        path.reset();
        path.moveTo(180, 127 + jump);
        path.lineTo(180, 130 + jump);
        // Mood 2 gets a wide open smile; other moods get a small mouth of two arcs below the nose
        // line.
        if (mood == 2) {
            path.moveTo(170, 131 + jump);
            path.quadTo(180, 145 + jump, 190, 131 + jump);
        } else {
            path.moveTo(173, 132 + jump);
            path.quadTo(177, 137 + jump, 180, 132 + jump);
            path.quadTo(183, 137 + jump, 187, 132 + jump);
        }
        canvas.drawPath(path, paint);

        // Arms and paws come after the face so they overlap the body; the paws stay on the button
        // regardless of jump, so the arms stretch as the body hops.
        arm(canvas, 151, 162 + jump, pawLeft, pawY);
        arm(canvas, 209, 162 + jump, pawRight, pawY);
        ellipse(canvas, pawLeft - 12, pawY - 9, pawLeft + 12, pawY + 10, EDGE);
        ellipse(canvas, pawLeft - 10, pawY - 9, pawLeft + 10, pawY + 8, CREAM);
        ellipse(canvas, pawRight - 12, pawY - 9, pawRight + 12, pawY + 10, EDGE);
        ellipse(canvas, pawRight - 10, pawY - 9, pawRight + 10, pawY + 8, CREAM);
        stroke(EDGE, 1f);
        canvas.drawLine(pawLeft - 3, pawY - 2, pawLeft - 3, pawY + 3, paint);
        canvas.drawLine(pawLeft + 3, pawY - 2, pawLeft + 3, pawY + 3, paint);
        canvas.drawLine(pawRight - 3, pawY - 2, pawRight - 3, pawY + 3, paint);
        canvas.drawLine(pawRight + 3, pawY - 2, pawRight + 3, pawY + 3, paint);

        canvas.restore();
    }
}
