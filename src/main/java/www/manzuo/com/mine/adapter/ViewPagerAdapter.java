/*
 * Serves a caller-supplied list of views as ViewPager pages, and supplies each page's title to
 * ViewPagerIndicator through PageInfoProvider, using the same position for both. instantiateItem
 * attaches the view at a position to the pager and returns that view as the page key.
 * isViewFromObject matches that key by identity, and destroyItem detaches the view again. The view
 * list and title array are kept by reference and can be swapped with setList and setArray.
 */
package www.manzuo.com.mine.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

import www.manzuo.com.mine.widget.ViewPagerIndicator;

/**
 * ViewPager的适配器，提供页面和对应的标题
 * 
 */
public class ViewPagerAdapter<T extends View> extends PagerAdapter implements ViewPagerIndicator.PageInfoProvider {

	private List<T> pagerViewContentList = null;
	/*
	 * 标题文字组
	 */
	private String[] promotionTypes = null;

	/**
	 * 构造适配器
	 * @param pagerViewContentList 各页面的view
	 * @param promotionTypes 标题文字组
	 */
	public ViewPagerAdapter(List<T> pagerViewContentList, String[] promotionTypes) {
		
		this.pagerViewContentList = pagerViewContentList;
		this.promotionTypes = promotionTypes;
	}
	
	/**
	 * 从viewpager中移除该位置的页面
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		
		((ViewPager) container).removeView((pagerViewContentList.get(position)));
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public int getCount() {
		return pagerViewContentList.size();
	}

	/**
	 * 加载viewpager的条目
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		
		// The view itself is the page key, so isViewFromObject can compare by reference.
		T layout = pagerViewContentList.get(position);
		((ViewPager) container).addView(layout,0);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public String getTitle(int pos) {
		// There is no bounds check, so the title array needs at least getCount() entries or this
		// throws ArrayIndexOutOfBoundsException.
		return promotionTypes[pos];
	}

	public void setList(List<T> pagerViewContentList) {

		this.pagerViewContentList = pagerViewContentList;
	}
	
	public void setArray(String[] promotionTypes) {
		this.promotionTypes = promotionTypes;
	}
}
