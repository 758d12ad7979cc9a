/*
 * Binds Categorie.SubCategore entries into index_subcategorie_item rows, each with a name, a count
 * and a check box, and reuses rows through a ViewHolder kept in the view tag. The first row always
 * shows a fixed label instead of its entry's name. getDrawbleId maps type numbers to category
 * icons the same way the parent category adapter does, except that it has no fallback.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.Categorie;
import www.manzuo.com.mine.utils.Logger;

public class SubCategorieAdapter extends ArrayListAdapter<Categorie.SubCategore>  {

	private LayoutInflater mInflater;

	public SubCategorieAdapter(Context context) {
		super(context);
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.index_subcategorie_item,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.par_name);
			holder.count = (TextView) convertView.findViewById(R.id.par_number);
			holder.cb = (CheckBox) convertView.findViewById(R.id.sub_id);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Categorie.SubCategore categorie = mList.get(position);
		if (categorie != null) {
			// Position 0 always shows the fixed label, but its checked state and count still come
			// from the entry itself.
			if(position==0){
				holder.name.setText("全部");
			}else{
				holder.name.setText(categorie.name);
			}
			// The checked state is set on every bind because a recycled check box keeps the
			// previous row's state.
			holder.cb.setChecked(categorie.isChecked);
			Logger.d("categorie.isChecked", categorie.isChecked);
			holder.count.setText(categorie.number);
		}
		return convertView;
	}

	/**
	 * Types 0 to 9 map to category icons, and any other value returns -1, because there is no
	 * default case. Callers must therefore check for -1 before using the result as a drawable
	 * resource id.
	 */
	public int getDrawbleId(int type) {
		int id = -1;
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
		}
		return id;
	}
	
	static class ViewHolder {
		TextView name;
		TextView count;
		CheckBox cb;
	}
	
}
