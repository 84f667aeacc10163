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

  /** X-axis label settings: spaceBetweenLabels is the label step, centerXLabelText centres a label on its group,
   *  avoidFirstLastClipping keeps the end labels inside. */
  public static final class XLabels {
    public int spaceBetweenLabels = 1;
    public boolean centerXLabelText = true;
    public boolean avoidFirstLastClipping = false;
  }

  /** Turns a value into its label. */
  public interface ValueFormatter {
    String getFormattedValue(float value);
  }

  protected T data;
  protected Canvas drawCanvas;
  protected final MatrixSet transformer = new MatrixSet();
  // highlight, bar, x label, value and grid paints
  protected Paint highlightPaint, renderPaint, xLabelPaint, valuePaint, gridPaint;
  // x and y ranges in chart values
  protected float deltaX, deltaY;
  // content offsets in pixels: top, bottom, left, right
  protected float offsetTop = 20f, offsetBottom = 40f, offsetLeft = 40f, offsetRight = 40f;
  // animation phases of y and x
  protected float phaseY = 1f, phaseX = 1f;
  protected Highlight[] indicesToHighlight = new Highlight[0];
  protected final XLabels xLabels = new XLabels();
  // draw values, up to maxVisibleCount of them, with valueFormatter, and the unit after them when drawUnitInChart
  protected boolean drawYValues = true;
  protected int maxVisibleCount = 100;
  protected ValueFormatter valueFormatter = value -> new DecimalFormat("0.#").format(value);
  protected boolean drawUnitInChart = false;
  protected String unit = "";
  // dataNotSet: no values to touch; drawVerticalGridEnabled: draw vertical grid lines
  protected boolean dataNotSet = true, drawVerticalGridEnabled = true;
  private float yMin;
  private int width, height;

  /** The context is unused: this base is no View. */
  protected BarLineChartBase(Context context) {
    init();
  }

  /** Makes the paints. */
  protected void init() {
    renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    renderPaint.setStyle(Paint.Style.FILL);
    xLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    xLabelPaint.setColor(Color.DKGRAY);
    xLabelPaint.setTextSize(22f);
    xLabelPaint.setTextAlign(Paint.Align.CENTER);
    valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    valuePaint.setColor(Color.WHITE);
    valuePaint.setTextSize(18f);
    valuePaint.setTextAlign(Paint.Align.CENTER);
    gridPaint = new Paint();
    gridPaint.setColor(Color.LTGRAY);
  }

  /** Takes the ranges from the data: x over the x values, y from zero to each side's farthest value. No range is
   *  fixed here, so fixedValues changes nothing. */
  protected void calcMinMax(boolean fixedValues) {
    float yMax = 0f;
    yMin = 0f;
    for (BarDataSet set : data.getDataSets())
      for (BarEntry e : set.getEntries()) {
        yMax = Math.max(yMax, e.getValue());
        yMin = Math.min(yMin, e.getValue());
      }
    deltaY = yMax - yMin;
    deltaX = data.getXValCount() - 1;
  }

  protected abstract void drawHighlights();

  protected abstract void drawData();

  protected abstract void drawVerticalGrid();

  protected abstract void drawValues();

  protected abstract void drawXLabels(float offset);

  protected abstract void drawAdditional();

  public abstract Highlight getHighlightByTouchPoint(float x, float y);

  public void setData(T data) {
    this.data = data;
    dataNotSet = data.yValCount == 0;
    calcMinMax(false);
  }

  /** Fits the chart to the canvas, then draws grid, bars, highlights, values, x labels and extras. */
  public void draw(Canvas canvas) {
    drawCanvas = canvas;
    width = canvas.getWidth();
    height = canvas.getHeight();
    float w = width - offsetLeft - offsetRight, h = height - offsetTop - offsetBottom;
    transformer.valueMatrix.setTranslate(0f, -yMin);
    transformer.valueMatrix.postScale(w / deltaX, -h / deltaY);
    transformer.offsetMatrix.setTranslate(offsetLeft, offsetTop + h);
    drawVerticalGrid();
    drawData();
    drawHighlights();
    drawValues();
    drawXLabels(height - offsetBottom + xLabelPaint.getTextSize() + 4f);
    drawAdditional();
  }

  /** The entry of that data set at that x index, or null. */
  protected Entry getEntryByDataSetIndex(int xIndex, int dataSetIndex) {
    for (Entry e : data.getDataSetByIndex(dataSetIndex).getEntries())
      if (e.xIndex == xIndex)
        return e;
    return null;
  }

  // Pixel edge checks: right of the content, left of it, above it, below it.
  protected boolean isOffContentRight(float px) {
    return px > width - offsetRight;
  }

  protected boolean isOffContentLeft(float px) {
    return px < offsetLeft;
  }

  protected boolean isOffContentTop(float py) {
    return py < offsetTop;
  }

  protected boolean isOffContentBottom(float py) {
    return py > height - offsetBottom;
  }

  /** The right content offset. */
  protected float getOffsetRight() {
    return offsetRight;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
