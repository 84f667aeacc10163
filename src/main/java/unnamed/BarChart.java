/*
 * Draws grouped, optionally stacked bar charts on the drawing canvas: each x index gets one
 * unit-wide slot per data set plus group space, and calcMinMax widens deltaX to fit that layout.
 * drawData, drawHighlights, drawValues, drawXLabels and drawVerticalGrid each rebuild a bar's or
 * group's x position in chart values from the set count, set index and group space, then map it to
 * pixels through transformer. prepareBar is the shared step: it fills barRect, and shadowRect when
 * shadows are on, in pixels, and callers read them right after calling it.
 * getHighlightByTouchPoint runs the mapping the other way, from a touched pixel to an entry index
 * and data set index.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.github.mikephil.charting.charts.BarLineChartBase;

import java.util.ArrayList;

public final class BarChart extends BarLineChartBase<BarData> {

	/**
	 * When set, prepareBar also fills shadowRect, and drawData paints it behind each bar in the
	 * set's shadow color.
	 */
	private boolean drawBarShadow = false;
	/**
	 * Decides in drawValues whether positive values are labelled above their bar end and negative
	 * ones below it, or the other way round.
	 */
	private boolean drawValueAboveBar = false;
	/**
	 * When set, drawValues labels each segment of a stacked entry instead of writing one total per
	 * entry.
	 */
	private boolean drawValuesForWholeStack = false;
	/**
	 * Adds a small filled triangle at the top of each highlighted bar.
	 */
	private boolean drawHighlightArrow = false;


	protected BarChart() { super(null); }


	@Override
	protected final void init() {
		super.init();

		// Black at alpha 120 is only a starting value; drawHighlights replaces the color and alpha
		// with the highlighted set's own.
		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(Color.rgb(0, 0, 0));
		highlightPaint.setAlpha(120);

	}

	@Override
	protected final void calcMinMax(boolean fixedValues) {
		super.calcMinMax(fixedValues);

		// Worked example: 2 data sets, deltaX of 4, group space 0.8 and a widest set of 5 entries
		// give (4 + 1) * 2 + 0.8 * 5 = 14.
		deltaX += 1.0f;

		deltaX *= (float) data.getDataSetCount();

		// widest data set decides how much group space is added
		int maxEntryCount = 0;

		for (int i = 0; i < data.getDataSetCount(); i++) {
			ChartDataSet set = data.getDataSetByIndex(i);
			if (maxEntryCount < set.getEntryCount())
				maxEntryCount = set.getEntryCount();
		}

		deltaX += data.getGroupSpace() * (float) maxEntryCount;
	}

	@Override
	protected final void drawHighlights() {

		int setCount = data.getDataSetCount();

		for (int i = 0; i < indicesToHighlight.length; i++) {

			Highlight h = indicesToHighlight[i];

			int xIndex = h.xIndex;
			int dataSetIndex = h.dataSetIndex;

			BarDataSet set = data.getDataSetByIndex(dataSetIndex);

			if (set == null)
				continue;

			float barspace = set.barSpace;

			highlightPaint.setColor(set.getHighlightColor());
			highlightPaint.setAlpha(set.highlightAlpha);

			// Skips indices outside the y values, and indices past the part of the chart the
			// phaseX animation has revealed so far (phaseX * deltaX / data set count).
			if (xIndex >= data.yValCount || xIndex < 0
					|| xIndex >= phaseX * deltaX / data.getDataSetCount())
				continue;

			Entry e = getEntryByDataSetIndex(xIndex, dataSetIndex);

			if (e == null)
				continue;

			// Example: group space 0.5, 2 sets, xIndex 3 and dataSetIndex 1 give 1.5 + (6 + 1 +
			// 0.25) = 8.75.
			float x = data.getGroupSpace() * xIndex
					+ (xIndex * setCount + dataSetIndex
					+ data.getGroupSpace() / 2f);

			float y = e.getValue();

			// barRect now holds the bar in pixels and is drawn over the bar with the translucent
			// highlight paint.
			prepareBar(x, y, barspace);

			drawCanvas.drawRect(barRect, highlightPaint);

			if (drawHighlightArrow) {
				highlightPaint.setAlpha(255);

				// The arrow is sized in chart values at 7% of deltaY, so it grows with the y
				// range. Its tip is 0.3 arrow sizes above the value, and its base is one arrow
				// size above it, from 0.2 to 0.8 across the slot.
				float arrowSize = deltaY * 0.07f;

				Path p = new Path();

				p.moveTo(x + 0.5f, y + arrowSize * 0.3f);
				p.lineTo(x + 0.2f, y + arrowSize);
				p.lineTo(x + 0.8f, y + arrowSize);

				// Converts the path from chart values to pixels in place before drawing.
				transformer.pathValuesToPixels(p);

				drawCanvas.drawPath(p, highlightPaint);
			}

		}
	}

	@Override
	protected final void drawData() {

		ArrayList<BarDataSet> dataSets = data.getDataSets();

		int setCount = data.getDataSetCount();

		for (int i = 0; i < setCount; i++) {

			BarDataSet dataSet = dataSets.get(i);

			// A stack size of 1 means plain bars. Every other set goes through the stacked branch,
			// which still copes with entries that have no values array.
			boolean plainBars = dataSet.stackSize == 1;

			float barspace = dataSet.barSpace;

			ArrayList<BarEntry> entries = dataSet.getEntries();

			// Scaling the bound by phaseX reveals the entries from left to right while the chart
			// animates.
			for (int j = 0; j < dataSet.getEntryCount() * phaseX; j++) {

				BarEntry e = entries.get(j);

				// Example: group space 0.5, 3 sets, set i = 1, entry j = 2 at xIndex 2 gives 0.25
				// + (2 + 4 + 1 + 1) = 8.25.
				float x = data.getGroupSpace() / 2f
						+ (e.xIndex + (setCount - 1) * j + i + data.getGroupSpace() * j);

				float y = e.getValue();

				if (plainBars) {

					prepareBar(x, y, barspace);

					// The break assumes that later entries lie further right, so once one bar
					// starts past the content area, the rest are not drawn.
					if (isOffContentRight(barRect.left)) {
						break;
					}

					if (isOffContentLeft(barRect.right))
						continue;

					if (this.drawBarShadow) {
						renderPaint.setColor(dataSet.barShadowColor);

						drawCanvas.drawRect(shadowRect, renderPaint);
					}

					// Colors are chosen by the entry's position j in the set.
					renderPaint.setColor(dataSet.getColor(j));

					drawCanvas.drawRect(barRect, renderPaint);

				} else {

					// An entry without values in a stacked set is drawn as one whole bar in the
					// set's first color.
					float[] vals = e.values;

					if (vals == null) {

						prepareBar(x, y, barspace);

						if (this.drawBarShadow) {
							renderPaint.setColor(dataSet.barShadowColor);
							drawCanvas.drawRect(shadowRect, renderPaint);
						}

						renderPaint.setColor(dataSet.getColor(0));

						drawCanvas.drawRect(barRect, renderPaint);

					} else {

						// Each segment k is drawn from zero up to the total minus the values
						// before it, and later segments are painted over earlier ones. Example:
						// values {3, 2} with a value of 5 draw 0..5 in color 0, then 0..2 in color
						// 1, leaving 2..5 in color 0.
						float remaining = e.getValue();

						if (this.drawBarShadow) {
							// prepareBar has to run first so that shadowRect holds this entry's
							// column.
							prepareBar(x, y, barspace);
							renderPaint.setColor(dataSet.barShadowColor);
							drawCanvas.drawRect(shadowRect, renderPaint);
						}

						for (int k = 0; k < vals.length; k++) {

							remaining -= vals[k];

							prepareBar(x, vals[k] + remaining, barspace);

							renderPaint.setColor(dataSet.getColor(k));

							drawCanvas.drawRect(barRect, renderPaint);
						}
					}

					// The stacked branch only checks the right edge, after drawing; it has no
					// left-edge skip.
					if (isOffContentRight(barRect.left)) {
						break;
					}
				}
			}

		}
	}

	/**
	 * Both rects are reused on every call instead of being allocated per bar; each prepareBar call
	 * overwrites them.
	 */
	private RectF shadowRect = new RectF();

	private RectF barRect = new RectF();

	// maps the bar at x with value y from chart values into pixels
	private void prepareBar(float x, float y, float barspace) {

		// The bar fills its unit slot minus barspace, split evenly on both sides. Example: x 3 and
		// barspace 0.2 give left 3.1 and right 3.9.
		float barspaceHalf = barspace / 2f;
		float left = x + barspaceHalf;
		float right = 1.0f + x - barspaceHalf;
		// A positive value spans 0..y and a negative one y..0, so the zero edge is always one of
		// the two sides.
		float top = y >= 0 ? y : 0;
		float bottom = y <= 0 ? y : 0;

		barRect.set(left, top, right, bottom);

		// Only the edge away from zero is scaled by phaseY; the zero edge stays on the axis.
		if (barRect.top > 0f) {
			barRect.top *= phaseY;
		} else {
			barRect.bottom *= phaseY;
		}

		// Applies the same three matrices, in the same order, as a full value-to-pixel conversion.
		transformer.valueMatrix.mapRect(barRect);
		transformer.touchMatrix.mapRect(barRect);
		transformer.offsetMatrix.mapRect(barRect);

		// The shadow shares the bar's horizontal extent and spans from offsetTop to
		// getHeight() - offsetBottom.
		if (drawBarShadow) {
			shadowRect.set(barRect.left, offsetTop, barRect.right,
					getHeight() - offsetBottom);
		}
	}

	@Override
	protected final void drawXLabels(float offset) {

		// Only pts[0] matters here; each label is drawn at the given offset instead of at a mapped
		// y.
		float[] pts = new float[] { 0f, 0f };

		int setCount = data.getDataSetCount();

		for (int i = 0; i < data.getXValCount(); i += xLabels.spaceBetweenLabels) {
			// Labels sit at the group start plus half a space, plus setCount/2 when
			// centerXLabelText. With setCount 3, space 0.5 and i 2: 6 + 1 + 0.25 = 7.25, or 8.75
			// with centerXLabelText.
			float val = (setCount) * i + (data.getGroupSpace() * i);
			pts[0] = val + data.getGroupSpace() / 2;

			if (xLabels.centerXLabelText) {
				pts[0] += (setCount) / 2f;
			}

			transformer.valuesToPixels(pts);

			// Only labels whose anchor falls inside the content area horizontally are drawn.
			if (pts[0] >= this.offsetLeft
					&& pts[0] <= getWidth() - offsetRight) {

				String text = data.getXVals().get(i);

				// The last label moves left by half its width when it is wider than twice the
				// right offset and would run past the view. The first label moves right by half
				// its width.
				if (xLabels.avoidFirstLastClipping) {

					if (i == data.getXValCount() - 1) {
						float width = ChartUtils.calcTextWidth(xLabelPaint, text);

						if (width > getOffsetRight() * 2 && pts[0] + width > getWidth())
							pts[0] -= width / 2;
					} else if (i == 0)
						pts[0] = pts[0]
								+ ChartUtils.calcTextWidth(xLabelPaint, text) / 2;
				}

				drawCanvas.drawText(text, pts[0], offset, xLabelPaint);
			}
		}
	}

	@Override
	protected final void drawVerticalGrid() {

		if (!drawVerticalGridEnabled || data == null)
			return;

		float[] pts = new float[] { 0f, 0f };

		int setCount = data.getDataSetCount();

		for (int i = 0; i < data.getXValCount(); i += xLabels.spaceBetweenLabels) {
			// Grid lines mark where each group starts, with no half-space shift like the labels
			// have.
			pts[0] = (setCount) * i + (data.getGroupSpace() * i);

			transformer.valuesToPixels(pts);

			// The right-hand test uses the full view width, not width minus offsetRight.
			if (pts[0] >= this.offsetLeft && pts[0] <= getWidth())
				drawCanvas.drawLine(pts[0], offsetTop, pts[0], getHeight()
								- offsetBottom, gridPaint);
		}
	}

	@Override
	protected final void drawValues() {

		// Values are only drawn while the entry count stays under maxVisibleCount times the
		// horizontal zoom. Example: a limit of 100 at scaleX 2 allows up to 199 entries.
		if (drawYValues
				&& data.yValCount < maxVisibleCount
						* this.transformer.scaleX) {

			ArrayList<BarDataSet> dataSets = data.getDataSets();


			float negOffset;
			float posOffset;

			// Offsets are in pixels, where positive moves down. posOffset applies to non-negative
			// values and negOffset to negative ones.
			if (drawValueAboveBar) {

				// The height of "8" serves as the line height. Labels on the inner side of the bar
				// end move 1.5 line heights, and labels on the outer side move 5 dp.
				negOffset = ChartUtils.calcTextHeight(valuePaint, "8") * 1.5f;
				posOffset = -ChartUtils.convertDpToPixel(5.0f);
			} else {
				negOffset = -ChartUtils.convertDpToPixel(5.0f);
				posOffset = ChartUtils.calcTextHeight(valuePaint, "8") * 1.5f;
			}

			for (int i = 0; i < data.getDataSetCount(); i++) {

				ArrayList<BarEntry> entries = dataSets.get(i)
						.getEntries();

				// Holds x,y pairs, one pair per entry, converted in a single valuesToPixels call.
				float[] pts = new float[entries.size() * 2];

				int setCount = data.getDataSetCount();
				float space = data.getGroupSpace();

				for (int j = 0; j < pts.length; j += 2) {

					BarEntry e = entries.get(j / 2);

					// The same x as drawData plus 0.5, so each label sits at the centre of its
					// bar's slot.
					float x = ((j / 2) * (setCount - 1))
							+ i
							+ e.xIndex + 0.5f + (j / 2)
							* space + space
							/ 2f;

					float y = e.getValue();

					pts[j] = x;
					// y is scaled by phaseY, as the bars are in prepareBar, so labels follow the
					// bar heights.
					pts[j + 1] = y * phaseY;
				}

				transformer.valuesToPixels(pts);

				if (!drawValuesForWholeStack) {


					// The bound is scaled by phaseX, so labels appear together with their animated
					// bars.
					for (int j = 0; j < pts.length
							* phaseX; j += 2) {

						if (isOffContentRight(pts[j])) {
							break;
						}

						if (isOffContentLeft(pts[j])
								|| isOffContentTop(pts[j + 1])
								|| isOffContentBottom(pts[j + 1]))
							continue;

						float val = entries.get(j / 2).getValue();

						drawValue(
								val,
								pts[j],
								(val >= 0) ? (pts[j + 1] + posOffset)
										: (pts[j + 1] + negOffset));

					}

				} else if (drawValuesForWholeStack) {

					for (int j = 0; j < (pts.length - 1)
							* phaseX; j += 2) {

						if (isOffContentRight(pts[j])) {
							break;
						}

						if (isOffContentLeft(pts[j])
								|| isOffContentTop(pts[j + 1])
								|| isOffContentBottom(pts[j + 1]))
							continue;

						float val;

						BarEntry entry = entries.get(j / 2);

						if (entry.values == null) {
							val = entry.getValue();
							drawValue(val, pts[j],
									val >= 0 ? pts[j + 1] + posOffset
											: pts[j + 1] + negOffset);
						} else {
							float[] vals = entry.values;

							float remaining = entry.getValue();

							// Only the odd (y) slots are filled; each segment label uses the
							// entry's x from pts.
							float[] tmp = new float[vals.length * 2];

							int idx = 0;
							for (int k = 0; k < tmp.length; k += 2) {

								remaining -= vals[idx];
								// Segment k's label sits at the same top edge that drawData uses
								// for that segment, scaled by phaseY.
								tmp[k + 1] = (vals[idx] + remaining) * this.phaseY;
								idx++;
							}

							this.transformer.valuesToPixels(tmp);

							for (int k = 0; k < vals.length * 2; k += 2) {
								drawValue(
										vals[k / 2],
										pts[j],
										vals[k / 2] >= 0 ? tmp[k + 1]
												+ posOffset
												: tmp[k + 1]
														+ negOffset);
							}
						}

					}
				}
			}

		}

	}

	private void drawValue(float val, float xPos, float yPos) {

		// The unit is appended only when drawUnitInChart is set.
		String formattedValue = valueFormatter.getFormattedValue(val);

		if (drawUnitInChart) {
			drawCanvas.drawText(formattedValue + unit, xPos, yPos, valuePaint);
		} else {

			drawCanvas.drawText(formattedValue, xPos, yPos, valuePaint);
		}
	}

	@Override
	public final Highlight getHighlightByTouchPoint(float x, float y) {

		// Without data, the touch is logged and no highlight is returned.
		if (this.dataNotSet || data == null) {
			Log.e("MPChart", "Can't select by touch. No data set.");
			return null;
		} else {

			float[] pts = new float[] { x, y };

			transformer.pixelsToValues(pts);

			// Touches outside 0..deltaX in chart values select nothing.
			if (pts[0] < 0 || pts[0] > deltaX)
				return null;

			double xPos = pts[0] < 0 ? 0 : pts[0];

			// A touch exactly at deltaX is pulled back one unit so that it maps inside the last
			// slot.
			if (xPos >= deltaX)
				xPos = deltaX - 1.0f;

			int setCount = data.getDataSetCount();

			// The setCount factors cancel, so this is xValCount * xPos / deltaX, the share of
			// groups to the left. Example: 10 x values, deltaX 25, xPos 12.5 gives 5, an offset of
			// 2.5 with space 0.5, and 10 after subtracting it; with 2 sets that yields data set 0
			// and index 5.
			float groupsBefore = (float) ((float) (data.getXValCount() * setCount) / setCount
					/ (deltaX / xPos));

			float groupOffset = data.getGroupSpace() * groupsBefore;

			// The cast to int happens before the remainder, so the fractional part is dropped
			// first.
			int dataSetIndex = (int) (xPos - groupOffset) % setCount;

			// A remainder of -1 only comes from a negative difference, that is, a touch to the
			// left of groupOffset.
			if (dataSetIndex == -1)
				return null;

			int index = (int) ((xPos - groupOffset) / setCount);

			return new Highlight(index, dataSetIndex);
		}
	}

	@Override
	protected final void drawAdditional() {
	}

}
