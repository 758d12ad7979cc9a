/*
 * Binds Product deals into product_list_item rows: an image with reload controls, a title, the
 * sales count, the discounted price with a currency sign, the struck-out original price, the
 * district, a sold-out mark and three ribbons. Every holder getView creates is also added to a
 * static list shared by all instances. The static setNull walks that list to recycle each image's
 * bitmap and drop its view references, and then sets the list to null. Row padding is reset on
 * each bind and loses its top inset when any ribbon is shown.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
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
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.widget.BuyImageView;

public class ProductListAdapter extends ArrayListAdapter<Product> implements
		AbsListView.OnScrollListener {

	LayoutInflater mInflater;
	/**
	 * Set once here and never read or changed by the code shown.
	 */
	int oldVisibleItem = 0;
	/**
	 * Static, so it is shared by every ProductListAdapter instance, and each constructor replaces
	 * it with a fresh list. It grows by one holder for each row inflated, not for each item. Once
	 * setNull has run it is null until the next construction, so rows must not be inflated in that
	 * window.
	 */
	private static List<ViewHolder> holders;
	
	
	public ProductListAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		holders = new ArrayList<ViewHolder>();
	}

	public ProductListAdapter(Context context, List<Product> data) {
		super(context, data);
		holders = new ArrayList<ViewHolder>();
		mInflater = LayoutInflater.from(context);
		holders = new ArrayList<ViewHolder>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = (Product) getItem(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.product_list_item, null);
			holder = new ViewHolder();
			// Registered so that setNull can later reach this row's image and views.
			holders.add(holder);
			holder.image = (BuyImageView) convertView
					.findViewById(R.id.product_list_item_img);
			holder.count = (TextView) convertView
					.findViewById(R.id.product_list_item_count);
			holder.multipagetitle = (TextView) convertView
					.findViewById(R.id.product_list_item_multipagetitle);
			holder.danwei = (TextView) convertView.findViewById(R.id.danwei);
			holder.priceOff = (TextView) convertView
					.findViewById(R.id.product_list_item_price_off);
			holder.priceRaw = (TextView) convertView
					.findViewById(R.id.product_list_item_price_raw);

			holder.imageKill = (ImageView) convertView.findViewById(R.id.ribbon_kill);
			holder.imagePhone = (ImageView) convertView.findViewById(R.id.ribbon_phone);
			holder.imageNew = (ImageView) convertView.findViewById(R.id.ribbon_new);
			holder.reloadButton = (Button) convertView.findViewById(R.id.product_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView.findViewById(R.id.product_list_item_img_prg);
			holder.tv_district = (TextView) convertView
					.findViewById(R.id.pro_district);
			holder.soldOut=(ImageView) convertView.findViewById(R.id.soldout);

			// The holder is stored under the R.id.tag_first key rather than the plain tag, and the
			// recycled branch below must read it with the same key.
			convertView.setTag(R.id.tag_first, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.tag_first);
		}
		// Reset to 8 top and 8 bottom on every bind, because the ribbon branches below drop the
		// top padding to 0 and a recycled row would otherwise keep that.
		convertView.setPadding(0, 8, 0, 8);
		if (product != null) {
			holder.image.setReloadView(holder.reloadProgressBar, holder.reloadButton);
			holder.image.setUrl(product.getWsdImg(),
					ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);

			holder.multipagetitle.setText(product.getMultipagetitle());
			// %s formats the count whatever its type, and the gray span covers the whole text.
			String number = String.format("%s", product.getCurrentDealCount());
			SpannableStringBuilder style = new SpannableStringBuilder(number);
			style.setSpan(new ForegroundColorSpan(0xff999999), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.count.setText(style);
			holder.tv_district.setText(product.getDistrict());
			
			// The discounted price is styled bold and orange across its whole length.
			number = String.format("%s", product.getPriceOff());
			style = new SpannableStringBuilder(number);
			style.setSpan(
					new StyleSpan(android.graphics.Typeface.BOLD), 0, number.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(0xffff6600), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceOff.setText(style);
			
			// The currency sign sits in its own view with the same bold orange style as the
			// discounted price, so the two read as one figure.
			style = new SpannableStringBuilder("￥");
			style.setSpan(
					new StyleSpan(android.graphics.Typeface.BOLD), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(0xffff6600), 0,
					1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.danwei.setText(style);

			number = String.format("%s", product.getPrice());
			// The original price is inserted into the org_price string resource before any spans
			// are applied, so the span ranges below cover the formatted text.
			number = String.format(mContext.getResources().getString(R.string.org_price), number);
			style = new SpannableStringBuilder(number);
			style.setSpan(new ForegroundColorSpan(0xff999999), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The strikethrough starts at index 1, so the first character of the formatted text is
			// not crossed out while the gray color still covers all of it.
			style.setSpan(new StrikethroughSpan(), 1, number.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceRaw.setText(style);
            // isSellOut shows the sold-out mark. If hassub is "0", the mark is hidden again as
            // soon as any sub-product has flag "0", and the loop stops at that first match.
            // Sub-products with a null flag are skipped.
            if(product.isSellOut()){
            		holder.soldOut.setVisibility(View.VISIBLE);
            		if(product.getHassub().equals("0")){
            			List<Product> list=product.getSubProductList();
            			if(list != null){
            				int size=list.size();
            				for (int i = 0; i < size; ++i) {
								Product subproduct=list.get(i);
								if((subproduct.getFlag() != null)&&(subproduct.getFlag().equals("0"))){
									holder.soldOut.setVisibility(View.GONE);
									break;
								}
							}
            			}
            		}
            }
			else{
				// Hidden explicitly so a recycled row that was sold out does not keep the mark.
				holder.soldOut.setVisibility(View.GONE);
			}
			// Each visible ribbon sets top padding 0 and bottom padding 8. Showing several ribbons
			// gives the same padding as showing one, and showing none leaves the 8/8 set above.
			if (product.getIsSk()) {
				convertView.setPadding(0, 0, 0, 8);
				holder.imageKill.setVisibility(View.VISIBLE);
			} else
				holder.imageKill.setVisibility(View.GONE);
			
			if (product.isNewProduct()) {
				convertView.setPadding(0, 0, 0, 8);
				holder.imageNew.setVisibility(View.VISIBLE);
			} else
				holder.imageNew.setVisibility(View.GONE);

            
			if(product.isMobileProduct()){
				convertView.setPadding(0, 0, 0, 8);
				holder.imagePhone.setVisibility(View.VISIBLE);
			}
			else
				holder.imagePhone.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		BuyImageView image;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView multipagetitle;
		TextView danwei;
		TextView priceOff;
		TextView priceRaw;
		TextView count;
		TextView tv_district;
		ImageView imageKill;
		ImageView imagePhone;
		ImageView imageNew;
		ImageView soldOut;
	}

	/**
	 * Empty, as is onScroll below, so registering this adapter as a scroll listener has no effect.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	/**
	 * For each tracked holder, the image's bitmap is recycled before the image reference is
	 * cleared, since clearing it first would leave nothing to recycle. All view fields are then
	 * cleared and the list itself is set to null. A second call does nothing until a constructor
	 * creates a new list.
	 */
	public static void setNull(){
		if(holders != null){
			for(ViewHolder viewHolder : holders){
				viewHolder.image.recycleBitmap();
				viewHolder.image = null;
				viewHolder.count = null;
				viewHolder.multipagetitle = null;
				viewHolder.danwei = null;
				viewHolder.priceOff = null;
				viewHolder.priceRaw = null;
				viewHolder.imageKill = null;
				viewHolder.imagePhone = null;
				viewHolder.imageNew = null;
				viewHolder.soldOut = null;
				viewHolder.reloadButton = null;
				viewHolder.reloadProgressBar = null;
				viewHolder.tv_district = null;
			}
			
			holders = null;
		}
	}
}
