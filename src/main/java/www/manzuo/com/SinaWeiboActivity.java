/*
 * Stand-in for the Sina Weibo sign-in page (an outside sign-in service, not rebuilt): it shows
 * the page's frame and answers that no one is signed in, with the app's own "authorisation
 * failed" message and RESULT_CANCELED, so Login, Synchronize and Share go on without a token.
 */
package www.manzuo.com;

import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class SinaWeiboActivity extends AutoActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sinaoauth);
		if (!ManzuoApp.app.isNetWorkAvailable()) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.sina_auth_failed, Toast.LENGTH_SHORT).show();
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
