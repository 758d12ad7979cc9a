/*
 * Lets the user type feedback and an optional contact, then submits it off the UI thread while a
 * progress dialog is shown. A tap on the issue button checks the network, the length and for
 * non-blank text, then doIssue starts FeedBackoutThread. That thread starts FeedBackThread, which
 * logs in if needed and submits, and polls the shared volatile operSuccess flag every 200 ms for
 * up to TIME_OUT seconds. It then posts MSG_FEEDBACK_FINISHED to myHandler, which dismisses the
 * dialog and, when result is 0, shows a success toast and closes the page.
 */
package www.manzuo.com;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * 意见反馈页面
 */
public class FeedBackActivity extends AutoActivity{
	/**
	 * What the waiter thread sends to myHandler; any what value other than -0xffff takes the
	 * finishing branch there.
	 */
	public static final int MSG_FEEDBACK_FINISHED = 1;
	private EditText edit, contact;
	/**
	 * The warning toast fires at 500 or more characters, but submission is still allowed at
	 * exactly 500 because the issue button tests <=.
	 */
	private final int TEXT_MAX = 500;
	/**
	 * Written by the worker threads and read on the UI thread; only 0 counts as success in
	 * myHandler, and the waiter sets -1 on timeout.
	 */
	private volatile int result = 0x0fffffff;
	private BuyProgressDialog progressDialog = null;
	private long progressStartTick = 0;
	/**
	 * Shared between the two threads: FeedBackThread sets it when done, and FeedBackoutThread
	 * polls it to end its wait.
	 */
	private volatile boolean operSuccess = false;
	/**
	 * In seconds; it is multiplied by 1000 before comparing with elapsedRealtime milliseconds.
	 */
	private final int TIME_OUT = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageView backLayout = (ImageView)findViewById(R.id.sys_set_back);
		backLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
					finish();
			}
		});
		
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int screenHeight = display.getHeight();

		edit = (EditText)findViewById(R.id.comments_edit);
		edit.setHeight(screenHeight / 3);
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edit.length() >= TEXT_MAX) {
					Toast toast = Toast.makeText(FeedBackActivity.this, 
							R.string.feed_back_edit_content_limit, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		contact = (EditText)findViewById(R.id.comments_contact_edit);
		setWordSize();
		Button btnIssue = (Button)findViewById(R.id.comments_issue);
		btnIssue.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (ManzuoApp.app.isNetWorkAvailable()) {
					if (edit.length() <= TEXT_MAX) {
						onIssue();
					} else {
						Toast toast = Toast.makeText(FeedBackActivity.this, 
								R.string.feed_back_edit_content_limit, Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(ManzuoApp.app, getString(R.string.feed_no_net), Toast.LENGTH_SHORT);
					toast.show();					
				}
			}
		});
		
	}
	
	private void onIssue() {
		String text = edit.getText().toString();
		// Tabs and line breaks are removed first, so input such as "\n\n" becomes "" and gets the
		// no-input toast instead of being sent.
		text = text.replaceAll("\t|\r|\n", "");
		String contactText = contact.getText().toString();
		//传给后端
		if (text == null || text.length() == 0)
		{
			Toast toast = Toast.makeText(this, R.string.feed_no_input, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			doIssue(text, contactText);
		}
	}
	
	private void doIssue(String text, String contactText) {
		showProgressDialog(getResources().getString(R.string.feed_ing));
		FeedBackoutThread ft = new FeedBackoutThread(text, contactText);
		ft.start();
	}
	
    private void showProgressDialog(String msg)
    {
        // Only one dialog is kept: any earlier one is dismissed before a new one is made.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The -0xffff branch of myHandler compares against this. If the dialog opened at 5000 ms
        // and the message arrives at 16000 ms, 11000 > 10000 and the dialog is dismissed.
        progressStartTick = SystemClock.elapsedRealtime();
        progressDialog = ManzuoApp.showBuyProgressDialog(FeedBackActivity.this, msg, myHandler);
    }
    
	private void setWordSize(){
		edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("manzuo", "feedback_size:" + edit.length());
				if (edit.length() >= TEXT_MAX)
				{
					Toast toast = Toast.makeText(FeedBackActivity.this, R.string.feed_back_edit_content_limit, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}
	
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This branch only removes the dialog once TIME_OUT seconds have passed since it
			// opened; earlier messages leave it showing.
			if (msg.what == -0xffff) {

				long nowTime = SystemClock.elapsedRealtime();
				if (nowTime - progressStartTick > TIME_OUT * 1000) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				// Any non-zero result, such as -1 after a timeout, keeps the page open with the
				// text intact. The isDestroyed check stops a toast and finish after the user has
				// left.
				if (!isDestroyed() && result == 0)
				{
					Toast toast = Toast.makeText(ManzuoApp.app, 
							getResources().getString(R.string.feed_back_success), Toast.LENGTH_LONG);
					toast.show();
					FeedBackActivity.this.finish();
					
				}
			}
			
		}

	};
	
	class FeedBackThread extends Thread {
		String text, contactText;
		public FeedBackThread(String text, String contactText) {
			this.text = text;
			this.contactText = contactText;
		}
		@Override
		public void run() {
			// If the session is offline, a login is tried first. operSuccess is set once the login
			// and any request have returned, even when the login fails, which stops the outer wait
			// loop.
			if (!ManzuoApp.app.netAgent.isSessionOnline()) {
				ManzuoApp.app.netAgent.doLogin();
			}
			if (ManzuoApp.app.netAgent.isSessionOnline()) {

				// result is only written when the session is online after the optional login.
				result = ManzuoApp.app.netAgent.getFeedBack(text, contactText);
				operSuccess = true;
			}
			operSuccess = true;
		}
	}

	class FeedBackoutThread extends Thread {
		String text, contactText;
		public FeedBackoutThread(String text, String contactText) {
			this.text = text;
			this.contactText = contactText;
		}
		public void run() {
			// Cleared before the inner thread starts, so a true left over from an earlier
			// submission cannot end this wait at once.
			operSuccess = false;
			//长时间连接原因，记录时间
			long start_time = SystemClock.elapsedRealtime();
			FeedBackThread nt = new FeedBackThread(text, contactText);
			nt.start();
			// The loop also ends when threadForever turns false; then result keeps whatever value
			// it had.
			while (ManzuoApp.app.threadForever && !operSuccess) {
				long now_time = SystemClock.elapsedRealtime();
				// With TIME_OUT of 10 this allows about 50 sleeps of 200 ms.
				if (now_time - start_time < TIME_OUT * 1000) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The inner thread is not stopped, so it may still write result after this
					// timeout value is set.
					result = -1;
					break;
				}
			}

			// Posted on every way out of the loop, so the dialog is always closed by the handler.
			myHandler.sendEmptyMessageDelayed(MSG_FEEDBACK_FINISHED, 500);
		}
	}
}
