// Stands in for a chart library's data set: entries in x order and the colours their bars take in turn.
package unnamed;

import java.util.ArrayList;

public class ChartDataSet<E extends Entry> {

  private final ArrayList<E> entries;
  private final int[] colors;

  public ChartDataSet(ArrayList<E> entries, int... colors) {
    this.entries = entries;
    this.colors = colors;
  }

  public ArrayList<E> getEntries() {
    return entries;
  }

  public int getEntryCount() {
    return entries.size();
  }

  public int getColor(int index) {
    return colors[index % colors.length];
  }
}
