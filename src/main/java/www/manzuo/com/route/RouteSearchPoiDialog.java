/*
 * Shows a dialog listing the places from a POI search, one row per PoiItem with its title and
 * snippet. The adapter reads the dialog's poiItems field directly, so the rows and the click
 * handler index the same list in the same order. A tap closes the dialog first and then hands the
 * tapped item to the listener, if one was set through setOnListClickListener; with no listener the
 * tap only closes it. A null list shows no rows.
 */
package www.manzuo.com.route;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;

import java.util.List;

import www.manzuo.com.R;

/**
 * Lists the places a POI search found; tapping one closes the dialog and hands the place to the
 * listener.
 */
public class RouteSearchPoiDialog extends Dialog
{
	public interface OnListItemClick
	{
		void onListItemClick(RouteSearchPoiDialog dialog, PoiItem item);
	}

	private List<PoiItem> poiItems;
	private OnListItemClick mOnClickListener;

	public RouteSearchPoiDialog(Context context, List<PoiItem> poiItems)
	{
		super(context);
		this.poiItems = poiItems;
		setContentView(R.layout.navsearch_list_poi);
		ListView listView = (ListView) findViewById(R.id.ListView_nav_search_list_poi);
		listView.setAdapter(new PoiAdapter(context));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				if (mOnClickListener != null)
				{
					// The position can index poiItems directly because each row comes from the
					// same list at the same position.
					mOnClickListener.onListItemClick(RouteSearchPoiDialog.this, RouteSearchPoiDialog.this.poiItems.get(position));
				}
			}
		});
	}

	public void setOnListClickListener(OnListItemClick l)
	{
		mOnClickListener = l;
	}

	class PoiAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		PoiAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return poiItems == null ? 0 : poiItems.size();
		}

		public Object getItem(int position)
		{
			return poiItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused: a row is inflated only when none is passed in, and both texts are
			// set on every call so a recycled row never keeps the previous place.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.poi_result_list, null);
			}
			PoiItem item = poiItems.get(position);
			((TextView) convertView.findViewById(R.id.poiName)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.poiAddress)).setText(item.getSnippet());
			return convertView;
		}
	}
}
