// Stands in for a chart library's utilities: text sizes and dp to pixels.
package unnamed;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

public final class ChartUtils {

  public static float calcTextWidth(Paint paint, String text) {
    return paint.measureText(text);
  }

  public static float calcTextHeight(Paint paint, String text) {
    Rect r = new Rect();
    paint.getTextBounds(text, 0, text.length(), r);
    return r.height();
  }

  public static float convertDpToPixel(float dp) {
    return dp * Resources.getSystem().getDisplayMetrics().density;
  }
}
