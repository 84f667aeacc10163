package com.dralatro.downloadaccelerator.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import unnamed.DisplayUtils;

/**
 * A download row's progress: each worker's range along the whole size, the part of it that is
 * done, the percentage and the time left. DownloadListAdapter sets the fields on every bind.
 */
public class cprogressbar extends View {

	public ArrayList<Long> threadStarts = new ArrayList<Long>();
	public ArrayList<Long> threadEnds = new ArrayList<Long>();
	public ArrayList<Long> threadBaseEnds = new ArrayList<Long>();
	public long totalSize;
	public int state;
	public long remainingSeconds;
	public int progress;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public cprogressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// white with a dark outline reads on every fill
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(2, 0, 0, Color.BLACK);
		textPaint.setTextSize(DisplayUtils.dpToPx(getResources(), 11));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		canvas.drawColor(Color.LTGRAY);
		if (totalSize > 0) {
			for (int i = 0; i < threadStarts.size(); i++) {
				float left = width * threadStarts.get(i) / totalSize;
				// the worker's whole range, then the part it got, in the colour of the task's state
				paint.setColor(0xFFB0C4DE);
				canvas.drawRect(left, 0, width * threadBaseEnds.get(i) / totalSize, height, paint);
				paint.setColor(state == 2 ? 0xFF129400 : state == 1 ? 0xFFFF995C : state == 0 ? 0xFF1E64C8 : Color.RED);
				canvas.drawRect(left, 0, width * threadEnds.get(i) / totalSize, height, paint);
				paint.setColor(Color.WHITE);
				canvas.drawLine(left, 0, left, height, paint);
			}
		}
		String text = progress + "%";
		// the time left, while downloading and once the task has an estimate
		long s = remainingSeconds;
		if (state == 0 && s > 0)
			text += "  " + (s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
					: String.format("%02d:%02d", s / 60, s % 60));
		canvas.drawText(text, width / 2, (height + textPaint.getTextSize()) / 2 - 1, textPaint);
	}
}
