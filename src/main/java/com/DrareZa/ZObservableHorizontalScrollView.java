/*
 * Passes each scroll change of a horizontal scroll view to one optional listener, together with
 * the view itself, so the listener can tell which view moved.
 */
package com.DrareZa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports every scroll change to its listener.
 */
public class ZObservableHorizontalScrollView extends HorizontalScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ZObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Null until setScrollViewListener is called; while it is null, scroll changes reach only the
	 * base class.
	 */
	private ScrollViewListener scrollViewListener = null;

	public ZObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ZObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base class runs first, and the listener is called only after it returns.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
