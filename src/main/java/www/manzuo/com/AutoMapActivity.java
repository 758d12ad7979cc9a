/*
 * Same page base as AutoActivity, but built on the AMap MapActivity for map pages. It sets vector
 * map mode before the map activity is created and registers the instance in
 * ManzuoApp.app.listActivity. It reports resume and pause to MobclickAgent and recycles the
 * bitmaps of added image views on destroy. A shared Handler drives both the 100 ms loading
 * animation and the one-shot 10 s MSG_TIMER timer, calling onTimer while the page is alive.
 */
package www.manzuo.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amap.mapapi.map.MapActivity;
import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.widget.BuyImageView;

public class AutoMapActivity extends MapActivity  {

	public static final int MSG_TIMER = 4;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	/**
	 * Used as a set of image views to recycle; values are always "".
	 */
	private Map<BuyImageView, String> imageViewMap = null;
	private boolean destroyed = false;
	/**
	 * Single-instance switch, named oneInstance here; setOneInstance must run before
	 * super.onCreate to matter.
	 */
	private boolean oneInstance = true;
	
	public void addImageView(BuyImageView imageView) {
		if(imageViewMap == null) {
			imageViewMap = new HashMap<BuyImageView, String>();		
		}
		imageViewMap.put(imageView, "");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) { 
		}
		else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {  
		}

	}
	
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Map mode is set before super.onCreate, so the map is built in vector mode.
		this.setMapMode(this.MAP_MODE_VECTOR);
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);	
		if(oneInstance) {
			// The lookup runs before this instance is registered, so only an older page of the
			// same class can be finished.
			Activity activity = ManzuoApp.app.getActivity(this.getClass());
			if(activity != null) {
				activity.finish();
			}			
		}
		name = this.getClass().getName();
		ManzuoApp.app.listActivity.add(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onSaveInstanceState(Bundle outState){
		
	}
	
	@Override
	protected void onDestroy() {
		Log.d("manzuo", "onDestroy:" + toString());
		// Marked first so queued timer messages stop reaching onTimer.
		destroyed = true;
		if (timerLoad != null)
			timerLoad.cancel();
		closeTimer();
		if(imageViewMap != null) {
			Iterator<Map.Entry<BuyImageView, String>> it = imageViewMap.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<BuyImageView, String> entry = it.next();
		        BuyImageView imageView = entry.getKey();
		        // Frees each registered view's bitmap before the map is cleared and dropped.
		        imageView.recycleBitmap();
		    }

			imageViewMap.clear();
			imageViewMap = null;
		}
		ManzuoApp.app.listActivity.remove(this);
		super.onDestroy();
	}
	
	protected Context getDialogContext() {
		return getParent() != null ? getParent() : this;
	}	

	public boolean isDestroyed() {
		return destroyed;
	}
	
	public void setOneInstance(boolean singleInstance) {
		this.oneInstance = singleInstance;
	}

	public String name;
	
	public ImageView loadImageView;
	public Timer timerLoad = null;
	public TimerTask timerTaskLoad = null;
	/**
	 * Every message, loader tick or MSG_TIMER, is routed to onTimer unless the page is destroyed.
	 */
	public Handler timerHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(isDestroyed()){
				
			}
			else {
				onTimer();
			}
		}
	};
	
	private int loadImageIndex = 0;
	
	public void showLoadView()
	{

		creatLoadView();

	}
	
	public void creatLoadView()
	{
		if (timerLoad!=null)
			timerLoad.cancel();

		// A cancelled Timer cannot be reused, so each start builds a new one.
		timerLoad=new Timer();
		beginTimerOper();
	}
	
	public void beginTimerOper()
	{
		timerTaskLoad=null;
		timerTaskLoad = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();      
		        message.what = 0;      
		        timerHandler.sendMessage(message);
		        
			}
		};
		// Ticks at once and then every 100 ms; loadImageView must be set beforehand.
		timerLoad.schedule(timerTaskLoad, 0, 100);
	}
	
    public void onTimer() {

		int[] id = { R.drawable.loading01,R.drawable.loading02,R.drawable.loading03,R.drawable.loading04,R.drawable.loading05,
						R.drawable.loading06,R.drawable.loading07,R.drawable.loading08,R.drawable.loading09,
						R.drawable.loading10,R.drawable.loading11 };
		// Indices 0 to 10 show a frame. After frame 10 the index wraps back to 0.
		if (loadImageIndex < 11) {
			Drawable d = getResources().getDrawable(id[loadImageIndex]);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			loadImageView.setBackgroundDrawable(d);
		}
		else {
			loadImageIndex = 0;
		}
		// Steps through the eleven frames, e.g. index 10 shows loading11 and then becomes 0.
		loadImageIndex = (loadImageIndex + 1) % 11;
	}
    
	private Timer timer = null;
	private TimerTask task = null;
	public void setTimer() {
		// Only the first call schedules; later calls do nothing until closeTimer resets the
		// fields.
		if(timer == null){
			timer = new Timer();
			task = new TimerTask () {
			    @Override
			    public void run() {
			    	Message msg = new Message();
			    	msg.what = MSG_TIMER;
			    	timerHandler.sendMessage(msg);
			    }
			};
			
	    	// Fires a single MSG_TIMER after 10 000 ms.
	    	timer.schedule(task, 10 * 1000); 
	    }
	}
	
	public void closeTimer(){
		if(timer != null){
			timer.cancel();
		}
		if(task != null){
			task.cancel();
		}
		timer = null;
		task = null; 
	}
	
	public void hideLoadView()
	{	
		// Stops the animation and clears the fields so creatLoadView starts fresh; the last frame
		// stays shown.
		if (timerLoad != null) {
			timerLoad.cancel();
			timerLoad = null;
		}
		if (timerTaskLoad != null) {
			timerTaskLoad.cancel();
			timerTaskLoad = null;
		}
	}
	
	protected <T extends View> T getViewByID(int id) {
		return (T) findViewById(id);
	}
	
	/**
	 * 同步启动Activity
	 */
	@Override
	public synchronized void startActivity(Intent intent) {
		super.startActivity(intent);
	}
}
