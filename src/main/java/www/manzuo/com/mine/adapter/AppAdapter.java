/*
 * Fills rows of recommended apps with a name, a short description and an image loaded from the
 * item's img URL. Rows are recycled, but their child views are looked up again on every getView
 * call and stored in fields that all rows share.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.AppRecommend;
import www.manzuo.com.mine.widget.BuyImageView;

public class AppAdapter extends ArrayListAdapter<AppRecommend>{
	LayoutInflater inflater ;
	/**
	 * These fields only ever refer to the views of the row most recently bound in getView.
	 */
	BuyImageView app_iv;
	TextView app_name,app_short_info;
	public AppAdapter(Context context, List<AppRecommend> list) {
		super(context, list);
		inflater= LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=inflater.inflate(R.layout.app_top_item, null);
		}
		 app_iv = (BuyImageView) convertView.findViewById(R.id.app_iv);
		 app_iv.setUseSwitch(false);
		 app_name = (TextView) convertView.findViewById(R.id.app_name);
		app_short_info = (TextView) convertView.findViewById(R.id.app_short_info);
		// Each list entry is expected to be non-null, since its getters are called directly.
		AppRecommend appReconmend = (AppRecommend)getItem(position);
		app_name.setText(appReconmend.getName());
		app_short_info.setText(appReconmend.getBrief());
		String url=appReconmend.getImg();
		// The image URL is handed over together with the bitmap held in ManzuoApp.app.bmAppImg and
		// two scale types.
		app_iv.setUrl(url, ManzuoApp.app.bmAppImg,ImageView.ScaleType.FIT_XY,
                ImageView.ScaleType.CENTER);
		return convertView;
	}

}
