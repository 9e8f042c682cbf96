/*
 * Holds app-wide switches for ads and logging and the ad unit key.
 */
package com.DrareZa;

final class DorviViaConfig {
	static int ADS = 1; // 1:on, 0:off
	static final boolean LOGGER_ON = false;
	static final String ADMOB_ADS_UNITKEY = "ca-app-pub-0000000000000000/0000000000";
}
