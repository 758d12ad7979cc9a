/*
 * Lists the account's delivery addresses from the server. A row opens the address detail in a
 * dialog, from which the address can be edited in AddressActivity (action 300), deleted or made
 * the default; "add" opens AddressActivity with action 200. Each change reloads the list.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import www.manzuo.com.mine.adapter.AddressAdapter;
import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.widget.BuyProgressDialog;

/**
 * All server calls run on their own threads and report back through handler, which is created with
 * the activity and so runs on the main thread. At most one progress dialog is tracked at a time,
 * and detailDialog always holds the most recently shown detail dialog.
 */
public class AddressListActivity extends AutoActivity {
	/**
	 * MSG_LIST carries the downloaded address list. MSG_DEL and MSG_SET carry the server reply to
	 * change(), and they are also the operation selector passed into it.
	 */
	private static final int MSG_LIST = 1;
	private static final int MSG_DEL = 100;
	private static final int MSG_SET = 400;

	private ListView listView;
	private View loadLinearLayout;
	private AlertDialog detailDialog = null;
	private BuyProgressDialog progressDialog = null;
	/**
	 * elapsedRealtime reading taken when the progress dialog opens; handler compares each progress
	 * tick against it to close the dialog after ten seconds.
	 */
	private long progressStartTick;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_list);

		findViewById(R.id.address_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Action 200 asks AddressActivity for a new address; its result code comes back through
		// onActivityResult.
		findViewById(R.id.add_address).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AddressListActivity.this, AddressActivity.class);
				intent.putExtra("action", 200);
				startActivityForResult(intent, 0);
			}
		});
		loadLinearLayout = findViewById(R.id.loadLinearLayout);
		listView = (ListView) findViewById(R.id.address_list);
		// The adapter's item at the clicked position is cast to Address and shown in the detail
		// dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDetail((Address) parent.getItemAtPosition(position));
			}
		});
		loadList();
	}

	/**
	 * Shows the loading view, then downloads the list off the main thread. The result goes to
	 * handler as MSG_LIST and is null when the download failed.
	 */
	private void loadList() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = MSG_LIST;
				msg.obj = InfoLoader.downAddress();
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * The address line joins province, city, district and detail with no separator. detailDialog
	 * is assigned only at the end, and each of the three buttons dismisses it before acting.
	 */
	private void showDetail(final Address address) {
		View view = getLayoutInflater().inflate(R.layout.address_detail, null);
		((TextView) view.findViewById(R.id.address_name)).setText(address.getName());
		((TextView) view.findViewById(R.id.address_phone)).setText(address.getPhone());
		((TextView) view.findViewById(R.id.address_postcode)).setText(address.getPostcode());
		((TextView) view.findViewById(R.id.address_detail)).setText(address.getProvince()
				+ address.getCity() + address.getDistrict() + address.getDetail());
		view.findViewById(R.id.address_mod).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detailDialog.dismiss();
				// The address to edit is stored in the shared app field before AddressActivity
				// starts; the intent carries only action 300.
				ManzuoApp.app.curAddress = address;
				Intent intent = new Intent(AddressListActivity.this, AddressActivity.class);
				intent.putExtra("action", 300);
				startActivityForResult(intent, 0);
			}
		});
		view.findViewById(R.id.address_del).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detailDialog.dismiss();
				change(address, MSG_DEL);
			}
		});
		view.findViewById(R.id.address_set).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				detailDialog.dismiss();
				change(address, MSG_SET);
			}
		});
		detailDialog = new AlertDialog.Builder(getDialogContext())
				.setTitle(R.string.address_detail).setView(view).show();
	}

	/** Deletes the address or makes it the default on a thread, then reloads the list. */
	private void change(final Address address, final int what) {
		// A second change while a dialog is still open reuses that dialog and keeps the first
		// start tick, so the ten-second timeout counts from the first request.
		if (progressDialog == null) {
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(this,
					getString(R.string.wait_please), handler);
		}
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = what;
				// Any what other than MSG_DEL is sent as set-default, and the reply list goes back
				// to handler under the same what.
				msg.obj = what == MSG_DEL ? InfoLoader.delAddress(address)
						: InfoLoader.setDefault(address);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * requestCode is ignored; result codes other than 4 and 2, cancel included, leave the list as
	 * it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AddressActivity answers 4 after an add and 2 after an edit.
		if (resultCode == 4 || resultCode == 2) {
			loadList();
		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Ticks from ManzuoApp.showBuyProgressDialog arrive about once a second while the
			// dialog shows. The dialog closes only once more than 10000 ms have passed: a tick
			// 10.5 s after the start closes it, and a tick at 9 s does not. Ticks return before
			// the destroyed check.
			if (msg.what == -65535) {
				if (SystemClock.elapsedRealtime() - progressStartTick > 10000
						&& progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				return;
			}
			// Results that arrive after the activity is destroyed are dropped, so no views or
			// toasts are touched.
			if (isDestroyed()) {
				return;
			}
			// Any result closes the progress dialog, including a list reload that was not started
			// by change().
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (msg.what == MSG_LIST) {
				loadLinearLayout.setVisibility(View.GONE);
				List<Address> list = (List<Address>) msg.obj;
				// A null list means the download failed; the previous adapter stays and a timeout
				// toast shows.
				if (list == null) {
					Toast.makeText(AddressListActivity.this, R.string.downdata_timeout,
							Toast.LENGTH_SHORT).show();
				} else {
					listView.setAdapter(new AddressAdapter(AddressListActivity.this, list));
				}
			} else {
				List<String> result = (List<String>) msg.obj;
				// Success is a reply whose first element is "0", and the list is then reloaded to
				// show the change; a null reply or any other value shows a network error toast.
				if (result != null && "0".equals(result.get(0))) {
					loadList();
				} else {
					Toast.makeText(AddressListActivity.this, R.string.bad_net,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
