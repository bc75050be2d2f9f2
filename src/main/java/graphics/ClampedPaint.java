package graphics;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import androidx.core.math.MathUtils;

/**
 * A {@link android.graphics.Paint} with a version of
 * {@link android.graphics.Paint#setAlpha(int)} that clamps values. Below
 * API 30 it calls setColor instead.
 */
public class ClampedPaint extends Paint {
    /**
     * Ctor
     */
    public ClampedPaint() {
        super();
    }

    /**
     * Ctor
     *
     * @param flags see {@link android.graphics.Paint#Paint}
     */
    public ClampedPaint(int flags) {
        super(flags);
    }

    /**
     * Ctor for with PorterDuffXfermode
     *
     * @param mode the PorterDuff Mode to use
     */
    public ClampedPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
   }

    /**
     * Ctor for with PorterDuffXfermode
     *
     * @param flags the paint flags for the constructor
     * @param mode the PorterDuff Mode to use
     */
    public ClampedPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    /**
     * The alpha is clamped to 0..255 on every API level, so -5 becomes 0 and 300 becomes 255.
     */
    @Override
    public void setAlpha(int a) {
        // Below API 30, alpha is changed by rewriting the colour. The low 24 bits keep the current
        // RGB.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Put the clamped alpha into the top byte of the current color
            int c = getColor();
            // Example: a = 300 clamps to 255, so colour 0x80112233 becomes 0xFF112233.
            setColor((MathUtils.clamp(a, 0, 255) << 24) | (c & 0x00FFFFFF));
        } else {
            super.setAlpha(MathUtils.clamp(a, 0, 255));
        }
    }

    /**
     * The given locales are ignored, so the paint keeps whatever text locales it already had.
     */
    @Override
    public void setTextLocales(@NonNull LocaleList locales) {}
}
