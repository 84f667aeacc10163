// Stands in for a chart library's bar data: the x labels, the data sets and the space between bar groups.
package unnamed;

import java.util.ArrayList;

public class BarData {

  /** Entries of all data sets. */
  public final int yValCount;
  private final ArrayList<String> xVals;
  private final ArrayList<BarDataSet> dataSets;
  private final float groupSpace;

  /** groupSpace is in bar widths. */
  public BarData(ArrayList<String> xVals, ArrayList<BarDataSet> dataSets, float groupSpace) {
    this.xVals = xVals;
    this.dataSets = dataSets;
    this.groupSpace = groupSpace;
    int count = 0;
    for (BarDataSet set : dataSets)
      count += set.getEntryCount();
    yValCount = count;
  }

  public ArrayList<String> getXVals() {
    return xVals;
  }

  public int getXValCount() {
    return xVals.size();
  }

  public ArrayList<BarDataSet> getDataSets() {
    return dataSets;
  }

  public int getDataSetCount() {
    return dataSets.size();
  }

  public BarDataSet getDataSetByIndex(int index) {
    return dataSets.get(index);
  }

  public float getGroupSpace() {
    return groupSpace;
  }
}
