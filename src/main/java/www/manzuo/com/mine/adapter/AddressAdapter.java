/*
 * Binds each Address in the list to a recycled row that shows the name, the city followed by the
 * district, and the detail text, and marks the default address. A ViewHolder kept in the row's tag
 * lets a recycled row skip the findViewById lookups that a new row needs.
 */
package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.mine.domain.Address;

public class AddressAdapter extends ArrayListAdapter<Address> {
	LayoutInflater mInflater;

	public AddressAdapter(Context context, List<Address> list) {
		super(context, list);
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.address_list_item, null);
			holder.iv = (TextView) convertView.findViewById(R.id.selected);
			holder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.userAddrss = (TextView) convertView
					.findViewById(R.id.user_address);
			holder.userCity = (TextView) convertView
					.findViewById(R.id.user_city);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null item leaves the recycled row showing whatever it was last bound to.
		Address address = (Address) getItem(position);
		if (address != null) {
			// Only the exact string "1" shows the marker. Any other value uses INVISIBLE, which
			// hides the marker but keeps its space in the layout.
			if (address.getDefaultAdd().equals("1")) {
				holder.iv.setVisibility(View.VISIBLE);
			} else {
				holder.iv.setVisibility(View.INVISIBLE);
			}
			holder.userName.setText(address.getName());
			// City and district are joined with no separator, so city "A" and district "B" give
			// "AB". String.valueOf turns a null city into the text "null".
			holder.userCity.setText(new StringBuilder(String.valueOf(address.getCity()))
					.append(address.getDistrict()).toString());
			holder.userAddrss.setText(address.getDetail());
		}
		return convertView;
	}

	/**
	 * Holds the four views of one row, so they are looked up once per inflation.
	 */
	static class ViewHolder {
		TextView iv;
		TextView userName;
		TextView userAddrss;
		TextView userCity;
	}
}
