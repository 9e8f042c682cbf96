// Stand-in for the legacy AdMob SDK's AdView: a plain grey banner-sized view that loads no ads,
// since no ad service is rebuilt here.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private final String adUnitId;
	private final int heightPx;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		this.heightPx = (int) (adSize.heightDp * activity.getResources().getDisplayMetrics().density);
		setBackgroundColor(Color.DKGRAY);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightPx);
	}
}
