package com.DrareZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Asks for a rating once the app has been launched often enough. Each init() counts one launch;
 * Rate! ends the prompts for good and Later! starts the count again.
 */
public class AppRater {

	private static final String PREFS = "apprater";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_DONT_SHOW = "dontshowagain";

	private final Activity activity;
	private int minLaunchesUntilPrompt;
	private AlertDialog.Builder customDialog;
	private DialogInterface.OnClickListener onClickListener;

	public AppRater(Activity activity) {
		this.activity = activity;
	}

	public AppRater setMinLaunchesUntilPrompt(int minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public AppRater setCustomDialog(AlertDialog.Builder customDialog) {
		this.customDialog = customDialog;
		return this;
	}

	public AppRater setOnClickListener(DialogInterface.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		return this;
	}

	/** Counts this launch and shows the dialog when it is due; returns whether it showed it. */
	public boolean init() {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
			return false;
		}
		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCHES, launches).commit();
		if (launches < minLaunchesUntilPrompt) {
			return false;
		}

		final AlertDialog dialog = customDialog.create();
		dialog.show();
		// The builder's button texts stay; only what the buttons do is set here.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
				String packageName = activity.getPackageName();
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (android.content.ActivityNotFoundException ano) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
				}
				close(dialog, AlertDialog.BUTTON_POSITIVE);
			}
		});
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prefs.edit().putInt(KEY_LAUNCHES, 0).commit();
				close(dialog, AlertDialog.BUTTON_NEUTRAL);
			}
		});
		return true;
	}

	private void close(AlertDialog dialog, int which) {
		dialog.dismiss();
		if (onClickListener != null) {
			onClickListener.onClick(dialog, which);
		}
	}
}
