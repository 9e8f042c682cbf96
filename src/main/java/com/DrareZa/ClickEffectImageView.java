/*
 * Image view that tints its drawable dark while pressed and fires a click only when the finger
 * lifts without having left the view's bounds. A press records those bounds and clears the
 * out-of-bounds flag; a move beyond them drops the tint and sets the flag, so the release that
 * follows does not click.
 */
package com.DrareZa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

@SuppressLint("Instantiatable")
public class ClickEffectImageView extends ImageView {
	
	private Rect rect;
    boolean m_bOutOf = false;
    
	public ClickEffectImageView(Context context) {
		super(context);	
	}

	public ClickEffectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRet = false;
		// With no drawable no event is consumed, so touches pass on to the parent.
		if (getDrawable() == null)
		{
			return bRet;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getDrawable().setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
			invalidate();
			// Bounds are in parent coordinates, hence the move check adds getLeft and getTop to
			// the view-relative touch point.
			rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
			m_bOutOf = false;
			bRet = true;
			break;
			
		case MotionEvent.ACTION_CANCEL:
			getDrawable().clearColorFilter();
			invalidate();
			bRet = true;
			break;
			
		case MotionEvent.ACTION_UP:	
			getDrawable().clearColorFilter();
			invalidate();
			
			if (m_bOutOf == false)
			{
				performClick();
			}
			bRet = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_bOutOf == false)
			{
				if (rect.contains(getLeft() + (int) event.getX(), getTop()
						+ (int) event.getY()) == false) {
					getDrawable().clearColorFilter();
					invalidate();
					m_bOutOf = true;
				}
				bRet = true;
			}
			break;
		}

		return bRet;
	}
}
