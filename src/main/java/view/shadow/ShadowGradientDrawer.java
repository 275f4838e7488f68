/*
 * Draws soft shadows: a pie-slice shadow with a radial gradient and a straight band with a linear
 * gradient. Both fade through a dark, a mid and a transparent version of one shadow color that
 * setShadowColor derives. The gradient color and stop arrays are static and rewritten on every
 * draw, so all instances share them. Both draw methods change the RectF passed in. Each draw wraps
 * the caller's matrix in a canvas save/restore pair.
 */
package view.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowGradientDrawer {
    private final Path arcPath = new Path();
    private final Paint clipPaint = new Paint();
    private final Paint arcPaint = new Paint();
    private final Paint arcShadowPaint;
    private final Paint linearShadowPaint;
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[] { 0.0f, 0.0f, 0.5f, 1.0f };
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops;
    private int darkColor;
    private int midColor;
    private int lightColor;

    static {
        linearStops = new float[] { 0.0f, 0.5f, 1.0f };
    }

    public ShadowGradientDrawer() {
        // Uses a fixed default shadow color.
        this(-16777216);
    }

    public ShadowGradientDrawer(int shadowColor) {
        super();
        this.setShadowColor(shadowColor);
        this.clipPaint.setColor(0);
        // The linear paint copies this paint, so it gets the same dither flag and FILL style.
        this.arcShadowPaint = new Paint(Paint.DITHER_FLAG);
        this.arcShadowPaint.setStyle(Paint.Style.FILL);
        this.linearShadowPaint = new Paint(this.arcShadowPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF oval, int shadowRadius, float beginDegree, float offsetDegrid) {
        // A negative sweep takes the reverse branch. There the oval is not enlarged, no clip path
        // is built, and the colors run transparent, light, mid, dark, putting the darkest tone at
        // the outer edge.
        boolean reverse = offsetDegrid < 0;
        Path arcPath = this.arcPath;
        if(reverse) {
            radialColors[0] = 0;
            radialColors[1] = this.lightColor;
            radialColors[2] = this.midColor;
            radialColors[3] = this.darkColor;
        }
        else {
            // The pie slice is built from the oval before it is enlarged, so it matches the shape
            // that casts the shadow.
            arcPath.rewind();
            arcPath.moveTo(oval.centerX(), oval.centerY());
            arcPath.arcTo(oval, beginDegree, offsetDegrid);
            arcPath.close();
            // Negative insets grow the caller's oval by shadowRadius on every side.
            oval.inset(-(float)shadowRadius, -(float)shadowRadius);
            radialColors[0] = 0;
            radialColors[1] = this.darkColor;
            radialColors[2] = this.midColor;
            radialColors[3] = this.lightColor;
        }
        float radius = oval.width() / 2.0f;
        if(radius <= 0.0f) {
            return;
        }
        // Example: enlarged width 100 gives radius 50. With shadowRadius 10, the ratio is 0.8 and
        // the stops become 0, 0.8, 0.9, 1.0, so dark, mid and light fall across the outer 10-pixel
        // band.
        float radiusRatio = 1.0f - (float)shadowRadius / radius;
        ShadowGradientDrawer.radialStops[1] = radiusRatio;
        ShadowGradientDrawer.radialStops[2] = (1.0f - radiusRatio) / 2.0f + radiusRatio;
        RadialGradient gradient = new RadialGradient(oval.centerX(), oval.centerY(), radius,
                radialColors, radialStops, Shader.TileMode.CLAMP);
        this.arcShadowPaint.setShader(gradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.scale(1.0f, oval.height() / oval.width());
        if(!reverse) {
            // Clipping out the slice keeps the gradient off the shape itself, so the shadow shows
            // only around it.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, this.clipPaint);
        }
        canvas.drawArc(oval, beginDegree, offsetDegrid, true, this.arcShadowPaint);
        canvas.restore();
    }

    public void drawLinearShadow(Canvas canvas, Matrix matrix, RectF rect, int shadowRadius) {
        // Together these two lines move the top up by shadowRadius and keep the bottom. For
        // example, top 0, bottom 20 and radius 5 give top -5, bottom 20, and the gradient runs
        // from transparent at the top to dark at the bottom.
        rect.bottom += (float) shadowRadius;
        rect.offset(0.0f, -((float) shadowRadius));
        linearColors[0] = this.lightColor;
        linearColors[1] = this.midColor;
        linearColors[2] = this.darkColor;
        LinearGradient shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP);
        this.linearShadowPaint.setShader(shader);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, this.linearShadowPaint);
        canvas.restore();
    }

    /**
     * Painted with darkColor, which setShadowColor updates.
     */
    public Paint getArcPaint() {
        return this.arcPaint;
    }

    /**
     * The alphas 68, 20 and 0 (out of 255) give the dark, mid and transparent tones, all with the
     * same RGB.
     */
    public void setShadowColor(int shadowColor) {
        this.darkColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        this.midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        this.lightColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        this.arcPaint.setColor(this.darkColor);
    }
}
