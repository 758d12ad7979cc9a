/*
 * Base FragmentActivity for the app's pages. It registers each instance in
 * ManzuoApp.app.listActivity, reports resume and pause to MobclickAgent, and releases timers and
 * bitmaps on destroy. Two timers share one Handler: a 100 ms repeating loader that cycles eleven
 * loading frames on loadImageView, and a one-shot 10 s timer that posts MSG_TIMER. The handler
 * calls onTimer for every message, whatever its what value, unless the page has been destroyed.
 * Image views registered through addImageView have their bitmaps recycled in onDestroy.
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;

import dalvik.system.VMRuntime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import www.manzuo.com.mine.widget.BuyImageView;

/**
 * 基础Activity
 * 管理页面的基础功能
 *
 */
public class AutoActivity extends FragmentActivity {

    /**
     * The what value of setTimer's message; the handler does not tell it apart from the loader's
     * messages.
     */
    public static final int MSG_TIMER = 4;									//计时器
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;
    /**
     * Used as a set: values are always "", only the keys matter for recycling.
     */
    private Map<BuyImageView, String> imageViewMap = null;					//图片控件
    private boolean destroyed = false;										//是否销毁标识
    /**
     * When true, onCreate finishes any earlier registered instance of the same class; a subclass
     * must change it before calling super.onCreate for it to take effect.
     */
    private boolean singleInstance = true;							 		//单实例


    /**
     * 添加图片View
     * @param imageView 图片控件
     */
    public void addImageView(BuyImageView imageView) {
        if(imageViewMap == null) {
            imageViewMap = new HashMap<BuyImageView, String>();
        }
        imageViewMap.put(imageView, "");
    }


    /**
     * 配置屏幕切换监听器:转屏、横屏
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("manzuo", "onCreate:" + toString());
        // Asks the Dalvik runtime to keep the heap about 75 % used before it grows.
        VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
        if(singleInstance) {
            // The lookup happens before this instance is added at the next steps, so it can only
            // find and finish an older page.
            Activity activity = ManzuoApp.app.getActivity(this.getClass());
            if(activity != null) {
                activity.finish();
            }
        }
        name = this.getClass().getName();
        ManzuoApp.app.listActivity.add(this);
        super.onCreate(savedInstanceState);

    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        Log.d("manzuo", "onDestroy:" + toString());
        // Set first so timer messages still queued in the handler are ignored instead of calling
        // onTimer.
        destroyed = true;
        if (timerLoad != null)
            timerLoad.cancel();
        closeTimer();
        if(imageViewMap != null) {
            Iterator<Map.Entry<BuyImageView, String>> it = imageViewMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BuyImageView, String> entry = it.next();
                BuyImageView imageView = entry.getKey();

                // Every registered view frees its bitmap; the map is then dropped, so a later
                // addImageView starts a new one.
                imageView.recycleBitmap();
            }

            imageViewMap.clear();
            imageViewMap = null;
        }
        ManzuoApp.app.listActivity.remove(this);
        super.onDestroy();
    }

    protected Context getDialogContext() {
        // Uses the parent activity when this page is embedded in one, so dialogs attach to the
        // visible window.
        return getParent() != null ? getParent() : this;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setSingleInstance(boolean singleInstance) {
        this.singleInstance = singleInstance;
    }


    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    public String name;

    public ImageView loadImageView;
    public Timer timerLoad = null;
    public TimerTask timerTaskLoad = null;
    /**
     * Created on the thread building the activity, so timer messages are handled there and onTimer
     * can touch views.
     */
    public Handler timerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(isDestroyed()){

            }else {
                onTimer();
            }
        }
    };


    private int loadImageIndex = 0;

    /**
     * 显示加载页面
     */
    public void showLoadView()
    {
        creatLoadView();

    }

    /**
     * 创建加载页面
     */
    public void creatLoadView()
    {
        if (timerLoad!=null)
            timerLoad.cancel();

        // A new Timer is needed because a cancelled Timer cannot schedule again.
        timerLoad=new Timer();
        beginTimerOper();
    }

    /**
     * 定时器开始工作
     */
    public void beginTimerOper()
    {
        timerTaskLoad=null;
        timerTaskLoad = new TimerTask()
        {
            @Override
            public void run()
            {
                timerHandler.sendEmptyMessage(0);
            }
        };


        // First tick at once, then every 100 ms; loadImageView must be assigned before this,
        // because onTimer draws on it.
        timerLoad.schedule(timerTaskLoad, 0, 100);
    }


    /**
     * 定时器
     */
    public void onTimer() {
        int[] id = {R.drawable.loading01, R.drawable.loading02, R.drawable.loading03, R.drawable.loading04, R.drawable.loading05, R.drawable.loading06, R.drawable.loading07, R.drawable.loading08, R.drawable.loading09, R.drawable.loading10, R.drawable.loading11};
        // Indices 0 to 10 show a frame. After frame 10 the index wraps back to 0.
        if (loadImageIndex < 11) {
            Drawable d = getResources().getDrawable(id[loadImageIndex]);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            loadImageView.setBackgroundDrawable(d);
        }
        else {
            loadImageIndex = 0;
        }
        // Advances one frame per tick, e.g. after index 10 shows loading11 the index becomes 0.
        loadImageIndex = (loadImageIndex + 1) % 11;
    }

    private Timer timer = null;
    private TimerTask task = null;

    /**
     * 设置定时器
     */
    public void setTimer() {
        // Creates the timer only if none exists, so repeated calls do not restart the 10 s wait
        // until closeTimer clears it.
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
            // One-shot: fires once after 10 000 ms.
            timer.schedule(task, 10 * 1000);
        }
    }

    /**
     * 关闭定时器
     */
    public void closeTimer(){
        if(timer != null){
            timer.cancel();
        }
        if(task != null){
            task.cancel();
        }
        // Clearing both references lets setTimer schedule again.
        timer = null;
        task = null;
    }

    /**
     * 取消加载关闭页面
     */
    public void hideLoadView()
    {
        // Stops the animation; the last drawn frame stays on loadImageView.
        if (timerLoad != null) {
            timerLoad.cancel();
            timerLoad = null;
        }
        if (timerTaskLoad != null) {
            timerTaskLoad.cancel();
            timerTaskLoad = null;
        }
    }

    /**
     * 通过控件ID获取对象
     */
    protected <T extends View> T getViewByID(int id) {
        // Unchecked cast; the caller's target type decides T, and a wrong type fails only at the
        // assignment.
        return (T) findViewById(id);
    }

    /**
     * 同步启动Activity
     */
    @Override
    public synchronized void startActivity(Intent intent) {
        // Synchronized on the activity, so concurrent calls start one after another.
        super.startActivity(intent);
    }
}
