// Stands in for a chart library's bar entry: an entry whose bar may be split into the values it adds up.
package unnamed;

public class BarEntry extends Entry {

  /** The parts of a split bar, or null for a plain one. */
  public float[] values;

  public BarEntry(float value, int xIndex) {
    super(value, xIndex);
  }
}
