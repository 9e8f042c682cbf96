/*
 * Runs a drawing screen: an OpenGL ES 2.0 surface view does the drawing, and this activity turns
 * button, slider and dialog input into calls on that view, keeping button icons in step with the
 * modes the view reports back. Startup reads saved settings from the "fire" preferences. It then
 * picks renderer limits and a color-picker zoom from screen size, pixel density and the CPU's top
 * frequency. One seek bar serves three roles (direction, size and distance), and a one-shot flag
 * stops restored positions from being sent on as new input. The settings dialog edits temporary
 * copies until OK, and a picked color goes to the background or the stroke depending on which
 * button opened the picker.
 */
package com.DrareZa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.DorviVia.GlowDraw.R;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * The main activity.
 * It contains the GLSurfaceView and handles user interaction.
 */
public class ZFirePathActivity extends Activity  implements ColorPickerDialog.OnColorChangedListener,ZFirePathRenderer.OnSpriteStrokeChangedListener {

	//keys
	private static final String PREF_CLEAR_CONFIRM ="clearconfirm";

	//slider modes: 0-1 direction, 2-3 size, 4 distance
	private static final int mKStyleSliderDirection = 0;
	/**
	 * Slider modes 2 and 3 are both size, so every "mStyleSlider < mKStyleSliderSize" test means
	 * one of the two direction modes, 0 or 1.
	 */
	private static final int mKStyleSliderSize = 2;
	private static final int mKStyleSliderDist = 4;
	/**
	 * Sizes mStyleSliderValues with one slot per slider mode, 0 through 4.
	 */
	private static final int mKStyleSliderMax = 5;
	/**
	 * Style numbers of 6 and above count as the second group when the style button decides whether
	 * to move the slider out of direction or distance mode.
	 */
	private static final int mKStyleSpriteStart = 6;
	
	/**
	 * Found in the layout in onCreate. Renderer, listeners and settings calls are all attached to
	 * it only when the device reports OpenGL ES 2.0.
	 */
	private ZFirePathGLSurfaceView mGLSurfaceView;//the main view
	/**
	 * Created only on the ES 2.0 path of onCreate; otherwise it stays null.
	 */
	private ZFirePathRenderer mRenderer;
	/**
	 * Stays null unless ads are enabled in createAdsAdmob, which is why onDestroy checks it.
	 */
	private AdView admobView;
	/**
	 * Current stroke color, starting white. It is replaced by each step of the style cycle and by
	 * a stroke pick in colorChanged, and it is the color the stroke picker opens with.
	 */
	private int mColor;
	/**
	 * One-shot flag read by mAngleSliderChangeListener: set just before a programmatic
	 * setProgress, it makes the next progress callback be dropped and cleared.
	 */
	private boolean mIsStyleChanging=false;
	/**
	 * Last slider position for each of the five modes, all starting at 90. Direction writes slots
	 * 0 and 1 together and size writes 2 and 3 together, so paired modes share one value; distance
	 * uses slot 4 alone.
	 */
	private int [] mStyleSliderValues= new int [mKStyleSliderMax];
	/**
	 * 0 means the color picker edits the background color, 1 means it edits the stroke color. It
	 * chooses both the picker's starting color and where colorChanged sends the result.
	 */
	private int mPickColorStatus=0;
	/**
	 * Last style number returned by the view's changeStyle; kept to detect crossing the style 6
	 * boundary.
	 */
	private int mStyle=0;
	/**
	 * Current slider mode 0 to 4, mirrored from the view's changeStyleSlider or forced by the
	 * style button.
	 */
	private int mStyleSlider=0;
	
	/**
	 * Flipped together with the view's togglePredrawn; while true, touching the surface leaves the
	 * second button row showing.
	 */
	private boolean mEnablePredrawn=false;
	
	//cycle through different styles.
	private int cycleStyles =0;
	/**
	 * Cycles 0 to 4 through the symmetry button and is passed to the view each time.
	 */
	private int mSymmetryMode=0;

	//bg image set from gallery
	private String mBgPath="";
	/**
	 * Background color, updated only by colorChanged when mPickColorStatus is 0, and used as the
	 * background picker's starting color.
	 */
	private int mBgColor;
	private SharedPreferences mConfig;
	private boolean mAudioValue;//true:sound on, false:sound off.
	/**
	 * This and the other Tmp fields hold the settings dialog's uncommitted edits. bindDialogView
	 * resets them from the committed values, and only the OK button copies them back.
	 */
	private boolean mAudioValueTmp;
	private boolean mIsUnlimitedParticleLife;
	private boolean mIsUnlimitedParticleLifeTmp;
	/**
	 * Fire timer value saved under "timer"; the settings seek bar shows it as progress timer minus
	 * one.
	 */
	private int mTimer;
	private int mTimerTmp;
		
	private CheckBox mAudioCheckBox;//settings dialog.
	private CheckBox mUnlimitedParticleLifeCheckBox;
	private CheckBox confirmClearCheckBox;
	
	/**
	 * Inside an anonymous listener, this means the listener, so the listeners call this to pass
	 * the activity to Utils and dialogs.
	 */
	Activity getThis(){
		return this;
	}

	/**
	 * Preview button of the currently open settings dialog, rebound each time the dialog is built.
	 */
	private Button mPreviewBtn;

	/**
	 * Timer bar of the most recently opened settings dialog; its listeners read it rather than
	 * their seekBar argument.
	 */
	private SeekBar mTimerSeekBar ;

	/**
	 * Shows the rotated pointer in the direction modes and is hidden in size and distance modes.
	 */
	private ImageView sliderImageView;
	/**
	 * Unrotated source image. Each rotation draws it into a fresh bitmap, so angles never
	 * accumulate.
	 */
	private Bitmap mAnglePointerBmp;
	private SeekBar mAnglePointerSlider;

	/**
	 * Set in onCreate from screen size and CPU speed, and handed to every ColorPickerDialog.
	 */
	private float mZoom =1.0f;
	
	/**
	 * Builds the screen. It reads display metrics and saved settings, inflates the layout, and
	 * sets up the angle slider. On ES 2.0 devices it also chooses renderer limits and attaches
	 * every button listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Width, height and density are used only to choose the renderer limits and mZoom below.
		WindowManager w = getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		w.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float dpi = metrics.density;
		//read config
		mConfig   =  getSharedPreferences("fire", Context.MODE_PRIVATE );
		
		//init memeber variables
		mColor=Color.argb(255, 255, 255, 255);

		// The settings dialog's saved values, with timer 8 and limited particle life by default.
		mTimer=mConfig.getInt("timer",8);
		// Sound defaults to on and unlimited particle life to off when nothing has been saved yet.
		mAudioValue=mConfig.getBoolean("audioon",true);
		mIsUnlimitedParticleLife=mConfig.getBoolean("unlimitedparticle",false);

		// Must come before any findViewById, since the views only exist once the layout is
		// inflated.
		super.setContentView(R.layout.main);
		// Flips the second button row's visibility once at start, through the same call the
		// more-buttons button uses.
		Utils.toggleVisibility(getThis(), R.id.horizontalscrollview_buttonsrow2);
		mGLSurfaceView = (ZFirePathGLSurfaceView)findViewById(R.id.gl_surface_view);
		// Fired by the surface view when a touch begins, so drawing tucks away the second button
		// row.
		mGLSurfaceView.onTouchDown= new Runnable(){
			public void run(){
				//if enabled predrawn, touches will NOT hide other buttons.
				if(!mEnablePredrawn) hideButtonsRow2();
			}
		} ;
		
		sliderImageView = (ImageView) findViewById(R.id.main_imageview_sliderimage);
		mAnglePointerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
		
		final int sliderInitAngle=90;
		mAnglePointerSlider = (SeekBar) findViewById(R.id.angle_slider);
		// Progress is set before the listener is attached, so this 90 is never sent to the view as
		// a direction.
		mAnglePointerSlider.setProgress(sliderInitAngle);
		mAnglePointerSlider.setOnSeekBarChangeListener(mAngleSliderChangeListener);
		// Draws the pointer at the same 90 the slider shows, since no listener call will do it.
		rotateAnglePointer(sliderInitAngle);

		for(int i=0;i< mStyleSliderValues.length;i++) mStyleSliderValues[i]=sliderInitAngle;
		
		// Undo, redo and replay start disabled; later changes come from the button handlers and
		// from spriteStrokeChanged.
		setUndoButtonEnabled(false);
		setRedoButtonEnabled(false);
		setReplayButtonEnabled(false);
		
		createAdsAdmob();

        // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means ES 2.0.
        // Without it, no renderer is set and none of the button listeners below are attached.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Defaults for the renderer's timer range, narrowed below on smaller or slower
            // devices.
            int timer_max=400;
            int timer_min=40;
            int width_max ;
            // cpuinfo_max_freq is in kHz, so 2000000 below is 2 GHz. A reading of -1 means the
            // file was missing or unreadable, and it falls into the low-speed branch.
            int freq=ZFirePathActivity.getMaxCpuFreqFromFile();
            
            // Longer screen side, so the same device gets the same limits in either orientation.
            int size=0;
            if(height>width) size=height;
            else size=width;
            
			// Example: a 1280x720 screen at 1500000 kHz gives size 1280, so timer_max is 280 and
			// zoom 1.8. A 960x540 screen at 1000000 kHz also passes the inner test and gets 180
			// and 1.2. A 1920x1080 screen, or any CPU above 2 GHz, takes the else branch: 400 and
			// 2.4.
			if(size<1600&&freq<=2000000){
            	timer_max=280;
            	mZoom =1.8f;
				if(size<=1000&&freq<=1000000){
	            	timer_max=180;
        			timer_min=40;
	                mZoom =1.2f;
				}
            }else{
            	timer_max=400;
            	mZoom =2.4f;
            }
    		// Density buckets: for example, density 2.0 fails the first test and gets 60, and
    		// density 1.0 falls through to 30.
    		if(dpi>=3){
    			width_max=72;
    		}else if(dpi>=2){
    			width_max=60;
    		}else if(dpi>=1.5){
    			width_max=36;
    		}else{
    			width_max=30;
    		}
            mRenderer=new ZFirePathRenderer(this,this,timer_max,timer_min,width_max,width,height);
            // GLSurfaceView requires setEGLContextClientVersion before setRenderer, and the
            // settings calls below come after the renderer exists.
            mGLSurfaceView.setRenderer(mRenderer);
            mGLSurfaceView.enableUnlimitedParticleLife(mIsUnlimitedParticleLife);
            mGLSurfaceView.changeFireTimer(mTimer);
            mGLSurfaceView.enableSound(mAudioValue);
            // At startup mBgPath has not been set from the gallery yet.
            mGLSurfaceView.changeBackground(mBgPath);
            
		    this.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		            // The toast is shown right after the call, whatever the save's outcome.
		            mGLSurfaceView.saveSnapshot();
		            Toast.makeText(getApplicationContext(), "Snapshot was Saved in GALLERY!", Toast.LENGTH_SHORT).show();
		        }
		    });
		    
		    this.findViewById(R.id.button_bg_image).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// Marks the background as the target, so a color chosen from the background
		        	// menu goes to mBgColor.
		        	mPickColorStatus=0;
		        	hideButtonsRow2();
		        	popupMenuBg();
		        	mGLSurfaceView.playSoundAsync();
		        	
		        }
		    });
		    
		    this.findViewById(R.id.button_stroke_color).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// Marks the stroke as the target before opening the picker.
		        	mPickColorStatus=1;
		        	popupColorPicker();
		        	
		        }
		    });		
		    
		    this.findViewById(R.id.button_style).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// The old style is kept so the checks below can tell when a change crosses the
		        	// style 6 boundary.
		        	final int oldStyle=mStyle;
		        	Button btnStyle=(Button)findViewById(R.id.button_style);
					mStyle=mGLSurfaceView.changeStyle();
					//set slider style
					if(		oldStyle<mKStyleSpriteStart&&
							mStyle>=mKStyleSpriteStart&&
							mStyleSlider<mKStyleSliderSize){
						// Example: old style 5, new style 6 while in direction mode 0. The slider
						// moves to size mode 2, shows the size icon, restores the stored size
						// value and hides the pointer.
						mGLSurfaceView.setStyleSlider(mKStyleSliderSize);
						mStyleSlider=mKStyleSliderSize;
						((Button)findViewById(R.id.button_style_slider)).setBackgroundResource(R.drawable.size);
						
						// The flag is set only when the position will actually change, because
						// setProgress to the same value fires no callback that would clear it.
						mIsStyleChanging=mAnglePointerSlider.getProgress()!=mStyleSliderValues[mStyleSlider];
						mAnglePointerSlider.setProgress(mStyleSliderValues[mStyleSlider]);							
						sliderImageView.setVisibility(View.INVISIBLE);
							
						
					}else if(	oldStyle>=mKStyleSpriteStart&&
							mStyle<mKStyleSpriteStart&&
							mStyleSlider==mKStyleSliderDist){
						// Leaving the 6-and-above styles while in distance mode returns to
						// direction mode 0; a size mode is left as it is.
						mGLSurfaceView.setStyleSlider(mKStyleSliderDirection);
						mStyleSlider=mKStyleSliderDirection;
						((Button)findViewById(R.id.button_style_slider)).setBackgroundResource(R.drawable.direction);
						
						
						mIsStyleChanging=mAnglePointerSlider.getProgress()!=mStyleSliderValues[mStyleSlider];
						mAnglePointerSlider.setProgress(mStyleSliderValues[mStyleSlider]);
						rotateAnglePointer(mStyleSliderValues[mStyleSlider]);
					}
					//pick button image and stroke color for the next style in the cycle
					if(cycleStyles ==0)
					{
					    // cycleStyles, not mStyle, picks the button image and color here. Only the
					    // setVisibility line is governed by this if; the image and color change
					    // every time.
					    if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style2);
						mColor=Color.argb(255, 0, 255, 0);
						mGLSurfaceView.changeColor(mColor);
					}
					else if(cycleStyles ==1)
					{	
					    if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style3_squares);
						mColor=Color.argb(255, 0, 188, 255);
						mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==2)
					{
					    if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style4_sparks);
						mColor=Color.argb(255, 222, 0, 255);
					    mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==3)
					{
						if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style5_triangle);
						mColor=Color.argb(255, 255, 188, 0);
						mGLSurfaceView.changeColor(mColor);
						}
			
					else if(cycleStyles ==4)
					{
						if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style6);
						mColor=Color.argb(255, 255, 5, 205);
						mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==5)
					{
						// Cycle steps 5 through 12 always hide the pointer image, whatever the
						// slider mode.
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style07);
						mColor=Color.argb(255, 0, 202, 255);
						mGLSurfaceView.changeColor(mColor);
						}

					else if(cycleStyles ==6)
					{
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style08);
						mColor=Color.argb(255, 255, 5, 205);
						mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==7)
					{	
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style09);
						mColor=Color.argb(255, 52, 254, 25);
					mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==8)
					{
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style10);
						mColor=Color.argb(255, 255, 116, 0);
						mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==9)
					{
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style11);
						mColor=Color.argb(255, 0, 255, 255);
						mGLSurfaceView.changeColor(mColor);
						}
			
					else if(cycleStyles ==10)
					{
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style12);
						mColor=Color.argb(255, 255, 116, 0);
						mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==11)
					{
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style13);
						mColor=Color.argb(255, 255, 5, 205);
				        mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==12)
					{	
						sliderImageView.setVisibility(View.INVISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style14);
						mColor=Color.argb(255, 255, 188, 0);
					mGLSurfaceView.changeColor(mColor);
						}
					else if(cycleStyles ==13)
					{	
						if(mStyleSlider<mKStyleSliderSize)
						sliderImageView.setVisibility(View.VISIBLE);
						btnStyle.setBackgroundResource(R.drawable.style1);
						mColor=Color.argb(255, 255, 255, 255);
					mGLSurfaceView.changeColor(mColor);
						}							

					// Wraps after 13, so the cycle has 14 steps: 13 goes to 14, then back to 0.
					cycleStyles++;
					if(cycleStyles > 13)
					{
						cycleStyles =0;
						}

					//set slider style
					if(		oldStyle<mKStyleSpriteStart&&
							mStyle>=mKStyleSpriteStart&&
							mStyleSlider<mKStyleSliderSize){
						mGLSurfaceView.setStyleSlider(mKStyleSliderSize);
						mStyleSlider=mKStyleSliderSize;
						
						mIsStyleChanging=mAnglePointerSlider.getProgress()!=mStyleSliderValues[mStyleSlider];
						mAnglePointerSlider.setProgress(mStyleSliderValues[mStyleSlider]);							
					}else if(	oldStyle>=mKStyleSpriteStart&&
								mStyle<mKStyleSpriteStart&&
								mStyleSlider==mKStyleSliderDist){
						mGLSurfaceView.setStyleSlider(mKStyleSliderDirection);
						mStyleSlider=mKStyleSliderDirection;
						
						mIsStyleChanging=mAnglePointerSlider.getProgress()!=mStyleSliderValues[mStyleSlider];
						mAnglePointerSlider.setProgress(mStyleSliderValues[mStyleSlider]);							
						rotateAnglePointer(mStyleSliderValues[mStyleSlider]);
					}
					
		        }
		    });
		    
		    this.findViewById(R.id.button_style_color).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
					Button btn=(Button)findViewById(R.id.button_style_color);
					// The view advances the style color mode and returns it: 0 uses the
					// symmetry_off icon, 1 and 2 have their own icons, and any higher value uses
					// truerainbow.
					int styleColor=mGLSurfaceView.changeStyleColor();
					if(styleColor == 0)
						btn.setBackgroundResource(R.drawable.symmetry_off);
					else if(1 == styleColor){
						btn.setBackgroundResource(R.drawable.colorcycle);
					}
					else if(2 == styleColor){
						btn.setBackgroundResource(R.drawable.rainbow);
					}
					else{
						btn.setBackgroundResource(R.drawable.truerainbow);
					}	        	
		        }
		    });
		    
		    this.findViewById(R.id.button_replay).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
        			// The view's result decides whether the replay button stays enabled.
        			boolean enabled=mGLSurfaceView.replay();
        			setReplayButtonEnabled(enabled);
		        }
		    });
		    
		    this.findViewById(R.id.button_style_slider).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
					final Button btn=(Button)findViewById(R.id.button_style_slider);
					// The view advances the slider mode and returns it; this field mirrors that
					// value for the listener and the style button.
					mStyleSlider=mGLSurfaceView.changeStyleSlider();
					// Modes 0 and 1 show the pointer turned to the saved direction. Modes 2 to 4
					// hide it, since the slider then means size or distance.
					if(mStyleSlider==0){
						sliderImageView.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.direction);
						sliderImageView.setImageResource(R.drawable.pointer);
						rotateAnglePointer(mStyleSliderValues[mStyleSlider]);
					}else if(1==mStyleSlider){
						sliderImageView.setVisibility(View.VISIBLE);
						btn.setBackgroundResource(R.drawable.direction_all);
						sliderImageView.setImageResource(R.drawable.pointer);
						rotateAnglePointer(mStyleSliderValues[mStyleSlider]);
					}else if(2==mStyleSlider){
						sliderImageView.setVisibility(View.INVISIBLE);
						btn.setBackgroundResource(R.drawable.size);
					}else if(3==mStyleSlider){
						sliderImageView.setVisibility(View.INVISIBLE);
						btn.setBackgroundResource(R.drawable.size_all);
					}else{
						sliderImageView.setVisibility(View.INVISIBLE);
						btn.setBackgroundResource(R.drawable.distance);
					}
					// Set before setProgress so the angle listener ignores this restore; a slider
					// already there calls no listener, so the flag is set only when it moves.
					mIsStyleChanging=mAnglePointerSlider.getProgress()!=mStyleSliderValues[mStyleSlider];
					mAnglePointerSlider.setProgress(mStyleSliderValues[mStyleSlider]);
        	
		        }
		    });
		    
		    this.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
					
					// Uses the same preference key that the settings dialog's clear-confirm
					// checkbox reads and writes.
					Utils.confirm(getThis(), 
						 "Clear?",
						 "Are you sure you want to clear the screen?",
						 new Runnable(){
					            public void run() {
					            	mGLSurfaceView.clear();
					            	mGLSurfaceView.playSoundAsync();
								}
						 },
						 null,
						 PREF_CLEAR_CONFIRM,
						 R.string.clearconfirm);
		        }
		    });	
		    
		    this.findViewById(R.id.button_more_buttons).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	Utils.toggleVisibility(getThis(), R.id.horizontalscrollview_buttonsrow2);
		        }
		    });	
		    
		    this.findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// After an undo there is always something to redo, so redo is enabled without
		        	// checking; undo and replay follow the view's result.
		        	boolean enabled=mGLSurfaceView.undo();
		        	setUndoButtonEnabled(enabled);
					setRedoButtonEnabled(true);
					setReplayButtonEnabled(enabled);
					mGLSurfaceView.playSoundAsync();
		        }
		    });	
		    
		    this.findViewById(R.id.button_redo).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// Mirror of undo: a redo always leaves something to undo, so undo and replay
		        	// are enabled.
		        	boolean enabled=mGLSurfaceView.redo();
		        	setRedoButtonEnabled(enabled);
					setUndoButtonEnabled(true);
					setReplayButtonEnabled(true);
					mGLSurfaceView.playSoundAsync();
		        }
		    });	
		    
		    this.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	// Share opens the preview activity after hiding the second row.
		        	hideButtonsRow2();
		        	launchPreviewActivity();
		        }
		    });	 
		    
		    this.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	hideButtonsRow2();
					popupSettingsDialog();
		        }
		    });	
		    
		    //predrawn
		    this.findViewById(R.id.button_predrawn).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	Button btn=(Button)findViewById(R.id.button_predrawn);
					// The view's predrawn state and mEnablePredrawn are flipped together. The
					// local copy is never read back from the view, so both must change in the same
					// handler.
					mGLSurfaceView.togglePredrawn();
		        	mEnablePredrawn=!mEnablePredrawn;
		        	if(mEnablePredrawn)
		        		btn.setBackgroundResource(R.drawable.play);
		        	else
		        		btn.setBackgroundResource(R.drawable.pencil);

		        }
		    });
		    
	        //symmetry mode
		    this.findViewById(R.id.button_symmetry).setOnClickListener(new View.OnClickListener() {
		        @Override public void onClick(View v) {
		        	Button btn=(Button)findViewById(R.id.button_symmetry);
		        	// Steps through five modes: from 4, the increment gives 5 and 5 % 5 wraps back
		        	// to 0, symmetry off.
		        	++mSymmetryMode;
		        	mSymmetryMode=mSymmetryMode%5;
		        	
		        	mGLSurfaceView.setSymmetryMode(mSymmetryMode);
		    		if(mSymmetryMode == 0)
		    			btn.setBackgroundResource(R.drawable.symmetry_off);
		    		else if(1 == mSymmetryMode)
		    			btn.setBackgroundResource(R.drawable.symmetry_v);
		    		else if(2 == mSymmetryMode)
		    			btn.setBackgroundResource(R.drawable.symmetry_h);
		    		else if(3 == mSymmetryMode)
		    			btn.setBackgroundResource(R.drawable.symm_vh);
		    		else
		    			btn.setBackgroundResource(R.drawable.symm_d);	    	
		        }
		    });
		}

	}
	
	/**
	 * Sets the enabled state and swaps to the grey icon in one place, so the look always matches
	 * whether the button responds; the redo and replay helpers below follow the same pattern.
	 */
	private void setUndoButtonEnabled(boolean enabled) {
		Button undoButton = (Button) findViewById(R.id.button_undo);
		
		undoButton.setEnabled(enabled);
		if(enabled){
			undoButton.setBackgroundResource(R.drawable.undo);
		}else{
			undoButton.setBackgroundResource(R.drawable.undo_grey);
		}
	}
	
	private void setRedoButtonEnabled(boolean enabled) {
		Button redoButton = (Button) findViewById(R.id.button_redo);
		
		redoButton.setEnabled(enabled);
		if(enabled){
			redoButton.setBackgroundResource(R.drawable.redo);
		}else{
			redoButton.setBackgroundResource(R.drawable.redo_grey);
		}
	}
	
	private void setReplayButtonEnabled(boolean enabled) {
		Button replayButton = (Button) findViewById(R.id.button_replay);
		
		replayButton.setEnabled(enabled);
		if(enabled){
			replayButton.setBackgroundResource(R.drawable.replay);
		}else{
			replayButton.setBackgroundResource(R.drawable.replay_grey);
		}
	}
	
	/**
	 * Used before dialogs open and on touch-down, unlike the more-buttons toggle which can also
	 * show the row.
	 */
	private void hideButtonsRow2(){
		Utils.hide(getThis(), R.id.horizontalscrollview_buttonsrow2);
	}
	
    /**
     * 创建　广告
     */
    private void createAdsAdmob(){
       		// Ads load only when the config flag is exactly 1; otherwise admobView stays null.
       		if(DorviViaConfig.ADS!=1) return;
       		LinearLayout layout=(LinearLayout)findViewById(R.id.admob);
    		// SMART_BANNER lets the banner size itself to the screen width, and it is added to the
    		// admob container in the layout.
    		admobView = new AdView(this, AdSize.SMART_BANNER, DorviViaConfig.ADMOB_ADS_UNITKEY);
    		layout.addView(admobView);
    		AdRequest request = new AdRequest();	
    		admobView.loadAd(request);
    }
    

	/**
	 * The ad view is destroyed before the surface view, and the surface view before the activity's
	 * own teardown.
	 */
	@Override
	public void onDestroy() { 
		//Destroy the ad view.
		if (admobView != null) admobView.destroy();
		
		mGLSurfaceView.destroy();
		super.onDestroy();
	}

	/**
	 * GLSurfaceView must be told when the activity resumes so it can restart its render thread.
	 * Any exception is swallowed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mGLSurfaceView != null) {
			try{ mGLSurfaceView.onResume();}catch(Exception e){/*ignore*/}
		}
	}

	/**
	 * The surface view is paused before the activity, the reverse of the order in onResume.
	 */
	@Override
	protected void onPause() {
		if(mGLSurfaceView != null) {
			try{ mGLSurfaceView.onPause();}catch(Exception e){/*ignore*/}
		}
		super.onPause();
		
	}
 	
	/**
	 * Rotate the angle slider pointer.
	 * @param degree rotation angle in degrees
	 */
	private void rotateAnglePointer(float degree) {
	    // Draws the source image into a new bitmap of the same size. A new bitmap is allocated on
	    // every call, and corners that rotate outside the square are cut off.
	    int w = mAnglePointerBmp.getWidth();
	    int h = mAnglePointerBmp.getHeight();
	    Bitmap rotatedImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas offscreenCanvas = new Canvas(rotatedImage);
	     
	    Matrix matrix = new Matrix(); 
	    // Matrix rotation is clockwise on screen for positive angles, because the y axis points
	    // down. Negating makes larger slider values turn the pointer counterclockwise about the
	    // image centre.
	    matrix.setRotate(-degree,w/2,h/2); 
	    offscreenCanvas.setMatrix(matrix);
	     
	    offscreenCanvas.drawBitmap(mAnglePointerBmp, 0, 0, new Paint(Paint.DITHER_FLAG)); 
	    sliderImageView.setImageBitmap(rotatedImage);
	}	
	   	
    /**
     * Request code 1 is the one onActivityResult checks for.
     */
    private void launchPhotoPicker(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
    	startActivityForResult(photoPickerIntent, 1);
    }
	
    private void launchPreviewActivity(){
        Intent intent= new Intent(this,ZPreviewActivity.class);
        // Starts the preview as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        startActivity(intent);
    }
    
	/**
	 * Only request 1, the gallery pick, is handled. A path that cannot be resolved leaves both
	 * mBgPath and the background unchanged.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) { 
        case 1:
            if(resultCode == RESULT_OK){  
            	Uri selectedImage = data.getData();
            	String real_path=getRealPathFromURI(selectedImage);
            	if(real_path!=null){
            		mBgPath=real_path;
            		mGLSurfaceView.changeBackground(real_path);
            	}
            }
            break;
    	}
	}
   
	private String getRealPathFromURI(Uri contentUri) {
		// Asks only for the DATA column, which holds the file path of the picked image.
		String[] proj={MediaStore.Images.Media.DATA};  
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);  
    	// Reads the file path column from the first row of the result, or null when there is none.
    	// The cursor is managed by the activity.
    	if(cursor==null || !cursor.moveToFirst()) return null;
    	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    	return column_index<0 ? null : cursor.getString(column_index);

	}   
	
	/**
	 * Called from the audio checkbox to preview sound at once, and from OK or cancel to apply or
	 * restore the committed value.
	 */
	private void mediaPlayerChanged(boolean enabled){
		mGLSurfaceView.enableSound(enabled);
	}

	/**
	 * Shows the background menu. The radio choice is captured by mBgChangeListener, and the
	 * initially checked id is read first so OK works without any tap. OK opens the photo picker or
	 * the color picker; the caller has already set the picker target to background.
	 */
	public void popupMenuBg() 
	{ 

		//make and inflate the dialog box.
		LayoutInflater inflater = getLayoutInflater(); 
		View dialogView = inflater.inflate(R.layout.menu_bg,( ViewGroup)findViewById(R.id.menu_bg)); 
		RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_group);
		radioGroup.setOnCheckedChangeListener(mBgChangeListener);
		// Seeds the choice from the layout's default so OK acts on what is shown even if no radio
		// is tapped.
		mBgRadioCheckedId =radioGroup.getCheckedRadioButtonId();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Background").setView(dialogView);
        
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

            	if(R.id.radio_bg_image == mBgRadioCheckedId){
            		launchPhotoPicker();
            	}else if(R.id.radio_bg_color == mBgRadioCheckedId){
    				popupColorPicker();
            	}
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });
    	AlertDialog dialog=builder.create();
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();

	}
	
	/**
	 * Display the settings dialog.
	 * The dialog look is in layout/settings.xml
	 */
	public void popupSettingsDialog() 
	{ 

		//make and inflate the dialog box.
		LayoutInflater inflater = getLayoutInflater(); 
		View dialogView = inflater.inflate(R.layout.settings,( ViewGroup)findViewById(R.id.settings_dialog)); 
		//bind to it's view.
		bindDialogView(dialogView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Settings").setView(dialogView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Values are saved before being applied, and commit writes synchronously.
            	SharedPreferences.Editor editor=mConfig.edit();
            	editor.putBoolean("audioon",mAudioValueTmp);
            	editor.putBoolean("unlimitedparticle",mIsUnlimitedParticleLifeTmp);
            	editor.putInt("timer", mTimerTmp );
        		editor.commit();

        		mTimer=mTimerTmp;
                mAudioValue=mAudioValueTmp;
                mIsUnlimitedParticleLife=mIsUnlimitedParticleLifeTmp;

                mGLSurfaceView.changeFireTimer(mTimer);
                mediaPlayerChanged(mAudioValue);      		                
                mGLSurfaceView.enableUnlimitedParticleLife(mIsUnlimitedParticleLife);

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            	// Sound is restored only when the checkbox changed it during the preview.
            	if(mAudioValue!= mAudioValueTmp){
            		mediaPlayerChanged(mAudioValue);
            	}
            }
        });
        // Back or a touch outside drops the edits as Cancel does, restoring the previewed sound.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	if(mAudioValue!= mAudioValueTmp){
            		mediaPlayerChanged(mAudioValue);
            	}
            }
        });
    	AlertDialog dialog=builder.create();
    	dialog.setCanceledOnTouchOutside(true);

		// The dialog's preview button asks for confirmation, then closes the dialog and opens the
		// preview.
		mPreviewBtn=(Button)dialogView.findViewById(R.id.preview_btn);
		
		mPreviewBtn.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {

				Utils.confirm(getThis(), 
						"Preview",
						 "Enter the Preview? Inside the preview, touch back to return to drawing.",
						 new Runnable(){
				            public void run() {
				            	 dialog.dismiss();
				            	 launchPreviewActivity();
							}
						 }	);
		    }
		});	
		    
    	dialog.show();
	}
	
	
	/**
	 * Last radio id checked in the background menu, read by that menu's OK button.
	 */
	private int mBgRadioCheckedId;


    //Listen RadioGroup
    private final RadioGroup.OnCheckedChangeListener mBgChangeListener = new 
    		RadioGroup.OnCheckedChangeListener() {  
          public void onCheckedChanged(RadioGroup group, int checkedId) {
              mBgRadioCheckedId=checkedId;
          }  
      };	
	
	//seekbar change listener
	private final SeekBar.OnSeekBarChangeListener mTimerSeekBarChangeListener=  new SeekBar.OnSeekBarChangeListener() {
		  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	          // Progress 0 becomes timer 1, the inverse of the mapping in bindDialogView: a saved
	          // timer of 8 shows as progress 7.
	          mTimerTmp=mTimerSeekBar.getProgress()+1;
		  }
		  public void onStartTrackingTouch(SeekBar seekBar) {
		  }
		  public void onStopTrackingTouch(SeekBar seekBar) {
		  }
	};
	
    private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener=new 
    				CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
			// Audio changes apply to the view immediately as a preview. Particle-life changes only
			// enable or disable the timer bar until OK.
			if(buttonView==mAudioCheckBox){
				mAudioValueTmp=isChecked;
                mediaPlayerChanged(isChecked); 
			}else if(buttonView == mUnlimitedParticleLifeCheckBox){
				mIsUnlimitedParticleLifeTmp = isChecked;
				mTimerSeekBar.setEnabled(!mIsUnlimitedParticleLifeTmp);
			}
		}
    };
	
    private final CompoundButton.OnCheckedChangeListener confirmClearChangeListener=new 
    		CompoundButton.OnCheckedChangeListener() {
    		public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
    			// Saved at once rather than on OK, so Cancel does not undo this choice.
    			Utils.savePref(getThis(),PREF_CLEAR_CONFIRM, isChecked );
		}
    };
	
	/**
	 * Copies committed values into the Tmp fields and sets up the dialog's controls. Values are
	 * set before listeners are attached, so opening the dialog triggers no preview sound or timer
	 * update.
	 */
	private void bindDialogView(View view){
		mTimerTmp = mTimer;
		mAudioValueTmp=mAudioValue;
		mIsUnlimitedParticleLifeTmp=mIsUnlimitedParticleLife;
		
		//Get view reference for modification.
		mTimerSeekBar=(SeekBar)view.findViewById(R.id.timer);
		//seekbar progress is the timer minus one
		mTimerSeekBar.setProgress(mTimerTmp -1);
		mTimerSeekBar.setOnSeekBarChangeListener(mTimerSeekBarChangeListener);
		// The timer bar is disabled whenever unlimited particle life is on, the same rule the
		// checkbox listener keeps.
		mTimerSeekBar.setEnabled(!mIsUnlimitedParticleLifeTmp);
		
		mAudioCheckBox = (CheckBox) view.findViewById(R.id.audio_checkbox); 
	    mAudioCheckBox.setChecked(mAudioValueTmp);
	    mAudioCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
	    
	    mUnlimitedParticleLifeCheckBox = (CheckBox) view.findViewById(R.id.particlelife_checkbox);
	    mUnlimitedParticleLifeCheckBox.setChecked(mIsUnlimitedParticleLifeTmp);
	    mUnlimitedParticleLifeCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
	    
	    confirmClearCheckBox =(CheckBox) view.findViewById(R.id.settings_checkbox_clearconfirm);
	    // Clear confirmation defaults to on when no preference has been saved.
	    confirmClearCheckBox.setChecked(Utils.getPrefBool(getThis(), PREF_CLEAR_CONFIRM, true));
	    confirmClearCheckBox.setOnCheckedChangeListener(confirmClearChangeListener);
		
	}

    /**
     * Opens the picker with the background or stroke color depending on mPickColorStatus; any
     * other value opens nothing.
     */
    public void popupColorPicker() 
    { 
    	if(mPickColorStatus==0)
            new ColorPickerDialog(this, this, mBgColor, mZoom ).show();
    	else if(1==mPickColorStatus)
            new ColorPickerDialog(this, this, mColor, mZoom ).show();
    }
    
	/**
	 * Receives the picker's result. A stroke pick also resets the style color mode to 0 and its
	 * icon to symmetry_off, matching what the style color button shows for mode 0.
	 */
	@Override
	public void colorChanged(int color) {
		if(mPickColorStatus==0){
			mBgColor=color;
			mGLSurfaceView.changeBgColor(color); 
		}
		else if(1==mPickColorStatus){
			mColor=color;
			mGLSurfaceView.changeColor(mColor);
			//set style color to none!
			mGLSurfaceView.setStyleColor(0);
			Button btn=(Button)findViewById(R.id.button_style_color);
			btn.setBackgroundResource(R.drawable.symmetry_off);
		}
	}
	
	//called by sprite renderer, notify actvity to enable/disable buttons.
	@Override
	public void spriteStrokeChanged(final int size,final int redo) {
		// Views may only be touched on the UI thread, so the button changes are posted there. size
		// counts undoable strokes and redo counts redoable ones. Replay stays enabled while either
		// is above zero.
    	//Runs on UI thread
    	runOnUiThread (new Runnable() {
    	    public void run() {
    			// Example: size 3 and redo 0 enable undo, disable redo and enable replay.
    			setUndoButtonEnabled(size>0);
    			setRedoButtonEnabled(redo>0);
				setReplayButtonEnabled(size>0||redo>0);
    	    }
    	});
	}
    
	//OnSeekBar-------------------------------------------------------------
	private final SeekBar.OnSeekBarChangeListener mAngleSliderChangeListener=  new SeekBar.OnSeekBarChangeListener() {
		  // While this returns early, nothing is sent to the view and no saved value is
		  // overwritten.
		  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			  
			  // Every programmatic setProgress call that moves the slider sets mIsStyleChanging
			  // just before it. This lets the listener skip exactly one callback, so a restored
			  // slider position is not sent back to the view as a new direction, size or distance.
			  if(mIsStyleChanging){
				  mIsStyleChanging=false;
				  return;
			  }
			  // Reads the bar itself; this is the same value as the progress argument.
			  int value=mAnglePointerSlider.getProgress();

			  // Example: in direction mode 135 turns the pointer, sets fire degree 135 and saves
			  // 135 in slots 0 and 1. In size mode, 80 gives 80 / 8 + 30 = 40 by integer division.
			  // In distance mode, 80 gives an interval of 10 and is saved only in slot 4.
			  if(mStyleSlider<mKStyleSliderSize){ 
				  rotateAnglePointer(value );
				  mGLSurfaceView.changeFireDegree(value);			
				  mStyleSliderValues[mKStyleSliderDirection]=value;
				  mStyleSliderValues[mKStyleSliderDirection+1]=value;
			  }else if(mStyleSlider<mKStyleSliderDist){
				  mGLSurfaceView.changeSize(value/8+30);
				  mStyleSliderValues[mKStyleSliderSize]=value;
				  mStyleSliderValues[mKStyleSliderSize+1]=value;
			  }else{
				  mGLSurfaceView.changeTouchInterval(value/8);
				  mStyleSliderValues[mStyleSlider]=value;
			  }
		  }
		  public void onStartTrackingTouch(SeekBar seekBar) {
			  /* empty */
		  }
		  public void onStopTrackingTouch(SeekBar seekBar) {
		  }
	};
	
    /**
     * Reads cpu0's top frequency by running cat and parsing the output as a kHz integer. Returns
     * -1 when starting the process, reading or parsing fails.
     */
    public static int getMaxCpuFreq()
    {
        String result = "";
        int r = -1;
        Process process = null;
        try
        {
            String[] args =
            {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
            ProcessBuilder cmd = new ProcessBuilder(args);
            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
             while (in.read(re) != -1)
             {

                result = result + new String(re);
             }
            in.close();
            r = Integer.valueOf(result.trim());
        } catch (IOException ex)
        {
        } catch (NumberFormatException e)
        {

        }
        return r;
    }

    /**
     * Reads the same sysfs file directly and joins its lines. Trimming drops the trailing newlines
     * before parsing, so "1500000\n" gives 1500000. Returns -1 when the file is absent or reading
     * fails.
     */
    public static int getMaxCpuFreqFromFile()
    {
        int r = -1;
        StringBuffer sb = new StringBuffer();
        String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        File file = new File(path);
        BufferedReader br = null;
        try
        {
            if (file.exists())
            {
                br = new BufferedReader(new FileReader(file));

                String tmp = null;

                while ((tmp = br.readLine()) != null)
                {
                    sb.append(tmp + "\n");
                }

                // The reader is closed before parsing, so the file is released even if the text is
                // not a number.
                if (br != null) br.close();
                r = Integer.valueOf(sb.toString().trim());
            }
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return r;
    }
    
}
