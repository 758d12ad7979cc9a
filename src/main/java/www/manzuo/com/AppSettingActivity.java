/*
 * Settings page that shows the current city, switches automatic image loading on the shared
 * ManzuoApp.app object, and edits the reminder options. onCreate runs initInfoWarm first. It
 * decides from the login state whether the coupon-expiry reminder row exists, binds the check
 * boxes and the time picker, then loads the last saved reminder values into fields and widgets.
 * initData then fills in the city and the image setting. This activity is passed to
 * ManzuoApp.app.doSelectCity as the SelectCityHandler, and onActivityResult receives the chosen
 * City. Each reminder change is written at once through a RemindDbAdapter that is opened and
 * closed inside each save.
 */
package www.manzuo.com;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.HashMap;

import www.manzuo.com.mine.db.RemindDbAdapter;
import www.manzuo.com.mine.domain.City;
import www.manzuo.com.mine.listener.SelectCityHandler;

/**
 * 系统设置
 */
public class AppSettingActivity extends AutoActivity implements SelectCityHandler {
    TextView currentCityTextView;										//当前城市
    CheckBox autoDownloadPiCheckBox;									//图片是否自动加载

    /**
     * ticketWarm is only looked up and wired when isShow is true, so it stays null for a user who
     * is not logged on.
     */
    private CheckBox ticketWarm, dayGroup;								//信息提醒warm
    private TextView setTimeTextView;									//信息提醒time
    /**
     * Filled from the stored reminder map by setParams and pushed into the check boxes by
     * initWidget.
     */
    private boolean ticketWarmChecked, dayGroupChecked;					//信息提醒warm_checked
    /**
     * Reminder time as 24-hour values, parsed from the stored "HH:mm" text, changed by the picker,
     * and used as the picker's starting time.
     */
    private int hourD, minuteD;											//信息提醒time
    /**
     * Set by isShowTicketWarm from the login state; every access to ticketWarm is guarded by it.
     */
    private boolean isShow = true;										//信息提醒show


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_setting);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Runs after setContentView because it looks up views, and before initData, so reminder
        // widgets are filled before the city and image settings.
        initInfoWarm();

        //返回
        ImageView backLayout = (ImageView) findViewById(R.id.sys_set_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An empty intent with RESULT_OK still lets the calling page's onActivityResult
                // run.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        //修改城市
        currentCityTextView = (TextView)findViewById(R.id.city);
        View changeCityLayout = findViewById(R.id.change_city_layout);
        changeCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangeCity();
            }
        });

        //设置图片自动加载
        autoDownloadPiCheckBox = (CheckBox) findViewById(R.id.checkbox_download);
        autoDownloadPiCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSetPicAutoDownload();
            }
        });

        initData();
    }


    //初始化数据函数
    private void initData() {
        //当前城市
        if(ManzuoApp.app.userInfo != null && ManzuoApp.app.userInfo.getCity() != null){
            currentCityTextView.setText(ManzuoApp.app.userInfo.getCity().getName());
        }
        //是否自动加载图片
        autoDownloadPiCheckBox.setChecked(ManzuoApp.app.showNetImage);
    }


    //更改城市函数
    private void onChangeCity(){
        ManzuoApp.app.doSelectCity(this);
    }

    //图片是否自动加载设置
    private void onSetPicAutoDownload(){
        // Read after the click, so isChecked already holds the new state; the value only lives on
        // the app object and is not saved here.
        ManzuoApp.app.showNetImage = autoDownloadPiCheckBox.isChecked();
    }

    //城市选择回调
    public void onCitySelected() {
        // Request code 0 is the only one onActivityResult handles.
        Intent intent = new Intent(this,SelectCityActivity.class);
        startActivityForResult(intent, 0);
    }

    //页面返回调用
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 0:
                switch(resultCode) {
                    case RESULT_OK:
                        if(data != null) {
                            Bundle bundle = data.getExtras();
                            if(bundle != null) {
                                City city = (City) bundle.getSerializable("city");
                                if(city != null) {
                                    // Only a name different from the shown text counts as a
                                    // change; picking the same city again does nothing.
                                    if (!city.getName().equals(currentCityTextView.getText())) {
                                        //有变化，重新刷数据
                                        ManzuoApp.app.selectCity = city;
                                        // After storing the new selectCity, the running
                                        // IndexActivity, if the app registry holds one, is told to
                                        // reload; then every other page except IndexActivity is
                                        // closed.
                                        IndexActivity indexActivity = (IndexActivity) ManzuoApp.app.getActivity(IndexActivity.class);
                                        if (indexActivity != null) {
                                            indexActivity.onCityChanged();
                                        }
                                        //修改城市,关闭其他页面
                                        ManzuoApp.app.closeAllActivityExcept(IndexActivity.class);
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Order matters: isShowTicketWarm sets isShow before initView and setEvent read it, and
     * initParams fills the fields before initWidget copies them into the widgets.
     */
    private void initInfoWarm() {
        isShowTicketWarm();
        initView();
        setEvent();

        View setTime = findViewById(R.id.set_time_infowarm);
        setTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the current hourD and minuteD in 24-hour mode.
                TimePickerDialog timePickerDialog = new TimePickerDialog(AppSettingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Log.v("manzuo", hourOfDay + ":" + minute);
                        hourD = hourOfDay;
                        minuteD = minute;
                        String hour;
                        String minu;
                        // Pads to two digits, e.g. 9 and 5 become "09:05", the five-character form
                        // savePublicRemindSet cuts out.
                        if (hourD < 10) {
                            hour = "0" + hourD;
                        } else {
                            hour = hourD + "";
                        }
                        if (minuteD < 10) {
                            minu = "0" + minuteD;
                        } else {
                            minu = minuteD + "";
                        }
                        setTimeTextView.setText(hour + ":" + minu);
                        // The time is saved only with the daily group-buy setting, not with the
                        // coupon reminder.
                        savePublicRemindSet();
                    }
                }, hourD, minuteD, true);
                timePickerDialog.show();
            }
        });
        initParams();
        initWidget();
    }

    /**
     * Logged on: the coupon row, message info and time setting are shown, with 12 dp and 26 dp
     * padding; otherwise they are hidden, with 0 and 16 dp padding.
     */
    private void isShowTicketWarm() {
        if (ManzuoApp.app.isAccountLogon()) {
            isShow = true;
            findViewById(R.id.ticket_warm_relative).setVisibility(View.VISIBLE);
            findViewById(R.id.msg_info_in_more).setVisibility(View.VISIBLE);
            findViewById(R.id.set_time_infowarm).setVisibility(View.VISIBLE);
            findViewById(R.id.day_group_warm_tip).setPadding(ManzuoApp.app.ui.DipToPixels(12.0F), 0, 0, 0);
            findViewById(R.id.day_group_ll).setPadding(0, 0, ManzuoApp.app.ui.DipToPixels(26.0F), 0);
        } else {
            isShow = false;
            findViewById(R.id.ticket_warm_relative).setVisibility(View.GONE);
            findViewById(R.id.msg_info_in_more).setVisibility(View.GONE);
            findViewById(R.id.set_time_infowarm).setVisibility(View.GONE);
            findViewById(R.id.day_group_warm_tip).setPadding(0, 0, 0, 0);
            findViewById(R.id.day_group_ll).setPadding(0, 0, ManzuoApp.app.ui.DipToPixels(16.0F), 0);
        }
    }

    private void initView() {
        if (isShow) {
            //是否提醒过期优惠券
            ticketWarm = (CheckBox) findViewById(R.id.ticket_warm_checkbox);
        }
        //是否提醒每日团购
        dayGroup = (CheckBox) findViewById(R.id.day_group_checkbox);

        //设定提醒时间
        setTimeTextView = (TextView) findViewById(R.id.set_time_text);
    }


    /**
     * Each check box saves its own group: the coupon box writes the per-user setting, the daily
     * box writes the shared one.
     */
    private void setEvent() {
        if (isShow) {
            ticketWarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    savePersonRemindSet();
                }
            });
        }

        dayGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePublicRemindSet();
            }
        });
    }


    /**
     * The map is expected to hold "is_ticket_due_remind", "is_daily_buy_remind" and "remind_time"
     * as strings.
     */
    private void initParams() {
        HashMap<String, String> remindParams = ManzuoApp.app.getLastSetRemindParams();

        setParams(remindParams);
    }


    private void initWidget() {
        if (isShow) {
            ticketWarm.setChecked(ticketWarmChecked);
        }
        dayGroup.setChecked(dayGroupChecked);

        String hour;
        String minu;
        // Same two-digit padding as the picker callback, e.g. hourD 8 and minuteD 30 show "08:30".
        if (hourD < 10) {
            hour = "0" + hourD;
        } else {
            hour = hourD + "";
        }
        if (minuteD < 10) {
            minu = "0" + minuteD;
        } else {
            minu = minuteD + "";
        }
        setTimeTextView.setText(hour + ":" + minu);    }


    private void setParams(HashMap<String, String> remindParams) {
        if (isShow) {
            // Boolean.parseBoolean yields true only for "true" in any case; any other text gives
            // false.
            ticketWarmChecked = Boolean.parseBoolean(remindParams.get("is_ticket_due_remind").toString());
        }
        dayGroupChecked = Boolean.parseBoolean(remindParams.get("is_daily_buy_remind").toString());

        // Splits at the first colon, e.g. "21:07" gives hourD 21 and minuteD 7.
        String str = remindParams.get("remind_time").toString();
        hourD = Integer.parseInt(str.substring(0, str.indexOf(":")));
        minuteD = Integer.parseInt(str.substring(str.indexOf(":") + 1));
    }


    /**
     * Saves the daily group-buy flag as the text "true" or "false" plus the shown time, along with
     * a flag saying whether the "isReminded" preference equals today's date as built by
     * RemindDbAdapter.getDate.
     */
    private void savePublicRemindSet() {
        RemindDbAdapter remindDbAdapter = new RemindDbAdapter(this);
        remindDbAdapter.open();

        ContentValues values = new ContentValues();
        values.put("is_daily_buy_remind", dayGroup.isChecked() + "");

        // Takes the first five characters, relying on the text already being "HH:mm" as set by
        // initWidget or the picker.
        String remindTime = setTimeTextView.getText().toString().substring(0, 5);
        values.put("remind_time", remindTime);

        SharedPreferences preference = getSharedPreferences("manzuo", Context.MODE_PRIVATE);
        Calendar date = Calendar.getInstance();
        StringBuilder builder = new StringBuilder(10);

        boolean flag = false;
        // The default "" means a missing preference never matches today's date, so the flag is
        // false.
        if (preference.getString("isReminded", "").equals(RemindDbAdapter.getDate(date, builder))) {
            flag = true;
        } else {
            flag = false;
        }
        remindDbAdapter.savePublicRemindSet(values, flag);
        if (remindDbAdapter != null) {
            remindDbAdapter.close();
        }
    }

    /**
     * Reached only from the ticketWarm listener, which exists only when logged on; saves the
     * coupon flag with the account's user id, both as strings.
     */
    private void savePersonRemindSet() {
        RemindDbAdapter remindDbAdapter = new RemindDbAdapter(this);
        remindDbAdapter.open();

        ContentValues values = new ContentValues();
        values.put("is_ticket_due_remind", ticketWarm.isChecked() + "");
        values.put("user_id", ManzuoApp.app.userInfo.getAccount().getUserId() + "");

        SharedPreferences preference = getSharedPreferences("manzuo", Context.MODE_PRIVATE);

        Calendar date = Calendar.getInstance();
        StringBuilder builder = new StringBuilder(10);

        boolean flag = false;
        if (preference.getString("isReminded", "").equals(RemindDbAdapter.getDate(date, builder))) {
            flag = true;
        } else {
            flag = false;
        }
        remindDbAdapter.savePersonRemindSet(values, flag);
        if (remindDbAdapter != null) {
            remindDbAdapter.close();
        }
    }

}
