/*
 * Home screen that lays out a horizontal strip of icons linking to store pages and resizes them as
 * the strip scrolls, so the icons nearest the middle are largest and the rest shrink by a fixed
 * ratio per step. onCreate derives the center icon size and the number of blank padding icons from
 * the screen width, initButton builds the strip as padding, link icons, padding, and every scroll
 * callback recomputes all sizes from the new offset. A settings button opens the drawing activity,
 * and each key press first goes through an app-rating prompt.
 */
package com.DrareZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.DorviVia.GlowDraw.R;

import java.util.Vector;

public class HomeActivity extends Activity implements ZObservableHorizontalScrollView.ScrollViewListener {

	public static final int THREAD_SAVE_PICTURE			= 0;
	public static final int THREAD_FINISH_SAVE_PICTURE  = 1;
	public static final int THREAD_FAIL_SAVE_PICTURE    = 2;
	
	ProgressDialog m_dlgWait = null;
	
	Activity getThis()
	{
		return this;
	}
	
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
		}
	};
    
    public static final int REQ_CODE_TEMP          = 10;
    protected boolean faceDetection = true;
    protected boolean circleCrop = false;
    protected int outputX = 400;
    protected int outputY = 600;
    protected int aspectX = 1;
    protected int aspectY = 1;
    protected boolean return_data = false;
    protected boolean scale = true;
    int reqCode = -999;
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		Log.i("home", "onCreate");
		
		WindowManager wm = getWindowManager();  
		DisplayMetrics metrics = new DisplayMetrics();  
		wm.getDefaultDisplay().getMetrics(metrics); 
		
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mScrollWidth = mScreenWidth;
		
		// Center size is the screen width over at most five slots; with six links 1080 px gives
		// 1080 / 5 = 216. The table needs at least two entries or the divisor is zero.
		mCenterIconSize = mScrollWidth / Math.min(5, m_arrHyperLinks.length-1);
		
		// Padding icons let the end links reach the middle. With an even count two icons share the
		// center, otherwise half an icon sits each side; e.g. 1080 px, size 216, ratio 0.7 and six
		// links give (540 - 216 - 151.2) / 105.84 = 1.63, truncated to 1, plus 1 = 2 per side.
		if( m_arrHyperLinks.length % 2 == 0 )	{
			mDummyCountOnOneSide = (int)((mScrollWidth/2 - mCenterIconSize - mCenterIconSize*mIconRatio)/(mCenterIconSize*mIconRatio*mIconRatio)) + 1;
		}else {
			mDummyCountOnOneSide = (int)((mScrollWidth/2 - mCenterIconSize/2 - mCenterIconSize*mIconRatio)/(mCenterIconSize*mIconRatio*mIconRatio)) + 1;
		}
		
		initButton();
		
		final ZObservableHorizontalScrollView scrollView = (ZObservableHorizontalScrollView)findViewById(R.id.scroll_view);
		scrollView.setScrollViewListener(this);
		
		// Posted so it runs after the first layout; it scrolls past the left padding, e.g. 2 * 216
		// * 0.49 = 211 px. A scroll to 0 leaves the position unchanged, so sizes are then applied
		// directly instead of through onScrollChanged.
		scrollView.post(new Runnable() {
	        @Override
	        public void run() {
	        	int x = (int)(mDummyCountOnOneSide*mCenterIconSize*mIconRatio*mIconRatio);
	        	if( x == 0)
	        	{
	        		adjustIconSize(x);
	        	}
	        	scrollView.scrollTo(x, 0);
	        }
	    });
	}

	private void initButton() 
	{
		VcheckandNotify.checkandShowVersionNotification(getThis(), 100);
		Toast.makeText(getApplicationContext(), "Visit studio.example for Help and Contest Info!", Toast.LENGTH_LONG).show();
		
	   	btnSquare = (Button)findViewById(R.id.btn_square);
	   	btnSquare.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View v) 
	   		{
	   			Intent intent = new Intent(HomeActivity.this, ZFirePathActivity.class);
	   			intent.putExtra("OpenSettings", true);
	   			HomeActivity.this.startActivity(intent);
	   		}
	   	});
	   	
	   	LinearLayout parentLayout = (LinearLayout)findViewById(R.id.layoutHyperLinks);
	   	parentLayout.removeAllViews();
		
	   	addDummyIcons(parentLayout, mDummyCountOnOneSide);
	   	for( int i=0; i<m_arrHyperLinks.length; i++ )
	   	{
	   		View childView = getLayoutInflater().inflate(R.layout.col_hyperlink, null);
	   		parentLayout.addView(childView);
		   	
	   		ClickEffectImageView imgIcon = (ClickEffectImageView)childView.findViewById(R.id.imv_hyperlink);
	   		// mIconViews keeps the same order as the layout children, which adjustIconSize relies
	   		// on to index sizes.
	   		mIconViews.add( imgIcon );
	   		
	   		int nResId = (Integer) m_arrHyperLinks[i][FIELD_ICON];
	   		imgIcon.setImageResource(nResId);
	   		imgIcon.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
	 
	   		// The tag is the index into m_arrHyperLinks, not into mIconViews, which is offset by
	   		// the left padding.
	   		imgIcon.setTag(i);
	   		imgIcon.setOnClickListener(new View.OnClickListener() 
	   		{
	   			public void onClick(View v) 
	   			{
	   				int nIdx = (Integer)v.getTag();
	   				String strLink = (String)m_arrHyperLinks[nIdx][FIELD_LINK];
	   				int nType = (Integer) m_arrHyperLinks[nIdx][FIELD_TYPE];
	   				
	   				// Web links open directly; store entries go through gotoMarket, whose own
	   				// fallback already handles a missing store app.
	   				if( nType == _HTTP_)
	   				{
	   					HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strLink)));
	   				}
	   				else if(nType == _MARKET_)
	   				{
	   					try{
	   						gotoMarket(strLink);
	   					}
	   					catch (android.content.ActivityNotFoundException ano) {
	   						HomeActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
	   		    					Uri.parse("http://play.google.com/store/apps/details?id=" + strLink)));
	   					}	
	   				}
	   			}
	   		});
	   	}
	   	addDummyIcons(parentLayout, mDummyCountOnOneSide);
	}

	private Button btnSquare;

    public void onResume(){
            super.onResume();
    } 
    
    public void onPause(){
            super.onPause();
    }
    
	static final String  m_rateLink 			= "com.instagram.android";

	/**
	 * Opens the store app page for a package id, falling back to the web store page when no app
	 * handles the market scheme.
	 */
	private void gotoMarket(String strLink) 
	{
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strLink)));
		}
		catch (android.content.ActivityNotFoundException ano) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + strLink)));
		}
	}
	
	/**
	 * Padding icons get no image or listener; with no drawable ClickEffectImageView ignores their
	 * touches.
	 */
	private void addDummyIcons(LinearLayout parentLayout, int count) 
	{
		for( int i=0; i<count; i++ )
		{
			View childView = getLayoutInflater().inflate(R.layout.col_hyperlink, null);
			parentLayout.addView(childView);
			ClickEffectImageView imgIcon = (ClickEffectImageView)childView.findViewById(R.id.imv_hyperlink);
			mIconViews.add( imgIcon );
			
			imgIcon.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
		}
	}
	
	private void adjustIconSize(int x) 
	{
		// center_idx is the view index at the middle of the screen for scroll x. With the numbers
		// above and x = 211: (540 + 211 - 216 - 151.2) / 105.84 = 3.63, truncated to 3, plus 2 =
		// 5, so views 4 and 5, the middle two links, get 216 px.
		int center_idx = (int)((mScrollWidth/2+x - mCenterIconSize - mCenterIconSize*mIconRatio)/(mCenterIconSize*mIconRatio*mIconRatio)) + 2;
		for(int i=0; i<mIconViews.size(); i++)
		{
			int size = 0;
			if( m_arrHyperLinks.length % 2 == 0)
			{
				if(i == center_idx-1 || i == center_idx)
				{
					size = mCenterIconSize;
				}
				else if(i > center_idx){
					// Size drops by the ratio per step away from the center, floored at two steps:
					// 216, 151, 105.
					size = (int)(mCenterIconSize*Math.pow(mIconRatio, Math.min(2, Math.abs(i-center_idx))));
				}	
				else {
					size = (int)(mCenterIconSize*Math.pow(mIconRatio, Math.min(2, Math.abs(i-(center_idx-1)))));
				}
			}else {
				size = (int)(mCenterIconSize*Math.pow(mIconRatio, Math.min(2, Math.abs(i-center_idx))));
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
			mIconViews.get(i).setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onScrollChanged(ZObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) 
	{
		adjustIconSize(x);
		// Re-applies the same offset after the icon sizes change.
		scrollView.scrollTo(x, y);
	}

	/**
	 * Static, so shared by every instance and recomputed in each onCreate.
	 */
	static int mScreenWidth 	= 0;
	static int mScreenHeight	= 0;
	static int mScrollWidth		= 0;
	
	static int mDummyCountOnOneSide = 0;
	final int FIELD_ICON = 0;
	final int FIELD_TYPE = 1;
	final int FIELD_LINK = 2;
	final int _HTTP_		= 1;
	final int _MARKET_	= 2;
	/**
	 * Each row is icon resource, link type and link target, read through the FIELD_ constants.
	 */
	public Object[][] m_arrHyperLinks = { 
		new Object[] {  R.drawable.hyperlink_dcolorkids, 	_MARKET_, "com.DoodleColor.KidsColoring", },
		new Object[] {  R.drawable.hyperlink_dtext, 		_MARKET_, "com.DoodleText" 		},
		new Object[] {  R.drawable.hyperlink_dtoy, 			_MARKET_, "com.doodletoy" 		},
		new Object[] {  R.drawable.hyperlink_dgram, 		_MARKET_, "com.DoodleGram.PhotoCollage" 		},
		new Object[] {  R.drawable.hyperlink_dwish, 		_MARKET_, "com.doodlewishes" 		},
		new Object[] {  R.drawable.hyperlink_dscratch, 		_MARKET_, "com.DoodleScratch" 		},
	};
	
	static float mIconRatio 	= 0.7f;
	static int mCenterIconSize 	= 0;
	
	private Vector<ClickEffectImageView> mIconViews 	= new Vector<ClickEffectImageView>();

    /**
     * Every key first offers the rating dialog; when openAppRater returns true the key is
     * consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (openAppRater()) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a rating dialog with Rate and Later buttons and hands it to AppRater with a launch
     * threshold of seven; the listener passed along finishes this activity.
     */
    private boolean openAppRater() {
        TextView customTitle = new TextView(this);
        customTitle.setText("Please rate our App!");
        AlertDialog.Builder adBuilder = 
                new AlertDialog.Builder(this)
                .setCustomTitle(customTitle)
                .setIcon(R.drawable.icon)
                .setMessage("If you like Doodle Fire, please rate it. Thanks!")
                .setPositiveButton("Rate!", null)
                .setNegativeButton(null, null)
                .setNeutralButton("Later!", null);

        return new AppRater(this)
        .setMinLaunchesUntilPrompt(7)
        .setCustomDialog(adBuilder)
        .setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .init();
    }
}
