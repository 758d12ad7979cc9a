package www.manzuo.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static www.manzuo.com.AppDriver.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceGeocoder.class)
public class RetailerJobsTest {

	@Test
	public void branchesCallSmsMapRoute() throws Exception {
		IndexActivity home = startHome();
		locationOn();
		ListView list = (ListView) home.findViewById(R.id.index_listview_content);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		int row = -1;
		for (int i = 2; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null && texts(list.getAdapter().getView(i, null, list)).contains("铜锅")) row = i;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ProductActivity2 deal = (ProductActivity2) next();
		ViewPager pager = (ViewPager) ((ViewGroup) deal.findViewById(R.id.viewPagerParent)).getChildAt(0);
		int pos = row - 2;
		waitFor(() -> pager.findViewWithTag(pos) != null && pager.findViewWithTag(pos).findViewById(R.id.product_contentid).getVisibility() == View.VISIBLE);
		pager.findViewWithTag(pos).findViewById(R.id.retailer_detail).performClick();
		Activity retailer = next();
		LinearLayout branches = (LinearLayout) retailer.findViewById(R.id.product_item_retailer_list);
		System.out.println("RET: " + texts(branches));
		View first = branches.getChildAt(0);
		LinearLayout phones = (LinearLayout) first.findViewById(R.id.telephone_group);
		phones.getChildAt(phones.getChildCount() - 1).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("DIAL: " + dial);
		first.findViewById(R.id.product_retail_name_sms).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("SMS: " + sms + " " + sms.getStringExtra("sms_body"));
		retailer.findViewById(R.id.product_item_retailer_tomap).performClick();
		Activity map = next();
		System.out.println("RMAP: " + texts(map.getWindow().getDecorView()));
		map.findViewById(R.id.retail_map_btn_route).performClick();
		Activity route = next();
		System.out.println("ROUTE: " + texts(route.getWindow().getDecorView()));
		giveFix(39.9087, 116.3975);
		tick(300); idle();
		System.out.println("ROUTE2: " + texts(route.getWindow().getDecorView()));
		route.findViewById(R.id.imagebtn_roadsearch_search).performClick();
		Activity detail = next();
		System.out.println("RDETAIL: " + texts(detail.getWindow().getDecorView()));
	}
}
