/*
 * Shows one route's step-by-step details, which arrive in the launching Intent's extras as a
 * serialized RouteDetailItem list plus a ready-made brief and distance string, so this screen does
 * no route parsing itself. The inner adapter binds each item to a recycled row and picks an icon
 * from the item type. The map-mode button finishes with RESULT_OK and the hardware back key
 * finishes with RESULT_CANCELED, which lets the caller tell the two exits apart.
 */
package www.manzuo.com.route;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.AutoActivity;
import www.manzuo.com.R;

public class RouteDetailActivity extends AutoActivity 
{
	/**
	 * Stays null when no extras arrive, and the adapter then reports zero rows.
	 */
	ArrayList<RouteDetailItem> routeDetailList = null;
	int		routeMode = 0;
	String	routeBrief = "";
	String	routeDistance = "";
	ListView routeDetailListView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.route_detail);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   
        
        Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// The cast is unchecked, so the caller must have stored an ArrayList of
			// RouteDetailItem under this key.
			routeDetailList = (ArrayList<RouteDetailItem>)bundle.getSerializable("routedetaillist");
			routeBrief		= bundle.getString("routebrief");
			routeDistance	= bundle.getString("routedistance");
			routeMode		= bundle.getInt("routemode");
		}
        
		View backView = findViewById(R.id.sys_set_back);
		backView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Finishes without calling setResult, so the caller receives the platform default,
				// RESULT_CANCELED.
				finish();
			}
		} 
		);
		
		ImageView modeImageView = (ImageView)findViewById(R.id.mode_image);
		// Only modes 0 and 10 change the icon; any other value keeps whatever image the layout
		// defines.
		if ( routeMode == 0 )
			modeImageView.setImageResource(R.drawable.icon_transit);
		else if ( routeMode == 10 )
			modeImageView.setImageResource(R.drawable.icon_driving);
		
		TextView routeBriefTextView = (TextView)findViewById(R.id.route_brief);
		routeBriefTextView.setText(routeBrief);
		TextView routeDistanceTextView = (TextView)findViewById(R.id.route_distance);
		routeDistanceTextView.setText(routeDistance);
		Button mapMode = (Button)findViewById(R.id.route_map_mode);
		mapMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// RESULT_OK with no data separates this exit from the back key's RESULT_CANCELED.
				setResult(RESULT_OK, null);
				finish();
			}
		});
		
		routeDetailListView = (ListView)findViewById(R.id.listview_route_detail);
		RouteDetailListAdapter adapter = new RouteDetailListAdapter(RouteDetailActivity.this, routeDetailList);
		routeDetailListView.setAdapter(adapter);		
	}
	
	/**
	 * Consumes only the first back press (repeat count 0) and reports RESULT_CANCELED; held-down
	 * repeats and all other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
 	
	/**
	 * Keeps a reference to the list it is given rather than a copy of its own, so changes made
	 * elsewhere to that list change what it reports.
	 */
	public class RouteDetailListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater = null;
		private List<RouteDetailItem> myData = null;

		public RouteDetailListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public RouteDetailListAdapter(Context context, List<RouteDetailItem> list)
		{
			mInflater = LayoutInflater.from(context);
			myData = list;
		}

		/**
		 * Swaps the backing list without calling notifyDataSetChanged.
		 */
		public void setDataList(List<RouteDetailItem> list)
		{
			myData = list;
		}

		public int getCount() 
		{
			return myData==null ? 0 : myData.size();
		}

		public Object getItem(int position)
		{
			return myData.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			if (convertView == null)
			{
				// Rows are inflated without a parent, and the 8-pixel vertical padding is applied
				// once, when a row is first created.
				convertView = mInflater.inflate(R.layout.route_detail_item, null);
				convertView.setPadding(0, 8, 0, 8);
            }

            Object tag = convertView.getTag();
            // The row's tag holds the item it last showed. RouteDetailItem does not override
            // equals, so this is an identity check, and rebinding is skipped only when the very
            // same object comes back to the same row.
            boolean loadItem = !myData.get(position).equals(tag);


            if (loadItem)
            {
            	showListItemView(convertView, position, myData);
            }

            return convertView;
        }

		private void showListItemView(View convertView, int position, List<RouteDetailItem> myData)
		{
			ImageView routeItemTypeImageView = (ImageView)convertView.findViewById(R.id.route_item_type);
			TextView routeItemTextView = (TextView)convertView.findViewById(R.id.route_item_text);
			
			RouteDetailItem routeDetailItem = myData.get(position);
			// Item types map to icons: 0 start, 1 bus, 2 walk, 3 end, 4 mid. Any other type leaves
			// the recycled row's previous background in place.
			switch ( routeDetailItem.itemType )
			{
			case 0:
				routeItemTypeImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_start));
				break;
			case 1:
				routeItemTypeImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bus));
				break;			
			case 2:
				routeItemTypeImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_walk));
				break;
			case 3:
				routeItemTypeImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_end));
				break;
			case 4:
				routeItemTypeImageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_mid));
			default:
				break;
			}
			routeItemTextView.setText(routeDetailItem.itemText);
			
			// Recording the item here is what lets getView skip rebinding later.
			convertView.setTag(routeDetailItem);
		}
	}
}
