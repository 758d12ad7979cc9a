/*
 * Shows a list of city strings in which some positions are section titles and the rest are city
 * items, each using its own layout. Which positions are titles depends on the activity's
 * recentDataList and on flag; while flag is true, every row is drawn as a city item. The view tag
 * separates the two row kinds so that a recycled view is reused only for the same kind: "1" marks
 * a title and null marks an item.
 */
package www.manzuo.com.mine.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import www.manzuo.com.R;
import www.manzuo.com.SelectCityActivity;

public class CityAdapter extends ArrayListAdapter<String>{
	
	private LayoutInflater inflater;
	private SelectCityActivity mContext;
	/**
	 * Per the comment in getView, false means no search text has been entered; only then are title
	 * rows placed.
	 */
	private Boolean flag = false;
	public CityAdapter(SelectCityActivity context, List<String> list) {
		// The base constructor is called without a context. The activity is kept here instead,
		// because getView reads its recentDataList.
		super(list);
		mContext=context;
		inflater=LayoutInflater.from(mContext);
	}


	public  View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        Boolean isTitle = false;
    	if (!flag) {//没有搜索字符
    		if (((mContext.recentDataList != null) && (mContext.recentDataList
    					.size() > 0))) {//最近城市数量大于0
    			
    			// With recent cities, the titles sit at positions 0, 2 and 3 + the recent count.
    			// For example, 4 recent cities put the third title at position 7.
    			if(position == 0){
    				isTitle = true;
    			}
    			else if(position == 2){
    					isTitle = true;
    			}
    			else if (position == (3 + mContext.recentDataList.size())) {
    				isTitle = true;
    			}
    			else{
    				isTitle = false;
    			}
    		}
    		else {//最近城市数量未大于0
    			
    			// Without recent cities, only positions 0 and 2 are titles.
    			if (position == 0) {
    				isTitle = true;
    			} 
    			else if(position == 2){
    				isTitle = true;
    			}
    			else {
    				isTitle = false;
    			}
    			
    		}
    	}
    	TextView textView;
    	if(isTitle){
    		
    		// A null tag means the view was inflated as a city item, so it cannot be reused as a
    		// title.
    		if ((convertView == null) || (convertView.getTag() == null)) {
    			
    			convertView = inflater
                .inflate(R.layout.citytitle, null);
    		}
    		view = convertView;
    		 view.setTag("1");
    		 textView = (TextView) view.findViewById(R.id.city_title);
    		
    	}
    	else{
    		
    		// A non-null tag marks a title view, so a new item row is inflated in its place.
    		if ((convertView == null) || (convertView.getTag() != null)) {
    			convertView = inflater
                .inflate(R.layout.select_city_item, null);
    		}
    		view = convertView;
   			view.setTag(null);
   		    textView = (TextView) view.findViewById(R.id.select_city_item_text);
    	}
   	
        
        String str = (String) getItem(position);
        // A null entry leaves the recycled row's text unchanged.
        if (str != null) {
            textView.setText(str);
          
         }
        
        return view;
        
    }
	
	public Boolean getFlag() {
		return flag;
	}


	/**
	 * Changes which positions getView treats as titles from its next call on.
	 */
	public void setFlag(Boolean flag) {
		this.flag = flag;
	}


}
