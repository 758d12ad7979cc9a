/*
 * Drives a product list whose position 0 is a view supplied by the caller and whose later
 * positions each show one SimpleProduct, so every position is offset by one from the list index.
 * It also serves as the pinned-header adapter and scroll listener of a PinnedHeaderListView.
 * Scrolling asks that list to configure its header for the first visible position.
 * getPinnedHeaderState reports to the DrawListener whether a position is the header row.
 * setmFirstVisibleView and setDrawListener must be called before the list is shown, because
 * getView and getPinnedHeaderState use the stored values without checks.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.SimpleProduct;
import www.manzuo.com.mine.utils.Distance;
import www.manzuo.com.mine.widget.BuyImageView;
import www.manzuo.com.mine.widget.PinnedHeaderListView;

public class IndexAdapter extends ArrayListAdapter<SimpleProduct> implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
	/**
	 * Holders of the rows inflated by this instance.
	 */
	private List<ViewHolder> holders;
	int i;
	/**
	 * Records the last position passed to configurePinnedHeader.
	 */
	private int lastItem = 0;
	public DrawListener dl;
	private View hideViewGroup;
	public IndexAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
		holders = new ArrayList<ViewHolder>();
	}

	public void setHideViewGroup(View hideViewGroup) {
		this.hideViewGroup = hideViewGroup;
	}


	@Override
	public Object getItem(int position) {
		// Shifts the index by one because position 0 is the header row; position 1 returns the
		// first product.
		return mList == null ? null : mList.get(position - 1);
	}

	@Override
	public int getCount() {
		// Counts one extra row for the header at position 0.
		return super.getCount() + 1;
	}

	private LayoutInflater mInflater;

	public void setmFirstVisibleView(View mFirstVisibleView) {
		this.mFirstVisibleView = mFirstVisibleView;
	}
	private View mFirstVisibleView;
	/**
	 * TYPE_1 is the header row and TYPE_2 a product row. getView switches on the literals 0 and 1,
	 * which must stay equal to these constants.
	 */
	final int TYPE_1 = 0;
	final int TYPE_2 = 1;
	int inflateCount;
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_1 : TYPE_2;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, the list never hands a product row's view to position 0, and never
		// hands the header view to a product row.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case 0:
				// The header is not inflated. The view given to setmFirstVisibleView is returned
				// as it is, with no holder.
				convertView =mFirstVisibleView;
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.product_list_item, null);
				holder = createHolder(convertView);
				convertView.setTag(holder);
				// The holder of every inflated product row is also collected in holders.
				holders.add(holder);
				break;
			}
		} else {
			if (type == 1) {
				holder = (ViewHolder) convertView.getTag();
			}
		}

		if (type == 1) {
			// Uses the same one-position offset as getItem.
			SimpleProduct product = mList.get(position -1);
			// Each product row gets 8 px of bottom padding every time it is bound.
			convertView.setPadding(0, 0, 0, 8);
			if(product!=null){
				holder.image.setReloadView(holder.reloadProgressBar,
						holder.reloadButton);
				holder.image.setUrl(product.getWsdImg(),
						ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY,
						ImageView.ScaleType.FIT_XY);
				holder.multipagetitle.setText(product.getTitle());

				// The deal count is drawn in grey, colour 0xff999999, across its whole length.
				String param = String.format("%s", product.getCurrentDealCount());
				SpannableStringBuilder ss=new SpannableStringBuilder(param);
				ss.setSpan(new ForegroundColorSpan(0xff999999),0,param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 
				holder.count.setText(ss);

				// The discounted price is bold and orange, colour 0xffff6600. The single character
				// shown next to it in danwei gets the same style over index 0 to 1.
				param = String.format("%s", product.getPriceOff());
				 ss=new SpannableStringBuilder(param);
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,param.length(),
        			     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);           
				ss.setSpan(new ForegroundColorSpan(0xffff6600),0,param.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.priceOff.setText(ss);
				
			 String text ="\uffe5";
		       ss=new SpannableStringBuilder(text);
		        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),0,1,
       			     Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		        ss.setSpan(new ForegroundColorSpan(0xffff6600),0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        holder.danwei.setText(ss);

				param = String.format("%s", product.getPrice());
				String formatOff = mContext.getResources().getString(R.string.org_price);
				 // The org_price format is filled with the price. The whole text is grey and
				 // struck through from index 1, so its first character is never struck; a
				 // 5-character result strikes characters 1 to 4.
				 text = String.format(formatOff, param);
				 ss=new SpannableStringBuilder(text);
				ss.setSpan(new ForegroundColorSpan(0xff999999),0,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new StrikethroughSpan(),1,text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceRaw.setText(ss);
			// The sold-out ribbon is hidden first, so a recycled row never keeps a previous
			// product's ribbon. Only flag "1" shows it; "0", an empty string or any other value
			// leaves it hidden.
			holder.soldOut.setVisibility(View.GONE);
			if(!product.getFlag().equals("")){
				if(product.getFlag().equals("1")){
					holder.soldOut.setVisibility(View.VISIBLE);
				}
				else if(product.getFlag().equals("0")){
					holder.soldOut.setVisibility(View.GONE);
				}
			}
			else {
				holder.soldOut.setVisibility(View.GONE);
			}				
			
					// When both latitude and longitude are non-empty, the row shows the text that
					// Distance builds from them; otherwise it shows the district name.
					if (!product.getLat().equals("") && !product.getLon().equals("")) {
						holder.tv_district.setText(Distance.instance().getDistanceText(product.getLat(), product.getLon()));
					} else {
						holder.tv_district.setText(product.getDistrict());
					}					
					// The kill and phone ribbons are always hidden in this adapter.
					holder.imageKill.setVisibility(View.GONE);
					
					// The new ribbon shows only when judgeNewIsProduct returns true for the
					// product's start time.
					if (!judgeNewIsProduct(product.getStarttime())) {
						holder.imageNew.setVisibility(View.GONE);
					} else {
						holder.imageNew.setVisibility(View.VISIBLE);
					}
					holder.imagePhone.setVisibility(View.GONE);

				}
			}
		return convertView;
	}

	/**
	 * 加载优惠商品item实体
	 * 
	 * @return ViewHolder
	 */
	private ViewHolder createHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.image = (BuyImageView) convertView.findViewById(R.id.product_list_item_img);
		holder.count = (TextView) convertView.findViewById(R.id.product_list_item_count);
		holder.multipagetitle = (TextView) convertView.findViewById(R.id.product_list_item_multipagetitle);
		holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
		holder.priceOff = (TextView) convertView.findViewById(R.id.product_list_item_price_off);
		holder.priceRaw = (TextView) convertView.findViewById(R.id.product_list_item_price_raw);
		holder.imageKill = (ImageView) convertView.findViewById(R.id.ribbon_kill);
		holder.imagePhone = (ImageView) convertView.findViewById(R.id.ribbon_phone);
		holder.imageNew = (ImageView) convertView.findViewById(R.id.ribbon_new);
		holder.reloadButton = (Button) convertView.findViewById(R.id.product_list_item_img_btn);
		holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.product_list_item_img_prg);
		holder.tv_district = (TextView) convertView.findViewById(R.id.pro_district);
		holder.soldOut = (ImageView) convertView.findViewById(R.id.soldout);
		
		return holder;
	}

	static class ViewHolder {
		BuyImageView image;
		TextView count;
		TextView multipagetitle;
		TextView danwei;
		TextView priceOff;
		TextView priceRaw;
		ImageView imageKill, imagePhone, imageNew;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView tv_district;
		ImageView soldOut;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Header configuration runs only for a PinnedHeaderListView. Any exception it throws is
		// logged and swallowed, so scrolling continues.
		if (view instanceof PinnedHeaderListView) {
			try {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			} catch (Exception e) {
				Log.w("IndexAdapter", "configureHeaderView failed", e);
			}
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// A position below 1 is the header row: remove is called and state 0 returned. Any later
		// position calls add and returns 1. The listener is called again on every call, even for
		// the same position, and dl must already be set.
		if (position < 1) {
			this.dl.remove();
			return 0;
		} else {
			this.dl.add();
			return 1;
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		lastItem = position;
	}

	/**
	 * 在标题栏上放入自定义的区域
	 */
	public void setDrawListener(DrawListener dl) {
		this.dl = dl;
	}

	/**
	 * Implemented by the caller to add or remove the custom area that setDrawListener's comment
	 * describes.
	 */
	public interface DrawListener {
		public void add();

		public void remove();
	}
}
