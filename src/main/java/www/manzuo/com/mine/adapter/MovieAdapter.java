/*
 * Binds each MovieInfo to a recycled row showing the poster image, name, show date, stars,
 * director, genre and duration. The row's child views are looked up once, when the row is
 * inflated, and kept in a ViewHolder stored as the row's tag. Either constructor can be used, with
 * or without an initial list. Both build the inflater from mContext after the base constructor has
 * run, so the inflater is ready before any getView call.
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

import java.util.List;

import www.manzuo.com.ManzuoApp;
import www.manzuo.com.R;
import www.manzuo.com.mine.domain.MovieInfo;
import www.manzuo.com.mine.widget.BuyImageView;

public class MovieAdapter extends ArrayListAdapter<MovieInfo>{
	private LayoutInflater mInflater;
	public MovieAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
	}
	public MovieAdapter(Context context, List<MovieInfo> list) {
		super(context, list);
		mInflater = LayoutInflater.from(mContext);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The item is read before the row is prepared and its getters are called without a null
		// check, so each entry is expected to be non-null.
		MovieInfo movieInfo = (MovieInfo) getItem(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.movie_list_item, null);
			holder = new ViewHolder();
			holder.image = (BuyImageView) convertView
					.findViewById(R.id.movie_img);
			holder.reloadButton = (Button) convertView
					.findViewById(R.id.reload_img_btn);
			holder.reloadProgressBar = (ProgressBar) convertView
					.findViewById(R.id.reload_img_prg);
			holder.movieName = (TextView) convertView
					.findViewById(R.id.movie_name);
			holder.showTime = (TextView) convertView
					.findViewById(R.id.show_time);
			holder.actors= (TextView) convertView
					.findViewById(R.id.actors);
			holder.type= (TextView) convertView
					.findViewById(R.id.type);
			holder.movieTime= (TextView) convertView
					.findViewById(R.id.movie_time);
			holder.director= (TextView) convertView
					.findViewById(R.id.director);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// On every bind, the image view is given this row's reload progress bar and button before
		// its URL is set. ManzuoApp.app.bmLoadSmall is passed along with the URL.
		holder.image.setReloadView(holder.reloadProgressBar,
				holder.reloadButton);
		holder.image.setUrl(movieInfo.getImg(),
				ManzuoApp.app.bmLoadSmall, ImageView.ScaleType.FIT_XY,
				ImageView.ScaleType.CENTER);
		// Every text field is overwritten on each bind, so a recycled row never keeps another
		// movie's text.
		holder.movieName.setText(movieInfo.getName());
		holder.showTime.setText(movieInfo.getShowdate());
		holder.actors.setText(movieInfo.getStar());
		holder.director.setText(movieInfo.getDirector());
		holder.type.setText(movieInfo.getType());
		holder.movieTime.setText(movieInfo.getDuration());
		return convertView;
	}

	
	/**
	 * Caches one row's views so the lookups run only when the row is inflated.
	 */
	static class ViewHolder {
		BuyImageView image;
		Button reloadButton;
		ProgressBar reloadProgressBar;
		TextView movieName;
		TextView showTime;
		TextView actors;
		TextView type;
		TextView director;
		TextView movieTime;
	}
	
        

}
