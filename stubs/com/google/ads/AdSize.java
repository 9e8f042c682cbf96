// Stand-in for the legacy AdMob SDK's AdSize: no ad service is rebuilt here.
package com.google.ads;

public final class AdSize {
	/** Full width, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
