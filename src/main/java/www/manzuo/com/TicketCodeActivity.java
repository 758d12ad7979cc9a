/*
 * Shows a purchased ticket's image, name and end date, and lists its redemption codes; the ticket
 * arrives as the serializable extra "ticket". onCreate splits the ticket's comma-separated id code
 * string into idCodes and hands the array to the inner MyAdapter, which renders one row per code.
 * Tapping a row reads the code back from the row's tag and calls onSms. onSms builds a message
 * from the product name and that code and passes it to ManzuoApp.sendSms.
 */
package www.manzuo.com;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.widget.BuyImageView;

public class TicketCodeActivity extends AutoActivity {
	
	private Ticket ticket = null;
	private int displayStatus = 0;
	private String isFreeze=null; 
	private TextView text_endtime=null;
	private TextView endtime_tip=null;
	
	private ImageView backLayout = null;
	/**
	 * Stays null when the ticket has no id code; the adapter then reports zero rows.
	 */
	private String[] idCodes = null;
	private MyAdapter myAdapter = null;
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.ticket_code);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			ticket = (Ticket) bundle.getSerializable("ticket");
		}
		
		if (ticket != null) {
			Product product=ticket.getProduct();
			int currentdealcount =0;
			int dealsuccessnum = 0 ;
			
			// Counts stay 0 when missing, and a non-numeric value makes parseInt throw.
			if(product.getCurrentDealCount()!=null&& !ticket.getProduct().getCurrentDealCount().equals("")){
				currentdealcount = Integer.parseInt(ticket.getProduct().getCurrentDealCount());
			}
		
			if(product.getDealsuccessnum()!=null&& !ticket.getProduct().getDealsuccessnum().equals("")){
				dealsuccessnum =Integer.parseInt(ticket.getProduct().getDealsuccessnum());
			}
  	
			backLayout = (ImageView) findViewById(R.id.ticket_code_back);
			backLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			//----------------图片
			BuyImageView buyImageView = (BuyImageView) findViewById(R.id.ticket_code_img);
			Button reloadButton = (Button) findViewById(R.id.ticket_code_img_btn);
			ProgressBar reloadProgressBar = (ProgressBar) findViewById(R.id.ticket_code_img_prg);
			buyImageView.setReloadView(reloadProgressBar, reloadButton);
			// Unlike the ticket screen, this uses the small loading bitmap as the placeholder and
			// CENTER as the second scale type.
			buyImageView.setUrl(ticket.getProduct().getWsdImg(), ManzuoApp.app.bmLoadSmall, ScaleType.FIT_XY, ScaleType.CENTER);
			
			//----------------商品名称
			TextView nameText = (TextView) findViewById(R.id.ticket_code_text_name);
			nameText.setText(ticket.getProduct().getName());		
			
			endtime_tip = (TextView) findViewById(R.id.ticket_code_text_endtime_tip);
			//----------------有效期
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_y_m_d));
			// The end time string is converted by ManzuoApp.stringToTime and formatted with the
			// localized year-month-day pattern.
			Date date = new Date(ManzuoApp.stringToTime(ticket.getProduct().getDealEndTime()));
			text_endtime = (TextView) findViewById(R.id.ticket_code_text_endtime);
			text_endtime.setText(sdf.format(date));	
			
			TextView   textCode=(TextView) findViewById(R.id.ticket_code_rebund_state);

			String isVirtualidCode =product.getIsVirtualidCode();
			if(isVirtualidCode !=null && isVirtualidCode.equals("0") && ticket.getCodes()!=null && ticket.getCodes().length>0){
				if(displayStatus == 1)
				{	
			        isFreeze=ticket.getIsFreeze();  
					if(isFreeze != null && !isFreeze.equals("") )
					{
						//判断是否退款
						if(isFreeze.equals("1")||isFreeze.equals("3"))
						{
							 textCode.setText(getResources().getString(R.string.refund_ing));
							 textCode.setPadding(25, 0, 0, 0);
							 textCode.setBackgroundResource(R.drawable.refund_ing);
							 textCode.setGravity(Gravity.CENTER_VERTICAL);
							 android.widget.LinearLayout.LayoutParams params=new  android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							 textCode.setLayoutParams(params); 

							 text_endtime.setVisibility(View.GONE);
							 endtime_tip.setVisibility(View.GONE);
						}
						else if(isFreeze.equals("0")){
							if(currentdealcount < dealsuccessnum){
								 String tring=String.format(getResources().getString(R.string.need_people),(dealsuccessnum-currentdealcount));
								 textCode.setText(tring);
								 textCode.setPadding(25, 0, 0, 0);
								 textCode.setGravity(Gravity.CENTER_VERTICAL);
								 textCode.setBackgroundResource(R.drawable.no_valid);
								 
								 text_endtime.setVisibility(View.GONE);
								 endtime_tip.setVisibility(View.GONE);
								 android.widget.LinearLayout.LayoutParams params=new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								 textCode.setLayoutParams(params);
							 }
						 }
					}
				}
			}
			//----------------兑换码列表
			if(ticket.getIdCode() != null)
			{
				// Codes are comma-separated, so "A1,B2" yields two rows. An empty string yields
				// one empty row, because split returns a single element then.
				idCodes = ticket.getIdCode().split(",");
			}
			myAdapter = new MyAdapter(TicketCodeActivity.this, idCodes);
			ListView listView = (ListView) findViewById(R.id.ticket_code_listview);
			listView.setAdapter(myAdapter);
		}
	}
    
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		/**
		 * May be null; getCount treats null as empty, so the list never asks for a row.
		 */
		private String[] myData = null;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public MyAdapter(Context context, String[] data) {
			mInflater = LayoutInflater.from(context);
			myData = data;
		}

		/**
		 * Replaces the array without calling notifyDataSetChanged, so the caller must trigger a
		 * refresh for the list to show the new codes.
		 */
		public void setDataList(String[] data) {
			myData = data;
		}

		public int getCount() {
			return (myData == null ? 0 : myData.length);
		}

		/**
		 * The list asks only for positions below getCount, so myData is non-null whenever this or
		 * getView runs.
		 */
		public Object getItem(int position) {
			return myData[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then recycled. The padding is applied only at inflation,
			// and recycled views keep it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ticket_code_item, null);
				convertView.setPadding(14, 10, 14, 10);
			}

			TextView textCode = (TextView) convertView.findViewById(R.id.ticket_item_code);
			textCode.setText(myData[position]);
			// The code is stored as the tag so the listener sends the code currently bound to this
			// view, even after recycling for another position.
			convertView.setTag(myData[position]);
			
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String id = (String) v.getTag();
					onSms(id);
				}
			});

			return convertView;
		}
	}
	
    private void onSms(String id) {
    	// The message joins the product name and the tapped code.
    	String str = String.format("满座网：%s，验证码：%s", ticket.getProduct().getName(), id);
		ManzuoApp.sendSms(TicketCodeActivity.this, str);
    }	
}
