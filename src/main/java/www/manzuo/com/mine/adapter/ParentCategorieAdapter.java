/*
 * Binds Categorie entries into index_parcategorie_item rows, each with a check box, an icon, a
 * name, a count and an arrow. The checked state and the arrow visibility come from the Categorie
 * on every bind. The icon is chosen by parsing the category id as an integer and passing it to
 * getDrawbleId. Rows are reused through a ViewHolder stored in the view tag.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.utils.Logger;

public class ParentCategorieAdapter extends ArrayListAdapter<Categorie> {

	private LayoutInflater mInflater;

	
	public ParentCategorieAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_parcategorie_item,
					null);
			holder.pic = (ImageView) convertView.findViewById(R.id.par_pic);
			holder.name = (TextView) convertView.findViewById(R.id.par_name);
			holder.count = (TextView) convertView.findViewById(R.id.par_number);
			holder.arrow = (ImageView) convertView.findViewById(R.id.par_arrow);
			holder.cb = (CheckBox) convertView.findViewById(R.id.par_id);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Reads mList directly by position; a null entry leaves a recycled row showing its
		// previous contents.
		Categorie categorie = mList.get(position);
		if (categorie != null) {
			// The checked state is set on every bind because a recycled check box still holds the
			// previous row's state.
			holder.cb.setChecked(categorie.isChecked());
			// An empty id skips the icon step, so a recycled row keeps the background it had
			// before.
			if (!categorie.getId().equals("")) {
				int id = 0;
				try {
					id = Integer.parseInt(categorie.getId());
				} catch (NumberFormatException e) {
					id = 0;
				}
				if (getDrawbleId(id) != -1) {
					Logger.d("nullexception", holder.pic + "-----------");
					Logger.d("nullexception", getDrawbleId(id) + "-----------");
					holder.pic.setBackgroundResource(getDrawbleId(id));
				}
			}
			holder.name.setText(categorie.getName());
			holder.count.setText(categorie.getNumber());
			// INVISIBLE rather than GONE keeps the arrow's space, so names and counts stay aligned
			// whether or not a category has sub-categories.
			if (categorie.hasSub()) {
				holder.arrow.setVisibility(View.VISIBLE);
			} else
				holder.arrow.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Maps type numbers 0 to 9 to category icons. Any other value, including negatives, falls back
	 * to R.drawable.all; for example, 12 returns the all icon.
	 */
	public int getDrawbleId(int type){
		int id;
		switch (type) {
		case 0:
			id = R.drawable.all;
			break;
		case 1:
			id = R.drawable.food;
			break;
		case 2:
			id = R.drawable.movie;
			break;
		case 3:
			id = R.drawable.play;
			break;
		case 4:
			id = R.drawable.life;
			break;
		case 5:
			id = R.drawable.travel;
			break;
		case 6:
			id = R.drawable.hotel;
			break;
		case 7:
			id = R.drawable.hot;
			break;
		case 8:
			id = R.drawable.shopping;
			break;
		case 9:
			id = R.drawable.other;
			break;
		default:
			id = R.drawable.all;
		}
		return id;
	}
	
	static class ViewHolder {
		TextView name;
		TextView count;
		ImageView arrow;
		ImageView pic;
		CheckBox cb;
	}

}
