/*
 * Binds a mobile number to the user's account, or replaces the bound number, through an authcode
 * exchange with the server. onCreate picks one of two screens from the "isupdatePage" extra. Each
 * screen's click handlers validate input, store mobileNumber, newMobileNumber or authcode in
 * fields, and start a ServerThread with an operation code. The thread reads those fields, calls
 * netAgent, parses the XML reply and posts it to bindHandler, whose MyHandler runs on the main
 * thread. The steps run in order: get code, check code, then a successful check calls bindMobile;
 * a successful bind updates the cached account and finishes.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import www.manzuo.com.mine.parser.XMl2MobileBind;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.PhotoUtils;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class BindMobileActivity extends AutoActivity{
	/**
	 * Operation codes, used both as a ServerThread's whatOpt and as the Message.what it posts
	 * back, so MyHandler knows which request a reply answers.
	 */
	public static final int GETAUTHCODE = 0;
	public static final int CHECKAUTHCODE = 2;
	public static final int BINDMOBILE = 3;
	public static final int BINDUPDATEMOBILE = 4;
	
	private ImageView iv_bind_back;
	private TextView tv_getcode_again;
	private TextView tv_getcode_info;
	private Button iv_get_authcode;
	private EditText et_bind_number;
	/**
	 * The request inputs are set by click handlers before a ServerThread starts and read inside
	 * its run, so each must be assigned before the thread that needs it is started.
	 */
	private String mobileNumber;
	private String newMobileNumber;
	private String authcode;
	/**
	 * Chooses the layout in onCreate and which bind request bindMobile sends.
	 */
	private boolean isupdatePage;
	/**
	 * Created per screen in createUpdatePage or createNoUpdatePage, so a ServerThread posts to
	 * the handler of the screen that started it.
	 */
	private MyHandler bindHandler;
	/**
	 * Used only by the no-update screen: false while et_bind_number takes the phone number, true
	 * once a code was requested and the same field takes the authcode.
	 */
	private boolean isSubmitAuthcode;
	/**
	 * Null whenever no countdown is running; onFinish and the submit handlers null it so countDown
	 * builds a fresh timer.
	 */
	private MyCount myCount;
	private EditText et_now_bind_number;
	private EditText et_now_bind_number_again;
	private EditText et_enter_now_authcode;
	private EditText et_ever_bind_number;
	private Button bt_update;
	/**
	 * When true, a successful first-time bind sets RESULT_OK before finishing.
	 */
	private boolean isfromDeal;
	/**
	 * Created for the check and bind requests; MyHandler dismisses and nulls it when their reply
	 * arrives.
	 */
	private BuyProgressDialog progressDialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		isupdatePage=getIntent().getBooleanExtra("isupdatePage", false);
		isfromDeal=getIntent().getBooleanExtra("isfromDeal", false);
		if (!isupdatePage) {
			setContentView(R.layout.bind_mobile_page);
			createNoUpdatePage();
		} else {
			setContentView(R.layout.bind_mobile_update_page);
			createUpdatePage();
		}
	}

	private void createUpdatePage() {
		bindHandler = new MyHandler();
		iv_bind_back = (ImageView) findViewById(R.id.iv_bind_back);
		iv_bind_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		tv_getcode_again = (TextView) findViewById(R.id.tv_getcode_again);
		et_ever_bind_number = (EditText) findViewById(R.id.et_ever_bind_number);
		et_ever_bind_number.setText(PhotoUtils.replaceNumber(ManzuoApp.app.userInfo.getAccount().getMobile()));
		et_now_bind_number = (EditText) findViewById(R.id.et_now_bind_number);
		et_now_bind_number_again = (EditText) findViewById(R.id.et_now_bind_number_again);
		et_enter_now_authcode = (EditText) findViewById(R.id.et_enter_now_authcode);
		bt_update = (Button) findViewById(R.id.bt_update);
		et_now_bind_number.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_now_bind_number.setCursorVisible(true);
			}
		});

		et_now_bind_number_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_now_bind_number_again.setCursorVisible(true);
			}
		});

		et_enter_now_authcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_enter_now_authcode.setCursorVisible(true);
			}
		});

		tv_getcode_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String newMobileNumber_temp;
				if (!ManzuoApp.app.isNetWorkAvailable()) {

					showToast(R.string.no_network);
					return;

				}
				
				// Checks run in order: network, format of the first number, then equality with the
				// repeated entry; the first failure shows a toast and stops.
				newMobileNumber = et_now_bind_number.getText().toString()
						.trim();
				
				newMobileNumber_temp = et_now_bind_number_again.getText()
						.toString().trim();

				if (!PhotoUtils.isMobileNO(newMobileNumber)) {

					showToast(R.string.mobilenumerror);
					return;
				}
				if (!newMobileNumber.equals(newMobileNumber_temp)) {
					showToast(R.string.number_two_error);
					return;
				}

				// The code request is sent with the currently bound number, not the new one; the
				// new number is only sent with BINDUPDATEMOBILE.
				mobileNumber=ManzuoApp.app.userInfo.getAccount().getMobile();
				new ServerThread(GETAUTHCODE).start();
				showToast(R.string.send_auth_remind);
				// Stays disabled until MyCount.onFinish or a submit re-enables it.
				tv_getcode_again.setEnabled(false);
				countDown();
			}
		});
		
		bt_update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				authcode = et_enter_now_authcode.getText()
						.toString().trim();

				// The trimmed code must be exactly 6 characters, checked before the network test.
				if (authcode.length() != 6) {
					showToast(R.string.enter_authcode);
					return;
				}
				
				if (!ManzuoApp.app.isNetWorkAvailable()) {

					showToast(R.string.no_network);
					return;

				}

				// Stops the countdown and restores the label so another code can be requested if
				// the check fails.
				tv_getcode_again.setEnabled(true);

				if (myCount != null) {

					myCount.cancel();
					myCount = null;
				}


				tv_getcode_again.setText(R.string.get_authcode_again);
				showProgressDialogDialog(getResources().getString(
						R.string.authing));

				new ServerThread(CHECKAUTHCODE).start();
			}
		});
	}

	/**
	 * 非绑定修改手机号码页面
	 */
	private void createNoUpdatePage() {
		bindHandler = new MyHandler();
		iv_bind_back = (ImageView) findViewById(R.id.iv_bind_back);
		iv_bind_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In authcode mode the back image returns to number entry, refilling the number
				// entered earlier, instead of closing.
				if (isSubmitAuthcode) {

					tv_getcode_again.setVisibility(View.GONE);
					tv_getcode_info.setText(R.string.bind_remind);


					iv_get_authcode.setText(R.string.get_authcode);

					isSubmitAuthcode = false;
					et_bind_number.setCursorVisible(false);
					et_bind_number.setText(mobileNumber);
					et_bind_number.setHint(R.string.bind_number_hint);
					if (myCount != null) {
						myCount.cancel();
						myCount = null;
					}

				} else {
					finish();
				}
			}
		});
		tv_getcode_again = (TextView) findViewById(R.id.tv_getcode_again);
		tv_getcode_info = (TextView) findViewById(R.id.tv_getcode_info);

		// Hidden until the first code request, which shows it.
		tv_getcode_again.setVisibility(View.GONE);

		tv_getcode_again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {

					showToast(R.string.no_network);
					return;

				}
				
				// Reuses the mobileNumber stored when the first code was requested.
				new ServerThread(GETAUTHCODE).start();
				tv_getcode_again.setEnabled(false);
				countDown();
			}
		});

		et_bind_number = (EditText) findViewById(R.id.et_bind_number);
		et_bind_number.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_bind_number.setCursorVisible(true);
			}
		});
		
		

		iv_get_authcode = (Button) findViewById(R.id.iv_get_authcode);
		iv_get_authcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// One button with two roles, switched by isSubmitAuthcode: request a code, then
				// submit it.
				if (!isSubmitAuthcode) {

					mobileNumber = et_bind_number.getText().toString().trim();

					if (!PhotoUtils.isMobileNO(mobileNumber)) {

						showToast(R.string.mobilenumerror);

						return;
					}

					if (!ManzuoApp.app.isNetWorkAvailable()) {

						showToast(R.string.no_network);
						return;

					}

					new ServerThread(GETAUTHCODE).start();
					tv_getcode_again.setVisibility(View.VISIBLE);
					tv_getcode_again.setEnabled(false);

				
					String info=String.format(getResources().getString(R.string.bind_mob_succ_info),PhotoUtils.replaceNumber(mobileNumber));
					tv_getcode_info.setText(info);

					
					iv_get_authcode.setText(R.string.submit_authcode);
					isSubmitAuthcode = true;
					et_bind_number.setCursorVisible(false);
					// Cleared so the same field can take the authcode.
					et_bind_number.setText("");
					et_bind_number.setHint(R.string.enter_authcode);
					countDown();
				} else {

					authcode = et_bind_number.getText().toString().trim();

					if (authcode.length() != 6) {
						showToast(R.string.enter_authcode);
						return;
					}
					
					if (!ManzuoApp.app.isNetWorkAvailable()) {

						showToast(R.string.no_network);
						return;

					}

					tv_getcode_again.setEnabled(true);

					if (myCount != null) {

						myCount.cancel();
						myCount = null;
					}

				
					tv_getcode_again.setText(R.string.get_authcode_again);
					showProgressDialogDialog(getResources().getString(
							R.string.authing));

					new ServerThread(CHECKAUTHCODE).start();
				}
			}
		});
	}
	
	/**
	 * Decodes the reply with the platform default charset and parses it into an XMl2MobileBind; a
	 * null or empty reply, or a parse error, gives null, which MyHandler reports with the timeout
	 * toast.
	 */
	protected XMl2MobileBind byteToXMl2MobileBind(byte[] authByte){
		if(authByte==null){
			return null;
		}
		String xml=new String(authByte);
		if(xml==null||xml.length()==0){
			return null;
		}
		
		
		 Logger.s("==返回==>>>>>>>>>>>"+xml);
		 XMl2MobileBind xMobileBind = new XMl2MobileBind();
		   // A parse failure is logged and gives null, so the caller shows the timeout toast.
		   try {
		       Xml.parse(xml, xMobileBind);
		   } catch (Exception e) {
		       e.printStackTrace();
		       return null;
		   }
		
		return xMobileBind;
	}

	/**
	 * A first bind sends mobileNumber; an update sends newMobileNumber; both send the checked
	 * authcode.
	 */
	private void bindMobile() {
		if (!isupdatePage) {
			new ServerThread(BINDMOBILE).start();
		}else{
			new ServerThread(BINDUPDATEMOBILE).start();
		}	
	}

	// 倒计时
	private void countDown() {
		// At most one timer exists: an existing one is cancelled and restarted, so each call gives
		// a full 60 seconds.
		if (myCount == null) {
			myCount = new MyCount(60 * 1000, 1000);
		} else {
			myCount.cancel();
		}
		myCount.start();
	}


	/**
	 * Counts down 60 s in 1 s ticks and shows the remaining seconds on tv_getcode_again; it is an
	 * inner class, so its messages are read from the activity's resources when the timer is built.
	 */
	class MyCount extends CountDownTimer {
		String message = getResources().getString(R.string.get_authcode_again);
		String message1 = getResources().getString(R.string.get_code_ing);

		public MyCount(long millisInFuture, long countDownInterval) {

			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onFinish() {
			
			
			tv_getcode_again.setText(message);
			tv_getcode_again.setEnabled(true);
			// myCount is the outer field holding this timer; nulling it makes the next countDown
			// build a new one.
			if (myCount != null) {
				myCount.cancel();
				myCount = null;
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 42500 ms shows 42.
			tv_getcode_again.setText(message1 + "(" + millisUntilFinished / 1000
					+ ")" + "...");
		}
	}

	public void showToast(int id) {
		String mess = getResources().getString(id);
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
	}

	/**
	 * Server resultContent may be null, which is skipped here rather than shown.
	 */
	public void showToast(String mess) {
		if (mess == null) {
			return;
		}
		Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
	}

	
	class MyHandler extends Handler {
		
		public void handleMessage(Message msg) {
			// Null means the reply was absent, empty or unparseable.
			XMl2MobileBind mBind=(XMl2MobileBind) msg.obj;
			// only the check and bind requests show the progress dialog
			if (msg.what == CHECKAUTHCODE || msg.what == BINDMOBILE
					|| msg.what == BINDUPDATEMOBILE) {
				if(progressDialog != null){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					progressDialog = null;
				}
			}
			switch(msg.what)
			{
				case GETAUTHCODE:
					
					if(mBind==null){
						showToast(R.string.downdata_timeout);
						return;
					}
					
					// "0" is success, which is silent here; any other result shows the server's
					// text.
					if (!"0".equals(mBind.result)) {

						showToast(mBind.resultContent);
					}
					
					break;
				case BINDUPDATEMOBILE:
					if(mBind==null){
						showToast(R.string.downdata_timeout);
						return;
					}
					
					if ("0".equals(mBind.result)) {
						showToast(R.string.bind_success);
						// The cached account takes the new number only after the server confirms.
						ManzuoApp.app.userInfo.getAccount().setBindMobile("1");
						ManzuoApp.app.userInfo.getAccount().setMobile(newMobileNumber);
						finish();
					}else{
						showToast(mBind.resultContent);	
					}
	
					break;
				case CHECKAUTHCODE:
					if(mBind==null){
						showToast(R.string.downdata_timeout);
						return;
					}
					
					 // Success chains straight to the bind request; the progress dialog was
					 // already dismissed above and is not reopened.
					 if ("0".equals(mBind.result)) {
						   bindMobile();
						}else{
							// An empty or null server message shows nothing.
							if (mBind.resultContent != null
									&&!mBind.resultContent.equals("")) {
								showToast(mBind.resultContent);
							}
						}
					   
					break;
				case BINDMOBILE:
					if(mBind==null){
						showToast(R.string.downdata_timeout);
						return;
					}
					
					if ("0".equals(mBind.result)) {
						
						// The dialog can't be cancelled, so the account is updated only when the
						// user confirms.
						new AlertDialog.Builder(BindMobileActivity.this)
						.setMessage(R.string.bind_success)
						.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog,int which) {
											ManzuoApp.app.userInfo.getAccount().setBindMobile("1");
											ManzuoApp.app.userInfo.getAccount().setMobile(mobileNumber);
											if(isfromDeal){
												setResult(RESULT_OK);
											}
											finish();
										}
									}).show();
					}else{
						showToast(mBind.resultContent);
					}
		
					break;
			}
		}
	}
	
	
	
	/**
	 * Runs one blocking request off the main thread; the reply is delivered through bindHandler so
	 * MyHandler can touch views.
	 */
	class ServerThread extends Thread {
		private int whatOpt;
		public ServerThread(int whatOpt) {
			super();
			this.whatOpt = whatOpt;
		}

		@Override
		public void run() {
			byte[] b;
			XMl2MobileBind xMl2MobileBind=null;
			switch (whatOpt) {
			case GETAUTHCODE:
				b = ManzuoApp.app.netAgent.GetAuthcode(mobileNumber, "mobile-bind");
				xMl2MobileBind=byteToXMl2MobileBind(b);
				break;
			case CHECKAUTHCODE:
				b=ManzuoApp.app.netAgent.checkAuthcode(authcode, "mobile-bind");
				xMl2MobileBind=byteToXMl2MobileBind(b);
				break;
			case BINDMOBILE:
				b = ManzuoApp.app.netAgent.BindMobile(mobileNumber,authcode);
				xMl2MobileBind=byteToXMl2MobileBind(b);
				break;
			case BINDUPDATEMOBILE:
				b = ManzuoApp.app.netAgent.BindUpdateMobile(newMobileNumber,authcode);
				xMl2MobileBind=byteToXMl2MobileBind(b);
				break;
			}
			// An unknown whatOpt still posts a message, with a null obj.
			Message message = bindHandler.obtainMessage();
			message.obj=xMl2MobileBind;
			message.what = whatOpt;
			// Delivered after a 100 ms delay.
			bindHandler.sendMessageDelayed(message, 100);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; auto-repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			
				// Only the no-update screen sets isSubmitAuthcode, so this reset touches only
				// views that screen looked up; otherwise back acts as usual.
				if (isSubmitAuthcode) {

					tv_getcode_again.setVisibility(View.GONE);
					tv_getcode_info.setText(R.string.bind_remind);


					iv_get_authcode.setText(R.string.get_authcode);

					isSubmitAuthcode = false;
					et_bind_number.setCursorVisible(false);
					et_bind_number.setText(mobileNumber);
					et_bind_number.setHint(R.string.bind_number_hint);
					if (myCount != null) {
						myCount.cancel();
						myCount = null;
					}
					return true;

				} else {
					return super.onKeyDown(keyCode, event);
				}
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void showProgressDialogDialog(String mess) {
		// A dialog already showing is kept and mess is ignored.
		if (progressDialog == null) {
			progressDialog = ManzuoApp.showBuyProgressDialog(this, mess,
					bindHandler);
		}
	}
}
