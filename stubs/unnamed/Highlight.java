// Stands in for a chart library's highlight: which bar is picked, by x index and data set.
package unnamed;

public class Highlight {

  public final int xIndex;
  public final int dataSetIndex;

  public Highlight(int xIndex, int dataSetIndex) {
    this.xIndex = xIndex;
    this.dataSetIndex = dataSetIndex;
  }
}
