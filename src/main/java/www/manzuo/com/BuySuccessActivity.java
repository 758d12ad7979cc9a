/*
 * Shows a purchase summary built from intent extras and offers to share the product or open the
 * account screen. onCreate reads the extras, strips a leading bracketed tag from the product name
 * and fills the views. shareProduct forwards the same extras, with the trimmed name and an
 * isFromBuy flag, to ShareActivity.
 */
package www.manzuo.com;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BuySuccessActivity extends AutoActivity {
	private TextView success_product_name;
	private TextView success_deal_count;
	private TextView success_total_price;
	private Button success_share;
	private Button success_search;
	private String deal_count;
	private ImageView near_back;
	private String product_name;
	private String total_price;
	private String url;
	private String token;
	private String tokenSecret;
	private String promotionUrl;
	private String photoFile;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.buysuccess);
		success_product_name = (TextView) findViewById(R.id.success_product_name);
		success_deal_count = (TextView) findViewById(R.id.success_deal_count);
		success_total_price = (TextView) findViewById(R.id.success_total_price);
		success_share = (Button) findViewById(R.id.success_share);
		success_search = (Button) findViewById(R.id.success_search);
		near_back = (ImageView) findViewById(R.id.near_back);
		near_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		Intent intent = getIntent();
		product_name = intent.getStringExtra("shareString");
		deal_count = intent.getStringExtra("dealCount");
		total_price = intent.getStringExtra("totalPrice");
		photoFile = intent.getStringExtra("photoFile");
		promotionUrl = intent.getStringExtra("promotionUrl");
		token = intent.getStringExtra("token");
		tokenSecret = intent.getStringExtra("tokenSecret");
		url = intent.getStringExtra("photoUrl");

		// The shareString extra must be present, since startsWith is called on it. Example:
		// "【Tag】Lunch set" splits at the first "】" into "【Tag" and "Lunch set", and the second
		// part is kept; "【Tag】" alone stays unchanged because nothing follows.
		if (product_name.startsWith("【")) {
			String[] spits = product_name.split("】", 2);
			if (spits.length > 1 && spits[1].length() > 0) {
				product_name = spits[1];
			}
		}

		success_product_name.setText(product_name);
		success_deal_count.setText(deal_count);
		// The price text is shown as given after a yuan sign; it is not parsed.
		success_total_price.setText("￥" + total_price);
		success_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareProduct();
			}
		});
		success_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the account screen on top; this screen stays on the back stack.
				Intent intent = new Intent(BuySuccessActivity.this,MyManzuoActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Sends the trimmed product name, not the raw extra, as shareString.
	 */
	public void shareProduct() {
		Intent intent = new Intent();
		intent.setClass(BuySuccessActivity.this, ShareActivity.class);
		intent.putExtra("photoFile", photoFile);
		intent.putExtra("shareString", product_name);
		intent.putExtra("promotionUrl", promotionUrl);
		intent.putExtra("token", token);
		intent.putExtra("tokenSecret", tokenSecret);
		intent.putExtra("photoUrl", url);
		intent.putExtra("isFromBuy", true);
		startActivity(intent);
	}
}
