/*
 * Runs a three-page purchase flow inside one ViewFlipper. Page one collects quantity, product
 * options, address, express time and contact details. Page two applies balance and a discount code
 * and picks the payment method. Page three is a summary page. onCreate builds every page from the
 * Product passed in the intent, and sorts it into an extraType that decides which option widgets
 * appear and what extra string doDeal sends. Worker threads download addresses, submit the order,
 * request and check auth codes and query pay status, then post results to myHandler, bindHandler
 * or mHandler on the UI thread. totalPrice, useBalance and useDiscountCode are shared by the price
 * methods, so the order in which those methods run changes the amounts shown and sent.
 */
package www.manzuo.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.domain.DealInfo;
import www.manzuo.com.mine.domain.DealResult;
import www.manzuo.com.mine.domain.Option;
import www.manzuo.com.mine.domain.PayStatus;
import www.manzuo.com.mine.domain.Product;
import www.manzuo.com.mine.domain.ProductExtraOption;
import www.manzuo.com.mine.domain.ProductInfo;
import www.manzuo.com.mine.domain.ProductProperty;
import www.manzuo.com.mine.domain.ProductStock;
import www.manzuo.com.mine.listener.ButtonOnClick;
import www.manzuo.com.mine.listener.ButtonOnClickListener;
import www.manzuo.com.mine.model.DiscountCodeInfo;
import www.manzuo.com.mine.parser.XMl2MobileBind;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.utils.Logger;
import www.manzuo.com.mine.utils.PhotoUtils;
import www.manzuo.com.mine.widget.BuyProgressDialog;
import www.manzuo.com.other.alipay.BaseHelper;
import www.manzuo.com.other.alipay.MobileSecurePayHelper;
import www.manzuo.com.other.alipay.MobileSecurePayer;
import www.manzuo.com.other.alipay.ResultChecker;
import www.manzuo.com.other.alipay.Rsa;

/**
 * @查询地址  查询优惠券    跳转支付宝     页面跳转     设置价格以及数量编辑  设置额外选项  设置其他信息选项  过度界面选项  条件判断部分
 */
public class DealActivity extends AutoActivity implements TextWatcher, ButtonOnClickListener {
    public static final String  BALANCEBUYONE    = "6";
    public static final String  ALIAYBUYONE      = "8";
    public static final String  ONLYBALANCE      = "5";
    public static final String  ONLYALIAY        = "7";
    private static final int    EXPRESS_TIME     = 2;
    /**
     * Serves two roles: the what code of the address-download message handled by myHandler, and
     * the request code for AddressActivity, whose result appends the new address in
     * onActivityResult.
     */
    private static final int    GET_ADDRESS      = 1;
    // 绑定手机号
    private static final int    BINDMOBILE       = 23;
    // 用于进度条显示
    private BuyProgressDialog   progressDialog   = null;
    // 用于进度条显示 ,参数时间已经开始的时间打点值
    private long                progressStartTick = 0;
    /**
     * Live 60-second resend countdown for the auth code. It is null whenever no countdown runs,
     * and countDown, onFinish and the check-code click keep it that way.
     */
    private MyCount             myCount;
    /**
     * Filled only when extraType is 2, from the product extra's option list; the parallel arrays
     * below are built from it.
     */
    private List<ProductExtraOption> listOption;
    /**
     * Quantity currently in the count field. It starts at 1 and is re-read from the text in
     * onCreate, onTextChanged and toConfirm; toConfirm first zeroes it so an empty field fails
     * validation.
     */
    private int                 dealCount        = 1;
    // 免快递最小数
    private int                 extraFreeCount   = 0;
    // 快递费用
    private float               extraCharge      = 0;
    /**
     * Scratch reference reused to bold many labels in turn; it keeps no state that other methods
     * rely on.
     */
    private TextPaint           textPaint;
    /**
     * Looked up from the same view id as editCountText, so both point at one field; initDealNum
     * writes through this reference, which fires onTextChanged.
     */
    private EditText            editCount;
    // 更改购买数量
    private EditText            editCountText;
    // 产品库存
    private TextView            stockText;
    // 产品库存
    private String              stockSize;
    /**
     * Caption of the stock row, set only for extraType 3 where stock is tracked per option
     * combination.
     */
    private TextView            stockTip;
    // 按钮
    private RadioButton         commonPay;
    /**
     * The two radio buttons map to the account's alipayType: commonPay is 0 and this one is 1;
     * DealThread reads that value at submit time.
     */
    private RadioButton         alipayButton;
    /**
     * Pages are added in the order step one, step two, end, so showNext and showPrevious move
     * between them by that order.
     */
    private ViewFlipper         viewFlipper      = null;
    private RelativeLayout      pageStep1        = null;
    private RelativeLayout      pageStep2        = null;
    private RelativeLayout      pageEnd          = null;
    /**
     * Product being bought. onCreate does nothing beyond the window setup when it is null, so
     * every other method assumes it is set.
     */
    private Product             product          = null;
    /**
     * One request object reused for every submission; doDeal fills it just before DealThread sends
     * it.
     */
    private DealInfo            dealInfo         = new DealInfo();
    /**
     * Server reply to the last order. DealThread writes it on a worker thread and the UI reads it
     * after the handler message; doDeal and toConfirm clear it first, so null in onDealFinished
     * means no reply.
     */
    private DealResult          dealResult       = null;
    /**
     * 0 means no extra label, 1 a free-text extra, 2 a single choice from the product extra's
     * option list, 3 one or two product properties with per-combination stock.
     */
    private int                 extraType        = 0;
    /**
     * extraName and extraValue are parallel arrays for extraType 2; the name is shown in the
     * dialog, the value is sent, and a null value falls back to the name.
     */
    private String[]            extraName        = null;
    private String[]            extraValue       = null;
    /**
     * Index into extraName, extraValue, limits and currents, changed only by onClickButton with id
     * 1.
     */
    private int                 curOption        = 0;
    /**
     * Index into mList of the address to send; set to the default address on download, to the
     * user's dialog choice, or to 0 after adding one. doDeal bounds-checks it.
     */
    private int                 curAddress       = 0;
    /**
     * Created with id 1 so choices in the extra-option dialog come back through onClickButton case
     * 1.
     */
    private ButtonOnClick       extraOnClick     = null;
    /**
     * Created with id 2 so express-time choices come back through onClickButton case 2.
     */
    private ButtonOnClick       expressTimeOnClick = null;
    /**
     * Set only when the product needs delivery; it decides whether doDeal sends a delivery time.
     */
    private boolean             isNeedExpressTime  = false;
    /**
     * Labels loaded from R.array.express_time; curOptionValueIndex3 indexes it.
     */
    private String[]            expressTimeItems = null;
    /**
     * Address dialog labels rebuilt by selectAddress: one entry per address plus a final entry
     * that leads to adding a new address.
     */
    private String[]            userAddress      = null;
    // 用于单笔订单限制数
    private int                 perDealLimit     = 0;
    // 用于下限订单限制数
    private int                 lowerLimit       = 0;
    // 用于是否拆分
    private int                 allSplit         = 0;
    /**
     * Address dialog; createDialog dismisses any previous one before building another so only one
     * is shown.
     */
    private AlertDialog         alertDialog      = null;
    /**
     * Unit price parsed from the product; falls back to 0 when it cannot be parsed.
     */
    private float               priceOff;
    // 用于免费快递的提示
    private TextView            freeExpressText;
    /**
     * Image read from the cache for sharing; stays null when no cached file exists.
     */
    private Bitmap              sendWeiboBitmap;
    private RadioGroup          radioGroup;
    /**
     * Payment-method area, shown by resetExtraPay only while an amount is left to pay.
     */
    private LinearLayout        selectAliayLayout;
    /**
     * splitDealLayout1 and splitCheckBox1 form the split-order row; while the row is visible
     * doDeal maps the checkbox state to the split flag.
     */
    private LinearLayout        splitDealLayout1;
    private CheckBox            splitCheckBox1;
    /**
     * Price times count plus the express charge, unless the free-express count is reached.
     * initUseBalance rounds it to two decimals before page two uses it.
     */
    private float               totalPrice;
    /**
     * Progress shown while the secure pay client runs; closeProgress clears it when mHandler gets
     * the result.
     */
    private ProgressDialog      mProgress        = null;
    private TextView            needText;
    // 使用或者剩余万利点的金额
    private float               useBalance;
    // 该用户拥有的万利点
    private String              userAccount;
    // 对Toast进行管理
    public List<Toast>          toastList        = new ArrayList<Toast>();
    /**
     * True only when the product's needDelivery is "1"; it gates the address download, the
     * express-time row and the address check in toConfirm.
     */
    private boolean             needDelivery     = false;
    /**
     * optionValue and optionId list the first property's options in the same order;
     * curOptionValueIndex indexes both.
     */
    private String[]            optionValue      = null;
    private String[]            optionId         = null;
    /**
     * optionValue2 and optionId2 are filled only when the product has exactly two properties;
     * curOptionValueIndex2 indexes both.
     */
    private String[]            optionValue2     = null;
    private String[]            optionId2        = null;
    /**
     * stockId and stockCount are parallel arrays copied into stockMap; initStockSize looks up
     * counts by option id, or by "id1,id2" when there are two properties.
     */
    private String[]            stockCount       = null;
    private String[]            stockId          = null;
    // 产品库存Map集合
    private HashMap<String, String> stockMap;
    // 产品购买属性
    private List<ProductProperty> propertyList;
    /**
     * property1 and property2 are the first and second product properties, used for dialog titles;
     * property2 is set only with two properties.
     */
    private ProductProperty     property1;
    private ProductProperty     property2;
    // 第二个属性的显示
    private TextView            propertyText;
    // 第一个产品属性
    private int                 curOptionValueIndex  = 0;
    // 第二个属性
    private int                 curOptionValueIndex2 = 0;
    // 快递时间
    private int                 curOptionValueIndex3 = 0;
    /**
     * User's addresses; null until the download succeeds or an address is added in
     * AddressActivity.
     */
    private List<Address>       mList            = null;
    /**
     * Per-option limit and current strings for extraType 2; an entry stays null unless both values
     * are present and non-empty.
     */
    private String[]            limits           = null;
    private String[]            currents         = null;
    /**
     * limit and current are parsed from the chosen option's entries; onTextChanged uses their
     * difference as a cap on the quantity.
     */
    private int                 limit;
    private int                 current;
    private ImageView           backLayout       = null;
    /**
     * Discount code chosen in UseDiscountCodeActivity; null means none, and its discountValue is
     * subtracted in every pay calculation.
     */
    private DiscountCodeInfo    useDiscountCode  = null;
    private TextView            discountCodeTextView = null;
    private TextView            useDiscountCodeRMBTag = null;
    private View                useDiscountCodeLayout;
    private TextView            useBalanceTextView = null;
    private TextView            addressTextView  = null;
    private View                useBalanceLayout;
    /**
     * Helper whose autoToastLength shows most messages through the shared toast field.
     */
    private GlobalConstant      globalConstant;
    /**
     * Single Toast handed to every autoToastLength call and cancelled in onPause.
     */
    private Toast               toast;
    /**
     * token and tokenSecret are never reassigned in this class and are passed to
     * BuySuccessActivity as they are.
     */
    private String token = "";
    private String tokenSecret = "";
    /**
     * Path where the share image is written as JPEG before BuySuccessActivity is started with it.
     */
    private String photoFile = ManzuoApp.app.ManzuoRoot + "/" + "temp.jpg";
    /**
     * Becomes true only after the server accepts the auth code and the user confirms the dialog,
     * and false again when a new code is requested; an order that uses balance cannot be sent
     * while it is false.
     */
    private boolean checkCodeSuccess;

    /**
     * UI-thread handler for three kinds of message: the progress watchdog code -65535, the address
     * list (what 1), and any other what, which is treated as a finished order.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This code only closes the progress dialog, and only once more than 10 seconds have
            // passed since showProgressDialog stored progressStartTick; earlier ticks leave it
            // open.
            if (msg.what == -65535) {
                if (SystemClock.elapsedRealtime() - progressStartTick > 10000) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                return;
            }
            // Every real result closes the progress dialog first so it never outlives the request.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Results that arrive after the activity is destroyed are dropped before any view is
            // touched.
            if (isDestroyed()) {
                return;
            }
            if (msg.what == 1) {
                List<Address> list = (List<Address>) msg.obj;
                // 应该判断请求是否成功
                if (list != null) {
                    // A failed download (null list) keeps any earlier list, so the failure text
                    // appears only when no list was ever loaded.
                    mList = list;
                }
                if (mList != null) {
                    if (mList.size() > 0) {
                        // The loop keeps the last address flagged default; if none is flagged,
                        // curAddress keeps its earlier value, which starts at 0.
                        for (int i = 0; i < mList.size(); i++) {
                            if (mList.get(i).isDefault()) {
                                curAddress = i;
                            }
                        }
                        addressTextView.setText(mList.get(curAddress).getDetail());
                    } else {
                        addressTextView.setText("您还没有添加收货地址...");
                    }
                } else {
                    addressTextView.setText("获取收获地址失败...");
                    Toast.makeText(DealActivity.this, "获取收货地址失败，请检查您的网络设置", Toast.LENGTH_LONG).show();
                }
            } else {
                // DealThread sends what 0, which lands here and reads dealResult.
                onDealFinished();
            }
        }
    };
    private RelativeLayout rl_bindMobile;
    private RelativeLayout rl_get_authcode;
    private RelativeLayout rl_enter_authcode;
    private TextView tv_already_bind;
    private TextView tv_getcode;
    private TextView tv_checkcode;
    private EditText et_enter_code;
    private ImageView iv_use_balance_remind;
    private TextView tv_use_balance_remind;
    /**
     * Last code typed on page two; doDeal attaches it to the order only when balance is used.
     */
    private String authcode = "";
    // 获取authcode
    public static final int     GETAUTHCODE      = 0;
	// 验证authecode
    public static final int     CHECKAUTHCODE    = 2;
	/**
	 * Pending choice in the address dialog; it is copied to curAddress only when the user
	 * confirms.
	 */
	private int dialogIndext = 0;
    /**
     * Receives auth-code results from ServerThread; it is created in onResume, which runs before
     * any button that starts ServerThread can be tapped.
     */
    private MyHandler bindHandler;
    /**
     * shareString, promotionUrl and url are filled by setSinaweibo and passed on by shareProduct.
     */
    String shareString = "";
    String promotionUrl = "";
    String url = "";

    // 处理安全支付返回的结果
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The result text is parsed by position. For "a={9000};memo={ok};result={x}" the
                // first braces give resultCode "9000", and the text between "memo={" and
                // "};result=" gives memo "ok".
                String strRet = (String)msg.obj;
                Log.d("manzuo", "|" + strRet);
                switch (msg.what) {
                    case 1:
                        closeProgress();
                        BaseHelper.log("manzuo", strRet);
                        try {
                            // If the braces or markers are missing, substring throws and the catch
                            // below shows the raw result text instead.
                            int startResultStatue = strRet.indexOf("{");
                            int endResultStatue = strRet.indexOf("}");
                            String resultCode = strRet.substring(startResultStatue + 1, endResultStatue);
                            String memo = "memo=";
                            int imemoStart = strRet.indexOf("memo={");
                            imemoStart += memo.length();
                            int imemoEnd = strRet.indexOf("};result=");
                            memo = strRet.substring(imemoStart + 1, imemoEnd);
                            // 校验返回结果的签名
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            // checkSign 1 shows the signature-failed dialog. Only with 2 and a
                            // non-empty code do 9000 (share) and 4000 (notice) apply. The later
                            // code branches are reached only when the check returns neither 1 nor
                            // 2, or the code is empty.
                            int retVal = resultChecker.checkSign();
                            Logger.s(retVal);
                            if (retVal == 1) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
                            } else if ((resultCode != null) && !resultCode.equals("") && (retVal == 2)) {
                                if (resultCode.equals("9000")) {
                                    // Code 9000 with a passed check goes straight to the share
                                    // screen, which also finishes this activity.
                                    shareProduct(product);
                                } else if (resultCode.equals("4000")) {
                                    BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                        getResources().getString(R.string.data_form0), R.drawable.infoicon);
                                }
                            } else if (resultCode.equals("4001")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form), R.drawable.infoicon);
                            } else if (resultCode.equals("4003")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form1), R.drawable.infoicon);
                            } else if (resultCode.equals("4004")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form2), R.drawable.infoicon);
                            } else if (resultCode.equals("4005")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form3), R.drawable.infoicon);
                            } else if (resultCode.equals("4006")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form4), R.drawable.infoicon);
                            } else if (resultCode.equals("4010")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form5), R.drawable.infoicon);
                            } else if (resultCode.equals("6000")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form6), R.drawable.infoicon);
                            } else if (resultCode.equals("6001")) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt),
                                    getResources().getString(R.string.data_form7), R.drawable.infoicon);
                            } else if ("4000".equals(resultCode)) {
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt), memo,
                                    R.drawable.infoicon);
                            } else {
                                // Any code not listed falls back to the generic system-error text.
                                String infoMemo = getResources().getString(R.string.system_error);
                                BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt), infoMemo,
                                    R.drawable.infoicon);
                            }
                        } catch (Exception e) {
                            // Any failure while parsing or routing shows the untouched result text
                            // so the user still sees the outcome.
                            e.printStackTrace();
                            BaseHelper.showDialog(DealActivity.this, getResources().getString(R.string.prompt), strRet,
                                R.drawable.infoicon);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * @see 处理订单提交的结果，成功则进入支付或分享，失败则提示错误信息并刷新产品信息
     */
    private void onDealFinished() {
        // doDeal and toConfirm clear dealResult before each submit, so null here means the network
        // call returned nothing.
        if (dealResult == null) {
            globalConstant.autoToastLength(getResources().getString(R.string.buy_time_out), toast);
        } else {
            int res = dealResult.getResult();
            Log.d("manzuo", "onDealFinished : " + res);
            // Result 0 is success. Negative codes map to fixed strings and unknown codes fall back
            // to sys_error, so errorMsg is never null after the switch.
            if (res == 0) {
                onDealSuccess();
            } else {
                String errorMsg = null;
                Log.d("manzuo", "res" + res);
                switch (res) {
                    case -10801:
                        errorMsg = getResources().getString(R.string.discount_code_conflict_value);
                        break;
                    case -10802:
                        errorMsg = getResources().getString(R.string.discount_code_conflict_product);
                        break;
                    case -11001:
                        errorMsg = getResources().getString(R.string.sign_error);
                        break;
                    case -11002:
                        errorMsg = getResources().getString(R.string.para_error);
                        break;
                    case -11003:
                        errorMsg = getResources().getString(R.string.sys_error);
                        break;
                    case -11004:
                        errorMsg = getResources().getString(R.string.name_psw_error);
                        break;
                    case -11006:
                        errorMsg = getResources().getString(R.string.loginout_error);
                        break;
                    case -11008:
                        errorMsg = getResources().getString(R.string.try_again);
                        break;
                    case -10800:
                        errorMsg = getResources().getString(R.string.discount_code_invalid);
                        break;
                    case -10701:
                        errorMsg = getResources().getString(R.string.product_no_exist);
                        break;
                    case -10702:
                        errorMsg = getResources().getString(R.string.product_stop_sale);
                        break;
                    case -10703:
                        errorMsg = getResources().getString(R.string.exceed_count);
                        break;
                    case -10704:
                        errorMsg = getResources().getString(R.string.deal_info_error);
                        break;
                    case -10705:
                        errorMsg = getResources().getString(R.string.user_no_exist);
                        break;
                    case -10706:
                        errorMsg = getResources().getString(R.string.account_not_enough);
                        break;
                    case -10707:
                        errorMsg = getResources().getString(R.string.account_fail);
                        break;
                    case -10708:
                        errorMsg = getResources().getString(R.string.deal_no_exist);
                        break;
                    case -10709:
                        errorMsg = getResources().getString(R.string.deal_not_belong);
                        break;
                    case -10710:
                        errorMsg = getResources().getString(R.string.produce_not_sparate);
                        break;
                    case -10711:
                        errorMsg = getResources().getString(R.string.deal_not_sparate);
                        break;
                    case -10712:
                        errorMsg = getResources().getString(R.string.not_enable);
                        break;
                    case -10713:
                        errorMsg = getResources().getString(R.string.no_begin);
                        break;
                    case -10717:
                        errorMsg = getResources().getString(R.string.error_717);
                        break;
                    case -10721:
                        errorMsg = getResources().getString(R.string.error_721);
                        break;
                    case -10722:
                        errorMsg = getResources().getString(R.string.error_722);
                        break;
                    case -10723:
                        errorMsg = getResources().getString(R.string.error_723);
                        break;
                    case -10724:
                        errorMsg = getResources().getString(R.string.error_724);
                        break;
                    case -10214:
                        errorMsg = getResources().getString(R.string.authcode_error);
                        break;
                    default:
                        errorMsg = getResources().getString(R.string.sys_error);
                        break;
                }// end case
                if (errorMsg != null) {
                    globalConstant.autoToastLength(errorMsg, toast);
                }
                // After any failure the product's current deal count is refreshed in the
                // background.
                refreshProductInfo();
            }// end else
        }// end else
    }

    public void refreshProductInfo() {
        // Fetches fresh product info on a worker thread and copies only currentDealCount into the
        // shared product; a null reply leaves it untouched.
        new Thread() {
            @Override
            public void run() {
                ProductInfo productInfo = ManzuoApp.app.netAgent.getProductInfo(product.getId());
                if (productInfo != null) {
                    product.setCurrentDealCount(productInfo.getCurrentDealCount());
                }
            }
        }.start();
        Activity activity = ManzuoApp.app.getActivity(ProductListActivity.class);
        if (activity != null) {
            ProductListActivity productListActivity = (ProductListActivity)activity;
            List<Product> mList = productListActivity.getmData();
            for (Product pro : mList) {
                if (pro.getId().equals(product.getId())) {

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deal);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        globalConstant = new GlobalConstant(this);
        toast = new Toast(getApplicationContext());
        // The product comes from the intent extras, else from the app's current product; with
        // neither, all setup below is skipped.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            product = (Product)bundle.getSerializable("product");
        }
        if (product == null) {
            product = ManzuoApp.app.curProduct;
        }
        if (product != null) {
            extraFreeCount = product.getExtraFreeCountValue();
            // An express charge that does not parse leaves extraCharge at 0.
            if ((product.getExtraCharge() != null) && (product.getExtraCharge().length() > 0)) {
                try {
                    extraCharge = Float.valueOf(product.getExtraCharge());
                } catch (Exception e) {

                }
            }
            if ((product.getNeedDelivery() != null) && (product.getNeedDelivery().equals("1"))) {
                needDelivery = true;
            }
            propertyList = null;
            propertyList = product.getListProperty();
            List<ProductStock> stocksList = product.getListStocks();
            // extraLabel不为空时，根据产品属性和额外选项确定extraType
            if ((product.getExtraLabel() != null) && (product.getExtraLabel().length() != 0)) {
                // 有产品属性
                if ((propertyList != null) && (propertyList.size() > 0)) {
                    // 表明是多品购买
                    extraType = 3;
                    // extraType 3 reads only the first two properties; the option arrays are
                    // rebuilt from each property's option list in order.
                    List<Option> optionsList = propertyList.get(0).getListOptions();
                    optionValue = new String[optionsList.size()];
                    optionId = new String[optionsList.size()];
                    for (int i = 0; i < optionsList.size(); i++) {
                        optionValue[i] = optionsList.get(i).getOptionvalue();
                        optionId[i] = optionsList.get(i).getOptionid();
                    }
                    if (propertyList.size() == 2) {
                        List<Option> optionsList2 = propertyList.get(1).getListOptions();
                        optionValue2 = new String[optionsList2.size()];
                        optionId2 = new String[optionsList2.size()];
                        for (int i = 0; i < optionsList2.size(); i++) {
                            optionValue2[i] = optionsList2.get(i).getOptionvalue();
                            optionId2[i] = optionsList2.get(i).getOptionid();
                        }
                    }
                    stockCount = new String[stocksList.size()];
                    stockId = new String[stocksList.size()];
                    // Each stock entry maps a stock id to its count as strings, so counts stay
                    // unparsed until initStockSize and the checks read them.
                    stockMap = new HashMap<String, String>();
                    for (int j = 0; j < stocksList.size(); j++) {
                        stockId[j] = stocksList.get(j).getStockids();
                        stockCount[j] = stocksList.get(j).getStockcount();
                        stockMap.put(stockId[j], stockCount[j]);
                    }
                } else if ((product.getProductExtra().getOptionList() != null) && (product.getProductExtra().getOptionList().size() > 0)) {
                    // 购买单品属性
                    extraType = 2;
                    // 备选项的链表
                    listOption = product.getProductExtra().getOptionList();
                    // 备选项个数
                    int extraCount = listOption.size();
                    // All four arrays have one slot per option, so curOption indexes every one of
                    // them.
                    extraName = new String[extraCount];
                    extraValue = new String[extraCount];
                    limits = new String[extraCount];
                    currents = new String[extraCount];
                    // 保存选项的名称、值以及限购数据，用于后面的选择
                    for (int i = 0; i < extraCount; i++) {
                        extraName[i] = listOption.get(i).getName();
                        extraValue[i] = listOption.get(i).getValue();
                        // An option without a value sends its name instead.
                        if (extraValue[i] == null) {
                            extraValue[i] = extraName[i];
                        }
                        // Limit data is kept only when both limit and current are present and
                        // non-empty; otherwise that option has no quantity cap.
                        if ((listOption.get(i).getLimit() != null) && (listOption.get(i).getCurrent() != null) && !listOption.get(i).getLimit().equals("")
                            && !listOption.get(i).getCurrent().equals("")) {
                            limits[i] = listOption.get(i).getLimit();
                            currents[i] = listOption.get(i).getCurrent();
                        }
                    }
                } else {
                    // 无属性 单品购买模式
                    extraType = 1;
                }
            } else {
                // 没有额外标签
                extraType = 0;
            }
            // 获取流布局
            viewFlipper = (ViewFlipper)findViewById(R.id.deal_flipper);
            // 获取回退的按钮，用于结束当前界面
            backLayout = (ImageView)findViewById(R.id.deal_back);
            backLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DealActivity.this.finish();
                }
            });
            // Starts at index 0 to match curOption, so the dialog's preselected item matches the
            // label.
            extraOnClick = new ButtonOnClick(1, 0, this);
            try {
                // A missing or malformed price gives 0, so totals show only the express charge.
                priceOff = Float.valueOf(product.getPriceOff());
            } catch (Exception e) {
                priceOff = 0;
            }
            // 从xml中加载第一页
            pageStep1 = (RelativeLayout)getLayoutInflater().inflate(R.layout.deal_step1, null);
            // Step one is added first, so it is the page shown when the activity opens.
            viewFlipper.addView(pageStep1);
            // 不需要快递时隐藏快递相关的控件
            if (!needDelivery) {
                // Products without delivery hide the express block and the delivery caption.
                View expressInfo = pageStep1.findViewById(R.id.express_info_absolu);
                ImageView expressView = (ImageView)pageStep1.findViewById(R.id.express_info_view);
                TextView deliveryText = (TextView)pageStep1.findViewById(R.id.deal_step1_delivery_address_text);
                textPaint = deliveryText.getPaint();
                textPaint.setFakeBoldText(true);
                deliveryText.setVisibility(View.GONE);
                expressInfo.setVisibility(View.GONE);
                expressView.setVisibility(View.GONE);
            }
            if ((product.getPerDealLimit() != null) && (product.getPerDealLimit().length() != 0)) {
                // When the product gives no per-deal limit, perDealLimit stays 0; then the plus
                // arrow rejects every increment and onTextChanged pulls any positive count back to
                // 0.
                perDealLimit = Integer.parseInt(product.getPerDealLimit());
            }
            // 获取购买的数量
            editCount = (EditText)pageStep1.findViewById(R.id.deal_step1_text_count);
            // With extraType 2 the arrays exist; limit and current are parsed only if the first
            // option carries both values.
            if ((extraType == 2) && (limits.length > 0) && (currents.length > 0)) {
                String lim = limits[curOption];
                String cur = currents[curOption];
                if ((lim != null) && (cur != null) && !lim.equals("") && !cur.equals("")) {
                    limit = Integer.valueOf(lim);
                    current = Integer.valueOf(cur);
                }
            }
            splitDealLayout1 = (LinearLayout)pageStep1.findViewById(R.id.split_deal);
            splitCheckBox1 = (CheckBox)pageStep1.findViewById(R.id.split_checkbox);
            // The initial quantity comes from the layout's default text in the count field.
            String str = editCount.getText().toString();
            if ((str != null) && (str.length() > 0)) {
                dealCount = Integer.valueOf(str);
            }
            if ((product.getAllowSplit() != null) && (product.getAllowSplit().length() != 0)) {
                allSplit = Integer.valueOf(product.getAllowSplit());
            }
            // At start the split row shows only for allowSplit "1" with at least two items;
            // onTextChanged later shows it for any allowSplit other than 0 and 2.
            if ((product.getAllowSplit() != null) && (product.getAllowSplit().equals("1")) && (dealCount >= 2)) {
                splitDealLayout1.setVisibility(View.VISIBLE);
                splitCheckBox1.setChecked(true);
            } else {
                splitDealLayout1.setVisibility(View.GONE);
            }
            textPaint = ((TextView)findViewById(R.id.deal_step1_delivery_address_text)).getPaint();
            textPaint.setFakeBoldText(true);
            editCountText = (EditText)pageStep1.findViewById(R.id.deal_step1_text_count);
            // 增加事件，用于修改用户的购买数据
            editCountText.addTextChangedListener(this);
            Button arLeft = (Button)pageStep1.findViewById(R.id.deal_step1_ar_left);
            arLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For property products whose selected stock is exactly 0, both arrows force
                    // the count to 0 with a warning. Otherwise the count moves by one, bounded by
                    // lowerLimit. Example: lowerLimit 2 and field "2" gives 1, which fails, so a
                    // toast shows and the field stays 2.
                    if ((propertyList != null) && (propertyList.size() > 0) && (stockSize != null) && (Integer.valueOf(stockSize) >= 0)
                        && (Integer.valueOf(stockSize) == 0)) {
                        globalConstant.autoToastLength(getResources().getString(R.string.no_stock), toast);
                        editCountText.setText("0");
                    } else {
                        // An empty field makes the arrow do nothing.
                        if ((editCountText.getText().toString() != null) && !editCountText.getText().toString().equals("")) {
                            int count = Integer.parseInt(editCountText.getText().toString());
                            --count;
                            if (lowerLimit <= count) {
                                editCountText.setText(count + "");
                            } else {
                                String errorMsg = String.format(getResources().getString(R.string.deal_min_limit), lowerLimit);
                                globalConstant.autoToastLength(errorMsg, toast);
                            }
                        }
                    }
                }
            });
            Button arRight = (Button)pageStep1.findViewById(R.id.deal_step1_ar_right);
            // Plus arrow, bounded by perDealLimit. Example: limit 5 and field "5" gives 6, which
            // fails, so the max-limit toast shows and the field is unchanged.
            arRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((propertyList != null) && (propertyList.size() > 0) && (stockSize != null) && (Integer.valueOf(stockSize) >= 0)
                        && (Integer.valueOf(stockSize) == 0)) {
                        globalConstant.autoToastLength(getResources().getString(R.string.no_stock), toast);
                        editCountText.setText("0");
                    } else {
                        if ((editCountText.getText().toString() != null) && !editCountText.getText().toString().equals("")) {
                            int count = Integer.parseInt(editCountText.getText().toString());
                            ++count;
                            if (perDealLimit >= count) {
                                editCountText.setText(count + "");
                            } else {
                                String errorMsg = String.format(getResources().getString(R.string.deal_max_limit), perDealLimit);
                                globalConstant.autoToastLength(errorMsg, toast);
                            }
                        }
                    }
                }
            });
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_name_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_user_info)).getPaint();
            textPaint.setFakeBoldText(true);
            TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_name);
            textView.setText(product.getName());
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_count_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_price_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            TextView textView1 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_price);
            String text = String.format("￥%s", product.getPriceOff());
            textView1.setText(text);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_price_count_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            TextView propertyTextView = (TextView)pageStep1.findViewById(R.id.deal_step1_product_property_text);
            textPaint = propertyTextView.getPaint();
            textPaint.setFakeBoldText(true);
            TextView textView2;
            // 用来选产品属性
            ImageButton btnOption = (ImageButton)findViewById(R.id.deal_step1_extra_option_dropdown);
            // Option and property rows are shown or hidden below according to extraType.
            View extraOptionView = pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip_shop);
            final View propertyView = pageStep1.findViewById(R.id.deal_step1_text_property);
            ImageButton propertyOption = (ImageButton)findViewById(R.id.deal_step1_property_dropdown);
            View stockView = pageStep1.findViewById(R.id.deal_step1_text_stock_view);
            // Free-text extra: only the edit row is visible, captioned by the product's extra
            // label.
            if (extraType == 1) {
                pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.VISIBLE);
                extraOptionView.setVisibility(View.GONE);
                TextView textView3 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_tip);
                textView3.setText(product.getExtraLabel() + "：");
                btnOption.setVisibility(View.GONE);
                propertyView.setVisibility(View.GONE);
                stockView.setVisibility(View.GONE);
            } else if (extraType == 2) {
                propertyView.setVisibility(View.GONE);
                stockView.setVisibility(View.GONE);
                pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
                pageStep1.findViewById(R.id.deal_step1_extra_option_edit).setVisibility(View.VISIBLE);
                TextView textView3 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip);
                textView3.setText(product.getExtraLabel() + "：");
                TextView textView4 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option);
                // The first option is shown because curOption starts at 0.
                textView4.setText(extraName[0]);
                // 产品额外的选项选择
                btnOption.setOnClickListener(new View.OnClickListener() {
                    // 产品属性按钮
                    @Override
                    public void onClick(View v) {
                        showOption();
                    }
                });
            } else if (extraType == 3) {
                // 多品属性
                propertyView.setVisibility(View.GONE);
                extraOptionView.setVisibility(View.VISIBLE);
                stockView.setVisibility(View.VISIBLE);
                ImageView lineView = (ImageView)findViewById(R.id.deal_step1_property_line);
                lineView.setVisibility(View.VISIBLE);
                pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
                // 获取第一个产品的属性
                property1 = propertyList.get(0);
                // 用于显示选好属性
                TextView textView3 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip);
                textView3.setText(property1.getShowlabel() + ":");
                textView2 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option);
                // The first property's first option is shown initially; curOptionValueIndex starts
                // at 0.
                textView2.setText(optionValue[curOptionValueIndex]);
                btnOption.setOnClickListener(new View.OnClickListener() {
                    // 产品属性按钮
                    @Override
                    public void onClick(View v) {
                        // Records which property the user is editing, so initStockSize pushes that
                        // property's index into the product.
                        selectedPropertyIndex = 0;
                        showProperty(property1.getShowlabel(), optionValue, curOptionValueIndex, 0);
                    }
                });
                // A second property adds its own row, label and dropdown with its own index.
                if (propertyList.size() == 2) {
                    propertyView.setVisibility(View.VISIBLE);
                    lineView = (ImageView)findViewById(R.id.deal_step1_property_line);
                    lineView.setVisibility(View.VISIBLE);
                    property2 = propertyList.get(1);
                    TextView propertyTip = (TextView)pageStep1.findViewById(R.id.deal_step1_text_property_tip);
                    textPaint = propertyTip.getPaint();
                    textPaint.setFakeBoldText(true);
                    propertyTip.setText(property2.getShowlabel() + ":");
                    propertyText = (TextView)pageStep1.findViewById(R.id.deal_step1_property_text);
                    propertyText.setText(optionValue2[curOptionValueIndex2]);

                    propertyOption.setOnClickListener(new View.OnClickListener() {
                        // 产品属性按钮
                        @Override
                        public void onClick(View v) {
                            selectedPropertyIndex = 1;
                            showProperty(property2.getShowlabel(), optionValue2, curOptionValueIndex2, 1);
                        }
                    });
                }
                stockTip = (TextView)pageStep1.findViewById(R.id.deal_step1_text_stock_tip);
                textPaint = stockTip.getPaint();
                textPaint.setFakeBoldText(true);
                // 显示库存
                stockTip.setText(R.string.stock);
                stockText = (TextView)pageStep1.findViewById(R.id.deal_step1_text_stock_text);
                // The product's property indexes are reset before initStockSize so the stock shown
                // matches the displayed first options.
                product.resetPropertyIndex();

                // 设置库存
                initStockSize();
            } else {
                pageStep1.findViewById(R.id.deal_step1_extra_edit).setVisibility(View.GONE);
                pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip_shop).setVisibility(View.GONE);
                propertyTextView.setVisibility(View.GONE);
                propertyView.setVisibility(View.GONE);
                stockView.setVisibility(View.GONE);
            }
            // Must be found before initDealNum, because setting the count text fires
            // onTextChanged, which writes this view.
            freeExpressText = (TextView)pageStep1.findViewById(R.id.deal_step1_text_free_express);
            // 初始化购买，设置最小购买量
            initDealNum();
            if (needDelivery) {
                // Express time is sent only for products that need delivery; its dialog starts at
                // index 0.
                isNeedExpressTime = true;
                pageStep1.findViewById(R.id.express_info_time).setVisibility(View.VISIBLE);
                expressTimeItems = getResources().getStringArray(R.array.express_time);
                pageStep1.findViewById(R.id.deal_step1_express_time_dropdown).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showDialog(getString(R.string.express_time_title), curOptionValueIndex3, expressTimeItems);
                    }
                });
                expressTimeOnClick = new ButtonOnClick(2, curOptionValueIndex3, this);
                TextView expressTimeTextView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_express_time);
                expressTimeTextView.setText(expressTimeItems[curOptionValueIndex3]);
            } else {
                pageStep1.findViewById(R.id.express_info_time).setVisibility(View.GONE);
            }
            // 快递
            View extraView = pageStep1.findViewById(R.id.deal_step1_extra_charge);
            TextView extraChargeLabel = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge_tip);
            // The express charge row appears only when both the charge and its label are
            // non-empty; otherwise the price caption reads as price only.
            if ((product.getExtraCharge() != null) && !product.getExtraCharge().equals("") && (product.getExtraChargeLabel() != null)
                && !product.getExtraChargeLabel().equals("")) {
                String extraLabel = product.getExtraChargeLabel();
                textPaint = extraChargeLabel.getPaint();
                textPaint.setFakeBoldText(true);
                extraChargeLabel.setText(extraLabel + ":");
                extraView.setVisibility(View.VISIBLE);
                TextView priceAndExpress = (TextView)pageStep1.findViewById(R.id.deal_step1_prcie_express);
                priceAndExpress.setText(getString(R.string.price_trans));
                textPaint = priceAndExpress.getPaint();
                textPaint.setFakeBoldText(true);
                textView2 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge);
            } else {
                extraView.setVisibility(View.GONE);
                // 价格
                TextView priceAndExpress = (TextView)pageStep1.findViewById(R.id.deal_step1_prcie_express);
                priceAndExpress.setText(getString(R.string.price_only));
                textPaint = priceAndExpress.getPaint();
                textPaint.setFakeBoldText(true);
            }
            // Example: price 10, count 2, charge 5 and free-express count 3 gives 2 < 3, so the
            // total is 25; with count 3 it is 30 and the charge is dropped.
            if ((extraFreeCount > 0) && (dealCount >= extraFreeCount)) {
                totalPrice = priceOff * dealCount;// 总价
            } else {
                totalPrice = (priceOff * dealCount) + extraCharge;// 总价
            }
            textView2 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge);
            // A free-express count of 0 means the charge always applies and the free-express note
            // is hidden.
            if (extraFreeCount == 0) {
                text = String.format("￥%.2f", extraCharge); // 快递金额
                text = ManzuoApp.app.removeTailZero(text);
                textView2.setText(text);
                freeExpressText.setVisibility(View.GONE);
            } else if (extraFreeCount > 0) {
                freeExpressText.setVisibility(View.VISIBLE);
                String freeString = String.format(getResources().getString(R.string.free_express), extraFreeCount);
                freeExpressText.setText(freeString);
                if (dealCount >= extraFreeCount) {
                    textView2.setText("￥0.0");
                } else if (dealCount < extraFreeCount) {
                    String text1 = String.format("￥%.2f", extraCharge); // 快递金额
                    text1 = ManzuoApp.app.removeTailZero(text1);
                    textView2.setText(text1);
                }
            }
            // 显示购买费用的金额
            TextView textView3 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_price_count);
            // Two-decimal total passed through removeTailZero before display.
            text = String.format("￥%.2f", totalPrice);
            text = ManzuoApp.app.removeTailZero(text);
            textView3.setText(text);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_mobile_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            EditText edit = (EditText)pageStep1.findViewById(R.id.deal_step1_text_mobile);
            // Mobile and name are prefilled from the account; toConfirm validates whatever is in
            // the fields at submit time.
            edit.setText(ManzuoApp.app.userInfo.getAccount().getMobile());
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_nick_tip1)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_nick_tip2)).getPaint();
            textPaint.setFakeBoldText(true);
            EditText edit1 = (EditText)pageStep1.findViewById(R.id.deal_step1_text_nick);
            edit1.setText(ManzuoApp.app.userInfo.getAccount().getRealName());
            addressTextView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_address);
            // Placeholder shown until GetAddressThread's result reaches myHandler.
            addressTextView.setText("正在获取收获地址");
            ImageButton btnAddress = (ImageButton)findViewById(R.id.deal_step1_extra_address_dropdown);
            // 设置收货地址
            btnAddress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // selectAddress must run first because createDialog reads the userAddress
                    // labels it builds.
                    selectAddress();
                    createDialog();
                }
            });
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_address_tip1)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_address_tip2)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep1.findViewById(R.id.deal_step1_text_express_time_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            Button btnStep1Submit = (Button)findViewById(R.id.deal_step1_btn_submit);
            // 提交订单
            btnStep1Submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Validates page one and moves to page two only if every check passes.
                    toConfirm();
                }
            });
            pageStep2 = (RelativeLayout)getLayoutInflater().inflate(R.layout.deal_step2, null);
            viewFlipper.addView(pageStep2);
            // Auth-code rows start in their layout state; resetUseBalanceMoney and bindSuccess
            // toggle them as balance use changes.
            rl_bindMobile = (RelativeLayout)pageStep2.findViewById(R.id.rl_bindmobile);
            rl_get_authcode = (RelativeLayout)pageStep2.findViewById(R.id.rl_get_authcode);
            rl_enter_authcode = (RelativeLayout)pageStep2.findViewById(R.id.rl_enter_authcode);
            tv_already_bind = (TextView)findViewById(R.id.tv_already_bind);
            tv_getcode = (TextView)findViewById(R.id.tv_getcode);
            tv_checkcode = (TextView)findViewById(R.id.tv_checkcode);
            et_enter_code = (EditText)findViewById(R.id.et_enter_code);
            // 使用余额的提示
            iv_use_balance_remind = (ImageView)findViewById(R.id.iv_use_balance_remind);
            tv_use_balance_remind = (TextView)findViewById(R.id.tv_use_balance_remind);
            textPaint = ((TextView)pageStep2.findViewById(R.id.deal_step2_text_price_count_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep2.findViewById(R.id.use_discount_code)).getPaint();
            textPaint.setFakeBoldText(true);
            useDiscountCodeRMBTag = (TextView)pageStep2.findViewById(R.id.use_discount_code_rmb_tag);
            useDiscountCodeRMBTag.setText("￥");
            discountCodeTextView = (TextView)pageStep2.findViewById(R.id.discount_code);
            useDiscountCodeLayout = pageStep2.findViewById(R.id.use_discount_code_layout);
            // 使用优惠卷的点击事件
            useDiscountCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickUseDiscountCode();
                }
            });
            textPaint = ((TextView)pageStep2.findViewById(R.id.deal_step2_text_balance_pay_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            TextView textView4 = (TextView)pageStep2.findViewById(R.id.use_balance_rmb_tag);
            textView4.setText("￥");
            useBalanceTextView = (TextView)pageStep2.findViewById(R.id.use_balance);
            useBalanceLayout = pageStep2.findViewById(R.id.use_balance_layout);
            // 使用万利点
            useBalanceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickUseBalance();
                }
            });
            textPaint = ((TextView)pageStep2.findViewById(R.id.deal_step2_need_pay)).getPaint();
            textPaint.setFakeBoldText(true);
            textPaint = ((TextView)pageStep2.findViewById(R.id.deal_step2_text_alipay_tip)).getPaint();
            textPaint.setFakeBoldText(true);
            radioGroup = (RadioGroup)pageStep2.findViewById(R.id.deal_step2_radiogroup);
            commonPay = (RadioButton)pageStep2.findViewById(R.id.deal_step2_common_pay_rb);
            alipayButton = (RadioButton)pageStep2.findViewById(R.id.deal_step2_alipay_rb);
            // The preselected method comes from the shared account; each change writes back to it,
            // so DealThread picks up the latest choice.
            if (ManzuoApp.app.userInfo.getAccount().getAlipayType() == 0) {
                commonPay.setChecked(true);
            } else {
                alipayButton.setChecked(true);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (commonPay.isChecked()) {
                        ManzuoApp.app.userInfo.getAccount().setAlipayType(0);
                    } else {
                        ManzuoApp.app.userInfo.getAccount().setAlipayType(1);
                    }
                }
            });
            Button btnStep2Back = (Button)pageStep2.findViewById(R.id.deal_step2_btn_back);
            btnStep2Back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toModifyDeal();
                }
            });
            Button btnStep2Submit = (Button)pageStep2.findViewById(R.id.deal_step2_btn_submit);
            // 提交数据
            btnStep2Submit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no active network the order is not sent and only a toast is shown.
                    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info == null) {
                        globalConstant.autoToastLength(getResources().getString(R.string.no_connection), toast);
                    } else {
                        // Using any balance requires a verified auth code; without it the user
                        // gets a notice and the order is not sent.
                        if (useBalance > 0.00) {
                            if (!checkCodeSuccess) {
                                new AlertDialog.Builder(DealActivity.this).setMessage(R.string.auth_safe)
                                    .setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    }).show();
                            } else {
                                doDeal();
                            }
                        } else {
                            doDeal();
                        }
                    }
                }
            });
            // End page, third in the flipper, reached by showNext from page two.
            pageEnd = (RelativeLayout)getLayoutInflater().inflate(R.layout.deal_end, null);
            viewFlipper.addView(pageEnd);
            Button btnTicket = (Button)pageEnd.findViewById(R.id.deal_end_btn_ticket);
            btnTicket.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showTicketList();
                }
            });
            // Addresses are downloaded only for products that need delivery.
            if (needDelivery) {
                GetAddressThread th = new GetAddressThread();
                th.start();
            }
        }// end if
    }

    /**
     * @see activity的恢复方法
     * @see bindHandler为空时实例化一个Handler
     */
    @Override
    public void onResume() {
        // Created on resume so auth-code threads started from page two always have a handler to
        // post to.
        if (bindHandler == null) {
            bindHandler = new MyHandler();
        }
        super.onResume();
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the whatOpt the thread ran with, and obj is the parsed reply or null on
            // failure.
            XMl2MobileBind mBind = (XMl2MobileBind)msg.obj;
            switch (msg.what) {
                // 获取验证码
                case GETAUTHCODE:
                    // A null reply is treated as a timeout.
                    if (mBind == null) {
                        showToast(R.string.downdata_timeout);
                        return;
                    }
                    // "0" in result means success; any other result shows the server's text.
                    if (!"0".equals(mBind.result)) {
                        showToast(mBind.resultContent);
                        break;
                    }
                    break;
                case CHECKAUTHCODE:
                    // The check button label is restored whatever the outcome.
                    tv_checkcode.setText(R.string.check_authcode);
                    if (mBind == null) {
                        showToast(R.string.downdata_timeout);
                        return;
                    }
                    if ("0".equals(mBind.result)) {
                        // Success takes effect only when the user confirms the dialog; that sets
                        // checkCodeSuccess and hides the code rows.
                        new AlertDialog.Builder(DealActivity.this).setMessage(R.string.check_balanc_success)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkCodeSuccess = true;
                                    iv_use_balance_remind.setImageResource(R.drawable.prompt_icon);
                                    rl_get_authcode.setVisibility(View.GONE);
                                    rl_enter_authcode.setVisibility(View.GONE);
                                    tv_use_balance_remind.setVisibility(View.GONE);
                                }
                            }).show();
                    } else {
                        showToast(mBind.resultContent);
                    }
                    break;
            }
        }
    }

    /**
     * @see 验证码线程
     * @see 验证码线程分为两个状态，获取验证码状态以及验证码确认状态
     */
    class ServerThread extends Thread {
        /**
         * Either GETAUTHCODE or CHECKAUTHCODE; any other value sends a null reply to bindHandler.
         */
        private int whatOpt;

        public ServerThread(int whatOpt) {
            this.whatOpt = whatOpt;
        }

        @Override
        public void run() {
            XMl2MobileBind xMl2MobileBind = null;
            switch (whatOpt) {
                // 获取验证码
                case GETAUTHCODE:
                    // The code is requested for the account's stored mobile number.
                    byte[] authByte = ManzuoApp.app.netAgent.GetAuthcode(ManzuoApp.app.userInfo.getAccount().getMobile(), "mobile-pay");
                    xMl2MobileBind = byteToXMl2MobileBind(authByte);
                    break;
                // 验证验证码
                case CHECKAUTHCODE:
                    byte[] checkByte = ManzuoApp.app.netAgent.checkAuthcode(authcode, "mobile-pay");
                    xMl2MobileBind = byteToXMl2MobileBind(checkByte);
                    break;
            }
            // Needs bindHandler, created in onResume; the reply is posted after 100 ms.
            Message message = bindHandler.obtainMessage();
            message.obj = xMl2MobileBind;
            message.what = whatOpt;
            bindHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
    * @see 获取验证码的倒计时
    *
    */
    class MyCount extends CountDownTimer {
        /**
         * Labels are read once, when the timer is created.
         */
        String message = getResources().getString(R.string.get_authcode_again);
        String message1 = getResources().getString(R.string.get_code_ing);

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends the resend button is enabled again and myCount is cleared,
            // so countDown builds a fresh timer next time.
            tv_getcode.setText(message);
            tv_getcode.setEnabled(true);
            if (myCount != null) {
                myCount.cancel();
                myCount = null;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated; for example 59500 ms shows 59.
            tv_getcode.setText(message1 + "(" + millisUntilFinished / 1000 + ")" + "...");
        }
    }

    // 将byte[]解析为XMl2MobileBind
    protected XMl2MobileBind byteToXMl2MobileBind(byte[] authByte) {
        // Returns null for null bytes, empty text or an XML parse error, and MyHandler reports
        // null as a timeout.
        if (authByte == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        String xml = new String(authByte);
        if ((xml == null) || (xml.length() == 0)) {
            return null;
        }
        Logger.s("====>>>>>>>>>>>" + xml);
        XMl2MobileBind xMobileBind = new XMl2MobileBind();
        try {
            // Android's Xml.parse streams the text through the object as a SAX handler, which
            // fills its result fields.
            Xml.parse(xml, xMobileBind);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return xMobileBind;
    }

    /**
     * Makes a new long toast each call, unlike autoToastLength, which reuses the shared toast.
     */
    public void showToast(int id) {
        String mess = getResources().getString(id);
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }

    /**
     * A null message shows nothing.
     */
    public void showToast(String mess) {
        if (mess != null) {
            Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @see 绑定手机号码
     */
    protected void BindMobile() {
        // Opens mobile binding flagged as coming from this flow; on return onActivityResult
        // refreshes the balance rows.
        Intent intent = new Intent(this, BindMobileActivity.class);
        intent.putExtra("isupdatePage", false);
        intent.putExtra("isfromDeal", true);
        startActivityForResult(intent, BINDMOBILE);
    }

    /**
    * @see 倒计时
    */
    private void countDown() {
        // Restarts from the full 60 seconds at one-second ticks, cancelling any countdown already
        // running.
        if (myCount == null) {
            myCount = new MyCount(60000, 1000);
        } else {
            myCount.cancel();
        }
        myCount.start();

    }

    /**
     * @see 结束当前界面，跳转到我的满座的团购券列表
     */
    private void showTicketList() {
        // The index and load flag are reset so the ticket list reloads from its first tab.
        finish();
        Intent intent = new Intent(this, MyManzuoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("initSelectorIndex", 0);
        ManzuoApp.app.manzuoTicketIndex = 0;
        ManzuoApp.app.isLoadTicket[0] = false;
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Only onTextChanged does work; the other two TextWatcher callbacks are left empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 监听输入框
        EditText edit = (EditText)pageStep1.findViewById(R.id.deal_step1_text_count);
        if ((edit.getText() != null) && edit.getText().equals("0") && !edit.getText().equals("")) {
            return;
        }
        String errorMsg;
        String str = edit.getText().toString();
        // Input longer than the limit's digit count is cut back to the limit. Example: limit 20
        // and typed "150" (three digits) resets the field to "20" with a toast; that setText
        // re-enters this method.
        String perDealLimitString = String.valueOf(perDealLimit);
        int perDealLimitlength = perDealLimitString.length();
        if ((str != null) && (str.length() > 0)) {
            if (str.length() > perDealLimitlength) {
                str = perDealLimitString;
                edit.setText(perDealLimitString);
                edit.setSelection(perDealLimitlength);
                errorMsg = String.format(getResources().getString(R.string.deal_max_limit), perDealLimit);
                globalConstant.autoToastLength(errorMsg, toast);
            }
            // The count is taken from the trimmed or typed text; an empty field gives 0.
            dealCount = Integer.valueOf(str);// 购买产品数
        } else {
            dealCount = 0;
        }
        if (dealCount < 0) {
            dealCount = 0;
        }
        // A count with the right length but above the limit, such as "25" with limit 20, is reset
        // to the limit.
        if (dealCount > perDealLimit) {
            errorMsg = String.format(getResources().getString(R.string.deal_max_limit), perDealLimit);
            globalConstant.autoToastLength(errorMsg, toast);
            edit.setText(perDealLimitString);
            edit.setSelection(perDealLimitlength);
        } else if (dealCount < lowerLimit) {
            // Below the minimum only warns; the field is left so the user can keep typing.
            errorMsg = String.format(getResources().getString(R.string.deal_min_limit), lowerLimit);
            globalConstant.autoToastLength(errorMsg, toast);
        } else {
            // For extraType 2 the chosen option's cap is current minus limit. Example: current 10
            // and limit 3 gives 7, so typing 8 resets the field to 7. A cap of zero or less is not
            // checked.
            if ((extraType == 2) && (limits.length > 0) && (currents.length > 0)) {
                String lim = limits[curOption];
                // 限制张数
                String cur = currents[curOption];
                if ((lim != null) && (cur != null) && !lim.equals("") && !cur.equals("")) {
                    limit = Integer.valueOf(lim);
                    current = Integer.valueOf(cur);
                    int dValue = current - limit;
                    if ((dealCount > dValue) && (dValue > 0)) {
                        globalConstant.autoToastLength(getResources().getString(R.string.exceed_deal_limit), toast);
                        edit.setText(dValue + "");
                        return;
                    }
                }
            }
            // For property products, when stockSize equals the no-limit text the method returns
            // before updating the split row and price.
            if ((propertyList != null) && (propertyList.size() > 0)) {
                if ((stockSize != null) && !stockSize.equals("")) {
                    if (stockSize.equals(getResources().getString(R.string.stock_no_limit))) {
                        return;
                    }
                    // Example: stock "4" and count 6 resets the field to 4, which re-enters this
                    // method with a valid count.
                    if (((stockSize != null) && !stockSize.equals("")) && (Integer.valueOf(stockSize) >= 0)) {
                        if (Integer.valueOf(stockSize) < dealCount) {
                            globalConstant.autoToastLength(getResources().getString(R.string.exceed_stock), toast);
                            edit.setText(stockSize + "");
                            return;
                        }
                    }
                }
            }
            // The split row shows for two or more items unless allowSplit is 0 or 2.
            if ((dealCount >= 2) && (allSplit != 2) && (allSplit != 0)) {
                splitDealLayout1.setVisibility(View.VISIBLE);
                splitCheckBox1.setChecked(true);
            } else {
                splitDealLayout1.setVisibility(View.GONE);
            }
            // Same total rule as onCreate, but the free-express threshold applies only to delivery
            // products; without delivery the charge is always added.
            if (needDelivery) {
                if (extraFreeCount == 0) {
                    totalPrice = priceOff * dealCount + extraCharge;// 总价
                } else if (extraFreeCount > 0) {
                    if (dealCount >= extraFreeCount) {
                        totalPrice = priceOff * dealCount;// 不计算快递总价
                    } else if (dealCount < extraFreeCount) {
                        totalPrice = (priceOff * dealCount) + extraCharge;// 总价
                    }
                }
            } else {
                totalPrice = (priceOff * dealCount) + extraCharge;// 总价
            }
            // The express-charge text changes only for delivery products; the total below is
            // always refreshed.
            TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_charge);
            if (needDelivery) {
                if (extraFreeCount == 0) {
                    String text = String.format("￥%.2f", extraCharge);
                    text = ManzuoApp.app.removeTailZero(text); // 快递金额
                    textView.setText(text);
                    freeExpressText.setVisibility(View.GONE);
                } else if (extraFreeCount > 0) {
                    freeExpressText.setVisibility(View.VISIBLE);
                    String freeString = String.format(getResources().getString(R.string.free_express), extraFreeCount);
                    freeExpressText.setText(freeString);
                    if (dealCount >= extraFreeCount) {
                        textView.setText("￥0.0");
                    } else if (dealCount < extraFreeCount) {
                        String text = String.format("￥%.2f", extraCharge);
                        text = ManzuoApp.app.removeTailZero(text); // 快递金额
                        textView.setText(text);
                    }
                }
            }
            String textPrice = String.format("￥%.2f", totalPrice);
            textPrice = ManzuoApp.app.removeTailZero(textPrice);
            TextView textView1 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_price_count);
            textView1.setText(textPrice);
        }
    }

    /**
     * One ButtonOnClick serves item taps and both buttons, and reports the choice to onClickButton
     * with id 1.
     */
    private void showOption() {
        new AlertDialog.Builder(this).setTitle(product.getExtraLabel()).setSingleChoiceItems(extraName, curOption,
            extraOnClick).setPositiveButton(getResources().getString(R.string.confirm), extraOnClick).setNegativeButton(getResources().getString(R.string.cancel),
            extraOnClick).show();
    }

    /**
     * Which property dialog is open: 0 writes curOptionValueIndex and 1 writes
     * curOptionValueIndex2.
     */
    private int flagIndex = 0;
    /**
     * Last property the user opened; initStockSize pushes only that property's index into the
     * product.
     */
    private int selectedPropertyIndex = 0;

    // 属性的选择框
    private void showProperty(String title, String[] values, int index, int textIndex) {
        // Item taps store the index right away; confirm then updates the label, recomputes stock
        // and resets the count.
        this.flagIndex = textIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(product.getExtraLabel()).setSingleChoiceItems(values, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (flagIndex == 0) {
                    curOptionValueIndex = which;
                } else if (flagIndex == 1) {
                    curOptionValueIndex2 = which;
                }
            }
        }).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (flagIndex == 0) {
                    TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option);
                    textView.setText(optionValue[curOptionValueIndex]);
                } else if (flagIndex == 1) {
                    propertyText.setText(optionValue2[curOptionValueIndex2]);
                }
                // Stock must be recomputed before initDealNum, which reads stockSize to choose the
                // starting count.
                initStockSize();
                initDealNum();
                if ((extraType == 2) && (limits.length > 0) && (currents.length > 0)) {
                    String lim = limits[curOption];
                    String cur = currents[curOption];
                    if ((lim != null) && (cur != null) && !lim.equals("") && !cur.equals("")) {
                        limit = Integer.valueOf(lim);
                        current = Integer.valueOf(cur);
                    }
                }
            }
        }).show();
    }

    // 选择器
    private void showDialog(String title, int checkedItem, String[] items) {
        // The dialog starts at the current express time and reports choices to onClickButton with
        // id 2.
        new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(items, curOptionValueIndex3, expressTimeOnClick).setPositiveButton(
            getResources().getString(R.string.confirm), expressTimeOnClick).setNegativeButton(getResources().getString(R.string.cancel), expressTimeOnClick)
            .show();

    }

    // 访问远程服务器用于获取当前用户的地址
    class GetAddressThread extends Thread {
        public GetAddressThread() {
        }

        @Override
        public void run() {
            // Runs off the UI thread; a null list means failure, which the handler shows only when
            // no earlier list exists.
            List<Address> list = InfoLoader.downAddress();
            Message msg = new Message();
            msg.what = GET_ADDRESS;
            msg.obj = list;
            myHandler.sendMessage(msg);
        }
    }

    // 添加地址
    private void addAddress() {
        // Returns through onActivityResult with GET_ADDRESS, where the new address is read from
        // the app's tempAddress.
        Intent intent = new Intent(this, AddressActivity.class);
        intent.putExtra("temp", 1);
        startActivityForResult(intent, GET_ADDRESS);
    }

    // 提供可以选择收货地址的用户的地址栏目
    private void selectAddress() {
        // Example: two addresses give a three-entry array whose last entry is the add-address
        // label; with no list the array holds only that entry.
        int size = 0;
        if (mList != null) {
            size = mList.size();
        }
        userAddress = new String[size + 1];
        if (mList != null) {
            if (mList.size() > 0) {
                for (int i = 0; i < mList.size(); i++) {
                    Address address = mList.get(i);
                    String addressStr = address.getName() + "，" + "电话：" + address.getPhone() + "，" + address.getProvince() + "，" + address.getCity() + "，"
                        + address.getDistrict() + "，" + address.getDetail() + "，" + "邮编：" + address.getPostcode();
                    userAddress[i] = addressStr;
                }
                size = mList.size();
                // Also refreshes the address label to the current selection.
                addressTextView.setText(mList.get(curAddress).getDetail());
            } else {
                addressTextView.setText("您还没有添加收货地址...");
            }
        }
        userAddress[size] = getResources().getString(R.string.temp_express);
    }

    // 构建选择收货地址的对话框
    private void createDialog() {
        // Drops any previous dialog before building a new one.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        dialogIndext = curAddress;
        alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.express_info))
            .setSingleChoiceItems(userAddress, curAddress, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogIndext = which;
                }
            }).setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An index past the last address, including when the list is empty, picks the
                    // final add-address entry and opens AddressActivity.
                    if (mList != null && dialogIndext < mList.size()) {
                        curAddress = dialogIndext;
                        addressTextView.setText(mList.get(curAddress).getDetail());
                    } else {
                        addAddress();
                    }
                    Log.d("manzuo", "curAddress : " + curAddress);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    alertDialog.cancel();
                }
            }).show();
    }

    // 进入确认订单的状态
    private void toConfirm() {
        // 获取输入的购买数
        dealCount = 0;
        EditText edit = (EditText)findViewById(R.id.deal_step1_text_count);
        String strCount = edit.getText().toString();
        String errorMsg;
        // A free-text extra must be filled before anything else is checked.
        if (extraType == 1) {
            EditText valueEdit = (EditText)pageStep1.findViewById(R.id.deal_step1_text_extra);
            if ((valueEdit.getText().toString() == null) || valueEdit.getText().toString().equals("")) {
                globalConstant.autoToastLength(getResources().getString(R.string.input_property), toast);
                return;
            }
        }
        // Checks run in order: max and min limits, non-positive count, address, name, mobile, then
        // stock. Each failure shows one toast and stops.
        if ((strCount != null) && (strCount.length() != 0)) {
            dealCount = Integer.valueOf(strCount);// 购买产品数
            if (dealCount > perDealLimit) {
                errorMsg = String.format(getResources().getString(R.string.deal_max_limit), perDealLimit);
                globalConstant.autoToastLength(errorMsg, toast);
            } else if (dealCount < lowerLimit) {
                errorMsg = String.format(getResources().getString(R.string.deal_min_limit), lowerLimit);
                globalConstant.autoToastLength(errorMsg, toast);
                // 防止减为负数
            } else if (dealCount <= 0) {
                // A zero count is blamed on stock when the selected combination has none,
                // otherwise on the count itself.
                if ((propertyList != null) && (propertyList.size() > 0) && (stockSize != null) && (Integer.valueOf(stockSize) >= 0)
                    && (Integer.valueOf(stockSize) == 0)) {
                    errorMsg = getResources().getString(R.string.no_stock);
                    globalConstant.autoToastLength(errorMsg, toast);
                } else {
                    errorMsg = getResources().getString(R.string.buy_count_more);
                    globalConstant.autoToastLength(errorMsg, toast);
                }
            } else {
                // Delivery products need at least one saved address.
                if (needDelivery && ((mList == null) || mList.isEmpty())) {
                    errorMsg = getResources().getString(R.string.input_express_info);
                    globalConstant.autoToastLength(errorMsg, toast);
                    return;
                }
                // 检查收件人和电话号码进行验证
                EditText nameEditText = (EditText)findViewById(R.id.deal_step1_text_nick);
                String nameString = nameEditText.getText().toString();
                if ((nameString == null) || (nameString.length() == 0)) {
                    errorMsg = getResources().getString(R.string.input_name);
                    globalConstant.autoToastLength(errorMsg, toast);
                    return;
                }
                EditText edit1 = (EditText)findViewById(R.id.deal_step1_text_mobile);
                String mobile = edit1.getText().toString();
                if ((mobile == null) || (mobile.length() == 0)) {
                    errorMsg = getResources().getString(R.string.input_phohe_num);
                    globalConstant.autoToastLength(errorMsg, toast);
                    return;
                } else if (!PhotoUtils.isMobileNO(mobile)) {
                    // The mobile must pass PhotoUtils.isMobileNO.
                    errorMsg = getResources().getString(R.string.input_phohe_error);
                    globalConstant.autoToastLength(errorMsg, toast);
                    return;
                }
                // 当用户的信息检查完毕，将其保存起来
                ManzuoApp.app.userInfo.getAccount().setRealName(nameString);
                // The name is saved to the account before the stock checks, so it is kept even if
                // they fail. Example: stock "3" with count 5 shows exceed_stock.
                if ((propertyList != null) && (propertyList.size() > 0) && (stockSize != null) && !stockSize.equals("")
                    && !stockSize.equals(getResources().getString(R.string.stock_no_limit)) && (Integer.valueOf(stockSize) >= 0)
                    && (Integer.valueOf(stockSize) == 0)) {
                    globalConstant.autoToastLength(getResources().getString(R.string.no_stock), toast);
                } else if ((propertyList != null) && (propertyList.size() > 0) && (stockSize != null) && !stockSize.equals("")
                    && !stockSize.equals(getResources().getString(R.string.stock_no_limit)) && (Integer.valueOf(stockSize) >= 0)
                    && (Integer.valueOf(stockSize) < dealCount)) {
                    globalConstant.autoToastLength(getResources().getString(R.string.exceed_stock), toast);
                } else {
                    // Before page two opens the discount label, balance and amount due are
                    // recomputed from the current total, and any old result is cleared.
                    resetUseDiscountCode();
                    initUseBalance();
                    // 设置购买选项
                    TextView textView = (TextView)pageStep2.findViewById(R.id.deal_step2_text_price_count);
                    textView.setText(String.format("%.2f", totalPrice));
                    resetExtraPay();
                    dealResult = null;
                    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
                    viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
                    viewFlipper.showNext();
                }// end2 else
            }// end else
        }// end else
        else {
            errorMsg = getResources().getString(R.string.buy_count);
            globalConstant.autoToastLength(errorMsg, toast);
        }
    }

    /**
     * Returns to page one with right-slide animations; page-two state is left as is.
     */
    private void toModifyDeal() {
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
        viewFlipper.showPrevious();
    }

    private void showProgressDialog(String title) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Start time for the 10-second rule in myHandler's watchdog message.
        progressStartTick = SystemClock.elapsedRealtime();
        progressDialog = ManzuoApp.showBuyProgressDialog(this, title, myHandler);
    }

    /**
    * @see 真正的处理购买状态，会启动一个购买更新产品线程
    */
    private void doDeal() {
        // Balance plus discount may not exceed the total by 0.01 or more. Example: total 50,
        // discount 10 and balance 45 gives 5, so a toast shows and resetUseBalanceMoney caps the
        // balance to 40 without sending.
        if (useBalance > 0.01) {
            float discount = (useDiscountCode != null) ? useDiscountCode.discountValue : 0.0f;
            if (useBalance + discount - totalPrice >= 0.01f) {
                globalConstant.autoToastLength(getResources().getString(R.string.input_again), toast);
                resetUseBalanceMoney();
                return;
            }
        }
        TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_mobile);
        String mobile = textView.getText().toString();
        TextView textView1 = (TextView)pageStep1.findViewById(R.id.deal_step1_text_nick);
        String userName = textView1.getText().toString();
        String addressStr = "";
        // The address text is sent only for delivery products with a valid selected index;
        // otherwise it is empty.
        if (needDelivery && (mList != null) && (curAddress >= 0) && (curAddress < mList.size())) {
            Address address = mList.get(curAddress);
            addressStr = address.getName() + "，" + "电话：" + address.getPhone() + "，" + address.getProvince() + "，" + address.getCity() + "，"
                + address.getDistrict() + "，" + address.getDetail() + "，" + "邮编：" + address.getPostcode();
        }
        // With the row visible, checked sends 0 and unchecked sends 1. With it hidden, allowSplit
        // is sent with 2 mapped to 1; for example allowSplit 2 sends 1 and 0 sends 0.
        short split = 0;
        if (splitDealLayout1.getVisibility() == View.VISIBLE) {
            if (splitCheckBox1.isChecked()) {
                split = 0;
            } else {
                split = 1;
            }
        } else {
            split = (short)allSplit;
            if (split == 2) {
                split = 1;
            }
        }
        dealInfo.setId(product.getId());// 商品id
        dealInfo.setCount(dealCount + "");// 购买数量
        dealInfo.setMobile(mobile);// 购买手机号
        dealInfo.setUserName(userName);// 购买人的姓名
        dealInfo.setAddress(addressStr);// 购买人的收货地址
        dealInfo.setSplit(split + "");// 是否拆分
        // 存在这个属性就设置Extra数
        if (extraType == 1) {
            // extraType 1 sends the typed text and extraType 2 sends the chosen option's value.
            EditText valueEdit = (EditText)pageStep1.findViewById(R.id.deal_step1_text_extra);
            dealInfo.setExtra(valueEdit.getText().toString());
        } else if (extraType == 2) {
            if (extraValue != null) {
                dealInfo.setExtra(extraValue[curOption]);
            }
        } else if (extraType == 3) {
            String orderExtraids;
            String extraValue;
            // Two properties send comma-joined ids and values, the same "id1,id2" form used as
            // stockMap keys.
            if (propertyList.size() == 2) {
                orderExtraids = optionId[curOptionValueIndex] + "," + optionId2[curOptionValueIndex2];
                extraValue = optionValue[curOptionValueIndex] + "," + optionValue2[curOptionValueIndex2];
            } else {
                orderExtraids = optionId[curOptionValueIndex] + "";
                extraValue = optionValue[curOptionValueIndex];
            }
            dealInfo.setOrderExtraIds(orderExtraids);
            dealInfo.setExtra(extraValue);
        }
        if (isNeedExpressTime) {
            dealInfo.setDeliverytime(curOptionValueIndex3);
        }
        Logger.s(("------dealinfo------useBalance----" + useBalance));
        // The code is masked in the log.
        Logger.s(("------dealinfo-----authcode-----" + (authcode.length() > 0 ? "******" : "")));
        // The balance amount goes in the discount field as text, for example 12.5 becomes "12.5".
        dealInfo.setDiscount(useBalance + "");
        if (useBalance > 0) {
            dealInfo.setAuthcode(authcode);
        }
        if (useDiscountCode != null) {
            dealInfo.setDiscountCode(useDiscountCode.discountCode);
        }
        dealInfo.setBuyCity(ManzuoApp.app.getCityName());
        // The progress dialog must exist before the thread starts, because the thread's message
        // closes it.
        showProgressDialog(getResources().getString(R.string.please_wait));
        dealResult = null;
        DealThread th = new DealThread();
        th.start();
    }

    /**
     * @see 在服务器处理完成这次购买指令之后，跳转到支付宝的网页支付界面
     */
    private void doAliPay() {
        // Opens the pay URL with request code 0; returning from it shows setPrompt.
        if (dealResult.getPayUrl() != null) {
            Intent intent = new Intent(this, PaypalActivity.class);
            String url = dealResult.getPayUrl();
            intent.putExtra("url", url);
            startActivityForResult(intent, 0);
        }
    }


    /**
    * @see 提交订单的线程
    */
    class DealThread extends Thread {
        public DealThread() {
        }

        @Override
        public void run() {
            // The pay type is read at send time, so a radio change just before submit is used.
            int typePay = ManzuoApp.app.userInfo.getAccount().getAlipayType();
            dealInfo.setTypePay(typePay);
            dealResult = ManzuoApp.app.netAgent.doDeal(dealInfo);
            // 更新本地用户保存的数据
            if ((dealResult != null) && !dealResult.getBalance().equals("")) {
                // The server's new balance string is stored on the shared account.
                ManzuoApp.app.userInfo.getAccount().setBalance(Float.parseFloat(dealResult.getBalance()));
            }
            // what 0 is neither 1 nor -65535, so myHandler closes progress and calls
            // onDealFinished after 500 ms.
            myHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * @see 订单提交成功后的处理
     * @see 根据剩余应付金额选择分享或者支付
     */
    public void onDealSuccess() {
        // 清除已加载的标记
        for (int i = 0; i < 4; i++) {
            // All four ticket flags and both deal flags are cleared so those lists reload after a
            // purchase.
            ManzuoApp.app.isLoadTicket[i] = false;
        }
        for (int i = 0; i < 2; i++) {
            ManzuoApp.app.isLoadDeal[i] = false;
        }
        // 剩余应付为0时直接分享
        float remain = Float.valueOf(dealResult.getRemain());
        // Nothing left to pay goes straight to sharing; otherwise a pay URL opens the web page,
        // and failing that a notify URL starts the secure pay client. With neither, only the reset
        // below happens.
        if (remain == 0) {
            shareProduct(product);
        } else if ((remain != 0) && (dealResult.getPayUrl() != null) && !dealResult.getPayUrl().equals("")) {
            doAliPay();
        } else if ((remain != 0) && (dealResult.getAlipayNotifyUrl() != null) && !dealResult.getAlipayNotifyUrl().equals("")) {
            doSafeAlipay();
        }
        // Page-two discount and balance state is reset after any success.
        this.useDiscountCode = null;
        initUseBalance();
        resetExtraPay();
        resetUseDiscountCode();
    }

    /** 进入成功界面 */
    public void showDealSuccessPage() {
        // Fills the end page with product name, order id and count, then moves forward one page.
        TextView textView = (TextView)findViewById(R.id.deal_text_tip);
        textView.setText(getResources().getString(R.string.buy_success));
        TextView textView1 = (TextView)pageEnd.findViewById(R.id.deal_end_text_name);
        String text = String.format(getResources().getString(R.string.buy_product), product.getName());
        textView1.setText(text);
        TextView textView2 = (TextView)pageEnd.findViewById(R.id.deal_end_text_id);
        text = String.format(getResources().getString(R.string.deal_num), dealResult.getDealId());
        textView2.setText(text);
        TextView textView3 = (TextView)pageEnd.findViewById(R.id.deal_end_text_count);
        text = String.format(getResources().getString(R.string.indate), dealCount);
        textView3.setText(text);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
        viewFlipper.showNext();
    }

    /**
     * @see 设置分享的链接地址
     * @see 设置分享的内容
     * @see 设置分享的属性值
     * @see 开启设置分享界面的窗口
     * @see 刷新当前产品的结果对数据
     * @see 结束当前的界面
     */
    public void shareProduct(Product aShareProduct) {
        // setSinaweibo runs first so the share text, links and image file exist before they go
        // into the intent.
        setSinaweibo(aShareProduct);
        final Intent intent = new Intent();
        intent.setClass(this, BuySuccessActivity.class);
        // 传递参数
        intent.putExtra("photoFile", photoFile);
        intent.putExtra("shareString", shareString);
        intent.putExtra("promotionUrl", promotionUrl);
        intent.putExtra("token", token);
        // The total is sent as two-decimal text, for example 25.5 becomes "25.50".
        intent.putExtra("totalPrice", String.format("%.2f", totalPrice));// 产品总价
        intent.putExtra("photoUrl", url);
        intent.putExtra("dealCount", String.valueOf(dealCount));
        intent.putExtra("tokenSecret", tokenSecret);
        intent.putExtra("isSK", aShareProduct.getIsSk());
        // Flash-sale products get their own title and share prefix, the others the buy title.
        if (aShareProduct.getIsSk()) {
            intent.putExtra("titleString", R.string.kill_successed);
            if (aShareProduct.getSkPrefix() != null) {
                intent.putExtra("successSharePrefix", aShareProduct.getSkPrefix());
            }
        } else {
            intent.putExtra("titleString", R.string.buy_successed);
            if (ManzuoApp.app.sharePrefix != null) {
                intent.putExtra("successSharePrefix", ManzuoApp.app.buyPrefix);
            }
        }
        // Starts the success screen, refreshes product data, then closes this activity.
        startActivity(intent);
        refreshProductInfo();
        finish();
    }

    // 对新浪微博配置和分享内容的保存
    private void setSinaweibo(Product aShareProduct) {
        Product shareProduct = aShareProduct;
        shareString = shareProduct.getMultipagetitle();
        promotionUrl = shareProduct.getPromotionUrl();
        url = shareProduct.getWmnimg();
        // The cache file name is the MD5 of the image URL, so only an image already cached can be
        // shared.
        String md5 = ManzuoApp.md5(url.getBytes());
        byte[] fileBytes = getBytesFromFile(md5);
        // A missing cache file yields a null bitmap.
        sendWeiboBitmap = getPicFromBytes(fileBytes);
        saveMyBitmap("temp", sendWeiboBitmap);
    }

    /**
     * Writes the bitmap as JPEG at quality 50 to photoFile; any failure, including a null bitmap,
     * is only logged.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) {
        FileOutputStream fos = null;
        try {
            File file = new File(photoFile);
            fos = new FileOutputStream(file);
            if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
                fos.flush();
                fos.close();
                fos = null;
            }
        } catch (Exception e) {
            Log.d("manzuo", "save image failed : " + e.getMessage());
        }
        // Closes the stream when compress returned false or an exception left it open.
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @see 分享物品的时候先从缓存中读取
     */
    public static byte[] getBytesFromFile(String md5) {
        // Reads the whole cached file in 4 KB chunks; returns null if the file is missing or
        // reading fails.
        byte[] ret = null;
        File file = new File(ManzuoApp.app.ManzuoCacheRoot + "/" + md5);
        try {
            if (!file.exists()) {
                return ret;
            }
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int count;
            while (true) {
                count = in.read(buffer);
                // read returns -1 at end of file, which ends the copy.
                if (count == -1) {
                    break;
                }
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            ret = out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public Bitmap getPicFromBytes(byte[] bytes) {
        Bitmap bitmap = null;
        if (bytes != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Sample size 1 decodes at full resolution; null bytes, or bytes that do not decode,
            // give null.
            opts.inSampleSize = 1;

            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        }
        return bitmap;
    }

    public DealResult getDealResult() {
        return dealResult;
    }

    public void setDealResult(DealResult dealResult) {
        this.dealResult = dealResult;
    }

    // 单选对话框的回调：1为额外选项，2为快递时间
    @Override
    public void onClickButton(int id, int index) {
        // id 1 comes from the extra-option dialog and id 2 from the express-time dialog; each
        // stores the index and refreshes its label.
        switch (id) {
            case 1:
                // 完成了额外选项的选择
                curOption = index;
                TextView textView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_extra_option);
                textView.setText(extraName[curOption]);
                break;
            case 2:
                curOptionValueIndex3 = index;
                TextView expressTimeTextView = (TextView)pageStep1.findViewById(R.id.deal_step1_text_express_time);
                expressTimeTextView.setText(expressTimeItems[curOptionValueIndex3]);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes: 0 web pay, GET_ADDRESS new address, 2 balance, 3 discount code,
        // BINDMOBILE mobile binding.
        switch (requestCode) {
            case 0:
                // Returning from web pay asks how it went, whatever the result code.
                setPrompt();
                break;
            case GET_ADDRESS:
                Log.d("manzuo", "resultCode:" + resultCode);
                if (resultCode == RESULT_OK) {
                    // The selection is reset to index 0 and the new address appended at the end,
                    // then the dialog is rebuilt with it.
                    curAddress = 0;
                    dialogIndext = 0;// 一直保持第一个下标
                    if (mList == null) {
                        mList = new ArrayList<Address>();
                    }
                    Address tempAddress = ManzuoApp.app.tempAddress;
                    mList.add(tempAddress);
                    ManzuoApp.app.tempAddress = null;
                    selectAddress();
                    createDialog();
                }
                break;
            // 使用万利点
            case 2:
                if (resultCode == RESULT_OK) {
                    // The chosen amount is rounded and capped in onUseBalanceMoney.
                    onUseBalanceMoney(intent.getFloatExtra("usebalance", 0.00f));
                }
                break;
            // 使用优惠券
            case 3:
                if (resultCode == RESULT_OK) {
                    onUseDiscountCode((DiscountCodeInfo)intent.getSerializableExtra("use_discount_code"));
                }
                break;
            // 绑定手机号码
            case BINDMOBILE:
                // After binding the balance rows are refreshed so the bound state is shown.
                resetUseBalanceMoney();
            default:
                break;
        }
    }

    // 定义提示用户的dialog，希望进入支付宝
    private void setPrompt() {
        // Item 0 asks the server for the pay status, item 1 reopens the pay page, and item 2
        // closes the activity.
        String[] str = getResources().getStringArray(R.array.deal_result);
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.prompt)).setItems(str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // 向服务器查询支付结果
                        new Thread() {
                            @Override
                            public void run() {
                                // Runs off the UI thread, then posts the outcome back through
                                // myHandler.
                                final PayStatus payStatus = ManzuoApp.app.netAgent.alipayResult(dealResult.getDealId());
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        if (isDestroyed()) {
                                            return;
                                        }
                                        // Only result "0" counts as paid; null or any other value
                                        // shows the failure dialog.
                                        if ((payStatus == null) || (payStatus.getResult() == null) || payStatus.getResult().equals("") || !payStatus.getResult().equals("0")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(DealActivity.this);
                                            builder.setTitle(R.string.deal_fail);
                                            builder.setMessage(R.string.deal_fail_msg);
                                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                            builder.show();
                                        } else {
                                            shareProduct(product);
                                        }
                                    }
                                });
                            }
                        }.start();
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(DealActivity.this, PaypalActivity.class);
                        String url = dealResult.getPayUrl();
                        intent.putExtra("url", url);
                        startActivityForResult(intent, 0);
                        break;
                    }
                    case 2:
                        DealActivity.this.finish();
                        break;
                }
            }
        }).show();
    }

    /**
     * @see 安全支付 一系列的安全检测，支付结果发送给mHandler
     */
    private void doSafeAlipay() {
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
        // Returns silently when the helper reports the pay client is not present.
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (!isMobile_spExist)
            return;

        // The error dialog shows only when checkInfo fails.
        if (!checkInfo()) {
            BaseHelper.showDialog(this, getResources().getString(R.string.prompt), "缺少partner或者seller，请在src/com/alipay/android/appDemo4/PartnerConfig.java中增加。", R.drawable.infoicon);
        } else {
            try {
                // Builds the order text, signs it, URL-encodes the signature, then appends the
                // sign and sign type pairs.
                String info;
                // start pay for this order.
                String orderInfo = getOrderInfo();
                // 对单子进行签名
                String signType = getSignType();
                String strsign = sign(signType, orderInfo);
                // 对签名进行URL编码
                strsign = URLEncoder.encode(strsign);
                // The single-argument URLEncoder.encode uses the platform default encoding.
                info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
                MobileSecurePayer msp = new MobileSecurePayer();
                // The pay result arrives later as what 1 on mHandler.
                boolean bRet = msp.pay(info, mHandler, 1, this);
                if (bRet) {
                    // show the progress bar to indicate that we have started
                    // paying.
                    closeProgress();
                    // Progress is shown only when the pay call was accepted.
                    mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
                }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 检查partner和seller是否已配置
     *
     */
    private boolean checkInfo() {
        String partner = "YOUR_ALIPAY_PARTNER_ID";
        String seller = "YOUR_ALIPAY_PARTNER_ID";
        // Returns false only when either value is null or empty.
        if ((partner == null) || (partner.length() <= 0) || (seller == null) || (seller.length() <= 0))
            return false;

        return true;
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    String getSignType() {
        // Returns a complete key="value" pair, appended as the last field of the pay request.
        return "sign_type=\"RSA\"";
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    String getOrderInfo() {
        // Builds the order as key="value" pairs joined by "&": the trade number is the deal
        // sequence, the fee is the remaining amount, and the notify URL comes from the server.
        String strOrderInfo = "partner" + "=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
        strOrderInfo += "&";
        strOrderInfo += "seller" + "=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
        strOrderInfo += "&";
        strOrderInfo += "out_trade_no" + "=" + "\"" + dealResult.getDealSeq() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "subject" + "=" + "\"" + product.getName() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "body" + "=" + "\"" + product.getMultipagetitle() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "total_fee" + "=\"" + dealResult.getRemain() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "notify_url" + "=" + "\"" + dealResult.getAlipayNotifyUrl() + "\"";

        return strOrderInfo;
    }

    /**
    * 使用Rsa对订单信息签名
    * @param signType
    * @param content
    * @return
    */
    String sign(String signType, String content) {
        // Signs the order text with Rsa.sign; doSafeAlipay then URL-encodes the result.
        String result = Rsa.sign(content, "YOUR_RSA_PRIVATE_KEY");
        return result;
    }

    /**
     * close the progress bar 关闭进度条对话框
     *
     */
    void closeProgress() {
        // Dismiss errors are only printed, so closing twice or after the window is gone does not
        // crash.
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @see 如果有优惠券，使用优惠券
     */
    private void onClickUseDiscountCode() {
        // Sends the current code, product id as an int, count and city; the result comes back with
        // request code 3.
        Intent intent = new Intent(this, UseDiscountCodeActivity.class);
        intent.putExtra("old_discount_code", useDiscountCode);
        intent.putExtra("promotionid", Integer.parseInt(product.getId()));
        intent.putExtra("dealnum", dealCount);
        intent.putExtra("cityname", ManzuoApp.app.getCityName());
        // 3 则可能使用优惠券
        startActivityForResult(intent, 3);
    }

    /**
     * @see 打开使用余额的界面
     */
    private void onClickUseBalance() {
        // The screen receives the amount still due after the discount. Example: total 50 and code
        // 10 gives 40. Its result comes back with request code 2.
        Intent intent = new Intent(this, UseBalanceActivity.class);
        float discount = 0.0f;
        if (useDiscountCode != null) {
            discount = useDiscountCode.discountValue;
        }
        intent.putExtra("needbalance", totalPrice - discount);
        intent.putExtra("usebalance", useBalance);
        startActivityForResult(intent, 2);
    }

    private void onUseBalanceMoney(float money) {
        // Rounds to cents: 12.3456 gives 1234.56, rounded to 1235, which becomes 12.35.
        int convert = Math.round(money * (float)100);
        useBalance = convert / (float)100;
        resetUseBalanceMoney();
        resetExtraPay();
    }

    /**
     * @see 刷新使用余额的显示以及手机验证相关的控件
     */
    private void resetUseBalanceMoney() {
        // Caps the balance to the total minus the discount, then rounds to cents. Example: total
        // 50, discount 10 and balance 45 gives 5 over, so the balance becomes 40.
        float discount = 0.0f;
        if (useDiscountCode != null) {
            discount = useDiscountCode.discountValue;
        }
        if (useBalance + discount - totalPrice >= 0.0001f) {
            useBalance = totalPrice - discount;// 使用金额不能大于应付金额
        }
        useBalance = Math.round(useBalance * (float)100) / (float)100;
        useBalanceTextView.setText(String.valueOf(useBalance));
        // The bind and code rows are handled only while the code is unverified; once verified they
        // stay hidden.
        if (!checkCodeSuccess) {
            rl_bindMobile.setVisibility(View.GONE);
            rl_get_authcode.setVisibility(View.GONE);
            rl_enter_authcode.setVisibility(View.GONE);
            // 点击绑定手机号码
            rl_bindMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindMobile();
                }
            });
            Logger.s(("--------resetUseBalanceMoney---------" + useBalance));
            // Any positive balance shows the verify notice. An unbound mobile shows the bind row;
            // a bound one goes to bindSuccess.
            if (useBalance > 0.00) {
                // 用了万利点
                tv_use_balance_remind.setVisibility(View.VISIBLE);
                iv_use_balance_remind.setVisibility(View.VISIBLE);
                if (!"1".equals(ManzuoApp.app.userInfo.getAccount().getBindMobile())) {
                    // 如果没有绑定就直接显示这个序列
                    rl_bindMobile.setVisibility(View.VISIBLE);
                    rl_get_authcode.setVisibility(View.GONE);
                    rl_enter_authcode.setVisibility(View.GONE);
                } else {
                    bindSuccess();
                }
            } else {
                iv_use_balance_remind.setVisibility(View.GONE);
                tv_use_balance_remind.setVisibility(View.GONE);
            }
        }

    }

    private void onUseDiscountCode(DiscountCodeInfo newDiscountCode) {
        // A new code restarts the balance at the smaller of the total and the account balance.
        // resetUseBalanceMoney then caps it. Example: total 50, account 100 and code 10 gives 50,
        // capped to 40.
        useBalance = totalPrice;
        // userAccount is set by initUseBalance, which toConfirm runs before page two opens.
        if (Float.valueOf(userAccount) < useBalance) {
            useBalance = Float.valueOf(userAccount);
        }
        this.useDiscountCode = newDiscountCode;
        resetUseBalanceMoney();
        resetExtraPay();
        resetUseDiscountCode();
    }

    /**
     * @see 已绑定手机：显示获取验证码和输入验证码的控件
     */
    private void bindSuccess() {
        // Shows the get and enter code rows with the account mobile masked by
        // PhotoUtils.replaceNumber.
        rl_bindMobile.setVisibility(View.GONE);
        rl_get_authcode.setVisibility(View.VISIBLE);
        rl_enter_authcode.setVisibility(View.VISIBLE);
        String info = String.format(getResources().getString(R.string.already_bind_mobile), PhotoUtils.replaceNumber(ManzuoApp.app.userInfo.getAccount().getMobile()));
        tv_already_bind.setText(info);
        tv_getcode.setOnClickListener(new View.OnClickListener() {
            // 发送验证码
            @Override
            public void onClick(View v) {
                if (!ManzuoApp.app.isNetWorkAvailable()) {
                    showToast(R.string.no_network);
                } else {
                    // Requests a code, disables resend, clears any earlier verification and starts
                    // the 60-second countdown.
                    new ServerThread(GETAUTHCODE).start();
                    tv_getcode.setEnabled(false);
                    checkCodeSuccess = false;
                    countDown();
                }
            }
        });
        et_enter_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                et_enter_code.setCursorVisible(true);
            }
        });
        tv_checkcode.setOnClickListener(new View.OnClickListener() {
            // 点击确认的时候验证码的执行
            @Override
            public void onClick(View v) {
                authcode = et_enter_code.getText().toString().trim();
                // The code must be exactly six characters after trimming.
                if (authcode.length() != 6) {
                    showToast(R.string.enter_authcode);
                } else {
                    if (!ManzuoApp.app.isNetWorkAvailable()) {
                        showToast(R.string.no_network);
                    } else {
                        // 停止倒计时，允许重新获取验证码
                        tv_getcode.setEnabled(true);
                        if (myCount != null) {
                            myCount.cancel();
                            myCount = null;
                        }
                        tv_getcode.setText(R.string.get_authcode_again);
                        tv_checkcode.setText(R.string.authing);
                        new ServerThread(CHECKAUTHCODE).start();
                    }
                }
            }
        });

    }

    /**
     * @see 恢复使用优惠卷的效果
     */
    private void resetUseDiscountCode() {
        if ((useDiscountCode != null) && (useDiscountCode.discountCode.length() > 0)) {
            useDiscountCodeRMBTag.setVisibility(View.VISIBLE);
            discountCodeTextView.setText(String.valueOf(useDiscountCode.discountValue));
        } else {
            useDiscountCodeRMBTag.setVisibility(View.GONE);
            discountCodeTextView.setText("----");
        }
    }

    /**
     * @see 重新计算第二页的应付金额
     */
    private void resetExtraPay() {
        if (product.getRestrictlevel().equals("7") || product.getRestrictlevel().equals("8")) {
            // Restriction levels "7" and "8" force the balance to 0 and grey out both the discount
            // and balance rows.
            useBalance = 0.00f;
            useDiscountCodeLayout.setClickable(false);// 不可点击
            useBalanceLayout.setClickable(false);
            useDiscountCodeLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            useBalanceLayout.setBackgroundColor(getResources().getColor(R.color.gray));

        }
        // 使用优惠券支付剩下的金额
        float needPay;
        // Due amount is the total minus balance minus discount. Example: 50 - 30 - 10 gives 10,
        // shown as "￥10.0" after rounding to cents.
        if (useDiscountCode != null) {
            needPay = totalPrice - useBalance - useDiscountCode.discountValue;
        } else {
            needPay = totalPrice - useBalance;
        }
        // 应付的价格
        needText = (TextView)pageStep2.findViewById(R.id.deal_step2_need_pay_price);
        // 保留两位小数
        needText.setText(("￥" + Math.round(needPay * (float)100) / (float)100));
        selectAliayLayout = (LinearLayout)pageStep2.findViewById(R.id.deal_step2_text_select_alipay);
        // The method choice shows only while something is left to pay.
        if (Math.abs(needPay) > 0.0001) {
            selectAliayLayout.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            selectAliayLayout.setVisibility(View.GONE);
            radioGroup.setVisibility(View.GONE);
        }
    }

    /**
     * @see 初始化以使用的余额
     */
    private void initUseBalance() {
        // Reads the account balance text and rounds the total to two decimals through "%.2f", for
        // example 25.456 becomes 25.46.
        userAccount = ManzuoApp.app.userInfo.getAccount().getBalanceString();// 用户拥有用户余额
        String textPrice = String.format("%.2f", totalPrice);
        try {
            totalPrice = Float.parseFloat(textPrice);
        } catch (Exception e) {
            if ((textPrice == null) || textPrice.equals("")) {
                totalPrice = 0.0f;
            }
        }
        // The balance used is the smaller of account and total. Example: total 25.46 with account
        // 30 uses 25.46; with account 10 it uses 10.
        if (Float.valueOf(userAccount) > totalPrice) {
            useBalance = totalPrice;
        }
        if (Float.valueOf(userAccount) <= totalPrice) {
            useBalance = Float.valueOf(userAccount);
        }
        resetUseBalanceMoney();
    }

    /**
     * @see 设置库存的显示
     */
    private void initStockSize() {
        // Pushes the edited property's option index into the product, then asks the product
        // whether that combination can be bought.
        if (selectedPropertyIndex == 0) {
            ProductProperty property = propertyList.get(0);
            property.setOptionIndex(curOptionValueIndex);
        } else if (selectedPropertyIndex == 1) {
            ProductProperty property = propertyList.get(1);
            property.setOptionIndex(curOptionValueIndex2);
        }
        String propertyString = product.getPropertyString();
        boolean canBuy = product.stockCanBuy(propertyString);
        if (canBuy) {
            if (propertyList.size() == 2) {
                // Two properties look up stock by "id1,id2"; one property uses its option id
                // alone.
                stockSize = stockMap.get(optionId[curOptionValueIndex] + "," + optionId2[curOptionValueIndex2]);
            } else {
                stockSize = stockMap.get(optionId[curOptionValueIndex]);
            }
            int stockSizeValue = 0;
            try {
                stockSizeValue = Integer.valueOf(stockSize);
            } catch (Exception e) {
            }
            // A negative count shows the no-limit label. A count that does not parse leaves 0, so
            // the raw text is shown.
            if (stockSizeValue >= 0) {
                stockText.setText(stockSize);
            } else {
                String noLimit = getResources().getString(R.string.stock_no_limit);
                stockText.setText(noLimit);
            }
        } else {
            // A combination that cannot be bought stores stock "0", so the arrow and confirm
            // checks treat it as out of stock.
            stockSize = "0";
            String noStock = stockSize + getText(R.string.no_stock_tip);
            stockText.setText(noStock);
        }
    }

    /**
     * @see 初始化购买数量
     * @see 有库存限制的时候根据库存设置，否则使用最小购买量
     */
    private void initDealNum() {
        // Property products get 0 when stock is 0, otherwise the product's minimum or 1. Nothing
        // is set while stockSize is null or the no-limit text. Each setText fires onTextChanged to
        // refresh prices.
        if ((propertyList != null) && (propertyList.size() > 0)) {
            if ((stockSize != null) && !stockSize.equals(getResources().getString(R.string.stock_no_limit))) {
                if (Integer.valueOf(stockSize) == 0) {
                    editCount.setText("0");
                } else {
                    if ((product.getLowerLimit() == null) || (product.getLowerLimit().length() == 0)) {
                        editCount.setText("1");
                    } else {
                        lowerLimit = Integer.parseInt(product.getLowerLimit());
                        editCount.setText(lowerLimit + "");
                    }
                }

            }
        } else {
            // Without properties the count starts at the product's minimum, or 1 when none is
            // given; lowerLimit stays 0 in that case.
            if ((product.getLowerLimit() == null) || (product.getLowerLimit().length() == 0)) {
                editCount.setText("1");
            } else {
                lowerLimit = Integer.parseInt(product.getLowerLimit());
                editCount.setText(lowerLimit + "");
            }
        }
    }

    /**
     * @see 暂停时取消Toast
     */
    @Override
    public void onPause() {
        super.onPause();
        // Cancels the shared toast so it does not linger over other screens.
        if (toast != null) {
            toast.cancel();
        }
    }

}
