// Stands in for a chart library's bar data set: bar entries with the space, shadow and highlight of their bars.
package unnamed;

import android.graphics.Color;

import java.util.ArrayList;

public class BarDataSet extends ChartDataSet<BarEntry> {

  /** Space between bars, as a part of a bar's slot. */
  public float barSpace = 0.15f;
  public int barShadowColor = Color.rgb(215, 215, 215);
  public int highlightAlpha = 120;
  /** Most values a bar is split into (1 for plain bars). */
  public int stackSize = 1;
  private int highlightColor = Color.BLACK;

  public BarDataSet(ArrayList<BarEntry> entries, int... colors) {
    super(entries, colors);
    for (BarEntry e : entries)
      if (e.values != null)
        stackSize = Math.max(stackSize, e.values.length);
  }

  public int getHighlightColor() {
    return highlightColor;
  }
}
