/*
 * Lets the user choose how much of the account balance to apply. onCreate reads "needbalance" as
 * the upper limit and "usebalance" as the amount already chosen, then shows the chosen amount in
 * the input field and the account's total balance. Commit parses the input and checks it against
 * the total balance and the limit. On success it returns the amount as "usebalance" with RESULT_OK
 * and finishes; otherwise it shows a short toast and stays open.
 */
package www.manzuo.com;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import www.manzuo.com.mine.utils.GlobalConstant;

public class UseBalanceActivity extends AutoActivity {

	private GlobalConstant globalConstant = null;
	
	private Toast toast = null;

	EditText inputBalanceEditText = null;
	TextView currentTotalBalanceTextView = null;

	/**
	 * Upper limit passed in by the caller. It defaults to 0 when the extra is missing, which
	 * rejects any positive input.
	 */
	float needUseBalance = 0;
	float useBalance = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.usebalance);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ImageView backLayout = (ImageView) this
				.findViewById(R.id.sys_use_balance);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		inputBalanceEditText = (EditText) this.findViewById(R.id.input_balance);
		currentTotalBalanceTextView = (TextView) this
				.findViewById(R.id.current_balance_total);

		Button commitButton = (Button) this.findViewById(R.id.balance_commit);
		commitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickUseBalance();
			}
		});

		needUseBalance = this.getIntent().getFloatExtra("needbalance", 0);
		useBalance = this.getIntent().getFloatExtra("usebalance", 0);
		Log.d("need balance", String.valueOf(needUseBalance));
		
		globalConstant = new GlobalConstant(this);
		// This single Toast is passed to every autoToastShort call in this activity.
		toast = new Toast(this.getApplicationContext());
		
		this.initControls();
	}

	private void initControls() {
		// Formatting a float with %s prints 12.5 as "12.5" and 0 as "0.0".
		inputBalanceEditText.setText(String.format("%s", useBalance));
		// The total is shown with two decimals, so 35.5 appears as ￥35.50.
		currentTotalBalanceTextView.setText(String.format("￥%.2f", ManzuoApp.app.userInfo.getAccount().getBalance()));
	}

	private void onClickUseBalance() {
		// This local shadows the field. Empty input leaves it at 0, which passes both checks and
		// returns 0.
		float useBalance = 0;

		if (inputBalanceEditText.getText().length() > 0) {
			try {
				useBalance = Float
						.parseFloat(inputBalanceEditText.getText().toString());
			} catch (NumberFormatException e) {
				// Text that won't parse returns silently, with no toast, and the activity stays
				// open.
				return;
			}
		}

		// The total balance is checked first. With a balance of 50 and a need of 30, an input of
		// 60 gets the over-total message and 40 gets the over-need message.
		if (useBalance > ManzuoApp.app.userInfo.getAccount().getBalance()) {
			globalConstant.autoToastShort(getResources().getString(R.string.use_balance_over_total), toast);
		} else if (useBalance > needUseBalance) {
			globalConstant.autoToastShort(getResources().getString(R.string.use_balance_over_need), toast);
		} else {
			Intent intent = new Intent();
			intent.putExtra("usebalance", useBalance);
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}
}
