/*
 * Binds Ticket orders into deal_list_item rows and reuses rows through a ViewHolder kept in each
 * row's tag. getView loads the product image into a BuyImageView that has its own reload button
 * and progress bar. It then fills in the product name, a formatted date, the deal count and the
 * total price. The date shown is chosen by indicatorIndex, which is fixed at construction: 0 shows
 * the order time and any other value shows the payment time.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.Ticket;
import www.manzuo.com.mine.widget.BuyImageView;

public class OrderAdapter extends ArrayListAdapter<Ticket> {

	/**
	 * Created once from the constructor's context, so getView does not look up an inflater for
	 * every row.
	 */
	LayoutInflater mInflater;
	/**
	 * Chooses the timestamp each row shows: 0 selects getOrderTime, and every other value selects
	 * getPayTime.
	 */
	int indicatorIndex;

	public OrderAdapter(Context context, int indicatorIndex) {
		super(context);
		mInflater = LayoutInflater.from(context);
		this.indicatorIndex = indicatorIndex;
	}
	
	public OrderAdapter(Context context,List<Ticket> data, int indicatorIndex) {
		super(context, data);
		mInflater = LayoutInflater.from(context);
		this.indicatorIndex = indicatorIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Ticket ticket = (Ticket) getItem(position);
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// child views are cached once. A recycled row already carries its holder in the tag, which
		// avoids findViewById on every scroll.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.deal_list_item, null);
			holder = new ViewHolder();
			holder.buyImageView = (BuyImageView) convertView.findViewById(R.id.deal_list_item_img);
			holder.reloadButton = (Button) convertView.findViewById(R.id.deal_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.deal_list_item_img_prg);
			
			holder.deal_list_item_name = (TextView) convertView.findViewById(R.id.deal_list_item_name);
			holder.deal_list_item_time = (TextView) convertView.findViewById(R.id.deal_list_item_time);
			holder.deal_list_item_count = (TextView) convertView.findViewById(R.id.deal_list_item_count);
			holder.deal_list_item_price = (TextView) convertView.findViewById(R.id.deal_list_item_price);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// When the ticket is null the row is returned unchanged, so a recycled view keeps whatever
		// it last displayed.
		if(ticket != null){
			holder.buyImageView.setReloadView(holder.reloadProgressBar, holder.reloadButton);
			holder.buyImageView.setUrl(ticket.getProduct().getWsdImg(), ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
			
			holder.deal_list_item_name.setText(ticket.getProduct().getName());
			// The date pattern comes from the time_y_m_d string resource, and a new formatter is
			// built on each bind.
			SimpleDateFormat sdf = new SimpleDateFormat(
					mContext.getResources().getString(R.string.time_y_m_d));
			Date date = null;
			// The result of stringToTime goes to the Date(long) constructor, so it is read as
			// epoch milliseconds.
			if(indicatorIndex == 0)
				date = new Date(ManzuoApp.stringToTime(ticket.getOrderTime()));
			else
				date = new Date(ManzuoApp.stringToTime(ticket.getPayTime()));
			holder.deal_list_item_time.setText(String.format("%s%s", mContext.getResources().getString(R.string.buy_time),sdf.format(date)));
			holder.deal_list_item_count.setText(String.format("%s%s", mContext.getResources().getString(R.string.deal_count),ticket.getDealNum()));
			// %.2f always prints two decimals, so a total of 12.5 appears as the deal_price text
			// followed by 12.50.
			holder.deal_list_item_price.setText(String.format("%s%.2f", mContext.getResources().getString(R.string.deal_price),Double.valueOf(ticket.getTotalPrice())));
		}
		
		return convertView;
	}

	static class ViewHolder {
		BuyImageView buyImageView;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		
		TextView deal_list_item_name, deal_list_item_time, deal_list_item_count, deal_list_item_price;
	}
}
