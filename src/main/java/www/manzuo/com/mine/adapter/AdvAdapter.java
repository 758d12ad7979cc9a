package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.mine.widget.BuyImageView;

/**
 * Banner pictures of the index page's gallery. Positions wrap around, so the always right-sliding
 * gallery never runs out: position p shows picture p % n.
 */
public class AdvAdapter extends BaseAdapter {
	private Context mContext;
	private String[] mUrls;

	public AdvAdapter(Context context) {
		mContext = context;
	}

	public void setList(String[] urls) {
		mUrls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls == null || mUrls.length == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return mUrls[position % mUrls.length];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BuyImageView image;
		if (convertView instanceof BuyImageView) {
			image = (BuyImageView) convertView;
		} else {
			// The constructor registers the view with its page, which recycles it on destroy.
			image = new BuyImageView(mContext);
			image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
		}
		image.setUrl((String) getItem(position), ManzuoApp.app.productDefault,
				ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY);
		return image;
	}
}
