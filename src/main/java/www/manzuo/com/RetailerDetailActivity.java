/*
 * Shows all branches of one product's retailer as a vertical list, read from the Product passed in
 * the intent extras. init builds one item view per branch through createRetailerItemLayout and
 * puts a divider between items. Within each item, tapping the name or SMS icon sends the branch
 * details by SMS, tapping the address or map icon opens the map through showMap, and tapping a
 * phone row opens the dialer. Rows are built from the retailer's branch list, while showMap works
 * on the product's separate branch address list and maps the branch onto it by name.
 */
package www.manzuo.com;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductRetailerBranch;

public class RetailerDetailActivity extends AutoActivity{
	
	private LinearLayout retailerLayout = null;
	private Product product = null;
	private ImageView backLayout = null;
	private ImageView toMapView = null;
	private Toast toast = null;
	
	/**
	 * Shared SMS handler; it reads the branch from the clicked view's tag, so every view it is
	 * attached to must be tagged with a ProductRetailerBranch first.
	 */
	private OnClickListener onSmsWrap = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductRetailerBranch branch = (ProductRetailerBranch) v.getTag();
			onSms(branch.getName(), branch.getAddress(), branch.getTel());
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.retailer_detail);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			product = (Product) bundle.getSerializable("product");
		}
		
		backLayout = (ImageView) findViewById(R.id.back);
		backLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RetailerDetailActivity.this.finish();
			}
		});
		
		retailerLayout = (LinearLayout) findViewById(R.id.product_item_retailer_list);
		// Clears any children already in the container before the branch rows are added.
		retailerLayout.removeAllViewsInLayout();
		// Without a product nothing is built and the map button gets no listener.
		if(product != null){
			init();
			toMapView = (ImageView) findViewById(R.id.product_item_retailer_tomap);
			
			toMapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header map button always opens on the first address entry.
					if (product.getBranchAddressList().size() == 0) {
						showNoMapToast();
					} else {
						showMap(product.getBranchAddressList().get(0));
					}
				}
			});
		}
	}
	
	private void init() {
		// 商户分店列表
		if (product.getProductRetailer() != null) {
			LinkedList<View> viewList = new LinkedList<View>();
			int n = 0;
			 if (product.getProductRetailer().getBranchList() != null)
			{
				for (int j = 0; j < product.getProductRetailer().getBranchList().size(); j++) {
					ProductRetailerBranch branch = product.getProductRetailer().getBranchList().get(j);
					// n counts items already added, so a divider goes before every item except the
					// first: 3 branches yield item, divider, item, divider, item.
					if (n > 0) {
						ImageView imageView = new ImageView(RetailerDetailActivity.this);
						imageView.setBackgroundResource(R.drawable.divideback);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 5, 0, 5);
						imageView.setLayoutParams(lp);
						viewList.add(imageView);
					}
					LinearLayout retailerItemLayout = createRetailerItemLayout(branch);

					viewList.add(retailerItemLayout);
					n++;
				}
			}
			ListIterator<View> it = viewList.listIterator();
			while (it.hasNext()) {
				retailerLayout.addView(it.next());
			}
		}
	}
	
	private void onSms(String name, String address, String tel) {
		String text;
		if (name == null || name.length() == 0)
			name = "暂无";
		if (address == null || address.length() == 0)
			address = "暂无";
		if (tel == null || tel.length() == 0)
			tel = "暂无";
		text = String.format("商户名称：%s，地址：%s，电话：%s", name, address, tel);
		ManzuoApp.sendSms(this, text);
	}

	/**
	 * Builds one branch row, hiding each part whose data is empty and wiring taps to SMS, map or
	 * dialer.
	 */
	private LinearLayout createRetailerItemLayout(
			final ProductRetailerBranch branch) {

		LinearLayout retailerItemLayout = (LinearLayout) this
				.getLayoutInflater()
				.inflate(R.layout.product_retailer_item, null);

		final LinearLayout nameLinear = (LinearLayout) retailerItemLayout.findViewById(R.id.product_item_retailer_name_linear);
		TextView nameView = (TextView)retailerItemLayout.findViewById(R.id.product_item_retailer_name);
		ImageView nameLineView = (ImageView)retailerItemLayout.findViewById(R.id.line_name);
		final ImageView smsView = (ImageView) retailerItemLayout.findViewById(R.id.product_retail_name_sms);
		LinearLayout addressLinear = (LinearLayout) retailerItemLayout.findViewById(R.id.product_item_retailer_address_linear);
		TextView addressView = (TextView)retailerItemLayout.findViewById(R.id.product_item_retailer_address);
		ImageView addressLineView = (ImageView)retailerItemLayout.findViewById(R.id.line_address);
		LinearLayout telephoneLinear = (LinearLayout)retailerItemLayout.findViewById(R.id.telephone_group);
		ImageView mapView = (ImageView) retailerItemLayout.findViewById(R.id.map);
		
		String name = branch.getName();
		String address = branch.getAddress();
		String telephone = branch.getTel();
		
		// An empty name hides the name block, its divider line and the map icon.
		if (name == null || name.equals("")) {
			nameView.setVisibility(View.GONE);
			nameLinear.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
			nameLineView.setVisibility(View.GONE);
		}else{
			// The line under the name separates it from the address or phones, so it is hidden
			// when both are empty.
			if ((address == null || address.equals("")) && (telephone == null || telephone.equals(""))) {
				nameLineView.setVisibility(View.GONE);
			}
			nameView.setText(name);
			nameLinear.setTag(branch);
			Boolean allowSms = true;
			// SMS is offered only when there is an address or phone to send; otherwise the icon is
			// hidden and the name row stays inert.
			if ((branch.getAddress() != null  &&  !branch.getAddress().equals(""))  ||  (branch.getTel() != null  &&  !branch.getTel().equals(""))) {
				smsView.setTag(branch);
				smsView.setOnClickListener(onSmsWrap);
			} else {
				smsView.setVisibility(View.GONE);
				allowSms = false;
			}
			if (allowSms) {
				nameLinear.setOnClickListener(onSmsWrap);
			}
			nameView.getPaint().setFakeBoldText(true);
		}
		// An empty address also hides the map icon, even when the name is present.
		if (address == null || address.equals("")) {
			mapView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			addressLineView.setVisibility(View.GONE);
			addressLinear.setVisibility(View.GONE);
		}else{
			// Address text may contain HTML, so it is rendered with Html.fromHtml.
			addressView.setText(Html.fromHtml(address));
			addressLinear.setTag(branch);
			addressLinear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMap((ProductRetailerBranch)v.getTag());
				}
			});
			mapView.setTag(branch);
			mapView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showMap((ProductRetailerBranch) v.getTag());
				}
			});
		}
		
		if (telephone == null || telephone.equals("")) {
			// The address divider separates address from phones, so it goes when there are no
			// phones.
			addressLineView.setVisibility(View.GONE);
			telephoneLinear.setVisibility(View.GONE);
		} else {
			// Each "<br>"-separated number gets its own tappable row, and blank pieces are
			// skipped: "010-1<br> <br>010-2" yields two rows.
			String[] telephoneArray = telephone.split("<br>");
			int length = telephoneArray.length;
			for (int i = 0; i < length; i++) {
				String oneTelephone = telephoneArray[i];
				if (!oneTelephone.trim().equals("")) {
					LinearLayout.LayoutParams singleTelephoneLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout singleTelephoneLinear = new LinearLayout(this);
					singleTelephoneLinear.setLayoutParams(singleTelephoneLayoutParams);
					singleTelephoneLinear.setBackgroundResource(R.drawable.d_btn_retaileritem);
					singleTelephoneLinear.setGravity(Gravity.CENTER_VERTICAL);
					
					ImageView telephoneIcon = new ImageView(this);
					LinearLayout.LayoutParams telephoneIconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					telephoneIconLayoutParams.setMargins(0, 0, ManzuoApp.app.ui.DipToPixels(10), 0);
					telephoneIcon.setLayoutParams(telephoneIconLayoutParams);
					telephoneIcon.setBackgroundResource(R.drawable.phone_call);
					singleTelephoneLinear.addView(telephoneIcon);
					
					LinearLayout.LayoutParams telephoneLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					telephoneLayoutParams.setMargins(0, ManzuoApp.app.ui.DipToPixels(8), 0, ManzuoApp.app.ui.DipToPixels(8));
					TextView telephoneTextView = new TextView(this);
					telephoneTextView.setLayoutParams(telephoneLayoutParams);
					telephoneTextView.setTextColor(Color.argb(255, 66, 66, 66));
					telephoneTextView.setCompoundDrawablePadding(2);
					telephoneTextView.setGravity(Gravity.CENTER_VERTICAL);
					telephoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					telephoneTextView.setText(Html.fromHtml(oneTelephone));
					
					// The raw piece is stored as the tag and passed to doCall as the number to
					// dial.
					singleTelephoneLinear.setTag(oneTelephone);
					singleTelephoneLinear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doCall(String.valueOf(v.getTag()));
						}
					});
					singleTelephoneLinear.addView(telephoneTextView);
					telephoneLinear.addView(singleTelephoneLinear);
				}
				
			}
			
		}
		
		return retailerItemLayout;
		
	}
	
	private void showNoMapToast() {
        // Cancels the previous toast so repeated taps show one message rather than queueing
        // several.
        if(toast != null){
            toast.cancel();
            toast = null;
        }
        toast = Toast
                .makeText(this, getResources().getString(R.string.no_map_info),
                        Toast.LENGTH_LONG);
       toast.show();
    
	}
	
	private void showMap(ProductRetailerBranch branch) {
		// A branch without both coordinates cannot be placed on the map.
		if (branch.getLat() == null || branch.getLat().equals("") || branch.getLon() == null || branch.getLon().equals("")) {
			showNoMapToast();
			return;
		}
		ArrayList<ProductRetailerBranch> listRetailer = product.getBranchAddressList();
		if (listRetailer.size() == 0) {
			showNoMapToast();
		} else {
			int index = 0;
			// The map opens on the first address entry whose name matches the branch. If none
			// matches, it falls back to index 0. A null name matches nothing.
			for (int i=0; i<listRetailer.size(); i++) {
				if (branch.getName() != null && branch.getName().equals(listRetailer.get(i).getName())) {
					index = i;
					break;
				}
			}
			ManzuoApp.showRetailMap(RetailerDetailActivity.this, product.getTypeCode(), index, listRetailer);
		}
	}
	
	private void doCall(String telephoneNum) {
		if (telephoneNum != null && !telephoneNum.trim().equals("")) {
			// ACTION_DIAL opens the dialer with the number filled in; blank numbers are ignored.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephoneNum));
			startActivity(callIntent);
		}
	}
}
