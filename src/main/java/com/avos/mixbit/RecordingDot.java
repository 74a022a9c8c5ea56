/*
 * Draws a filled red circle centred in the view, as large as its shorter side allows.
 */
package com.avos.mixbit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Red dot shown next to the recording time; ActivityCamera pulses it through its alpha.
 */
public class RecordingDot extends View {

	private Paint mPaint;

	public RecordingDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius is half the shorter side: a 20×30 view gets a circle of radius 10 at (10,
		// 15).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}
}
