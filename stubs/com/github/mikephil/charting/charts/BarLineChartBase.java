// Stands in for a chart library's base of bar and line charts: no View, it holds the chart's data, settings and
// matrices, and draws through the chart's hooks into a Canvas it is given.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;

import unnamed.BarData;
import unnamed.BarDataSet;
import unnamed.BarEntry;
import unnamed.Entry;
import unnamed.Highlight;
import unnamed.MatrixSet;

public abstract class BarLineChartBase<T extends BarData> {

  /** X-axis label settings: g labels a step, h centres a label on its group, i keeps the end labels inside. */
  public static final class XLabels {
    public int g = 1;
    public boolean h = true;
    public boolean i = false;
  }

  /** Turns a value into its label. */
  public interface ValueFormatter {
    String a(float value);
  }

  protected T D;
  protected Canvas E;
  protected final MatrixSet af = new MatrixSet();
  // highlight, bar, x label, value and grid paints
  protected Paint J, N, H, M, j;
  // x and y ranges in chart values
  protected float V, U;
  // content offsets in pixels: top, bottom, left, right
  protected float A = 20f, C = 40f, z = 40f, B = 40f;
  // animation phases of y and x
  protected float ao = 1f, ap_2 = 1f;
  protected Highlight[] al = new Highlight[0];
  protected final XLabels u = new XLabels();
  // draw values, up to a_4 of them, with y, and the unit x after them when T
  protected boolean aa = true;
  protected int a_4 = 100;
  protected ValueFormatter y = value -> new DecimalFormat("0.#").format(value);
  protected boolean T = false;
  protected String x = "";
  // S: no values to touch; n: draw vertical grid lines
  protected boolean S = true, n = true;
  private float yMin;
  private int width, height;

  /** The context is unused: this base is no View. */
  protected BarLineChartBase(Context context) {
    a();
  }

  /** Makes the paints. */
  protected void a() {
    N = new Paint(Paint.ANTI_ALIAS_FLAG);
    N.setStyle(Paint.Style.FILL);
    H = new Paint(Paint.ANTI_ALIAS_FLAG);
    H.setColor(Color.DKGRAY);
    H.setTextSize(22f);
    H.setTextAlign(Paint.Align.CENTER);
    M = new Paint(Paint.ANTI_ALIAS_FLAG);
    M.setColor(Color.WHITE);
    M.setTextSize(18f);
    M.setTextAlign(Paint.Align.CENTER);
    j = new Paint();
    j.setColor(Color.LTGRAY);
  }

  /** Takes the ranges from the data: x over the x values, y from zero to each side's farthest value. No range is
   *  fixed here, so fixedValues changes nothing. */
  protected void a(boolean fixedValues) {
    float yMax = 0f;
    yMin = 0f;
    for (BarDataSet set : D.getDataSets())
      for (BarEntry e : set.getEntries()) {
        yMax = Math.max(yMax, e.getValue());
        yMin = Math.min(yMin, e.getValue());
      }
    U = yMax - yMin;
    V = D.getXValCount() - 1;
  }

  protected abstract void b();

  protected abstract void c();

  protected abstract void d();

  protected abstract void e();

  protected abstract void a(float offset);

  protected abstract void f();

  public abstract Highlight a(float x, float y);

  public void setData(T data) {
    D = data;
    S = data.yValCount == 0;
    a(false);
  }

  /** Fits the chart to the canvas, then draws grid, bars, highlights, values, x labels and extras. */
  public void draw(Canvas canvas) {
    E = canvas;
    width = canvas.getWidth();
    height = canvas.getHeight();
    float w = width - z - B, h = height - A - C;
    af.valueMatrix.setTranslate(0f, -yMin);
    af.valueMatrix.postScale(w / V, -h / U);
    af.offsetMatrix.setTranslate(z, A + h);
    d();
    c();
    b();
    e();
    a(height - C + H.getTextSize() + 4f);
    f();
  }

  /** The entry of that data set at that x index, or null. */
  protected Entry a(int xIndex, int dataSetIndex) {
    for (Entry e : D.getDataSetByIndex(dataSetIndex).getEntries())
      if (e.xIndex == xIndex)
        return e;
    return null;
  }

  // Pixel edge checks: right of the content, left of it, above it, below it.
  protected boolean b(float px) {
    return px > width - B;
  }

  protected boolean c(float px) {
    return px < z;
  }

  protected boolean d(float py) {
    return py < A;
  }

  protected boolean e(float py) {
    return py > height - C;
  }

  /** The right content offset. */
  protected float K() {
    return B;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
