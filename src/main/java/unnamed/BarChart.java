package unnamed;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.github.mikephil.charting.charts.BarLineChartBase;

import java.util.ArrayList;

/**
 * Draws grouped bars: each x index holds one bar per data set, side by side, with group space
 * between the groups.
 */
public final class BarChart extends BarLineChartBase<BarData> {

	private boolean drawBarShadow = false;
	private boolean rightAligned = false;
	private boolean drawAboveBar = false;
	private boolean drawArrowHeads = false;


	protected BarChart() { super(null); }


	@Override
	protected final void a() {
		super.a();

		J = new Paint(Paint.ANTI_ALIAS_FLAG);
		J.setStyle(Paint.Style.FILL);
		J.setColor(Color.rgb(0, 0, 0));
		J.setAlpha(120);

	}

	@Override
	protected final void a(boolean fixedValues) {
		super.a(fixedValues);

		// Worked example: 2 data sets, V of 4, group space 0.8 and a widest set of 5 entries give
		// (4 + 1) * 2 + 0.8 * 5 = 14.
		V += 1.0f;

		V *= (float) D.getDataSetCount();

		// widest data set decides how much group space is added
		int maxEntryCount = 0;

		for (int i = 0; i < D.getDataSetCount(); i++) {
			ChartDataSet set = ((BarData) D).getDataSetByIndex(i);
			if (maxEntryCount < set.getEntryCount())
				maxEntryCount = set.getEntryCount();
		}

		V += (float) D.getGroupSpace() * (float) maxEntryCount;
	}

	@Override
	protected final void b() {

		int setCount = D.getDataSetCount();

		BarData bd = ((BarData) D);

		for (int i = 0; i < al.length; i++) {

			Highlight h = al[i];

			int xIndex = h.xIndex;
			int dataSetIndex = h.dataSetIndex;

			BarDataSet set = D.getDataSetByIndex(dataSetIndex);

			if (set == null)
				continue;

			float barspace = set.barSpace;

			J.setColor(set.getHighlightColor());
			J.setAlpha(set.highlightAlpha);

			if (xIndex >= bd.yValCount || xIndex < 0
					|| xIndex >= ap_2 * V / D.getDataSetCount())
				continue;

			Entry e = a(xIndex, dataSetIndex);

			if (e == null)
				continue;

			// Group spaces before xIndex, then the bar slot, then half a space. With setCount 2,
			// space 0.8, xIndex 3 and set 1: 2.4 + 7 + 0.4 = 9.8.
			float x = D.getGroupSpace() * xIndex
					+ (xIndex * setCount + dataSetIndex
					+ D.getGroupSpace() / 2f);

			float y = e.getValue();

			prepareBar(x, y, barspace);

			E.drawRect(barRect, J);

			if (drawArrowHeads) {
				J.setAlpha(255);

				float arrowSize = U * 0.07f;

				float yval = y;

				Path p = new Path();

				// Arrow points are in chart values, offset within the unit bar width;
				// pathValuesToPixels converts them afterwards.
				p.moveTo(x + 0.5f, yval + arrowSize * 0.3f);
				p.lineTo(x + 0.2f, yval + arrowSize);
				p.lineTo(x + 0.8f, yval + arrowSize);

				af.pathValuesToPixels(p);

				E.drawPath(p, J);
			}

		}
	}

	@Override
	protected final void c() {

		ArrayList<BarDataSet> dataSets = ((BarData) D)
				.getDataSets();

		int setCount = D.getDataSetCount();

		for (int i = 0; i < setCount; i++) {

			BarDataSet dataSet = dataSets.get(i);

			boolean isStacked = dataSet.stackSize == 1 ? true : false;

			float barspace = dataSet.barSpace;

			ArrayList<BarEntry> entries = dataSet.getEntries();

			for (int j = 0; j < dataSet.getEntryCount() * ap_2; j++) {

				BarEntry e = entries.get(j);

				float x = D.getGroupSpace() / 2f
						+ (e.xIndex + (setCount - 1) * j + i + D.getGroupSpace() * j);

				float y = e.getValue();

				if (isStacked) {

					prepareBar(x, y, barspace);

					// break ends this whole data set, while continue skips only this bar.
					if (b(barRect.left)) {
						break;
					}

					if (c(barRect.right))
						continue;

					if (this.drawBarShadow) {
						N.setColor(dataSet.barShadowColor);

						E.drawRect(shadowRect, N);
					}

					N.setColor(dataSet.getColor(j));

					E.drawRect(barRect, N);

				} else {

					float[] vals = e.values;

					if (vals == null) {

						prepareBar(x, y, barspace);

						if (this.drawBarShadow) {
							N.setColor(dataSet.barShadowColor);
							E.drawRect(shadowRect, N);
						}

						N.setColor(dataSet.getColor(0));

						E.drawRect(barRect, N);

					} else {

						// remaining holds the entry total minus the segments so far, so each rect
						// reaches the top of its segment and later, shorter rects paint over the
						// lower part. For values {2,3}: heights 5, then 3.
						float remaining = e.getValue();

						if (this.drawBarShadow) {
							prepareBar(x, y, barspace);
							N.setColor(dataSet.barShadowColor);
							E.drawRect(shadowRect, N);
						}

						for (int k = 0; k < vals.length; k++) {

							remaining -= vals[k];

							prepareBar(x, vals[k] + remaining, barspace);

							N.setColor(dataSet.getColor(k));

							E.drawRect(barRect, N);
						}
					}

					if (b(barRect.left)) {
						break;
					}
				}
			}

		}
	}

	private RectF shadowRect = new RectF();

	private RectF barRect = new RectF();

	// maps the bar at x with value y from chart values into pixels
	private void prepareBar(float x, float y, float barspace) {

		float barspaceHalf = barspace / 2f;
		float left = x + barspaceHalf;
		float right = 1.0f + x - barspaceHalf;
		float top = y >= 0 ? y : 0;
		float bottom = y <= 0 ? y : 0;

		barRect.set(left, top, right, bottom);

		// Only the edge away from zero is scaled by ao; the zero edge stays on the axis.
		if (barRect.top > 0f) {
			barRect.top *= ao;
		} else {
			barRect.bottom *= ao;
		}

		// The value, touch and offset matrices are applied in this order.
		af.valueMatrix.mapRect(barRect);
		af.touchMatrix.mapRect(barRect);
		af.offsetMatrix.mapRect(barRect);

		// The shadow shares the bar's horizontal extent and spans from A to getHeight() - C.
		if (drawBarShadow) {
			shadowRect.set(barRect.left, A, barRect.right,
					getHeight() - C);
		}
	}

	@Override
	protected final void a(float offset) {

		float[] pts = new float[] { 0f, 0f };

		int setCount = D.getDataSetCount();

		for (int i = 0; i < D.getXValCount(); i += u.g) {
			// Labels sit at the group start plus half a space, plus setCount/2 when u.h. With
			// setCount 3, space 0.5 and i 2: 6 + 1 + 0.25 = 7.25, or 8.75 with u.h.
			float val = (setCount) * i + (D.getGroupSpace() * i);
			pts[0] = val + D.getGroupSpace() / 2;

			if (u.h) {
				pts[0] += (setCount) / 2f;
			}

			af.valuesToPixels(pts);

			if (pts[0] >= this.z
					&& pts[0] <= getWidth() - B) {

				String text = ((BarData) D).getXVals().get(i);

				if (u.i) {

					// The last label moves left by half its width when wide and overflowing; the
					// first label moves right by half its width.
					if (i == D.getXValCount() - 1) {
						float width = ChartUtils.calcTextWidth(H, text);

						if (width > K() * 2 && pts[0] + width > getWidth())
							pts[0] -= width / 2;
					} else if (i == 0)
						pts[0] = pts[0]
								+ ChartUtils.calcTextWidth(H, text) / 2;
				}

				E.drawText(text, pts[0], offset, H);
			}
		}
	}

	@Override
	protected final void d() {

		if (!n || D == null)
			return;

		float[] pts = new float[] { 0f, 0f };

		int setCount = D.getDataSetCount();

		for (int i = 0; i < D.getXValCount(); i += u.g) {
			float val = (setCount) * i + (D.getGroupSpace() * i);
			pts[0] = val;

			af.valuesToPixels(pts);

			if (pts[0] >= this.z && pts[0] <= getWidth())
				E.drawLine(pts[0], A, pts[0], getHeight()
								- C, j);
		}
	}

	@Override
	protected final void e() {

		if (aa
				&& ((BarData) D).yValCount < a_4
						* this.af.scaleX) {

			ArrayList<BarDataSet> dataSets = ((BarData) D)
					.getDataSets();


			float lineHeight;
			float yPos;

			// Offsets are in pixels, where positive moves down. yPos applies to non-negative
			// values and lineHeight to negative ones.
			if (rightAligned) {

				lineHeight = ChartUtils.calcTextHeight(M, "8") * 1.5f;
				yPos = -ChartUtils.convertDpToPixel(5.0f);
			} else {
				lineHeight = -ChartUtils.convertDpToPixel(5.0f);
				yPos = ChartUtils.calcTextHeight(M, "8") * 1.5f;
			}

			for (int i = 0; i < D.getDataSetCount(); i++) {

				ArrayList<BarEntry> entries = dataSets.get(i)
						.getEntries();

				MatrixSet mset = this.af;

				BarData bd = D;

				float[] pts = new float[entries.size() * 2];

				int setCount = bd.getDataSetCount();
				float space = bd.getGroupSpace();

				for (int j = 0; j < pts.length; j += 2) {

					BarEntry e = entries.get(j / 2);

					// Adds 0.5 to the x used by prepareBar, so labels sit at the bar centre.
					float x = ((j / 2) * (setCount - 1))
							+ i
							+ e.xIndex + 0.5f + (j / 2)
							* space + space
							/ 2f;

					float y = e.getValue();

					pts[j] = x;
					// y is scaled by ao, as the bars are in prepareBar, so labels follow the bar
					// heights.
					pts[j + 1] = y * ao;
				}

				mset.valuesToPixels(pts);

				if (!drawAboveBar) {


					for (int j = 0; j < pts.length
							* ap_2; j += 2) {

						if (b(pts[j])) {
							break;
						}

						if (c(pts[j])
								|| d(pts[j + 1])
								|| e(pts[j + 1]))
							continue;

						float val = entries.get(j / 2).getValue();

						drawValue(
								val,
								pts[j],
								(val >= 0) ? (pts[j + 1] + yPos)
										: (pts[j + 1] + lineHeight));

					}

				} else if (drawAboveBar) {

					for (int j = 0; j < (pts.length - 1)
							* ap_2; j += 2) {

						if (b(pts[j])) {
							break;
						}

						if (c(pts[j])
								|| d(pts[j + 1])
								|| e(pts[j + 1]))
							continue;

						float val;

						BarEntry entry = entries.get(j / 2);

						if (entry.values == null) {
							val = entry.getValue();
							float[] visiblePts = new float[] { pts[j], pts[j + 1] };
							drawValue(val, visiblePts[0],
									val >= 0 ? visiblePts[1] + yPos
											: visiblePts[1] + lineHeight);
						} else {
							float[] vals = entry.values;

							float remaining = entry.getValue();

							float[] tmp = new float[vals.length * 2];

							int idx = 0;
							// Only the y slots are filled; the x for each label comes from pts[j].
							for (int k = 0; k < tmp.length; k += 2) {

								remaining -= vals[idx];
								tmp[k + 1] = (vals[idx] + remaining) * this.ao;
								idx++;
							}

							this.af.valuesToPixels(tmp);

							for (int k = 0; k < vals.length * 2; k += 2) {
								drawValue(
										vals[k / 2],
										pts[j],
										vals[k / 2] >= 0 ? tmp[k + 1]
												+ yPos
												: tmp[k + 1]
														+ lineHeight);
							}
						}

					}
				}
			}

		}

	}

	private void drawValue(float val, float xPos, float yPos) {

		String formattedValue = y.a(val);

		if (T) {
			E.drawText(formattedValue + x, xPos, yPos, M);
		} else {

			E.drawText(formattedValue, xPos, yPos, M);
		}
	}

	@Override
	public final Highlight a(float x, float y) {

		if (this.S || D == null) {
			Log.e("MPChart", "Can't select by touch. No data set.");
			return null;
		} else {

			float[] pts = new float[] { x, y };

			af.pixelsToValues(pts);

			// Touches outside 0..V in chart values select nothing.
			if (pts[0] < 0 || pts[0] > V)
				return null;

			double xPos = pts[0] < 0 ? 0 : pts[0];

			if (xPos >= V)
				xPos = V - 1.0f;

			int setCount = D.getDataSetCount();

			float f = (float) ((float) (D.getXValCount() * setCount) / setCount / (V / xPos));

			float groupOffset = D.getGroupSpace() * f;

			// Gives the bar's position within its group, counted after removing the group spaces.
			int dataSetIndex = (int) (xPos - groupOffset) % setCount;

			if (dataSetIndex == -1)
				return null;

			int index = (int) ((xPos - groupOffset) / setCount);

			return new Highlight(index, dataSetIndex);
		}
	}

	@Override
	protected final void f() {
	}

}
