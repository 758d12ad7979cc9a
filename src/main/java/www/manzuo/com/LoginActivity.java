/*
 * Runs the sign-in and sign-up screen, which holds a login form and a registration form in one
 * layout and switches between them. Each attempt writes the credentials into the shared account on
 * ManzuoApp.app, resets loginResult or registerResult, shows a progress dialog and starts a
 * timeout thread. That thread starts a worker thread and polls the shared operSuccess flag, then
 * posts MSG_LOGIN_FINISHED or MSG_REGISTER_FINISHED to myHandler. The handler dismisses the dialog
 * and lets onMsg turn the result code into a toast, followed by either onLoginOk or an account
 * reset. Weibo login first gets a token from SinaWeiboActivity and fetches the screen name, then
 * reuses the same login timeout path; onLoginOk uses the LoginParam from the intent to pick the
 * next screen.
 */
package www.manzuo.com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import www.manzuo.com.mine.domain.BindInfo;
import www.manzuo.com.mine.domain.UserAccount;
import www.manzuo.com.mine.model.LoginParam;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.sinaweibo.HttpManager;
import www.manzuo.com.sinaweibo.WeiboParameters;

public class LoginActivity extends AutoActivity {
    /**
     * Only the Weibo messages in doSinaWeiboLogin and onActivityResult pass this toast to
     * globalConstant.autoToastLength; every other message builds its own toast with
     * Toast.makeText.
     */
    private Toast toast;
    private EditText editName;
    private BuyProgressDialog progressDialog = null;
    /**
     * Holds the elapsedRealtime value from when the current dialog was shown; myHandler compares
     * against it to apply the 10-second auto-dismiss.
     */
    private long progressStartTick = 0;
    /**
     * Result of the latest login attempt: 0 on success, -1 when the wait times out, -11006 when
     * the Weibo profile fetch fails, otherwise the code from doAccountLogin. It keeps 268435455
     * until a thread writes a result, so an unset value reaches the default branch of onMsg.
     * Background threads write it and the UI thread reads it.
     */
    private int loginResult = 268435455;
    /**
     * Same contract as loginResult, filled from doAccountRegister or set to -1 on timeout.
     */
    private int registerResult = 268435455;
    /**
     * Its type chooses what onLoginOk opens after success; null means the screen just closes.
     */
    private LoginParam buyLoginParam = null;
    private TextView titleTip;
    private ScrollView loginScrollView;
    private ScrollView registerScrollView;
    private Button registerButton;


    private GlobalConstant globalConstant = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        // Keeps the keyboard closed when the screen opens, so neither form grabs focus with the
        // keyboard up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        globalConstant = new GlobalConstant(this);
        toast = new Toast(getApplicationContext());
        // The launching intent must carry extras, because getExtras() returns null without them
        // and this line would throw; a missing "param" key only leaves buyLoginParam null.
        buyLoginParam = (LoginParam) getIntent().getExtras().getSerializable("param");
        titleTip = (TextView) findViewById(R.id.login_register_text);
        Button btnSubmit = (Button) findViewById(R.id.buy_login_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Connectivity is checked before any validation, so an offline tap never writes to
                // the shared account.
                if (!ManzuoApp.app.isNetWorkAvailable()) {
                    Toast toast = Toast.makeText(LoginActivity.this, R.string.no_login, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    doLogin();
                }
            }
        });


        ImageView backLayout = (ImageView) findViewById(R.id.login_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        editName = (EditText) findViewById(R.id.buy_login_name);
        loginScrollView = (ScrollView) findViewById(R.id.login_ScrollView);
        registerScrollView = (ScrollView) findViewById(R.id.register_ScrollView);

        registerButton = (Button) findViewById(R.id.register_submit);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ManzuoApp.app.isNetWorkAvailable()) {
                    Toast toast = Toast.makeText(ManzuoApp.app, getString(R.string.no_register), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    doRegister();
                }
            }
        });


        // This button and the one below only swap which ScrollView is visible and change the
        // title, so text typed in either form is kept while switching.
        Button myRegister = (Button) findViewById(R.id.buy_my_submit);
        myRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginScrollView.setVisibility(View.GONE);
                registerScrollView.setVisibility(View.VISIBLE);
                titleTip.setText(R.string.user_register);
            }
        });


        Button pageLogin = (Button) findViewById(R.id.login_page_login);
        pageLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginScrollView.setVisibility(View.VISIBLE);
                registerScrollView.setVisibility(View.GONE);
                titleTip.setText(R.string.user_login);
            }
        });


        ImageButton btn = (ImageButton) findViewById(R.id.sina_weibo_login);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewParam) {
                doSinaWeiboLogin();
            }
        });
    }

    /**
     * Called on the UI thread from myHandler after the progress dialog is gone. A null errorMsg
     * marks success; any other code shows a toast and calls resetAccountInfo, so the credentials
     * written by doLogin or doRegister are not kept. For example, loginResult -11004 shows
     * user_pas_error and then resets the account.
     */
    private void onMsg(int what) {
        switch (what) {
            case MSG_LOGIN_FINISHED:
                String errorMsg = null;
                switch (loginResult) {
                    case 0:
                        break;
                    case -1:
                        errorMsg = getResources().getString(R.string.bad_net);
                        break;
                    case -11004:
                        errorMsg = getResources().getString(R.string.user_pas_error);
                        break;
                    case -11003:
                        errorMsg = getResources().getString(R.string.system_error);
                        break;
                    case -11005:
                        errorMsg = getResources().getString(R.string.cache_error);
                        break;
                    case -11001:
                        errorMsg = getResources().getString(R.string.check_fail);
                        break;
                    case -11002:
                        errorMsg = getResources().getString(R.string.param_error);
                        break;
                    case -11006:
                        errorMsg = getResources().getString(R.string.sina_get_failed);
                        break;
                    default:
                        // For an unlisted code such as -20000, the toast shows the login_fail text
                        // followed by " -20000".
                        errorMsg = getResources().getString(R.string.login_fail) + " " + loginResult;
                        break;
                }
                if (errorMsg != null) {
                    Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
                    toast.show();
                }
                if (loginResult == 0) {
                    onLoginOk();
                } else {
                    ManzuoApp.app.resetAccountInfo();
                }
                break;
            case MSG_REGISTER_FINISHED:
                // This reuses the variable declared in the login case, since both cases share one
                // switch scope.
                errorMsg = null;
                switch (registerResult) {
                    case 0:
                        break;
                    case -1:
                        errorMsg = getResources().getString(R.string.bad_net);
                        break;
                    case -10512:
                        errorMsg = getResources().getString(R.string.user_is_illegality);
                        break;
                    case -10511:
                        errorMsg = getResources().getString(R.string.user_illegality);
                        break;
                    case -10506:
                        errorMsg = getResources().getString(R.string.unknown_error);
                        break;
                    case -10505:
                        errorMsg = getResources().getString(R.string.pas_empty);
                        break;
                    case -10503:
                        errorMsg = getResources().getString(R.string.email_empty);
                        break;
                    case -10509:
                        errorMsg = getResources().getString(R.string.email_error);
                        break;
                    case -10507:
                        errorMsg = getResources().getString(R.string.email_already_register);
                        break;
                    case -10508:
                        errorMsg = getResources().getString(R.string.email_refuse_register);
                        break;
                    case -10212:
                        errorMsg = getResources().getString(R.string.legal_words);
                        break;
                    case -10514:
                        errorMsg = getResources().getString(R.string.user_chars_length);
                        break;
                    case -10504:
                        errorMsg = getResources().getString(R.string.nickname_empty);
                        break;
                    case -10510:
                        errorMsg = getResources().getString(R.string.user_already_exist);
                        break;
                    case -10513:
                        errorMsg = getResources().getString(R.string.email_length);
                        break;
                    default:
                        errorMsg = getResources().getString(R.string.register_fail) + " " + registerResult;
                        break;
                }
                if (errorMsg != null) {
                    Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
                    toast.show();
                }
                // A successful registration counts as logged in, so it runs the same onLoginOk
                // follow-up as a login.
                if (registerResult == 0) {
                    onLoginOk();
                } else {
                    ManzuoApp.app.resetAccountInfo();
                }
                break;

        }
    }

    public static final int MSG_LOGIN_FINISHED = 1;

    public static final int MSG_REGISTER_FINISHED = 2;
    /**
     * The handler is created with the activity on the main thread, so messages posted by the
     * worker threads are handled there. It is also given to the progress dialog in
     * showProgressDialog.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message with what -65535 only closes the dialog once more than 10000 ms have
            // passed since progressStartTick; one arriving after 4000 ms changes nothing. Any
            // other code ends the wait and goes to onMsg.
            if (msg.what == -65535) {
                if (SystemClock.elapsedRealtime() - progressStartTick > 10000
                        && progressDialog != null)  //10秒后自动取消进度条
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The dialog is still dismissed above, but result handling is skipped once the
                // activity is destroyed, because onMsg reads resources and may start activities.
                if (!isDestroyed())
                    onMsg(msg.what);
            }
        }
    };


    /**
     * Saves the account first, then finishes this screen and, depending on buyLoginParam, starts a
     * follow-up screen. finish() only schedules closing, so the later startActivity calls still
     * run from this activity.
     */
    private void onLoginOk() {
        ManzuoApp.app.saveUserInfo();
        finish();

        // With no LoginParam, or a type not listed below such as 6 or 7, nothing opens and the
        // screen simply closes.
        if (buyLoginParam != null) {
            switch (buyLoginParam.getType()) {
                case 1:
                    // Type 1 opens DealActivity only when a current product is set. Any exception
                    // while building the bundle is ignored, and the deal screen then starts
                    // without the product extra.
                    if (ManzuoApp.app.curProduct != null) {
                        Intent intent = new Intent(LoginActivity.this, DealActivity.class);
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("product", ManzuoApp.app.curProduct);
                            intent.putExtras(bundle);
                        } catch (Exception e) {
                        }
                        startActivity(intent);
                    }
                    break;
                case 2:
                    Intent intent = new Intent(LoginActivity.this, ProductActivity.class);
                    startActivity(intent);
                    break;
                case 3:
                    intent = new Intent(LoginActivity.this, MyManzuoActivity.class);
                    startActivity(intent);
                    break;
                case 4:
                    intent = new Intent(LoginActivity.this, MyManzuoActivity.class);
                    // Type 4 opens the same screen as type 3, with initSelectorIndex set to 1.
                    intent.putExtra("initSelectorIndex", 1);
                    startActivity(intent);
                    break;
                case 5:
                    intent = new Intent(LoginActivity.this, SynchronizeActivity.class);
                    startActivity(intent);
                    break;
                case 8: {
                    // Type 8 starts nothing. It asks a running ProductActivity to share, and the
                    // param object must be an Integer or the cast throws. If no such activity is
                    // found, nothing happens.
                    Activity act = ManzuoApp.app.getActivity(ProductActivity.class);
                    if (act != null) {
                        ProductActivity pActivity = (ProductActivity) act;
                        pActivity.shareProduct((Integer) buyLoginParam.getObj());
                    }
                }
                break;
                case 9: {
                    // Type 9 finishes any existing MoreActivity before starting a fresh one, so
                    // the new instance takes its place.
                    Activity act = ManzuoApp.app.getActivity(MoreActivity.class);
                    if (act != null) {
                        act.finish();
                    }
                    intent = new Intent(LoginActivity.this, MoreActivity.class);
                    startActivity(intent);
                }
                break;
                case 10: {
                    intent = new Intent(LoginActivity.this, AddressListActivity.class);
                    startActivity(intent);
                }
                break;
                case 11: {
                    Bundle bundle = new Bundle();
                    // Type 11 sends the extra key "type" with the literal value "type".
                    bundle.putString("type", "type");
                    intent = new Intent(LoginActivity.this, ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
                case 12:
                    this.finish();
                    break;

            }
        }
    }

    /**
     * Trimming means a name or password made only of spaces counts as empty. The values go into
     * the shared account before the thread starts, because LoginThread reads them from there.
     */
    private void doLogin() {
        String strProductName = editName.getText().toString().trim();
        String errorMsg = null;
        if (strProductName == null || strProductName.length() == 0) {
            errorMsg = getResources().getString(R.string.input_user);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        EditText editPassword = (EditText) findViewById(R.id.buy_login_password);
        String strProductPassword = editPassword.getText().toString().trim();
        if (strProductPassword == null || strProductPassword.length() == 0) {
            errorMsg = getResources().getString(R.string.input_pas);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        ManzuoApp.app.userInfo.getAccount().setName(strProductName);
        ManzuoApp.app.userInfo.getAccount().setPassword(strProductPassword);
        ManzuoApp.app.userInfo.getAccount().setAccountType(UserAccount.ACCOUNT_TYPE_MANZUO);

        // Resetting before the thread starts keeps a code from an earlier attempt from being
        // reported for this one.
        loginResult = 268435455;
        showProgressDialog(getResources().getString(R.string.login_ing));
        LoginTimeoutThread thread = new LoginTimeoutThread();
        thread.start();
    }

    /**
     * The checks run in order: mail not empty, mail pattern, mail length at most 32, password not
     * empty, password at most 32, password at least 4. The first failure shows a toast and
     * returns. For example, password "abc" passes the first two password checks and stops at 3 <
     * 4.
     */
    private void doRegister() {
        EditText editMail = (EditText) findViewById(R.id.buy_register_mail);
        String strMail = editMail.getText().toString().trim();
        String errorMsg = null;
        if (strMail == null || strMail.length() == 0) {
            errorMsg = getResources().getString(R.string.input_email);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        String check = "^[a-zA-Z0-9]+([_.-][a-zA-Z0-9]+)*@[a-zA-Z0-9]+([_.-][a-zA-Z0-9]+)*\\.[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(strMail);
        boolean isMatched = matcher.matches();
        if (!isMatched) {
            errorMsg = getResources().getString(R.string.email_error);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The length check comes after the pattern, so an over-long address that also fails the
        // pattern reports email_error instead.
        if (strMail.length() > 32) {
            errorMsg = getResources().getString(R.string.email_chars_length);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        EditText editPassword = (EditText) findViewById(R.id.buy_register_password);
        String strProductPassword = editPassword.getText().toString().trim();
        if (strProductPassword == null || strProductPassword.length() == 0) {
            errorMsg = getResources().getString(R.string.input_pas);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (strProductPassword.length() > 32) {
            errorMsg = getResources().getString(R.string.pas_chars_length);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (strProductPassword.length() < 4) {
            errorMsg = getResources().getString(R.string.pas_chars_short_length);
            Toast toast = Toast.makeText(ManzuoApp.app, errorMsg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The mail address is used both as the account name and as the mail field.
        ManzuoApp.app.userInfo.getAccount().setName(strMail);
        ManzuoApp.app.userInfo.getAccount().setMail(strMail);
        ManzuoApp.app.userInfo.getAccount().setPassword(strProductPassword);
        ManzuoApp.app.userInfo.getAccount().setAccountType(UserAccount.ACCOUNT_TYPE_MANZUO);

        registerResult = 268435455;
        showProgressDialog(getResources().getString(R.string.register_ing));
        RegisterTimeoutThread thread = new RegisterTimeoutThread();
        thread.start();
    }


    /**
     * Dismisses any earlier dialog so only one is referenced, records the start time for the
     * 10-second rule, and passes myHandler to the new dialog.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressStartTick = SystemClock.elapsedRealtime();
        progressDialog = ManzuoApp.showBuyProgressDialog(this, message, myHandler);
    }

    /**
     * Item ids match those added in onCreateOptionsMenu: 0 goes back to the main screen, 1 opens
     * the dialer with the service number, 2 opens MoreActivity. It returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                ManzuoApp.app.closeChildActivity();
                break;
            case 1:
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ManzuoApp.app.SERVICE_PHONE_NUMBER));
                startActivity(callIntent);
                break;
            case 2:
                Intent intent = new Intent(this, MoreActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.back_main)
                .setIcon(R.drawable.main);
        menu.add(0, 1, 0, R.string.service)
                .setIcon(R.drawable.service);
        menu.add(0, 2, 0, R.string.setting)
                .setIcon(R.drawable.setting_img);

        return true;
    }


    /**
     * Returns true only when the whole string is made of ASCII letters, digits or characters from
     * U+4E00 to U+9FA5; an empty string returns false because the pattern needs at least one
     * character.
     */
    public Boolean stringFilter(String str) throws PatternSyntaxException {
        String regEx = "^[a-zA-Z0-9\u4E00-\u9FA5]+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Shared by both timeout threads and their workers. The timeout thread clears it before
     * starting the worker, and the worker sets it after a network step, which ends the polling
     * loop.
     */
    private volatile boolean operSuccess = false;
    /**
     * Counts attempts; a worker only touches operSuccess while its attempt is the current one.
     */
    private volatile int operSerial = 0;

    /**
     * Opens a session first if none is online, then registers only if a session is now online,
     * storing the server code in registerResult.
     */
    class RegisterThread extends Thread {
        private final int serial = operSerial;

        public void run() {
            if (!ManzuoApp.app.netAgent.isSessionOnline()) {
                ManzuoApp.app.netAgent.doLogin();
                if (serial == operSerial) operSuccess = !ManzuoApp.app.netAgent.isSessionOnline();
            }
            if (ManzuoApp.app.netAgent.isSessionOnline()) {
                registerResult = ManzuoApp.app.netAgent.doAccountRegister(ManzuoApp.app.userInfo.getAccount());
                if (serial == operSerial) operSuccess = true;
            }
        }
    }

    /**
     * Polls every 200 ms for up to TIME_OUT seconds. If the worker has not set operSuccess within
     * 10000 ms, registerResult becomes -1 (bad_net). The loop also ends when threadForever is
     * false. The finished message is always posted 500 ms later; a worker that finishes at 3.1 s
     * is seen by about 3.3 s, and the message arrives around 3.8 s.
     */
    class RegisterTimeoutThread extends Thread {
        final int TIME_OUT = 10;

        public void run() {
            operSuccess = false;
            operSerial++;
            long time = SystemClock.elapsedRealtime();
            (new RegisterThread()).start();
            while (ManzuoApp.app.threadForever && !operSuccess) {
                if (SystemClock.elapsedRealtime() - time < TIME_OUT * 1000) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }

                } else {
                    registerResult = -1;
                    break;
                }
            }
            myHandler.sendEmptyMessageDelayed(MSG_REGISTER_FINISHED, 500);
        }
    }


    /**
     * Works like RegisterThread but logs in with the shared account. On success it also fetches
     * the bind list and passes it to ManzuoApp.app.mainHandler as a message with what 3.
     */
    class LoginThread extends Thread {
        private final int serial = operSerial;

        public void run() {
            if (!ManzuoApp.app.netAgent.isSessionOnline()) {
                Logger.s("----------登录--------");
                ManzuoApp.app.netAgent.doLogin();
                if (serial == operSerial) operSuccess = !ManzuoApp.app.netAgent.isSessionOnline();
            }
            if (ManzuoApp.app.netAgent.isSessionOnline()) {
                loginResult = ManzuoApp.app.netAgent.doAccountLogin(ManzuoApp.app.userInfo.getAccount());
                if (loginResult == 0) {
                    List<BindInfo> bindList = ManzuoApp.app.netAgent.getBindList();
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = bindList;
                    ManzuoApp.app.mainHandler.sendMessage(msg);
                }
                if (serial == operSerial) operSuccess = true;
            }
        }
    }

    /**
     * Uses the same polling and timeout rules as RegisterTimeoutThread, but writes loginResult.
     * Both password login and the Weibo path use it.
     */
    class LoginTimeoutThread extends Thread {
        final int TIME_OUT = 10;

        public void run() {
            operSuccess = false;
            operSerial++;

            long time = SystemClock.elapsedRealtime();
            (new LoginThread()).start();
            while (ManzuoApp.app.threadForever && !operSuccess) {
                if (SystemClock.elapsedRealtime() - time < TIME_OUT * 1000) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }

                } else {
                    loginResult = -1;
                    break;
                }
            }
            myHandler.sendEmptyMessageDelayed(MSG_LOGIN_FINISHED, 500);
        }
    }

    /**
     * Request code 0 is the one onActivityResult handles; the is_login extra marks the Weibo
     * screen as opened for login.
     */
    private void doSinaWeiboLogin() {
        if (!ManzuoApp.app.isNetWorkAvailable()) {

            globalConstant.autoToastLength(getResources().getString(R.string.no_connection), toast);
        } else {
            Intent sinaOAuthIntent = new Intent(this, SinaWeiboActivity.class);
            sinaOAuthIntent.putExtra("is_login", true);
            startActivityForResult(sinaOAuthIntent, 0);
        }
    }

    /**
     * Copies each top-level key into a map with trimmed string values; getString turns a nested
     * value or a number into text, so {"id":5} gives "5". Null input returns null. Malformed JSON
     * is logged, and the map filled so far is returned, which is empty if the constructor fails.
     */
    public static Map<String, String> toMap(String jsonString) {
        Map<String, String> data = null;
        if (jsonString != null) {
            data = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<?> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    data.put(key.trim(), jsonObject.getString(key).trim());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
    }

    /**
     * Handles only request code 0 with RESULT_OK; a cancelled result or any other code does
     * nothing. It expects a serializable "map" holding uid, access_token and expires_in, stores
     * them as Sina bind info on the shared account, and starts the profile fetch under a progress
     * dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case RESULT_OK:
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                HashMap<String, String> data_uid = (HashMap<String, String>)
                                        bundle.getSerializable("map");
                                if (data_uid != null) {
                                    ManzuoApp.app.userInfo.getAccount().setAccountType(UserAccount.ACCOUNT_TYPE_SINA);

                                    BindInfo accountBindInfo = new BindInfo();
                                    accountBindInfo.setUsersrc("sina");
                                    accountBindInfo.setPuid(data_uid.get("uid"));
                                    accountBindInfo.setAuthToken(data_uid.get("access_token"));
                                    accountBindInfo.setAuthTokenSecret("aa");
                                    accountBindInfo.setExpires_in(data_uid.get("expires_in"));
                                    ManzuoApp.app.userInfo.getAccount().setBindAccount(accountBindInfo);
                                    loginResult = 268435455;
                                    showProgressDialog(getResources().getString(R.string.login_ing));
                                    GetSinaWeiboClientThread thread = new GetSinaWeiboClientThread();
                                    thread.start();
                                } else {
                                    globalConstant.autoToastLength(getResources().getString(R.string.sina_weibo_fail), toast);
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Requests the Weibo user profile with the stored token and uid. A non-empty reply saves
     * screen_name as the display name and continues through LoginTimeoutThread. A null or empty
     * reply sets -11006 and posts the finished message directly. If there is no bind info, nothing
     * is posted.
     */
    class GetSinaWeiboClientThread extends Thread {
        public GetSinaWeiboClientThread() {
        }

        public void run() {
            BindInfo accountBindInfo = ManzuoApp.app.userInfo.getAccount().getBindAccount();
            if (accountBindInfo != null) {
                WeiboParameters parameters = new WeiboParameters();
                parameters.add("access_token", accountBindInfo.getAuthToken());
                parameters.add("uid", accountBindInfo.getPuid());
                String bs = HttpManager.openUrl("https://api.weibo.com/2/users/show.json", "GET", parameters, "");
                if (bs != null && bs.length() > 0) {
                    Logger.s("---------------获取用户信息返回---------" + bs);
                    // bs is non-null at this point, so toMap always returns a map here; a missing
                    // screen_name only stores null.
                    accountBindInfo.setDisplayName(LoginActivity.toMap(bs).get("screen_name"));
                    LoginTimeoutThread thread = new LoginTimeoutThread();
                    thread.start();
                } else {
                    loginResult = -11006;
                    myHandler.sendEmptyMessageDelayed(MSG_LOGIN_FINISHED, 500);
                }
            }
        }
    }

}
