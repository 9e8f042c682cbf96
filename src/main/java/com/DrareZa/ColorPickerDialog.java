package com.DrareZa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a hue ring around a disc of the chosen colour. Touching the ring sets the disc to
 * the hue under the finger; touching the disc hands that colour to the listener and closes.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	private final float mZoom;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor, float zoom) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
		mZoom = zoom;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a Color");
		setContentView(new ColorPickerView(getContext(), mInitialColor, mZoom));
	}

	/** The colour of the ring at the given angle, in degrees clockwise from the right. */
	static int hueColor(float degrees) {
		return Color.HSVToColor(new float[] { (degrees % 360 + 360) % 360, 1f, 1f });
	}

	private class ColorPickerView extends View {
		private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float mRadius;     // outer edge of the ring
		private final float mRingWidth;
		private final float mDiscRadius;

		ColorPickerView(Context context, int color, float zoom) {
			super(context);
			mRadius = 100 * zoom;
			mRingWidth = 32 * zoom;
			mDiscRadius = 32 * zoom;
			int[] hues = new int[7];
			for (int i = 0; i < hues.length; i++) {
				hues[i] = hueColor(60 * i);
			}
			mRingPaint.setShader(new SweepGradient(0, 0, hues, null));
			mRingPaint.setStyle(Paint.Style.STROKE);
			mRingPaint.setStrokeWidth(mRingWidth);
			mDiscPaint.setColor(color);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension((int) (2 * mRadius), (int) (2 * mRadius));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(mRadius, mRadius);
			canvas.drawCircle(0, 0, mRadius - mRingWidth / 2, mRingPaint);
			canvas.drawCircle(0, 0, mDiscRadius, mDiscPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - mRadius;
			float y = event.getY() - mRadius;
			double distance = Math.hypot(x, y);
			if (distance <= mDiscRadius) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mListener.colorChanged(mDiscPaint.getColor());
					dismiss();
				}
			} else if (distance >= mRadius - mRingWidth && distance <= mRadius) {
				mDiscPaint.setColor(hueColor((float) Math.toDegrees(Math.atan2(y, x))));
				invalidate();
			}
			return true;
		}
	}
}
