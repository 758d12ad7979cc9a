/*
 * Lists candidate routes passed in the launching Intent and returns the chosen route's index to
 * the caller. The extras supply serialized RouteSelectItem entries, the route mode, and the start
 * and end names shown in the header. The inner adapter numbers each row from 1 and shows its brief
 * and distance. Tapping a row finishes with RESULT_OK and the position under "selected_route"; the
 * hardware back key finishes with RESULT_CANCELED.
 */
package www.manzuo.com.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import www.manzuo.com.AutoActivity;
import www.manzuo.com.R;

public class RouteSelectActivity extends AutoActivity 
{
	ArrayList<RouteSelectItem> routeList = null;
	int		routeMode = 0;
	String	routeFromString = "";
	String	routeToString = "";
	ListView routeListView = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.route_select);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   
        
        Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// The cast is unchecked, so the caller must store an ArrayList of RouteSelectItem
			// under "routelist". Without extras the list stays null and no rows are shown.
			routeList		= (ArrayList<RouteSelectItem>)bundle.getSerializable("routelist");
			routeMode		= bundle.getInt("routemode");
			routeFromString	= bundle.getString("routefrom");
			routeToString	= bundle.getString("routeto");
		}
        
		View backView = findViewById(R.id.sys_set_back);
		backView.setOnClickListener(new View.OnClickListener() 
		{			
			public void onClick(View v) 
			{
				// No setResult here, so the caller sees the platform default, RESULT_CANCELED.
				finish();
			}
		} 
		);
		
		ImageView modeImageView = (ImageView)findViewById(R.id.mode_image);
        if ( routeMode == 0 )
        	modeImageView.setImageResource(R.drawable.icon_transit);
        else if ( routeMode == 10 )
        	modeImageView.setImageResource(R.drawable.icon_driving);
        
        TextView modeTextView = (TextView)findViewById(R.id.mode_text);
        // Mode text is set only for mode 0; for other modes the layout's own text stays.
        if ( routeMode == 0 )
        	modeTextView.setText(R.string.route_mode_bus);
        
        TextView fromToView = (TextView)findViewById(R.id.from_to);
        // Header is the from label, start name, to label and end name, concatenated in that order
        // with nothing added between them.
        fromToView.setText( new StringBuilder(getString(R.string.from)).append(routeFromString).append(getString(R.string.to)).append(routeToString).toString() );	        
        
		routeListView = (ListView)findViewById(R.id.listView_routes);
		RouteListAdapter adapter = new RouteListAdapter(RouteSelectActivity.this, routeList);
		routeListView.setAdapter(adapter);
		
		routeListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{

						onRouteClicked(position);
					}
				}
		);
	}
	
	/**
	 * The position is an index into routeList, since the adapter shows items in list order.
	 */
	private void onRouteClicked(int pos)
	{
		Intent result = new Intent();

		result.putExtra("selected_route", pos );

		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * Only the first back press (repeat count 0) is consumed; other keys and repeats use the
	 * default handling.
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
	 * Adapter over the given list: a null list yields zero rows, and the tag check in getView
	 * avoids rebinding a row that already shows the same item object.
	 */
	public class RouteListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater = null;
		private List<RouteSelectItem> myData = null;

		public RouteListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		public RouteListAdapter(Context context, List<RouteSelectItem> list)
		{
			mInflater = LayoutInflater.from(context);
			myData = list;
		}

		public void setDataList(List<RouteSelectItem> list)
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
				convertView = mInflater.inflate(R.layout.route_list_item, null);
				convertView.setPadding(0, 8, 0, 8);
            }

            Object tag = convertView.getTag();
            // RouteSelectItem keeps Object.equals, so only the identical instance counts as
            // already shown.
            boolean loadItem = !myData.get(position).equals(tag);


            if (loadItem)
            {
            	showListItemView(convertView, position, myData);
            }

            return convertView;
        }

		private void showListItemView(View convertView, int position, List<RouteSelectItem> myData)
		{
			TextView routeTagTextView = (TextView)convertView.findViewById(R.id.route_tag);
			TextView routeFirstModeTextView = (TextView)convertView.findViewById(R.id.route_first_mode);
			TextView routeDistanceTextView = (TextView)convertView.findViewById(R.id.route_distance);
			
			RouteSelectItem routeSelectItem = myData.get(position);
			
			// Labels are 1-based, so position 0 is formatted as 1.
			routeTagTextView.setText(String.format(getString(R.string.route_tag_format), position+1));
			routeFirstModeTextView.setText(routeSelectItem.routeBrief);
			routeDistanceTextView.setText(routeSelectItem.routeDistanceString);
			
			// The check in getView compares against this tag.
			convertView.setTag(routeSelectItem);
		}
	}
}
