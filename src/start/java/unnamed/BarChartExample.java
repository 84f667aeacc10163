/*
 * Builds two five-value data sets over five weekday labels, each set in its own colour, and draws
 * the chart into a white 780×480 bitmap saved as target/barchart.png. It then asks the chart which
 * bar a touch at (555, 300) hits and prints that bar's x index and data set index.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Draws two data sets of five values as grouped bars into target/barchart.png and prints what a touch picks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarChartExample {

  @Test
  public void run() throws Exception {
    BarChart chart = new BarChart();
    chart.setData(new BarData(new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed", "Thu", "Fri")),
        new ArrayList<>(Arrays.asList(set(Color.rgb(40, 90, 170), 4, 7, 3, 8, 5),
            set(Color.rgb(200, 90, 20), 6, 2, 9, 4, 7))), 0.8f));
    // 780×480 px; the chart code places the bars within this canvas.
    Bitmap bitmap = Bitmap.createBitmap(780, 480, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    chart.draw(canvas);
    try (FileOutputStream out = new FileOutputStream("target/barchart.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // 14 chart units over 700 px from x 40: Thu's second bar spans units 9.8 to 10.8, pixels 530 to 580.
    Highlight h = chart.getHighlightByTouchPoint(555f, 300f);
    System.out.println("wrote target/barchart.png; touch at (555, 300) picks x index " + h.xIndex
        + ", data set " + h.dataSetIndex);
  }

  /**
   * Each value becomes an entry whose x index is its position, so the values line up with the
   * labels Mon to Fri.
   */
  private static BarDataSet set(int color, float... values) {
    ArrayList<BarEntry> entries = new ArrayList<>();
    for (int i = 0; i < values.length; i++)
      entries.add(new BarEntry(values[i], i));
    return new BarDataSet(entries, color);
  }
}
