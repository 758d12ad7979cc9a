/*
 * Runs the shake game screen: the first result arrives as the "xmlShake" intent extra, and later
 * ones come from ShakeThread through shakeHandler. Each result's ssult code picks one of four
 * screen states, getNothing, winSomthing, actionStop or actionWillBegin, which set the views, and
 * the last two also stop listening to the accelerometer. onSensorChanged starts a request on a
 * strong shake, and the shakeEnd flag, cleared when a shake starts a request and set again when
 * its result or a network failure arrives, keeps further shakes from starting another request
 * meanwhile. progressDialog shows while a request runs and is dismissed when its result is handled
 * or the activity stops.
 */
package www.manzuo.com;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import www.manzuo.com.mine.domain.ShakeResuteInfo;
import www.manzuo.com.mine.parser.XML2ShakeMobile;
import www.manzuo.com.mine.thread.ShakeThread;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.PhotoUtils;
import www.manzuo.com.mine.utils.UIUtil;

/**
 * 摇一摇
 */
public class ShakeActivity extends AutoActivity implements SensorEventListener {
	private ImageView iv_shake_back, iv_product_img;
	private TextView tv_product_info, tv_shake_win_remind, tv_shake_win_remind1, tv_shake_win_remind2, tv_opt, tv_shake_result, tv_shake_soc,
			tv_look_near;
	private RelativeLayout fl_opt;
	private SensorManager mSensorManager;
	/**
	 * Code of the latest result; onResume reads it to decide whether to listen to the
	 * accelerometer.
	 */
	private String ssult;
	private Vibrator vibrator;

	ShakeResuteInfo shakeResuteInfo;

	/**
	 * Message 19 carries the parsed reply, or null on failure, which shows a timeout toast. A
	 * reply with result "0" is dispatched on ssult: "0" getNothing, "1" winSomthing, "2"
	 * actionStop, "3" actionStop with the no-chance flag set, "4" actionWillBegin; any other
	 * result shows resultContent as a toast. Every path ends with shakeEnd true so the next shake
	 * is accepted.
	 */
	Handler shakeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 19:
				XML2ShakeMobile xml2ShakeMobile = (XML2ShakeMobile) msg.obj;
				if (xml2ShakeMobile == null) {
					hideProgressDialog();
					UIUtil.showToast(R.string.downdata_timeout);
					shakeEnd = true;
				} else if ("0".equals(xml2ShakeMobile.result)) {
					shakeResuteInfo = xml2ShakeMobile.getShakeResuteInfo();
					if (shakeResuteInfo != null) {
						// The match sound plays first, then each state method plays its own sound.
						PhotoUtils.playShakeSound(ShakeActivity.this, R.raw.shake_match);
						ssult = shakeResuteInfo.getSsult();
						if ("0".equals(ssult)) {
							getNothing();
						} else if ("1".equals(ssult)) {
							winSomthing();
						} else if ("2".equals(ssult)) {
							actionStop();
						} else if ("3".equals(ssult)) {
							shakeResuteInfo.setNoShakeChace(true);
							actionStop();
						} else if ("4".equals(ssult)) {
							actionWillBegin();
						}
					}
					hideProgressDialog();
				} else {
					hideProgressDialog();
					UIUtil.showToast(xml2ShakeMobile.resultContent);
				}
				shakeEnd = true;
				break;
			}
		}
	};

	/**
	 * True while no shake request runs; it starts true so the first shake is accepted.
	 */
	private boolean shakeEnd = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		iv_shake_back = (ImageView) findViewById(R.id.iv_shake_back);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_info = (TextView) findViewById(R.id.tv_product_info);
		tv_shake_win_remind = (TextView) findViewById(R.id.tv_shake_win_remind);
		tv_shake_win_remind1 = (TextView) findViewById(R.id.tv_shake_win_remind1);
		tv_shake_win_remind2 = (TextView) findViewById(R.id.tv_shake_win_remind2);
		tv_shake_result = (TextView) findViewById(R.id.tv_shake_result);
		tv_look_near = (TextView) findViewById(R.id.tv_look_near);
		fl_opt = (RelativeLayout) findViewById(R.id.fl_opt);
		tv_product_info.setVisibility(View.GONE);
		tv_opt = (TextView) findViewById(R.id.tv_opt);
		tv_shake_soc = (TextView) findViewById(R.id.tv_shake_soc);
		tv_shake_soc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_shake_soc.getPaint().setAntiAlias(true);

		// Without this extra the views keep their layout defaults and ssult stays null, so
		// onResume does not listen to the accelerometer.
		shakeResuteInfo = (ShakeResuteInfo) getIntent().getSerializableExtra("xmlShake");
		Logger.s("-----ShakeActivity传递过来参数---" + shakeResuteInfo);

		iv_shake_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		// Same dispatch on ssult as in shakeHandler, applied to the result passed in.
		if (shakeResuteInfo != null) {
			ssult = shakeResuteInfo.getSsult();
			if ("0".equals(ssult)) {
				getNothing();
			} else if ("1".equals(ssult)) {
				winSomthing();
			} else if ("2".equals(ssult)) {
				actionStop();
			} else if ("3".equals(ssult)) {
				shakeResuteInfo.setNoShakeChace(true);
				actionStop();
			} else if ("4".equals(ssult)) {
				actionWillBegin();
			}
		}
	}

	@Override
	public void onResume() {
		// The accelerometer is listened to only when ssult is "0" or "1". ssult is read from the
		// intent and updated by each later result handled above.
		if ("0".equals(ssult) || "1".equals(ssult)) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		}
		// A shake request still running shows its dialog again, since onStop dismissed it.
		if (!shakeEnd && progressDialog == null) {
			showMoveProgressDialog();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	// 即将准发生活动
	private void actionWillBegin() {
		// Stops shake detection, so only the two links below act: tv_opt opens the nearby list and
		// tv_shake_soc opens the detail page after a network check.
		mSensorManager.unregisterListener(this);
		PhotoUtils.playShakeSound(this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.VISIBLE);
		tv_shake_soc.setText(R.string.shake_look_action_info);
		tv_opt.setText(R.string.ready_to_look);
		tv_shake_result.setText(shakeResuteInfo.getRdsc());
		iv_product_img.setBackgroundResource(R.drawable.shake_begin);
		tv_look_near.setVisibility(View.VISIBLE);
		tv_opt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				startNearActivity();
			}
		});
		tv_shake_soc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					Intent intent = new Intent(ShakeActivity.this, ProductDetailActivity.class);
					try {
						Bundle bundle = new Bundle();
						bundle.putBoolean("fromShake", true);
						bundle.putString("url", "http://m.dealsite.example/yyw");
						intent.putExtras(bundle);
					} catch (Exception e) {
					}
					startActivity(intent);
				}
			}
		});
	}

	// 没摇中任何东西
	private void getNothing() {
		PhotoUtils.playShakeSound(this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.VISIBLE);
		tv_shake_soc.setText(R.string.shake_cheats);
		// An empty rdsc falls back to the shake_nothing text.
		if (!"".equals(shakeResuteInfo.getRdsc())) {
			tv_shake_result.setText(shakeResuteInfo.getRdsc());
		} else {
			tv_shake_result.setText(R.string.shake_nothing);
		}
		tv_opt.setVisibility(View.GONE);
		// fl_opt is the retry control here; its tap sends a request with strength 0 without a
		// shake.
		fl_opt.setVisibility(View.VISIBLE);
		iv_product_img.setBackgroundResource(R.drawable.shake_again);
		tv_shake_win_remind.setVisibility(View.GONE);
		tv_shake_win_remind1.setVisibility(View.GONE);
		tv_shake_win_remind2.setVisibility(View.GONE);
		tv_product_info.setVisibility(View.GONE);
		tv_shake_soc.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (!ManzuoApp.app.isNetWorkAvailable()) {
					UIUtil.showToast(R.string.no_network);
				} else {
					Intent intent = new Intent(ShakeActivity.this, ProductDetailActivity.class);
					try {
						Bundle bundle = new Bundle();
						bundle.putBoolean("fromShake", true);
						// Only this link adds the issocket flag to the detail page bundle.
						bundle.putBoolean("issocket", true);
						bundle.putString("url", "http://m.dealsite.example/yyw");
						intent.putExtras(bundle);
					} catch (Exception e) {
					}
					startActivity(intent);
				}
			}
		});
		fl_opt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				moveAndMove(0);
			}
		});
	}

	// 摇中东西
	private void winSomthing() {
		PhotoUtils.playShakeSound(this, R.raw.shake_match);
		// The accelerometer stays registered in this state, so a further shake can start another
		// request.
		tv_shake_soc.setVisibility(View.GONE);
		tv_opt.setVisibility(View.GONE);
		tv_shake_result.setText(R.string.shake_win);
		tv_shake_win_remind.setVisibility(View.VISIBLE);
		tv_shake_win_remind1.setVisibility(View.VISIBLE);
		tv_shake_win_remind2.setVisibility(View.VISIBLE);
		fl_opt.setVisibility(View.GONE);
		iv_product_img.setBackgroundResource(R.drawable.shake_yeah);
		tv_product_info.setVisibility(View.VISIBLE);
		tv_product_info.setText(shakeResuteInfo.getNote());
	}

	// 摇动结束,只有摇动结束后，在可以点击“看看附近”按钮
	private void actionStop() {
		mSensorManager.unregisterListener(this);
		PhotoUtils.playShakeSound(this, R.raw.shake_nomatch);
		tv_shake_soc.setVisibility(View.GONE);
		tv_shake_win_remind.setVisibility(View.GONE);
		tv_shake_win_remind1.setVisibility(View.GONE);
		tv_shake_win_remind2.setVisibility(View.GONE);
		tv_product_info.setVisibility(View.GONE);
		tv_opt.setText(R.string.ready_to_look);
		tv_opt.setVisibility(View.VISIBLE);
		fl_opt.setVisibility(View.GONE);
		tv_shake_result.setText(shakeResuteInfo.getRdsc());
		// Code "3" sets the no-chance flag before calling here and gets shake_smile; code "2"
		// leaves it as passed in, shown as shake_cry when unset.
		if (shakeResuteInfo.isNoShakeChace()) {
			iv_product_img.setBackgroundResource(R.drawable.shake_smile);
		} else {
			iv_product_img.setBackgroundResource(R.drawable.shake_cry);
		}
		tv_look_near.setVisibility(View.VISIBLE);
		tv_opt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				startNearActivity();
			}
		});
	}

	private void startNearActivity() {
		// Sets channel index 4 before the nearby list opens, and finish keeps this screen out of
		// the back stack.
		ManzuoApp.app.curChannelIndex = 4;
		Intent it = new Intent(ShakeActivity.this, NearSortActivity.class);
		startActivity(it);
		ShakeActivity.this.finish();
	}

	/**
	 * maxValue is passed on to ShakeThread; without a network shakeEnd is set back to true so the
	 * next shake can try again.
	 */
	private void moveAndMove(int maxValue) {
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			shakeEnd = true;
		} else {
			PhotoUtils.playShakeSound(this, R.raw.shake_sound_male);
			showMoveProgressDialog();
			new ShakeThread(shakeHandler, maxValue).start();
		}
	}

	Dialog progressDialog;

	private void showMoveProgressDialog() {
		// A dialog already made is shown again (one that is showing stays as it is), so a second
		// request keeps the one dialog that its result dismisses.
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			progressDialog = new Dialog(this, R.style.myDialogTheme);
			View view = getLayoutInflater().inflate(R.layout.move_loading, null);
			progressDialog.setContentView(view);
			progressDialog.show();
		}

	}

	/**
	 * dismiss keeps the dialog object, so showMoveProgressDialog can show it again until onStop
	 * drops it.
	 */
	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings are ignored while a request is running.
		if (shakeEnd) {
			int sensorType = event.sensor.getType();
			float[] values = event.values;
			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				// A shake counts only when some axis exceeds 17 in either direction, e.g. readings
				// of 3, -18.5, 9 pass on the y axis.
				if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math.abs(values[2]) > 17)) {
					shakeEnd = false;
					// Strength is the largest magnitude cut to an int, then divided by 10: 3,
					// 18.5, 9 give 18 and then 1; 3, 18.5, 25.7 give 25 and then 2.
					int maxValue = (int) Math.max((int) Math.max(Math.abs(values[0]), Math.abs(values[1])), Math.abs(values[2])) / 10;
					// Vibrates for 500 ms before the request starts.
					vibrator.vibrate(500); // 震动

					moveAndMove(maxValue);
				}
			}
		}
	}

	@Override
	public void onStop() {
		// Releases the media player used for the shake sounds.
		PhotoUtils.releaseMediaPlay();
		// The dialog is dismissed and dropped so the next show inflates a new one.
		hideProgressDialog();
		progressDialog = null;
		super.onStop();
	}
}
