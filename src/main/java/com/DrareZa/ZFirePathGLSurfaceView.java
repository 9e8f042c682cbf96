/*
 * Turns touches into drawing calls on a ZFirePathRenderer, plays a short sound on each touch down,
 * and passes UI settings on to that renderer. Touch events arrive on the UI thread. Accepted moves
 * are scaled to 0..1 with y flipped, mirrored according to the symmetry mode, and queued onto the
 * GL thread with queueEvent. Eight TouchData slots hold the last accepted point for each pointer
 * id, so moves shorter than a style-dependent distance are dropped. setRenderer must run before
 * touches or most setters, since they use mRenderer without checking it. Sound uses one
 * MediaPlayer that is reset on each touch down and starts once prepared.
 */
package com.DrareZa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.DorviVia.GlowDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("Instantiatable")
public class ZFirePathGLSurfaceView extends GLSurfaceView 
   implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{    private final static String TAG= "ZFirePath";
     /**
      * Stays null until setRenderer is called.
      */
     private ZFirePathRenderer mRenderer;
	 private MediaPlayer mPlayer;
     private Context mContext;
    
     public ZFirePathGLSurfaceView(Context context)
     {
    	 super(context);
    	 
         mContext= context;
    	 // Registering the listeners means that each prepareAsync call ends in playback through
    	 // onPrepared.
    	 mPlayer= new MediaPlayer();
    	 mPlayer.setOnPreparedListener(this);
    	 mPlayer.setOnCompletionListener(this);
    	 init();
     }

     public ZFirePathGLSurfaceView(Context context, AttributeSet attrs) 
     {
    	 super(context, attrs);
    	 
         mContext= context;
    	 mPlayer= new MediaPlayer();
    	 mPlayer.setOnPreparedListener(this);
    	 mPlayer.setOnCompletionListener(this);
    	 init();
     }

     @Override
     public void onPrepared(MediaPlayer player)
     {
    	 // Only playback start in this class; it runs after the async prepare begun in
    	 // playSoundAsync completes.
    	 player.start();
     }
     
     @Override
     public void onCompletion(MediaPlayer player)
     {
     }
	 
     private void init() 
     {
    	// Caches the view size on every layout pass. The size stays 0 before the first layout, and
    	// until then onTouchEvent hands events to the superclass.
    	ViewTreeObserver vtObserver= this.getViewTreeObserver();
    	vtObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    	{
            @Override
            public void onGlobalLayout()
            {
            	mScreenW= ZFirePathGLSurfaceView.this.getWidth();
            	mScreenH= ZFirePathGLSurfaceView.this.getHeight();
            }
        });
            	
    	// Slots must exist before any touch, because the touch methods read mId without a null
    	// check.
    	for (int t= 0; t<mLastTouches.length; ++t) {
    		mLastTouches[t]= new TouchData();
    	}
    }    	
     
    /**
     * Starts false, so no sound plays until enableSound(true) is called.
     */
    private boolean  mSoundEnabled;
    // sound sequence per style, played one after another on each touch down
    private final static int mSounds[][]= {
    	{R.raw.stroke,  R.raw.stroke1, R.raw.stroke,  R.raw.stroke1, R.raw.stroke,  R.raw.stroke1,R.raw.stroke},
    	{R.raw.a1,R.raw.a2,R.raw.a3,R.raw.a4,R.raw.a5,R.raw.a6,R.raw.a7},
    	{R.raw.a1,R.raw.a3,R.raw.a2,R.raw.a1,R.raw.a4,R.raw.a5,R.raw.end},
    	{R.raw.a1,R.raw.a1,R.raw.a3,R.raw.a7,R.raw.a1,R.raw.a2,R.raw.a3},
    	{R.raw.a1,R.raw.a5,R.raw.a7,R.raw.a6,R.raw.a1,R.raw.a2,R.raw.a6},
    	{R.raw.a1,R.raw.a1,R.raw.a2,R.raw.a3,R.raw.a4,R.raw.a1,R.raw.a2},
    	{R.raw.a1,R.raw.a2,R.raw.a1,R.raw.a4,R.raw.a5,R.raw.a6,R.raw.end}, 
    	{R.raw.end,R.raw.a1,R.raw.a6,R.raw.a7,R.raw.a1,R.raw.a1,R.raw.a7},
    };

    // styles from mKStyleSpriteStart on use a size-dependent touch interval
    private final int mKStyleSpriteStart= 6;  
    /**
     * Style 10 grows its interval by a third of the sprite size instead of half.
     */
    private final int mKStyleSpriteDot= 10;  
    // number of styles; the last style is mKStyleMax-1
    private final int mKStyleMax= 14;  
    
    /**
     * Ranges over 0..mKStyleMax-1 through changeStyle; the sound row is mStyle % 8, so styles
     * 8..13 reuse rows 0..5.
     */
    private int  mStyle;
    /**
     * Column into mSounds; playSoundAsync advances it and wraps it after 7 entries.
     */
    private int  mSoundIdx= 0;
    /**
     * 1 to 4 add mirrored points in onTouchEvent; any other value draws only the touched point.
     */
    private int  mSymmetryMode= 0;
    private float  mScreenW, mScreenH;
    /**
     * In pixels; changeTouchInterval rescales it against a 480-pixel-wide reference.
     */
    private float mTouchInterval= 26.0f; // minimum move distance from the last accepted touch point
    
    class TouchData {
    		public TouchData() {
    			  // An mId of -1 marks a free slot.
    			  mId= -1;
    			  mLastX= mLastY= 0.0f;
    		}
    		
    		public int   mId;
    		public float mLastX, mLastY;
    		
    		public void update(int id, float x, float y) {
    			mId= id;
    			mLastX= x;
    			mLastY= y;
    		}
    		
    		public void reset() {
                 mId= -1;
    			 mLastY= 0.0f; mLastX= 0.0f;
    		}
    }
    /**
     * Eight slots; a pointer whose id finds no slot gets no history and is never accepted as a
     * move.
     */
    private TouchData[]  mLastTouches= new TouchData[8];
    
    private void updateTouchData(MotionEvent event) {
    	// Writes each pointer into the first slot that is free or already holds its id, whichever
    	// comes first.
    	for (int i= 0; i<event.getPointerCount(); ++i) {
			for (int t= 0; t<mLastTouches.length; ++t) {
				 if (-1 == mLastTouches[t].mId  ||  event.getPointerId(i)== mLastTouches[t].mId) {
					mLastTouches[t].update(event.getPointerId(i), event.getX(i), event.getY(i));
					break;
				 }
			}
    	}
    }
    
    private void resetAllTouchData() {
    	for (int t= 0; t<mLastTouches.length; ++t) {
			// Runs on ACTION_UP so the next gesture starts with empty slots.
			mLastTouches[t].reset();
    	}
    }
    
    private boolean  isValidTouchMove(MotionEvent event, int i) {
   		// Returns true for a pointer's first move, recording it. After that it returns true only
   		// when x or y has moved past the interval from the last accepted point.
   		final float x= event.getX(i), y= event.getY(i);
   		final int id= event.getPointerId(i);
        float  lastX= -1.0f, lastY= -1.0f;
        
    	int t= 0;
		for (; t<mLastTouches.length; ++t) {
			if (id== mLastTouches[t].mId) {
    			// current pointer already has some history
                lastX= mLastTouches[t].mLastX;
                lastY= mLastTouches[t].mLastY;
    			break;
    		}
    		else if (-1== mLastTouches[t].mId) {
    			// new pointer: record it in the first free slot
    			mLastTouches[t].update(id,x,y);
    			return true;
    		}
    	}

    	// Example: style 7 with getSize()*mScreenW = 40 and mTouchInterval 26 gives 26 + 20 = 46
    	// px, and style 10 gives about 39.3 px. Styles below 6 use 6 px whatever mTouchInterval
    	// is.
    	float  touchInterval= 6.0f; // default interval, enlarged for sprite styles
    	if (mStyle>= mKStyleSpriteStart) {
    		float spriteSize= mRenderer.getSize()*mScreenW;
    		touchInterval= (mStyle== mKStyleSpriteDot)? mTouchInterval+spriteSize/3.0f : mTouchInterval+spriteSize/2.0f;
    	}
    	// Each axis is tested on its own: with an interval of 6, a move of 5 px in x and 5 px in y
    	// is rejected.
    	boolean ret= lastX!= -1.0f  &&  mRenderer!= null  &&  (Math.abs(x-lastX)>touchInterval || Math.abs(y-lastY)>touchInterval);
    	if (ret) {
    		// Only accepted points move the reference, so slow drags build up distance until they
    		// cross the interval.
    		mLastTouches[t].mLastX= x; mLastTouches[t].mLastY= y;
    	}
    	
        return ret;
    }
    
    public void playSoundAsync() {
    	if (mSoundEnabled) {
	    	// The row is the style modulo the row count; the raw resource id is appended to the
	    	// package's android.resource URI.
	    	Uri uri= Uri.parse("android.resource://com.DorviVia.GlowDraw/"+  mSounds[mStyle% mSounds.length][mSoundIdx]);
	    	try {
				// reset returns the player to idle so a new source can be set, which cuts off any
				// sound still playing.
				mPlayer.reset();
				mPlayer.setDataSource(mContext, uri);
				mPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				Log.e("sound", "error for "+ uri, e);
			} catch (SecurityException e) {
				Log.e("sound", "error for "+ uri, e);
			} catch (IllegalStateException e) {
				Log.e("sound", "error for "+ uri, e);
			} catch (IOException e) {
				Log.e("sound", "error for "+ uri, e);
			}
	    	
	    	// N comes from row 0, and every row has 7 entries; for example, index 6 becomes 7 and
	    	// wraps to 0.
	    	final int N= mSounds[0].length;
            ++mSoundIdx;
	    	mSoundIdx= mSoundIdx< N? mSoundIdx : 0;  // cycle infinitely around the sound
    	}
    }
     
    /**
     * Optional hook run on the UI thread at the start of each ACTION_DOWN.
     */
    Runnable  onTouchDown;
    @Override  
    public boolean onTouchEvent(final MotionEvent event) {
    	boolean  dispatch= true;
        if (null!= event  &&  mScreenW>0  &&  mScreenH>0) {
            // The full action value is compared, so secondary-pointer down and up events match no
            // branch and are consumed without effect.
            if (event.getAction()== MotionEvent.ACTION_DOWN) {
            	if (onTouchDown!= null) {
            		onTouchDown.run();
            	}
            	// record the pressed pointers
                updateTouchData(event);
            	playSoundAsync();
                // Queued before any move runnables of the same stroke, so the renderer sees the
                // touch down first.
                this.queueEvent(new Runnable(){
                   @Override
                   public void run() {
                    	mRenderer.updateTouchDown();
                    }});
            } else if (MotionEvent.ACTION_MOVE==event.getAction()) {

            	for (int i= 0; i< event.getPointerCount(); ++i) {
	                final float x= event.getX(i);
	                final float y= event.getY(i);
	                
	                if (this.isValidTouchMove(event, i)) {
		                this.queueEvent(new Runnable(){
		                    @Override
		                    public void run() {
		                        // Example: x = 240 on width 480 gives 0.5, and y = 200 on height
		                        // 800 gives 1 - 0.25 = 0.75.
		                        final float xx= x/mScreenW,  yy= (1.0f-y/mScreenH); // flip shader/mesh origin
		                    	mRenderer.updateTouchPoint(xx, yy);   
		                    	
		                    	// Example for (0.2, 0.7): mode 1 adds (0.8, 0.7), mode 2 adds
		                    	// (0.2, 0.3), mode 4 adds (0.8, 0.3), and mode 3 adds all three.
		                    	if (1== mSymmetryMode) { // mirrored symmetry
		                       		 mRenderer.updateTouchPoint(1.0f-xx, yy);
		                    	}
		                    	else if (2== mSymmetryMode) { // flipped symmetry
		                       		 mRenderer.updateTouchPoint(xx, 1.0f-yy);
		                    	}
		                    	else if (3== mSymmetryMode) { // 4-way symmetry
		                       		 mRenderer.updateTouchPoint(1.0f-xx, yy);
		                       		 mRenderer.updateTouchPoint(xx, 1.0f-yy);
		                       		 mRenderer.updateTouchPoint(1.0f-xx, 1.0f-yy);
		                    	}
		                    	else if (4== mSymmetryMode) { // point symmetry
		                       		 mRenderer.updateTouchPoint(1.0f-xx, 1.0f-yy);
		                    	}
		                    }});
		                
                     }
            	}
            } else if (MotionEvent.ACTION_UP==event.getAction()) {
            	resetAllTouchData();
            }
        } else {
        	dispatch= super.onTouchEvent(event);
        }
        // True for every event handled above, so the view keeps receiving the rest of the gesture.
        return dispatch;
    }

    public void changeBackground(final String path)
    {
    	// run on the GL thread
    	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeBackground(path);
           }});
     }
    
    public int  changeStyle()
    {
    	// Cycles through the styles, 13 back to 0.
    	mStyle= (mStyle+1)% mKStyleMax;
    	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
    			// Reads mStyle when it runs on the GL thread, so two quick calls can both apply
    			// the later style.
    			mRenderer.changeStyle(mStyle);
           }});
    	
        return mStyle;
     }

    public int  changeStyleColor()
    {
    	// This method and the three setters after it call the renderer directly on the caller's
    	// thread, unlike the queued setters.
    	return mRenderer.changeStyleColor();
     }
    
    public void setStyleColor(int styleColor)
    {
    	mRenderer.setStyleColor(styleColor);
     }
    
    public int  changeStyleSlider()
    {
    	return mRenderer.changeStyleSlider();
     }

    public void setStyleSlider(int styleSlider)
    {
    	mRenderer.setStyleSlider(styleSlider);
     }
    
    public void clear() {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
    	       	mRenderer.clearAll();
           }});
    }

    public boolean undo() {
       	// Called directly so that the renderer's result comes back synchronously.
       	return mRenderer.undo();
    }

    public boolean redo() {
       	return mRenderer.redo();
    }
   
    public boolean replay() {
       	return mRenderer.replay();
    }

    public void changeColor(final int color)
    {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeColor(color);
           }});
     }

    public void changeBgColor(final int color)
    {
    	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeBgColor(color, true);
           }});
     }

    public void changeFireTimer(final int life)
    {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeFireTimer(life);
           }});
     }
    
    public void enableSound(boolean enabled)
    {
    	// Disabling releases the player. Enabling creates one if needed and registers the
    	// listeners again.
    	if (mPlayer!= null  &&  !enabled) {
    		mPlayer.release();
    		mPlayer= null;
    	}
       	if (enabled) {
       		if (mPlayer== null) {
            	mPlayer= new MediaPlayer();
       		}
        	mPlayer.setOnPreparedListener(this);
        	mPlayer.setOnCompletionListener(this);
        }
       	mSoundEnabled= enabled;
    }
    
    public void enableUnlimitedParticleLife(boolean enabled)
    {
    	mRenderer.enableUnlimitedParticleLife(enabled);
    }
    
    public void changeFireDegree(final float degree)
    {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeFireDegree(degree);
           }});
     }

    public void changeSize(final float size)
    {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.changeSize(size);
           }});
     }

    public void changeTouchInterval(final float touchInterval)
    {
       	// Example: width 1080 and touchInterval 26 give 58.5 px; before layout, mScreenW is 0, so
       	// the result is 0.
       	mTouchInterval= mScreenW* touchInterval/480.0f;
    }
    
    public void togglePredrawn()
    {
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
                mRenderer.togglePredrawn();
           }});
    }
    
    public void setSymmetryMode(int mode)
    {
    	// Read on the GL thread by move runnables queued later.
    	mSymmetryMode= mode;
    }

    public void saveSnapshot()
    {
       	// Pixels are read on the GL thread, where the GL context is current.
       	this.queueEvent(new Runnable(){
    		@Override
    		public void run() {
    	        Date currentTime = new Date();
    	        // Times are kept to the second, so two snapshots taken in the same second get the
    	        // same file name.
    	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    	        snapshotToSDCard(mRenderer.ReadScreen(), "dorvivia"+ dateFormat.format(currentTime)+".jpg", 100);
           }});
    }	
    
    private String getSDCardPath() {
    	String SDCardPath= null;
    	// Returns null when external storage is not mounted.
    	boolean IsSDcardExist= Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (IsSDcardExist)
        {
        	SDCardPath= Environment.getExternalStorageDirectory().toString();
      	}
		return SDCardPath;
    }

    private void snapshotToSDCard(Bitmap rawBitmap, String fileName, int quality) {
    	final  String saveFilePath= getSDCardPath()+ File.separator+ fileName;
        File saveFile= new File(saveFilePath);
        try {
        	// createNewFile returns false if the file already exists; the stream then overwrites
        	// it.
        	saveFile.createNewFile();
	        FileOutputStream fileOutputStream= new FileOutputStream(saveFile);
	    	if (fileOutputStream!= null)
	    	{
	    		try {
					rawBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
				} finally {
					if (fileOutputStream!= null) {
						try {
							fileOutputStream.close();
						} catch (Exception e) {
						}
					}
				}
	    	}
        } catch (IOException e) {
			// Logs an IOException from creating or opening the file.
			Log.e("gl", "snapshotToSDCard: error saving to "+ saveFile, e);
		}
        
    }


    public void setRenderer(ZFirePathRenderer renderer)
    {
    	// Stored before super.setRenderer starts the GL thread, so queued runnables find it set;
    	// GLSurfaceView allows setRenderer only once.
    	mRenderer= renderer;
        super.setRenderer(renderer);
    }
    
    public void destroy()
    {
    	// After this, playSoundAsync does nothing until enableSound(true) creates a new player.
    	if (mPlayer!= null) {
    		mPlayer.release();
    		mPlayer= null;
    	}
    	mSoundEnabled= false;
    }
}
