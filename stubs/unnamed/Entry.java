// Stands in for a chart library's entry: one value at an x index.
package unnamed;

public class Entry {

  public final int xIndex;
  private final float value;

  public Entry(float value, int xIndex) {
    this.value = value;
    this.xIndex = xIndex;
  }

  public float getValue() {
    return value;
  }
}
