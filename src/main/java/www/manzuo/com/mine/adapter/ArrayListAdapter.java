package www.manzuo.com.mine.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

import www.manzuo.com.ManzuoApp;

/**
 * Base of the list adapters: holds the list it is given (the same object, not a copy) and
 * refreshes its views when a new list is set. Subclasses write getView.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mList;

	public ArrayListAdapter(Context context) {
		mContext = context;
	}

	public ArrayListAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	public ArrayListAdapter(List<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<T> getList() {
		return mList;
	}

	public void setList(List<T> list) {
		mList = list;
		notifyDataSetChanged();
	}

	/** A deal is new for the 24 hours after its start time, as Product.isNewProduct rules. */
	protected boolean judgeNewIsProduct(String starttime) {
		if (starttime == null || starttime.length() == 0) {
			return false;
		}
		return ManzuoApp.stringToTime(starttime) + 24 * 60 * 60 * 1000 > ManzuoApp.app.getCurTime();
	}
}
