/*
 * Binds SortInfo entries into search_sort_item rows, each with a text label and an image that is
 * visible only when isShow is true. Rows are reused without a holder, so getView looks up both
 * child views on every bind.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.SortInfo;

public class SortAdapter extends ArrayListAdapter<SortInfo> {

	private LayoutInflater mInflater;
	
	public SortAdapter(Context context,List<SortInfo> data) {
		super(context,data);
		mInflater=LayoutInflater.from(mContext);				
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.search_sort_item, null);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.tv_sort_person);
		tv.setText(mList.get(position).getInfo());
		ImageView iv = (ImageView)convertView.findViewById(R.id.iv_sort_person);
		// INVISIBLE keeps the image's space, so labels stay aligned whether or not the image
		// shows.
		if(mList.get(position).isShow())
			iv.setVisibility(View.VISIBLE);
		else 
			iv.setVisibility(View.INVISIBLE);
		return convertView;
	}
}
