/*
 * Drawable that fills its bounds with a diagonal three-stop pink gradient and draws three faint
 * hearts over it. The canvas is scaled so the bounds' width spans 360 layout units, which fixes
 * the hearts at set layout positions on any screen. The alpha set through setAlpha applies to the
 * gradient, and at a tenth of it to the hearts.
 */
package ru.dralevio.client;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Pink gradient backdrop with faint hearts, laid out on a 360-unit wide grid. */
public final class PrincessBackdrop extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private int alpha = 255;

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // Empty bounds draw nothing, which also avoids a zero scale.
    if (bounds.width() == 0 || bounds.height() == 0) return;
    paint.setAlpha(alpha);
    paint.setShader(
        new LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            new int[] {Color.rgb(0xff, 0xf7, 0xfc), Color.rgb(0xff, 0xfb, 0xfe), Color.rgb(0xfb, 0xec, 0xfa)},
            null,
            Shader.TileMode.CLAMP));
    canvas.drawRect(bounds, paint);
    // The shader is cleared so the hearts are filled with the flat color set in heart.
    paint.setShader(null);

    float scale = bounds.width() / 360f;
    canvas.save();
    canvas.translate(bounds.left, bounds.top);
    canvas.scale(scale, scale);
    // Height in layout units; for example, 1080×2340 px gives a scale of 3 and a height of 780, so
    // the third heart sits at y = min(730, 610) = 610.
    float height = bounds.height() / scale;
    heart(canvas, 330, 65, 18);
    heart(canvas, 25, 330, 14);
    heart(canvas, 338, Math.min(height - 50, 610), 10);
    canvas.restore();
  }

  private void heart(Canvas canvas, float x, float y, float size) {
    path.reset();
    // The heart starts at its bottom tip, 0.45 size below y, and two mirrored cubic curves meet at
    // the top notch, 0.15 size above y.
    path.moveTo(x, y + size * .45f);
    path.cubicTo(x - size * .6f, y - size * .12f, x - size * .65f, y - size * .6f, x, y - size * .15f);
    path.cubicTo(
        x + size * .65f, y - size * .6f, x + size * .6f, y - size * .12f, x, y + size * .45f);
    path.close();
    paint.setColor(Color.rgb(0xf5, 0x2a, 0x9f));
    // setColor resets the paint alpha, so it is set afterwards to 10% of the current alpha, for
    // example 255 gives round(25.5) = 26.
    paint.setAlpha(Math.round(alpha * .10f));
    canvas.drawPath(path, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Reported as opaque only at full alpha; any lower alpha makes it translucent.
    return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
  }
}
