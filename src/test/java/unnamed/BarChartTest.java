/*
 * Checks BarChart hit-testing by touch. A draw on a 780 × 480 bitmap fixes the pixel mapping; a
 * touch inside a bar then gives that bar's x index and data set, and a touch outside the content
 * gives null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarChartTest {

  @Test
  public void touchPicksBarOrNothing() {
    ArrayList<BarDataSet> sets = new ArrayList<>();
    // Two data sets, each holding value i + 1 at x index i for five indices.
    for (int s = 0; s < 2; s++) {
      ArrayList<BarEntry> entries = new ArrayList<>();
      for (int i = 0; i < 5; i++)
        entries.add(new BarEntry(i + 1, i));
      sets.add(new BarDataSet(entries, 0));
    }
    BarChart chart = new BarChart();
    chart.setData(new BarData(new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e")), sets, 0.8f));
    // Drawing sets the width, height and matrices that the touch lookup relies on.
    chart.draw(new Canvas(Bitmap.createBitmap(780, 480, Bitmap.Config.ARGB_8888)));
    // 14 chart units over 700 px from x 40; bar 1 of x index 3 spans units 9.8 to 10.8, pixels 530 to 580.
    Highlight h = chart.getHighlightByTouchPoint(555f, 300f);
    assertEquals(3, h.xIndex);
    assertEquals(1, h.dataSetIndex);
    // x 10 lies left of the 40 px left offset.
    assertNull(chart.getHighlightByTouchPoint(10f, 300f));
  }
}
