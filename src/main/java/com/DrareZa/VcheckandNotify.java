/*
 * Checks a remote server for a newer version number and for an HTML notice, then shows dialogs for
 * whichever result is present. `checkandShowVersionNotification` waits the given delay on a
 * Handler, then starts two background tasks: one runs `checkForNewVersion` and the other
 * `checkForNotification`. Each task hands its result back to the UI thread, where a null or blank
 * value shows nothing. The static `shown` flag makes `checkandShowVersionNotificationOnce` start
 * this sequence at most once while the class stays loaded.
 */
package com.DrareZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.WebView;

import com.DorviVia.GlowDraw.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

final class VcheckandNotify {
	static final String notificationUrl = "http://v.vendor.example/notifyv2.html";
	static final String versionUrl ="http://v.vendor.example/app.v20";
	/**
	 * Returns the server's version string only when it is greater than the installed one, and null
	 * otherwise. Any failure, including a network error, an empty response or a non-numeric line,
	 * is swallowed and also yields null.
	 */
	static String checkForNewVersion(Context context){
		String version = null;
		try {
			URL fURL = new URL(versionUrl);
			URLConnection conn = fURL.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(false);
			conn.connect();
			BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()), 4096);
			try {
				version = r.readLine().trim();
			} finally {
				r.close();
			}
			int versionN=Integer.parseInt(version);
			int thisVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

			// The installed version is compared without the first three digits of versionCode
			String thisVersionS = ""+thisVersionNumber;
			// Drops the first three digits, so a versionCode of 1230045 compares as 45; a code
			// with three or fewer digits makes the parse fail, which ends in null.
			thisVersionS = thisVersionS.substring(3);
			int	thisVersion = Integer.parseInt(thisVersionS);
			if(thisVersion<versionN){
				return version;
			}
		}catch(Exception e){
		}
		return null;
	}
	private static boolean shown = false;
	static void showNewVersion(final Activity activity, String version){
		if(version!=null && version.trim().length()>=1){
			// Skips showing dialogs for an activity that is closing.
			if(activity.isFinishing()) return; 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.newVersionTitle);
			builder.setPositiveButton(R.string.newVersionPos, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.DorviVia.GlowDraw"));
					dialog.dismiss();
					activity.startActivity(i);

				} 
			});
			builder.setNeutralButton("Send Feedback", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://www.vendor.example"));
					dialog.dismiss();
					activity.startActivity(i);


				} 
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					dialog.dismiss();
				} 
			});
			// A second dialog advertises another app and is always shown together with the update
			// dialog.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
			builder2.setTitle("Please try our Doodle Toy app also!");       
			builder2.setPositiveButton("Try DoodleToy!", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.doodletoy"));
					dialog.dismiss();
					activity.startActivity(i);
				} 
			});
			builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					dialog.dismiss();
				} 
			});
			builder.setMessage("A new version of DorviVia is available, click on Update to install the new version. Please update!");
			builder2.setMessage("Try our DoodleToy drawing app also! ");
			AlertDialog alert2 = builder2.create(); 
			AlertDialog alert = builder.create(); 
			// The promotional dialog is shown first and the update dialog after it.
			alert2.show();
			alert.show();
		}

	}

	/**
	 * Reads the whole page, appending a newline after every line. Any exception returns null
	 * rather than a partly read page, because html is only assigned after reading completes.
	 */
	static String checkForNotification(){
		String html = null;
		StringBuilder sb = new StringBuilder();
		try {
			URL fURL = new URL(notificationUrl);
			URLConnection conn = fURL.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(false);
			conn.connect();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()), 4096);
			try {
				String s = rd.readLine();
				while(s!=null){
					sb.append(s).append("\n");
					s=rd.readLine();
				}
			} finally {
				rd.close();
			}
			html = sb.toString();
		}catch(Exception e){
		}
		return html;
	}

	static void showHtmlMessage(Activity activity, String html){
		if(html!=null && html.trim().length()>=1){
			if(activity.isFinishing()) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.notificationTitle);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					dialog.dismiss();
				} 
			});
			
			WebView wv = new WebView(activity);
			// With a null base URL, relative links inside the downloaded page have no origin to
			// resolve against.
			wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			builder.setView(wv);
			
			AlertDialog alert = builder.create(); 
			
			alert.show();
		}

	}
	/**
	 * Only the first call starts the checks; later calls return without doing anything.
	 */
	static void checkandShowVersionNotificationOnce(Activity activity, long delayInMilliseconds){
		if(!shown){
			shown=true;
			checkandShowVersionNotification( activity,  delayInMilliseconds);
		}
	}
	static void checkandShowVersionNotification(final Activity activity, long delayInMilliseconds){
		// The Handler is bound to the calling thread's looper, so this must be called from a
		// thread that has one, such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// The network work runs in doInBackground off the UI thread, while onPostExecute
				// runs back on the UI thread, where showing a dialog is allowed.
				new AsyncTask<String, String, String>() {
					protected String doInBackground(String... params) {
						return checkForNewVersion(activity);
					}

					@Override
					protected void onPostExecute(String result) {
						showNewVersion(activity, result);
					}
				}.execute();
				new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params) {
						return checkForNotification();
					}

					@Override
					protected void onPostExecute(String result) {
						showHtmlMessage(activity, result);
					}
				}.execute();

			}
		}, delayInMilliseconds);
	}
}
