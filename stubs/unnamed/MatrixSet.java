// Stands in for a chart library's transformer: maps chart values to pixels through the value, touch and offset
// matrices, in that order, and back.
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;

public class MatrixSet {

  public final Matrix valueMatrix = new Matrix();
  /** Zoom and pan; scaleX is its x zoom. */
  public final Matrix touchMatrix = new Matrix();
  public final Matrix offsetMatrix = new Matrix();
  public float scaleX = 1f;

  public void valuesToPixels(float[] pts) {
    all().mapPoints(pts);
  }

  public void pathValuesToPixels(Path path) {
    path.transform(all());
  }

  public void pixelsToValues(float[] pts) {
    Matrix inverse = new Matrix();
    all().invert(inverse);
    inverse.mapPoints(pts);
  }

  private Matrix all() {
    Matrix m = new Matrix(valueMatrix);
    m.postConcat(touchMatrix);
    m.postConcat(offsetMatrix);
    return m;
  }
}
