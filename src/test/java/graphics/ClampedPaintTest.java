/*
 * Checks ClampedPaint under the native graphics mode at SDK levels 29 and 30. The level is forced
 * through Build.VERSION.SDK_INT by reflection and restored in finally, so later tests see the real
 * level. At both levels, an alpha of -5 must read back as 0. An alpha of 300 must clamp to 255 and
 * leave the RGB part of 0x80112233 untouched, giving 0xFF112233.
 */
package graphics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClampedPaintTest {
    @Test
    public void clampsAlphaBelowAndFromApi30() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            for (int level : new int[] {29, 30}) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
                ClampedPaint paint = new ClampedPaint();
                paint.setColor(0x80112233);
                paint.setAlpha(-5);
                assertEquals(0, paint.getAlpha());
                paint.setAlpha(300);
                assertEquals(0xFF112233, paint.getColor());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
