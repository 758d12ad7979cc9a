/*
 * Shows the user's tickets. Each row shows the product image and name, and then, depending on the
 * ticket's isFreeze value and the product's deal counts, shows either a status label (refund in
 * progress, refunded, or how many more people are needed) or the code area holding the deal end
 * date. The three status drawables are loaded once in init and shared by all rows. Both
 * constructors call init after the base constructor, so mContext is already set when init reads
 * resources from it.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.widget.BuyImageView;

public class MyManzuoAdapter extends ArrayListAdapter<Ticket> {
	LayoutInflater mInflater;
	/**
	 * Each of these Drawable instances is set as the background of the status label in every row
	 * that shows that status.
	 */
	Drawable bd_no_valid ,bd_refund_ing,bd_refund_success;
	public MyManzuoAdapter(Context context, List<Ticket> list) {
		super(context, list);
		init();
	}

	public MyManzuoAdapter(Context context) {
		super(context);
		init();
	}

	private void init() {
		mInflater = LayoutInflater.from(mContext);
		// Each drawable's bounds are set to its minimum width and height right after loading.
		bd_no_valid = mContext.getResources().getDrawable(R.drawable.no_valid);
		bd_no_valid.setBounds(0, 0, bd_no_valid.getMinimumWidth(),
				bd_no_valid.getMinimumHeight());
		bd_refund_ing = mContext.getResources().getDrawable(R.drawable.refund_ing);
		bd_refund_ing.setBounds(0, 0, bd_refund_ing.getMinimumWidth(),
				bd_refund_ing.getMinimumHeight());
		bd_refund_success = mContext.getResources().getDrawable(R.drawable.refund_success);
		bd_refund_success.setBounds(0, 0, bd_refund_success.getMinimumWidth(),
				bd_refund_success.getMinimumHeight());
				
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Ticket ticket = (Ticket) getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.ticket_list_item, null);
			holder.buyImageView = (BuyImageView) convertView
					.findViewById(R.id.ticket_list_item_img);
			holder.reloadButton = (Button) convertView
					.findViewById(R.id.ticket_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.ticket_list_item_img_prg);
			holder.ticket_list_item_text_name = (TextView) convertView
					.findViewById(R.id.ticket_list_item_text_name);
			holder.ticket_list_item_need_people = (TextView) convertView
					.findViewById(R.id.ticket_list_item_need_people);
			holder.ticket_list_item_text_code = (TextView) convertView
					.findViewById(R.id.ticket_list_item_text_code);	
			holder.ticket_list_item_code_linearlayout = (LinearLayout) convertView
					.findViewById(R.id.ticket_list_item_code_linearlayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null ticket, or a ticket without a product, leaves the recycled row as it was last
		// bound.
		if (ticket != null&&ticket.getProduct()!=null) {

			holder.buyImageView.setReloadView(holder.reloadProgressBar,
					holder.reloadButton);
			holder.buyImageView.setUrl(ticket.getProduct()
					.getWsdImg(), ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY,
					ImageView.ScaleType.FIT_XY);
			holder.ticket_list_item_text_name.setText(ticket.getProduct().getName());
			String currentdealcountText,dealsuccessnumText;
			currentdealcountText = ticket.getProduct().getCurrentDealCount();
			dealsuccessnumText = ticket.getProduct().getDealsuccessnum();
			int currentdealcount = 0,dealsuccessnum = 0;
			// Both count strings must be non-null and non-empty before they are parsed. Otherwise
			// both counts stay 0 and flag is false, so the need-people label cannot appear.
			// Integer.parseInt throws NumberFormatException on non-numeric text.
			Boolean flag = (currentdealcountText!=null)&&(!currentdealcountText.equals(""))&&(dealsuccessnumText!=null)&&(!dealsuccessnumText.equals(""));
			if(flag){
				currentdealcount = Integer.parseInt(currentdealcountText);
				dealsuccessnum = Integer.parseInt(dealsuccessnumText);
			}
			
			// The date pattern comes from the time_y_m_d string resource.
			SimpleDateFormat sdf = new SimpleDateFormat(mContext.getResources().getString(R.string.time_y_m_d));	     
			// Date(long) reads the value returned by ManzuoApp.stringToTime as milliseconds since
			// the epoch. The date is built for every ticket, although only the code area shows it.
			Date date = new Date(ManzuoApp.stringToTime(ticket.getProduct().getDealEndTime()));
			String isFreeze = ticket.getIsFreeze();
			// A null or empty isFreeze leaves both the status label and the code area as the
			// recycled row left them.
			if(isFreeze!=null&&!isFreeze.equals("")){
				// isFreeze "1" or "3" means refund in progress, "2" means refunded, and "0" means
				// a normal ticket. Other values hide the status and code areas.
				if(isFreeze.equals("1")||isFreeze.equals("3")){
					holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
					holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
					holder.ticket_list_item_need_people.setText(mContext.getResources().getString(R.string.refund_ing));
					holder.ticket_list_item_need_people.setBackgroundDrawable(bd_refund_ing);
				}
				else if(isFreeze.equals("2")){
					holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
					holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
					holder.ticket_list_item_need_people.setText(mContext.getResources().getString(R.string.refund_success));
					holder.ticket_list_item_need_people.setBackgroundDrawable(bd_refund_success);
					
				}
				else if (isFreeze.equals("0")) {
					// The label shows the shortfall in people. For example, a success threshold of
					// 10 with 7 deals passes 3 to the need_people format, hides the code area and
					// uses the bd_no_valid background.
					if(flag &&currentdealcount <dealsuccessnum){
						
						String tring = String.format(mContext.getResources()
								.getString(R.string.need_people),
								dealsuccessnum-currentdealcount);
						holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
						holder.ticket_list_item_need_people.setVisibility(View.VISIBLE);
						holder.ticket_list_item_need_people.setText(tring);
						holder.ticket_list_item_need_people.setBackgroundDrawable(bd_no_valid);
					}
					else{
						// With no codes both the status and code areas are hidden.
						if(ticket.getCodes()!=null&&ticket.getCodes().length>0){						
							// The code area shows the formatted deal end date, not the codes
							// themselves, and the status label is hidden.
							holder.ticket_list_item_code_linearlayout.setVisibility(View.VISIBLE);
							holder.ticket_list_item_text_code.setText(sdf.format(date));	
							holder.ticket_list_item_need_people.setVisibility(View.GONE);	
						}
						else{
							holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
							holder.ticket_list_item_need_people.setVisibility(View.GONE);
						}
					}
				}
				else{
					holder.ticket_list_item_code_linearlayout.setVisibility(View.GONE);
					holder.ticket_list_item_need_people.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Caches one ticket row's views, so the lookups run only when the row is inflated.
	 */
	static class ViewHolder {
		BuyImageView buyImageView;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView ticket_list_item_text_name;
		TextView ticket_list_item_need_people;
		TextView ticket_list_item_text_code;
		LinearLayout ticket_list_item_code_linearlayout;
	}

}
