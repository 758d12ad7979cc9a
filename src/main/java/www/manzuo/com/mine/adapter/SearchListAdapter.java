/*
 * Binds SimpleProduct search results into the same product_list_item layout used for product
 * lists. The district line is replaced by a distance when the product has both coordinates. The
 * constructor sets up the Distance singleton before any row is bound, because getView asks it for
 * distance text. Each new holder is added to a static list shared by all instances, which the
 * static setNull walks to clear view references. The ribbons are always hidden in this adapter.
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

public class SearchListAdapter extends ArrayListAdapter<SimpleProduct> {

	LayoutInflater mInflater;
	/**
	 * Static and shared by every instance; each constructor replaces it with a new list, and
	 * getView adds one holder for each row it inflates.
	 */
	private static List<ViewHolder> holders;

	public SearchListAdapter(Context context, List<SimpleProduct> data) {
		super(context, data);
		mInflater = LayoutInflater.from(context);
		holders = new ArrayList<ViewHolder>();

		// Distance receives the application context rather than the one passed in, and it must be
		// ready before getView calls getDistanceText.
		Distance.instance().init(mContext.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.product_list_item, null);
			holder = new ViewHolder();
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

			holder.imageKill = (ImageView) convertView
					.findViewById(R.id.ribbon_kill);
			holder.imagePhone = (ImageView) convertView
					.findViewById(R.id.ribbon_phone);
			holder.imageNew = (ImageView) convertView
					.findViewById(R.id.ribbon_new);
			holder.reloadButton = (Button) convertView
					.findViewById(R.id.product_list_item_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.product_list_item_img_prg);
			holder.tv_district = (TextView) convertView
					.findViewById(R.id.pro_district);
			holder.soldOut = (ImageView) convertView
					.findViewById(R.id.soldout);
			// Uses the plain tag, unlike ProductListAdapter's keyed tag, and the recycled branch
			// reads it back the same way.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set to 8/8 on every bind; nothing later in this method changes the padding.
		convertView.setPadding(0, 8, 0, 8);
		SimpleProduct product = (SimpleProduct) getItem(position);
		if (product != null) {
			holder.image.setReloadView(holder.reloadProgressBar,
					holder.reloadButton);
			holder.image.setUrl(product.getWsdImg(),
					ManzuoApp.app.productDefault, ImageView.ScaleType.FIT_XY,
					ImageView.ScaleType.FIT_XY);

			holder.multipagetitle.setText(product.getTitle());
			// The gray count text matches the product list rows, since both adapters fill the same
			// layout.
			String number = String.format("%s", product.getCurrentDealCount());
			SpannableStringBuilder style = new SpannableStringBuilder(number);
			style.setSpan(new ForegroundColorSpan(0xff999999), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.count.setText(style);

			number = String.format("%s", product.getPriceOff());
			style = new SpannableStringBuilder(number);
			style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(0xffff6600), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceOff.setText(style);

			style = new SpannableStringBuilder("￥");
			style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new ForegroundColorSpan(0xffff6600), 0, 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.danwei.setText(style);

			// The original price goes through the org_price resource before styling, and the
			// strikethrough starts at index 1, so the first character stays unstruck.
			number = String.format("%s", product.getPrice());
			number = String.format(mContext.getResources().getString(
					R.string.org_price), number);
			style = new SpannableStringBuilder(number);
			style.setSpan(new ForegroundColorSpan(0xff999999), 0,
					number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(new StrikethroughSpan(), 1, number.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.priceRaw.setText(style);

			// flag "1" marks the product as sold out
			holder.soldOut.setVisibility(View.GONE);
			// Only flag "1" shows the sold-out mark. "0", an empty flag or any other value leaves
			// it hidden from the GONE set above. getFlag must not return null, because equals is
			// called on it.
			if (!product.getFlag().equals("")) {
				if (product.getFlag().equals("1")){
					holder.soldOut.setVisibility(View.VISIBLE);
				}
				else if (product.getFlag().equals("0"))
					holder.soldOut.setVisibility(View.GONE);
			} else {
				holder.soldOut.setVisibility(View.GONE);
			}

			// If either coordinate is empty, the district name is shown; if both are present, the
			// distance text from Distance is shown instead. getLat and getLon must not return
			// null.
			if (product.getLat().equals("") || product.getLon().equals("")) {
				holder.tv_district.setText(product.getDistrict());
			} else {
				String distanceTxt = Distance.instance().getDistanceText(
						product.getLat(), product.getLon());
				holder.tv_district.setText(distanceTxt);
			}

			// All three ribbons are hidden on every bind so a recycled row never shows one.
			holder.imageKill.setVisibility(View.GONE);
			holder.imageNew.setVisibility(View.GONE);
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
	 * Clears every view reference in each tracked holder but keeps the list itself, so a later
	 * call walks the same holders again, and getView can still add new ones.
	 */
	public static void setNull() {
		if (holders != null) {
			for (ViewHolder viewHolder : holders) {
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
		}
	}
}
