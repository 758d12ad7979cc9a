/*
 * Shows the recommended apps in a list and opens a download dialog for the chosen one. onCreate
 * starts a thread that asks HttpAgent to fetch and parse the list into an XML2AppRecommend. The
 * listener sends the message it gets with what 1 on success, or an empty what-0 message on
 * failure, to handler. handler hides the loading view, shows a no-network toast for a missing or
 * empty list, and sets a new AppAdapter either way. Tapping a row fills a dialog from the
 * AppRecommend fields, and its download button hands the app's url to whatever activity handles
 * ACTION_VIEW.
 */
package www.manzuo.com;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import www.manzuo.com.mine.adapter.AppAdapter;
import www.manzuo.com.mine.domain.AppRecommend;
import www.manzuo.com.mine.model.ManzuoUrl;
import www.manzuo.com.mine.parser.XML2AppRecommend;
import www.manzuo.com.mine.utils.http.HttpAgent;
import www.manzuo.com.mine.widget.BuyImageView;

/**
 * 精品推荐: the recommended apps (urlAppRecommend, parsed by XML2AppRecommend); a row shows the
 * app's detail, whose download button opens its link.
 */
public class AppActivity extends AutoActivity {

	private ListView listView;
	private View loadView;

	/**
	 * Created as a field, so it is bound to the thread that builds the activity, the main thread,
	 * and its views can be touched here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadView.setVisibility(View.GONE);
			List<AppRecommend> list = null;
			// A list is taken only when what is 1 and obj is the parser; the empty what-0 message
			// from doFailed leaves list null.
			if (msg.what == 1 && msg.obj instanceof XML2AppRecommend) {
				list = ((XML2AppRecommend) msg.obj).getAppRecommends();
			}
			if (list == null || list.size() == 0) {
				Toast.makeText(AppActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
			}
			// The adapter is replaced even when list is null or empty, so AppAdapter receives
			// whatever the parse produced.
			listView.setAdapter(new AppAdapter(AppActivity.this, list));
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.app_top);

		findViewById(R.id.app_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		loadView = findViewById(R.id.appdescloadlinearlayout);
		listView = (ListView) findViewById(R.id.app_lv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showApp((AppRecommend) parent.getItemAtPosition(position));
			}
		});

		new Thread() {
			public void run() {
				// This message is handed to HttpAgent.get; doSucceed sets what 1 on the message it
				// receives before sending it.
				Message msg = handler.obtainMessage();
				HttpAgent.get(ManzuoUrl.urlAppRecommend, false, msg, new XML2AppRecommend(),
						new HttpAgent.RequestListener() {
							public void doSucceed(Message m) {
								m.what = 1;
								handler.sendMessage(m);
							}

							public void doFailed(Message m) {
								handler.sendEmptyMessage(0);
							}
						});
			}
		}.start();
	}

	private void showApp(final AppRecommend app) {
		View view = LayoutInflater.from(this).inflate(R.layout.app_download, null);
		BuyImageView icon = (BuyImageView) view.findViewById(R.id.appload_iv);
		icon.setUrl(app.getImg(), ManzuoApp.app.bmAppImg, ImageView.ScaleType.FIT_XY,
				ImageView.ScaleType.CENTER);
		((TextView) view.findViewById(R.id.appload_appname)).setText(app.getName());
		((TextView) view.findViewById(R.id.app_name)).setText(app.getBrief());
		((TextView) view.findViewById(R.id.appload_appversion)).setText(app.getVer());
		((TextView) view.findViewById(R.id.appload_appsize)).setText(app.getSize());
		((TextView) view.findViewById(R.id.app_long_info)).setText(app.getIntro());
		// Built with create rather than show, so the two button listeners can capture the final
		// dialog and dismiss it before acting.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
		view.findViewById(R.id.load_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.app_load).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl())));
			}
		});
		dialog.show();
	}
}
