/*
 * Image helpers load a picture file at reduced resolution, turn it to a requested orientation and
 * optionally stretch it to exact dimensions, or compress a bitmap to bytes. Dialog helpers show an
 * OK popup or an OK/Cancel confirmation whose optional "don't remind me" checkbox writes a boolean
 * to the default shared preferences. `confirm` then reads that boolean to decide whether to skip
 * the dialog. The remaining helpers toggle view visibility and read or write typed values in the
 * same preference store.
 */
package com.DrareZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.DorviVia.GlowDraw.R;

import java.io.ByteArrayOutputStream;

public class Utils {

	//Picture part
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float)height / (float)reqHeight);
			final int widthRatio = Math.round((float)width / (float)reqWidth);

			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}
	/**
	 * Quality is on a 0 to 100 scale; the whole encoded image is collected in memory and returned
	 * as one array.
	 */
	public static byte [] getBitmapBytes(Bitmap bmp, Bitmap.CompressFormat cf, int compressLevelPerHundred){
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bmp.compress(cf, compressLevelPerHundred, bs);
		return bs.toByteArray();
	}
	/**
	 * Decodes in two passes: the first reads only the dimensions to choose the sample factor, and
	 * the second decodes the pixels at that reduced size. Returns null when the file cannot be
	 * decoded, and then no rotation or scaling is attempted.
	 */
	public static Bitmap decodeSampledBitmap(String file, int reqWidth, int reqHeight, boolean scale, boolean horizontal){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int width = options.outWidth;
		int height = options.outHeight;
		options.inSampleSize = calculateInSampleSize(width, height, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// RGB_565 stores each pixel in two bytes with no alpha channel, halving memory against the
		// default 32-bit format.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(file, options);
		if(bitmap!=null) {
			// Orientation is fixed before scaling, so reqWidth and reqHeight apply to the already
			// rotated image.
			bitmap = imageOrientate(bitmap, horizontal);
			if(scale){
				bitmap = imageScale(bitmap,reqWidth,reqHeight);
			}
		}
		return bitmap;
	}
	/**
	 * Width and height are scaled independently to hit the exact target, so the aspect ratio is
	 * not preserved; e.g. 500x250 to 1000x1000 uses factors 2 and 4.
	 */
	public static Bitmap imageScale(Bitmap bitmap, float dst_w, float dst_h) {
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		float scale_w = dst_w / src_w;
		float scale_h = dst_h / src_h;
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, scale_h);
		return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix,
				true);
	}
	/**
	 * Rotates by 90 degrees only when the shape disagrees with the wanted orientation: horizontal
	 * asks for width at least height, otherwise height at least width. Square bitmaps and those
	 * already matching are returned unchanged.
	 */
	public static Bitmap imageOrientate(Bitmap bitmap, boolean horizontal)
	{
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		if ((horizontal && src_h > src_w) || (!horizontal && src_w > src_h))
		{
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix,
					false);

		}
		return bitmap;
	}

	//Notification part
	
	@SuppressWarnings("deprecation")
	static void popup(Context context, String title,String message){
		popup(context, title, message, null);
	}
	/**
	 * The dialog is dismissed before onOK runs; touching outside closes it without running onOK.
	 */
	static void popup(Context context, String title,String message, final Runnable onOK) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		builder.setTitle(title); 
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
			@Override 
			public void onClick(DialogInterface dialog, int item) { 
				dialog.dismiss();
				if(onOK!=null){
					onOK.run();	
				}
			} 
		});
		AlertDialog alert = builder.create(); 
		alert.setCanceledOnTouchOutside(true);
		alert.show(); 
	}

	/**
	 * Passes no preference name, so no checkbox is added and the dialog appears on every call.
	 */
	static void confirm(Context context, String title, String message, final Runnable onOK) {
		confirm(context,  title,  message, onOK, null, null, 0);
	}
	@SuppressWarnings("deprecation")
	static void confirm(final Context context, final String title, final String message, final Runnable onOK, final Runnable onCancel, final String dontRemindMeAgainPref, final int dontRemindMeAgainTextID) {
		// A stored false means the user unchecked the reminder earlier, so the dialog is skipped
		// and onOK runs at once; a missing value defaults to true and shows the dialog.
		if(!getPrefBool(context,dontRemindMeAgainPref, true)){
			onOK.run();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context); 
			builder.setTitle(title); 
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					dialog.dismiss();
					if(onOK!=null){
						onOK.run();	
					}
				} 
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int item) { 
					dialog.dismiss();
					if(onCancel!=null){
						onCancel.run();	
					}
				} 
			});
			if(dontRemindMeAgainPref!=null){
				CheckBox chk = new CheckBox(context); 
				// The box starts checked unless false was stored; each toggle is saved right away,
				// even if the user then presses Cancel or dismisses the dialog.
				chk.setChecked(getPrefBool(context,dontRemindMeAgainPref, true));
				chk.setText(dontRemindMeAgainTextID); 
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						savePref(context,dontRemindMeAgainPref, isChecked);
					}
				});
				builder.setView(chk);
			}
			AlertDialog alert = builder.create(); 
			alert.setCanceledOnTouchOutside(true);
			alert.show(); 
		}
	}
	
	
	// View Visible Part
	static void hide(Activity a, int viewId){
		hide(a.findViewById(viewId));
	}
	/**
	 * INVISIBLE keeps the view's layout space, unlike GONE.
	 */
	static void hide(View v){
		v.setVisibility(View.INVISIBLE);
	}
	static void toggleVisibility(Activity a,int viewId){
		toggleVisibility(a.findViewById(viewId));
	}
	/**
	 * Any state other than VISIBLE, including GONE, becomes VISIBLE.
	 */
	static void toggleVisibility(View v){
		if(v.getVisibility()==View.VISIBLE) v.setVisibility(View.INVISIBLE);
		else v.setVisibility(View.VISIBLE);
	}


	//Pref Part

	static boolean savePref(Context context, String name, int value){
		return  PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putInt(name, value).commit();
	}
	static int getPrefInt(Context context, String name, int default_){
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt(name,default_);
	}
	static boolean savePref(Context context, String name, String value){
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(name, value).commit();
	}
	static String getPrefString(Context context, String name, String default_){
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(name,default_);
	}
	static boolean savePref(Context context, String name, boolean value){
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean(name, value).commit();
	}
	static boolean getPrefBool(Context context, String name, boolean default_){
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(name,default_);
	}

}
