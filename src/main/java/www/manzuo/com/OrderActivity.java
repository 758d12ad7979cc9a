/*
 * Shows one order's details from a serialized Ticket passed in the launching intent and, for
 * orders of type 0, lets the user cancel it. onCreate fills the views once. The cancel button
 * opens a confirmation dialog, then showProgressDialog runs and a background ProgressThread calls
 * the network agent. That thread hands its result to myHandler, which runs on the main thread,
 * closes the progress dialog and calls onCancelFinished. A successful cancel updates the stored
 * balance, drops the ticket from the cached list, saves that list and closes the screen.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import www.manzuo.com.mine.domain.CancelDealResult;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.parser.XML2Ticket;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class OrderActivity extends AutoActivity {

	/**
	 * Set from the "ticket" extra; when it is missing, onCreate skips all view setup and the
	 * screen stays as laid out.
	 */
	private Ticket ticket = null;
	/**
	 * Taken from the "type" extra and 0 when absent; 0 selects the cancellable layout with the
	 * order time, any other value the paid layout with the pay time and no footer.
	 */
	private int type = 0;
	private ImageView backLayout = null;
	private BuyProgressDialog progressDialog = null;
	/**
	 * The elapsedRealtime at which the current progress dialog was shown; myHandler compares
	 * against it to decide whether a -65535 message may close the dialog.
	 */
	private long progressStartTick = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.order);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			ticket = (Ticket) bundle.getSerializable("ticket");
			type = bundle.getInt("type");
		}
		
		if (ticket != null) {
			backLayout = (ImageView) this.findViewById(R.id.order_back);
			backLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OrderActivity.this.finish();
				}
			});
			
			String rmb = this.getResources().getString(R.string.rmb_c);
			Product product = ticket.getProduct();
			
			boolean needDelivery = false;
			// Only the exact string "1" marks a product for courier delivery; null or any other
			// value shows the buyer's name and phone instead of the shipping block.
			if (product.getNeedDelivery() != null && product.getNeedDelivery().equals("1")) {
				needDelivery = true;
			}
			
			String title = null;
			String time = null;
			if (type == 0) {
				title = this.getResources().getString(R.string.order_invalid);
				time = ticket.getOrderTime();
				Button btnCancel = (Button) this.findViewById(R.id.order_btn_cancel);
				btnCancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OrderActivity.this.onCancel();
					}
				});
			} else {
				title = this.getResources().getString(R.string.order_valid);
				time = ticket.getPayTime();
				LinearLayout cancelLayout = (LinearLayout) this.findViewById(R.id.order_footer);
				cancelLayout.setVisibility(View.GONE);
			}
			
			// 标题
			TextView titleText = (TextView) this.findViewById(R.id.order_title);
			titleText.setText(title);

			// 图片相关控件
			BuyImageView buyImageView = (BuyImageView) this.findViewById(R.id.order_img);
			Button reloadButton = (Button) this.findViewById(R.id.order_img_btn);
			ProgressBar reloadProgressBar = (ProgressBar) this.findViewById(R.id.order_img_prg);
			buyImageView.setReloadView(reloadProgressBar, reloadButton);
			buyImageView.setUrl(product.getWsdImg(), ManzuoApp.app.productDefault, ScaleType.FIT_XY,
					ScaleType.FIT_XY);
			
			// 名称
			TextView nameText = (TextView) this.findViewById(R.id.order_name_text);
			nameText.setText(product.getName());

			// 订单ID
			TextView idText = (TextView) this.findViewById(R.id.order_id_text);
			idText.setText(ticket.getId());

			// 时间
			TextView timeText = (TextView) this.findViewById(R.id.order_time_text);
			timeText.setText(time);

			// 单价
			TextView perPriceText = (TextView) this.findViewById(R.id.order_per_price_text);
			perPriceText.setText(String.format("%s%s", rmb, product.getPriceOff()));

			// 团购数量
			TextView dealNumberText = (TextView) this.findViewById(R.id.order_deal_number_text);
			dealNumberText.setText(ticket.getDealNum());

			// 合计金额
			TextView totalPriceText = (TextView) this.findViewById(R.id.order_total_price_text);
			// The total always shows two decimals, so 12.5 appears as the currency prefix followed
			// by 12.50, while the unit price above is printed as the product returns it.
			totalPriceText.setText(String.format("%s%.2f", rmb, ticket.getTotalPrice()));
			
			if (needDelivery) {
				// 隐藏用户信息
				View userInfoLayout = this.findViewById(R.id.order_user_info_layout);
				userInfoLayout.setVisibility(View.GONE);
				
				// 快递信息
				String deliveryCom = ticket.getExpName();
				// Each courier field falls back to "-" when null or empty, so the label never
				// shows a blank.
				if (deliveryCom == null || deliveryCom.length() == 0) {
					deliveryCom = "-";
				}
				String deliveryId = ticket.getExpId();
				if (deliveryId == null || deliveryId.length() == 0) {
					deliveryId = "-";
				}
				String deliveryTrace = ticket.getTrace();
				if (deliveryTrace == null || deliveryTrace.length() == 0) {
					deliveryTrace = "-";
				}
				TextView deliveryComText = (TextView) this.findViewById(R.id.order_delivery_com_text);
				deliveryComText.setText(deliveryCom);
				TextView deliveryIdText = (TextView) this.findViewById(R.id.order_delivery_id_text);
				deliveryIdText.setText(deliveryId);
				TextView deliveryTraceText = (TextView) this.findViewById(R.id.order_delivery_trace_text);
				deliveryTraceText.setText(deliveryTrace);
				
				// 快递收件信息
				String deliveryName = null;
				String deliveryPhone = null;
				String deliveryAddress = ticket.getDeliverAddress();
				if (deliveryAddress == null || deliveryAddress.length() == 0) {
					deliveryAddress = "-";
				} else {
					// The address is expected as parts joined by a full-width comma: name, phone,
					// then the address itself. With three or more parts, for example
					// "A，<tip>138，B，C", the name becomes "A", the phone "138" and the remaining
					// parts are joined with no separator into "BC". With fewer parts the whole
					// string stays as the address, and name and phone fall back to "-".
					String[] deliveryInfo = deliveryAddress.split("，");
					if (deliveryInfo != null && deliveryInfo.length > 2) {
						deliveryName = deliveryInfo[0];
						String phoneTip = this.getResources().getString(R.string.com_phone);
						// When the phone part contains the com_phone text anywhere, the first as
						// many characters as that text has are dropped; otherwise the part is used
						// whole.
						if (deliveryInfo[1].indexOf(phoneTip) < 0) {
							deliveryPhone = deliveryInfo[1];
						} else {
							deliveryPhone = deliveryInfo[1].substring(phoneTip.length());
						}
						StringBuffer sb = new StringBuffer(); 
						for (int i = 2; i < deliveryInfo.length; i++) {
							sb.append(deliveryInfo[i]);
						}
						deliveryAddress = sb.toString();
					}
				}
				if (deliveryName == null || deliveryName.length() == 0) {
					deliveryName = "-";
				}
				if (deliveryPhone == null || deliveryPhone.length() == 0) {
					deliveryPhone = "-";
				}
				String deliveryTime = ticket.getDeliverTime();
				if (deliveryTime == null || deliveryTime.length() == 0) {
					deliveryTime = "-";
				} else {
					try {
						// The stored delivery time is an index into the express_time array. A
						// non-numeric value makes Integer.valueOf throw and, like an out-of-range
						// index, shows "-".
						String[] expressTimeItems = this.getResources().getStringArray(R.array.express_time);
						int index = Integer.valueOf(deliveryTime);
						if (index >= 0 && index < expressTimeItems.length) {
							deliveryTime = expressTimeItems[index];
						} else {
							deliveryTime = "-";
						}
					} catch (Exception ex) {
						deliveryTime = "-";
					}
				}
				TextView deliveryNameText = (TextView) this.findViewById(R.id.order_delivery_name_text);
				deliveryNameText.setText(deliveryName);
				TextView deliveryPhoneText = (TextView) this.findViewById(R.id.order_delivery_phone_text);
				deliveryPhoneText.setText(deliveryPhone);
				TextView deliveryAddressText = (TextView) this.findViewById(R.id.order_delivery_address_text);
				deliveryAddressText.setText(deliveryAddress);
				TextView deliveryTimeText = (TextView) this.findViewById(R.id.order_delivery_time_text);
				deliveryTimeText.setText(deliveryTime);
			} else {
				// 隐藏快递信息
				View deliveryInfoLayout = this.findViewById(R.id.order_delivery_info_layout);
				deliveryInfoLayout.setVisibility(View.GONE);
				
				// 姓名
				TextView userNameText = (TextView) this.findViewById(R.id.order_user_name_text);
				userNameText.setText(ticket.getUserName());

				// 手机号
				TextView userPhoneText = (TextView) this.findViewById(R.id.order_user_phone_text);
				userPhoneText.setText(ticket.getUserPhone());
			}
		}
	}
	
	/**
	 * Item ids 0 to 2 match those added in onCreateOptionsMenu; every selection, including unknown
	 * ids, is reported as handled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			ManzuoApp.app.closeChildActivity();
			break;
		case 1:
			// ACTION_DIAL only opens the dialer with the service number filled in; the user still
			// places the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(callIntent);
			break;
		case 2:
			Intent intent = new Intent(OrderActivity.this, MoreActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);

		return true;
	}

	// 取消订单
	private void onCancel(){
		// Confirming starts the cancel request; the neutral button has an empty listener, so it
		// only closes the dialog.
		new AlertDialog.Builder(this.getDialogContext())
		   .setTitle(R.string.prompt)
		   .setMessage(R.string.cancel_deal_prompt)
		   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress dialog is shown before the thread starts, so its start tick is set
				// before any result can reach the handler.
				OrderActivity.this.showProgressDialog();
				OrderActivity.this.new ProgressThread().start();
			
			}
		   })
		   .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
				}
			   })
		   .show();
	}
	
	private void showProgressDialog(){
		// Any dialog still open is dismissed first, so the field tracks only one at a time.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressStartTick = SystemClock.elapsedRealtime();
		// The dialog is created with myHandler, the same handler that later receives the cancel
		// result.
		progressDialog = ManzuoApp.showBuyProgressDialog(
				this, this.getResources().getString(
								R.string.order_canceling),
				myHandler);
	}
	
	private void onCancelFinished(CancelDealResult cancelDealResult){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}	
		
		// A null result counts as a failed request; the message depends on whether the network is
		// reachable right now.
		if(cancelDealResult == null){
			String errMsg = null;
			if (!ManzuoApp.app.isNetWorkAvailable()) {
				errMsg = this.getResources().getString(R.string.try_connect);
			} else {
				errMsg = this.getResources().getString(R.string.sys_error);
			}
			
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}else{
			int res = cancelDealResult.getResult();
			
			if(res != 0){
				String errMsg = null;
				// -1101 shows the cancel_deal_error text as is, -11003 shows the generic system
				// error, and any other non-zero code is formatted into cancel_deal_error.
				switch(res){
				case -1101:
					errMsg = this.getResources().getString(R.string.cancel_deal_error);
					break;
				default:
					if(res == -11003){
						errMsg = this.getResources().getString(R.string.sys_error);
					}else{
						errMsg = String.format(this.getResources().getString(R.string.cancel_deal_error), res);
					}
					break;				
				}
				
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			}else{				
				//修改余额
				try{
					// The new balance arrives as a string; if it fails to parse or the account is
					// missing, the exception is swallowed and setBalance is not reached.
					ManzuoApp.app.userInfo.getAccount().setBalance(Float.valueOf(cancelDealResult.getBalance()));
				}catch(Exception ex){};
				
				//把无效的ticket移除列表
				XML2Ticket xml2Ticket = ManzuoApp.app.xml2Deal[0];
				if(xml2Ticket != null) {
					xml2Ticket.removeTicket(ticket.getId());
					ManzuoApp.app.saveTicketList(ManzuoApp.app.userInfo.getAccount().getUserId()+"_4", xml2Ticket.getXml());
				}
				
				//退出当前activity
				OrderActivity.this.finish();
			}
		}
	}
	
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {				
			//超时后关闭进度框
			if(msg.what == -65535){				
				// A -65535 message closes the dialog only once more than 10000 ms have passed
				// since showProgressDialog recorded its start; earlier ones are dropped.
				if(SystemClock.elapsedRealtime()-progressStartTick <= 10000)
					return;
				
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;					
				}
			}else{
				// Any other message closes the dialog first and is then discarded if the activity
				// is already destroyed, so onCancelFinished only runs on a live screen.
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if(OrderActivity.this.isDestroyed()){
					return;
				}
			
				switch (msg.what) {
				case 0: {
					CancelDealResult cancelDealResult = (CancelDealResult) msg.obj;
					OrderActivity.this.onCancelFinished(cancelDealResult);
				}
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Runs the blocking cancel request off the main thread; it reads the enclosing activity's
	 * ticket field and never touches views itself.
	 */
	class ProgressThread extends Thread {
		public ProgressThread() {
		}

		public void run() {			
			//发送取消请求
			CancelDealResult cancelDealResult = ManzuoApp.app.netAgent.cancelDeal(ticket.getId());
			
			// 子线程发消息给handler交给主线程处理，因为子线程无法操作UI
			Message msg = new Message();
			msg.what = 0;
			msg.obj = cancelDealResult;

			// The result is posted after 100 ms and always as what 0, even when null, which
			// onCancelFinished reports as a failure.
			OrderActivity.this.myHandler.sendMessageDelayed(msg, 100);		
		}
	}
}
