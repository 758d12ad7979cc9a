/*
 * Shows the details of one purchased ticket, which arrives as the serializable extra "ticket":
 * product image, name, purchase count, merchant, end date, remaining count, refund state and
 * refund-policy badges. onCreate reads the ticket once into the ticket field, fills the views, and
 * wires click listeners to the private on* handlers. Those handlers read the same field, so they
 * rely on onCreate having found a ticket. The code, product-detail and branch screens get the
 * ticket, its description URL or its product through intent extras. SMS and map display go through
 * ManzuoApp, and dialling uses system dial intents. An options menu offers back-to-main, a service
 * call and settings.
 */
package www.manzuo.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import www.manzuo.com.mine.domain.ProductRetailerBranch;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.widget.BuyImageView;

public class TicketActivity extends AutoActivity {
	
	/**
	 * Set only from the launching intent. It stays null when the extra is absent, and then
	 * onCreate fills no views and attaches no listeners.
	 */
	private Ticket ticket = null;
	private ImageView backLayout = null;
	/**
	 * Refund state code read from the ticket: "1" and "3" mean refund in progress, "2" means
	 * refund complete, and "0" is checked against the group-buy threshold below.
	 */
	private String isFreeze;
	/**
	 * Kept as fields because the refund branches below hide both the end-date label and its value.
	 */
	private TextView endtime_tip;
	private TextView text_endtime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ticket);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ticket = (Ticket) bundle.getSerializable("ticket");
		}
		
		if (ticket != null) {
			Log.d("manzuo", "ticket : " + ticket.getProduct().getId());
			// Both counts stay 0 when the product leaves them null or empty, so the "need more
			// people" check below is then false (0 < 0).
			int currentdealcount =0;
			int dealsuccessnum = 0 ;
			
			backLayout = (ImageView) findViewById(R.id.ticket_back);
			backLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			if(ticket.getProduct().getCurrentDealCount()!=null&& !ticket.getProduct().getCurrentDealCount().equals("")){
				// Integer.parseInt throws NumberFormatException on a non-numeric count, and
				// nothing here catches it.
				currentdealcount = Integer.parseInt(ticket.getProduct().getCurrentDealCount());
			}
		
			if(ticket.getProduct().getDealsuccessnum()!=null&& !ticket.getProduct().getDealsuccessnum().equals("")){
				dealsuccessnum =Integer.parseInt(ticket.getProduct().getDealsuccessnum());
			}
			//----------------图片
			BuyImageView buyImageView = (BuyImageView) findViewById(R.id.ticket_img);
			Button reloadButton = (Button) findViewById(R.id.ticket_img_btn);
			ProgressBar reloadProgressBar = (ProgressBar) findViewById(R.id.ticket_img_prg);
			buyImageView.setReloadView(reloadProgressBar, reloadButton);
			// The progress bar and reload button are registered with the widget before the URL is
			// set. The app-wide default product bitmap is passed along with FIT_XY for both scale
			// types.
			buyImageView.setUrl(ticket.getProduct().getWsdImg(), ManzuoApp.app.productDefault,ScaleType.FIT_XY, ScaleType.FIT_XY);
			
			//----------------商品名称
			TextView nameText = (TextView) findViewById(R.id.ticket_text_name);
			nameText.setText(ticket.getProduct().getName());			
			
			//----------------购买份数
			TextView dealCountText = (TextView) findViewById(R.id.ticket_text_dealcount);
			// Purchase count followed by the localized unit string.
			dealCountText.setText(ticket.getDealNum() + getResources().getString(R.string.part));
			
			//----------------商家名称
			TextView retailNameText = (TextView) findViewById(R.id.ticket_retail_name);
			retailNameText.setText(ticket.getProduct().getProductRetailer().getName());				
			
			//----------------有效期
			endtime_tip = (TextView) findViewById(R.id.ticket_text_endtime_tip);
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_y_m_d));
			// ManzuoApp.stringToTime turns the deal end time string into a long that Date reads as
			// milliseconds. The result is then formatted with the localized year-month-day
			// pattern.
			Date date = new Date(ManzuoApp.stringToTime(ticket.getProduct().getDealEndTime()));
			text_endtime = (TextView) findViewById(R.id.ticket_text_endtime);
			text_endtime.setText(sdf.format(date));
			
			//----------------剩余份数
			int dealCount = Integer.valueOf(ticket.getDealNum());
			int usedCount =Integer.valueOf(ticket.getTotalBuyNum());
			int remainCount = dealCount - usedCount;
			TextView remainCountText = (TextView) findViewById(R.id.ticket_text_remaincount);
			remainCountText.setText(remainCount + getResources().getString(R.string.order));
			
			//----------------查看验证码按钮
			RelativeLayout codeLayout = (RelativeLayout) findViewById(R.id.ticket_code_linearlayout);
			codeLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onCode();
				}
			});
			
			//----------------短信发送商户信息
			RelativeLayout smsLayout = (RelativeLayout) findViewById(R.id.ticket_retail_sms_linearlayout);
			ImageView smsView = (ImageView)findViewById(R.id.ticket_retail_name_sms);
			String address = ticket.getProduct().getProductRetailer().getAddress();
			String tel = ticket.getProduct().getProductRetailer().getTel();
			
			// The SMS icon is hidden and no listener is attached only when both address and phone
			// are empty. If either one exists, onSms fills in the missing one with a placeholder.
			if( (address == null || address.equals("")) && (tel == null || tel.equals("")) )
			{
				smsView.setVisibility(View.GONE);
			}
			else
			{
				smsLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onSms();
					}
				});
			}
			
			//----------------查看详情按钮
			RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.ticket_info_linearlayout);
			infoLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onInfo();
				}
			});
			
			//----------------使用须知
			LinearLayout finePrintLayout = (LinearLayout) findViewById(R.id.ticket_fineprint_layout);
			// Fine print, address and phone are rendered as HTML, so markup such as <br> in the
			// text becomes a line break. Each section is hidden when its text is null or empty.
			if(ticket.getProduct().getFinePrint()==null || ticket.getProduct().getFinePrint().length()==0){
				finePrintLayout.setVisibility(View.GONE);
			}else{
				TextView finePrintText = (TextView) findViewById(R.id.ticket_fineprint_text);
				finePrintText.setText(Html.fromHtml(ticket.getProduct().getFinePrint()));
				finePrintLayout.setVisibility(View.VISIBLE);
			}
			
			//----------------门店地址
			LinearLayout addressLayout = (LinearLayout) findViewById(R.id.ticket_address_layout);
			if(ticket.getProduct().getProductRetailer().getAddress() ==null || ticket.getProduct().getProductRetailer().getAddress().length()==0){
				addressLayout.setVisibility(View.GONE);
			}else{
				TextView addressText = (TextView) findViewById(R.id.ticket_text_address);
				addressText.setText(Html.fromHtml(ticket.getProduct().getProductRetailer().getAddress()));	
				addressLayout.setVisibility(View.VISIBLE);
			}		
			
			//----------------门店电话
			LinearLayout teleLayout = (LinearLayout) findViewById(R.id.ticket_tele_layout);
			if(ticket.getProduct().getProductRetailer().getTel() ==null || ticket.getProduct().getProductRetailer().getTel().length()==0){
				teleLayout.setVisibility(View.GONE);
			}else{
				TextView teleText = (TextView) findViewById(R.id.ticket_text_tele);
				teleText.setText(Html.fromHtml(ticket.getProduct().getProductRetailer().getTel()));
				teleLayout.setVisibility(View.VISIBLE);
			}
			
			//----------------查看其他分店地址
			LinearLayout branchLayout = (LinearLayout) findViewById(R.id.ticket_branch_layout);
			// The branch link appears only when the retailer has two or more branches; with 0 or 1
			// the whole section is hidden.
			if (ticket.getProduct().getProductRetailer().getBranchListSize() <= 1) {
				branchLayout.setVisibility(View.GONE);
			} else {
				RelativeLayout showBranchLayout = (RelativeLayout) findViewById(R.id.ticket_show_branch_layout);
				showBranchLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						onBranch();
					}
				});
				branchLayout.setVisibility(View.VISIBLE);
			}

			TextView   textCode=(TextView) findViewById(R.id.ticket_rebund_state);
			ImageView   lineView=(ImageView) findViewById(R.id.ticket_code_line);
		    // States 1 and 3 (in progress) and 2 (complete) turn the status view into a full-width
		    // banner and hide the end date, the code entry and its divider. State 0 does the same
		    // only while the deal is short of its threshold. Any other value, or an empty one,
		    // keeps the default layout.
		    isFreeze=ticket.getIsFreeze();
			if(isFreeze !=null && !isFreeze.equals("") ){
				 if(isFreeze.equals("1")||isFreeze.equals("3")){ //退款中
						 textCode.setText(getResources().getString(R.string.refund_ing));
						 textCode.setPadding(25, 0, 0, 0);
						 textCode.setBackgroundResource(R.drawable.refund_ing);
						 textCode.setGravity(Gravity.CENTER_VERTICAL);					 
						 // These params stretch the banner to the parent's width. They are
						 // LinearLayout params, matching a LinearLayout parent.
						 android.widget.LinearLayout.LayoutParams params=new  android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						 textCode.setLayoutParams(params); 
						 
						 text_endtime.setVisibility(View.GONE);
						 endtime_tip.setVisibility(View.GONE);
						 codeLayout.setVisibility(View.GONE);
						 lineView.setVisibility(View.GONE);

				 }else if(isFreeze.equals("2")){   //退款完成
						 textCode.setText(getResources().getString(R.string.refund_success));
						 textCode.setBackgroundResource(R.drawable.refund_success);
						 textCode.setPadding(25, 0, 0, 0);
						 textCode.setGravity(Gravity.CENTER_VERTICAL);
						 
						 android.widget.LinearLayout.LayoutParams params=new  android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						 textCode.setLayoutParams(params); 	

						 text_endtime.setVisibility(View.GONE);
						 endtime_tip.setVisibility(View.GONE);
						 codeLayout.setVisibility(View.GONE);
						 lineView.setVisibility(View.GONE);
				 }else if(isFreeze.equals("0")){ //人数未满
					 	 // Example: dealsuccessnum 10 and currentdealcount 7 format need_people
					 	 // with 3.
					 	 if(currentdealcount < dealsuccessnum){
							 String tring=String.format(getResources().getString(R.string.need_people),(dealsuccessnum-currentdealcount));
							 textCode.setText(tring);
							 textCode.setPadding(25, 0, 0, 0);
							 textCode.setGravity(Gravity.CENTER_VERTICAL);
							 textCode.setBackgroundResource(R.drawable.no_valid);
							 
							 text_endtime.setVisibility(View.GONE);
							 endtime_tip.setVisibility(View.GONE);
							 lineView.setVisibility(View.GONE);
							 codeLayout.setVisibility(View.GONE);
							 android.widget.LinearLayout.LayoutParams params=new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							 textCode.setLayoutParams(params);
						 }
				 }	
			}
			//------------七日无理由退货更新
			String allowRefund = ticket.getProduct().getSevenrefundallowed();
			ImageView allowRefundImageView =(ImageView) findViewById(R.id.ticket_allowrefund);
			TextView protectDescribleViewOne =(TextView) findViewById(R.id.ticket_describle_one);
			if(allowRefund !=null && !allowRefund.equals("") && allowRefund.equals("1") ){
				allowRefundImageView.setImageResource(R.drawable.sevenday);
				protectDescribleViewOne.setText(getString(R.string.sevenday));
			}else if( allowRefund!=null &&  !allowRefund.equals("") && allowRefund.equals("0") ){
				allowRefundImageView.setImageResource(R.drawable.no_sevenday);
				protectDescribleViewOne.setText(getString(R.string.no_seven_returns));
			}
			
			//------------过期退款更新
			String expirerefundallowed = ticket.getProduct().getExpirerefundallowed();
			ImageView  dueRefundImageView =(ImageView) findViewById(R.id.ticket_due_allowrefund);
			TextView protectDescribleViewTwo =(TextView) findViewById(R.id.ticket_describle_two);
			// Only the "1" branch forces these views visible. The "0" branch changes image and
			// text but keeps whatever visibility the layout set.
			if(expirerefundallowed !=null && !expirerefundallowed.equals("") && expirerefundallowed.equals("1") ){
				dueRefundImageView.setVisibility(View.VISIBLE);
				protectDescribleViewTwo.setVisibility(View.VISIBLE);

				dueRefundImageView.setImageResource(R.drawable.returns);
				protectDescribleViewTwo.setText(getString(R.string.returns));

			}else if( expirerefundallowed!=null &&  !expirerefundallowed.equals("") && expirerefundallowed.equals("0") ){
				dueRefundImageView.setImageResource(R.drawable.no_returns);
				protectDescribleViewTwo.setText(getString(R.string.no_due_returns));
			}
			
			//----------------商户电话
			Button btnCall = (Button) findViewById(R.id.ticket_btn_call);
			btnCall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onCall();
				}
			});
			
			//----------------商户地图
			Button btnMap = (Button) findViewById(R.id.ticket_btn_map);
			btnMap.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onMap();
				}
			});
		}
	}
	
	private void onCode() {
		Intent intent = new Intent(TicketActivity.this, TicketCodeActivity.class);
		try {
			// The ticket is passed whole under the same "ticket" key this screen reads. If
			// building the bundle fails, the exception is swallowed and the activity still starts
			// without extras.
			Bundle bundle = new Bundle();
			bundle.putSerializable("ticket", ticket);
			intent.putExtras(bundle);
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	private void onSms() {
		String name = ticket.getProduct().getProductRetailer().getName();
		String address = ticket.getProduct().getProductRetailer().getAddress();
		String tel = ticket.getProduct().getProductRetailer().getTel();
		// Missing merchant fields become the placeholder text, so the message always carries all
		// three parts.
		if (name == null || name.length() == 0)	name = "暂无";
		if (address == null || address.length() == 0) address = "暂无";
		if (tel == null || tel.length() == 0)	tel = "暂无";
		String str = String.format("商户名称：%s，地址：%s，电话：%s", name, address, tel);
		ManzuoApp.sendSms(TicketActivity.this, str);
	}

	private void onInfo() {
		Intent intent = new Intent(TicketActivity.this, ProductDetailActivity.class);
		try {
			Bundle bundle = new Bundle();
			// Only the product description URL is passed, under the key "url".
			bundle.putString("url", ticket.getProduct().getDescUrl());
			intent.putExtras(bundle);
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	private void onBranch() {
		Intent intent = new Intent(TicketActivity.this, RetailerDetailActivity.class);
		try {
			Bundle bundle = new Bundle();
			// The branch screen receives the whole product under "product".
			bundle.putSerializable("product", ticket.getProduct());
			intent.putExtras(bundle);
		} catch (Exception e) {
		}
		startActivity(intent);
	}

	/**
	 * 拨打电话
	 */
	private void onCall() {
		// The retailer is null-checked before its phone is read. A missing or empty number shows a
		// toast instead of dialling.
		if (ticket.getProduct().getProductRetailer() == null || ticket.getProduct().getProductRetailer().getTel() == null || ticket.getProduct().getProductRetailer().getTel().length() == 0) {
			Toast toast = Toast.makeText(TicketActivity.this, getResources().getString(R.string.no_phone_info), Toast.LENGTH_LONG);
			toast.show();
		} else {
			String tel = ticket.getProduct().getProductRetailer().getTel();
			// The phone field may hold several numbers separated by <br>, and only the first is
			// dialled: "123<br>456" dials 123. ACTION_DIAL opens the dialler without placing the
			// call.
			String[] telArray = tel.split("<br>");
			if (telArray != null && telArray.length > 0) {
				tel = telArray[0];
			}
			Intent intentBuy = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			startActivity(intentBuy);
		}
	}

	/**
	 * 显示商户地图
	 */
	private void onMap() {
		// Branches for the map come from the product, not the retailer. The list is used without a
		// null check, and an empty list shows a toast instead of the map.
		ArrayList<ProductRetailerBranch> listRetailer = ticket.getProduct().getBranchAddressList();
		if (listRetailer.size() == 0) {
			Toast toast = Toast.makeText(TicketActivity.this, getResources().getString(R.string.no_map_info), Toast.LENGTH_LONG);
			toast.show();
		} else {
			ManzuoApp.showRetailMap(TicketActivity.this, ticket.getProduct().getTypeCode(), 0, listRetailer);			
		}
	}	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0, 1 and 2 are the ones added in onCreateOptionsMenu. Every selection returns true,
		// including ids that match no case.
		switch (item.getItemId()) {
		case 0:
			ManzuoApp.app.closeChildActivity();
			break;
		case 1:
			Intent intentBuy = new Intent(Intent.ACTION_DIAL,	Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
			startActivity(intentBuy);
			break;
		case 2:
			Intent intent = new Intent(TicketActivity.this, MoreActivity.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The second argument is the item id that onOptionsItemSelected switches on.
		menu.add(0, 0, 0, R.string.back_main).setIcon(R.drawable.main);
		menu.add(0, 1, 0, R.string.service).setIcon(R.drawable.service);
		menu.add(0, 2, 0, R.string.setting).setIcon(R.drawable.setting_img);
		return true;
	}

}
