/*
 * Lists the user's discount codes. Each row shows the code note and a formatted line built from
 * the discount value and the end time. The row's tag remembers the DiscountCodeInfo last drawn
 * into it, so getView rebinds a row only when it held a different item.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.model.DiscountCodeInfo;

/**
 * 我的优惠码列表适配器
 */
public class DiscountCodeListAdapter extends ArrayListAdapter<DiscountCodeInfo> { 
	private LayoutInflater mInflater = null; 

	public DiscountCodeListAdapter(Context context, List<DiscountCodeInfo> myData) { 	        
		super(context, myData);
		mInflater = LayoutInflater.from(context); 
	} 

	public View getView(int position, View convertView, ViewGroup parent) { 
		if( null == convertView ) {
			convertView = mInflater.inflate(R.layout.discount_code_list_item, null); 
			// Padding is set only when the row is inflated, so recycled rows keep it. setPadding
			// takes pixels, here 8 at top and bottom.
			convertView.setPadding(0, 8, 0, 8);
		}

		// equals is called on the list item, so a new row with a null tag is bound whenever that
		// item is non-null. A row whose tag equals the current item is returned untouched.
		if( false == mList.get(position).equals(convertView.getTag()) ) {
			showListItemView(convertView, position, mList);	
		}

		return convertView; 
	}

	private void showListItemView(View convertView, int position, List<DiscountCodeInfo> myData) {	    		
		// 获取当前Item的布局空间
		TextView discountCodeTextView = (TextView) convertView.findViewById(R.id.discount_code);
		TextView discountInfoTextView = (TextView) convertView.findViewById(R.id.discount_info);

		DiscountCodeInfo info = myData.get(position);
		// 设置优惠码信息
		String discountInfo = String.format(mContext.getString(R.string.discount_info_format), info.discountValue, info.endTime);		
		discountInfoTextView.setText(discountInfo);
		discountCodeTextView.setText(info.discountNote);
		// The tag is stored after binding, so the check in getView can skip this row the next time
		// it shows the same item.
		convertView.setTag(info);
	}
}
