/*
 * Splash screen that, 1.5 seconds after creation, starts HomeActivity without a transition
 * animation and finishes itself. A delayed handler message drives the switch; stopping removes it,
 * restarting queues it again, and Back removes it and finishes.
 */
package com.DrareZa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.DorviVia.GlowDraw.R;

public class IntroActivity extends Activity {

	boolean m_bLoadingFinish = false;
	private static int m_nWhatHandler = 1;
	private static long m_lDelayTime = 1500;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
   
       	// The flag is set right after this, well before the delay ends, so the first message
       	// normally opens home.
       	mHandler.sendEmptyMessageDelayed(m_nWhatHandler, m_lDelayTime);
       	
       	Log.i("intro", "onCreate");
       	m_bLoadingFinish = true;
       		
    }

	
	 private Handler mHandler = new Handler() 
	 {
	    public void handleMessage(Message msg)  
	    {
	       if(m_bLoadingFinish)
	       {
	       	    Intent intent = new Intent(IntroActivity.this, HomeActivity.class);
	       	    IntroActivity.this.startActivity(intent);
	       	    IntroActivity.this.overridePendingTransition(0, 0);
	       	    IntroActivity.this.finish();
	       }
	       else
	       { 
	       		// Not-ready path: drops any duplicate before waiting another full delay.
	       		mHandler.removeMessages(m_nWhatHandler);
	       		mHandler.sendEmptyMessageDelayed(m_nWhatHandler, m_lDelayTime);
	       }
	    }
	 };
	 
	 // Leaving the splash holds the pending message, so home never opens behind the user or twice
	 // after a rotation; coming back queues it again.
	 @Override
	 protected void onStop()
	 {
		 super.onStop();
		 mHandler.removeMessages(m_nWhatHandler);
	 }

	 @Override
	 protected void onRestart()
	 {
		 super.onRestart();
		 mHandler.sendEmptyMessageDelayed(m_nWhatHandler, m_lDelayTime);
	 }

	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
		    mHandler.removeMessages(m_nWhatHandler);
		    IntroActivity.this.finish();
		    // Returning false leaves the key unconsumed after the activity is already finishing.
		    return false;
		 }

		return super.onKeyDown(keyCode, event);
	 }
}
