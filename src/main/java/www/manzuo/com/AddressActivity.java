/*
 * Collects a delivery address (consignee name, street, postcode, phone and a
 * province/city/district cascade) and either returns it locally or saves it through InfoLoader.
 * onCreate parses the bundled data.xml into two maps, fills the province spinner, and chains
 * listeners so that a province choice refills the city spinner and a city choice refills the
 * district spinner, each preselecting the entry that matches the current address. onOK validates
 * the fields in a fixed order and then, for action 200 or 300, starts ModAddressThread. That
 * thread posts the loader's reply to handler with what set to the action code, and handler closes
 * the progress dialog and finishes with result code 4 or 2. A "temp" extra skips the server and
 * stores the address in ManzuoApp.app.tempAddress.
 */
package www.manzuo.com;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import www.manzuo.com.mine.domain.Address;
import www.manzuo.com.mine.parser.XMLAdressInfo;
import www.manzuo.com.mine.utils.GlobalConstant;
import www.manzuo.com.mine.utils.InfoLoader;
import www.manzuo.com.mine.widget.BuyProgressDialog;

public class AddressActivity extends AutoActivity{
	//存放省份的列表
	private List<String> provinceList;
    //第二级spanner的数据     
    private ArrayAdapter<String> cityAdapter;   
    //市的数据
    private List<String> provinceCityList;
    //存放省对应的市
    private HashMap<String, List<String>> provinceCity;
    //第三级spanner的数据     
    private ArrayAdapter<String> districtAdapter;

    //spanner的相关变量
    private Spinner spanner, citySpanner, districtSpanner;  
    /**
     * provinceIndex and cityIndex hold the last selected positions, which the city listener uses
     * to find district lists. initIndex is never assigned in this class, so it stays 0. The touch
     * counters stop growing at 1.
     */
    private int provinceIndex = 0, cityIndex = 0, initIndex = 0, districtTouchIndex = 0, cityTouchIndex = 0;
    private	GlobalConstant globalConstant;
	private Toast toast;
	private ImageView backLayout = null;
	/**
	 * Stays -1 when the intent has no "action" extra. 200 leads to InfoLoader.addAddress and 300
	 * to InfoLoader.modAddress.
	 */
	int action = -1;
	/**
	 * 存放省份，市与县的数据
	 */
	private HashMap<String, HashMap<String, List<String>>> hashMap;
	/**
	 * progressDialog is shared with handler, which nulls it once it is closed; progressStartTick
	 * is the elapsedRealtime value recorded when it was shown.
	 */
	private BuyProgressDialog progressDialog = null;
	private long progressStartTick;
	private Address address;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);			//去掉title
		setContentView(R.layout.address);
		
		action = getIntent().getIntExtra("action", -1);	
		
		// In edit mode the address comes from the app-wide slot, which is cleared so it is handed
		// over only once.
		if(action == 300){
			address = ManzuoApp.app.curAddress;
			ManzuoApp.app.curAddress = null;
		}else{
			address = new Address();
		}	
		
		// A "temp" extra wins over action 300: the form starts from an empty Address even when
		// editing. isTempAddress is already false here because field initialisers run before
		// onCreate.
		if(getIntent().getIntExtra("temp", -1) != -1){
			//临时收货地址，用于提交订单，不需要保存到网站服务器
			isTempAddress = true;
			address = new Address();
    	}
		
		TextView title = (TextView)findViewById(R.id.title_tv);
		if(isTempAddress){
			title.setText(R.string.temp_express);
		}else{
			title.setText(R.string.new_express);
		}
		
		globalConstant = new GlobalConstant(this);
		// This single Toast instance is reused by autoToastShort in the touch listeners and
		// cancelled in onPause.
		toast = new Toast(this.getApplicationContext());
		
		//title
		backLayout = (ImageView)this.findViewById(R.id.address_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
				
		/*
		 * 设置字体加粗
		 */
		//收货人姓名
		TextView tmp = (TextView) findViewById(R.id.address_text_name_tip);
		TextPaint tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//街道
		tmp = (TextView) findViewById(R.id.address_text_street_tip);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//邮编
		tmp = (TextView) findViewById(R.id.address_text_postcode_tip);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//手机号码
		tmp = (TextView) findViewById(R.id.address_text_tele_tip);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		
		//取消
		Button cancelButton = (Button) this.findViewById(R.id.address_btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		
		//确定
		Button okButton = (Button) this.findViewById(R.id.address_btn_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onOK();
			}
		});		
		
		/*
		 * 设置字体加粗
		 */
		//所在地区
		tmp = (TextView) findViewById(R.id.address_in_place);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//省
		tmp = (TextView) findViewById(R.id.address_province_text);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//市
		tmp = (TextView) findViewById(R.id.address_city_text);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		//县
		tmp = (TextView) findViewById(R.id.address_district_text);
		tp = tmp.getPaint();   
		tp.setFakeBoldText(true);
		
		//解析XML文件
		try {
			// Parsing must come before the spinner setup, which reads provinceCity and hashMap. A
			// parse failure is only printed, leaving both maps unset.
			InputStream dataInput = getAssets().open("data.xml");
			try {
				SAX(dataInput);
			} finally {
				dataInput.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EditText ediText;
		//收货人
		ediText = (EditText)findViewById(R.id.address_text_name);
		ediText.setText(address.getName());
		//街道
		ediText = (EditText)findViewById(R.id.address_text_street);
		ediText.setText(address.getDetail());
		//邮编
		ediText = (EditText)findViewById(R.id.address_text_postcode);
		ediText.setText(address.getPostcode());
		//电话
		ediText = (EditText)findViewById(R.id.address_text_tele);
		ediText.setText(address.getPhone());

		
		//Spinner控制
		spanner = (Spinner) findViewById(R.id.address_province);  
        //为Spinner准备适配器  
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,  
                android.R.layout.simple_spinner_item);  
        //获取省的数据     
		String[] province = getResources().getStringArray(R.array.province);  
		// Fixed-size list view over the array, used to turn a spinner position back into a
		// province name.
		provinceList = Arrays.asList(province);  
		
        for (String vuleString : province)  
        {  
        	provinceAdapter.add(vuleString);  
        } 
		//将适配器加载到控件中  
		spanner.setAdapter(provinceAdapter);     
        //设置样式     
        provinceAdapter.setDropDownViewResource(R.layout.custom_spinner);  
        
        //设置当前省份选中的项
        String mProvince = address.getProvince();
		// If several entries match, the last one wins; with no match (for example a new Address),
		// position 0 is selected.
		int proviceIndex = 0;
		for(int i = 0; i < provinceList.size(); i ++){
			if(provinceList.get(i).equals(mProvince)){
				proviceIndex = i;
			}
		}
		spanner.setSelection(proviceIndex);
		
        // The listener rebuilds the city list for the chosen province and reselects the address's
        // city, or position 0 if it is absent.
        spanner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				provinceIndex = arg2;
				// provinceCityList must be set here because the city listener indexes into it with
				// cityIndex.
				provinceCityList = provinceCity.get(provinceList.get(arg2));
				
				//更新市
				cityAdapter.clear();
				for(String vuleString : provinceCityList){
				
					cityAdapter.add(vuleString);  
				}
				
				//设置数据源
				citySpanner.setAdapter(cityAdapter);  
				
				//设置当前市选中的项
				String mCity = address.getCity();
				int cityIndex = 0;
				for(int i = 0; i < provinceCityList.size(); i ++){
					if(provinceCityList.get(i).equals(mCity)){
						cityIndex = i;
					}
				}
				citySpanner.setSelection(cityIndex);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        //第二级省市的Sapinner控件
		citySpanner = (Spinner) findViewById(R.id.address_city);
        //为Spinner准备适配器  
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);  
       
        // provinceIndex is still 0 at this point, so the first fill uses the first province's
        // cities; the province listener replaces them with the selected province's list.
        List<String> provincecityList = provinceCity.get(province[provinceIndex]);

		for(String vuleString : provincecityList){
			cityAdapter.add(vuleString);  
		}
		//设置样式     
        cityAdapter.setDropDownViewResource(R.layout.custom_spinner);  
        
		//将适配器加载到控件中  
        citySpanner.setAdapter(cityAdapter);
        
        
		//设置当前市选中的项
		String mCity = address.getCity();
		int cityPosition = 0;
		for(int i = 0; i < provincecityList.size(); i ++){
			if(provincecityList.get(i).equals(mCity)){
				cityPosition = i;
			}
		}
		citySpanner.setSelection(cityPosition);
		
        // Picks the district list by looking up hashMap[province][city] with the two stored
        // indexes. The district adapter stays attached, so it is cleared, refilled and notified
        // instead of being set again.
        citySpanner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				cityIndex = arg2;
				
				HashMap<String, List<String>> mp = hashMap.get(provinceList.get(provinceIndex));
				List<String> cityList =  mp.get(provinceCityList.get(cityIndex));
				districtAdapter.clear();
				
				for(String value: cityList){
					districtAdapter.add(value);
				}
				
				districtAdapter.notifyDataSetChanged();
				
				//设置当前县市选中的项
				String mDistrict = address.getDistrict();
				int districtIndex = 0;
				for(int i = 0; i < cityList.size(); i ++){
					if(cityList.get(i).equals(mDistrict)){
						districtIndex = i;
					}
				}
				districtSpanner.setSelection(districtIndex);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        // The counter caps at 1, so the check runs on every touch from the first onward. Returning
        // false lets the spinner still open its dropdown. If the city is still the "please select"
        // entry, a short toast asks for a province first.
        citySpanner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(cityTouchIndex < 1){
					cityTouchIndex ++;
				}
				if(cityTouchIndex == 1) {
					String selectCity = (String)citySpanner.getSelectedItem();
					
					if(initIndex != 1 && selectCity != null && selectCity.equals(getResources().getString(R.string.please_select))){
						globalConstant.autoToastShort(getResources().getString(R.string.please_select_province), toast);
					}
				}
				return false;
			}
		});  
		
        //第三级县市的Spinner控件
		districtSpanner = (Spinner)findViewById(R.id.address_district);
		
		districtAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		// The district dropdown uses the platform layout, while province and city use
		// custom_spinner.
		districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		districtSpanner.setAdapter(districtAdapter);				
	
		districtSpanner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
		
        // Same rule as the city spinner, and it shows the same please_select_province message.
        districtSpanner.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(districtTouchIndex < 1){
					districtTouchIndex ++;
				}
				if(districtTouchIndex == 1) {
					String selectDistrict = (String)districtSpanner.getSelectedItem();
					
					if(initIndex != 1 && selectDistrict != null && selectDistrict.equals(getResources().getString(R.string.please_select))){
						globalConstant.autoToastShort(getResources().getString(R.string.please_select_province), toast);
					}
				}
				return false;
			}
		});  
    }
	
	/**
	 * Validation order is name, street, postcode, phone, province, city, district. The first
	 * failure shows its toast and returns without touching address.
	 */
	private void onOK(){
		//收货人
		EditText ediText;
		Toast toast;
		
		ediText = (EditText)findViewById(R.id.address_text_name);
		String name = ediText.getText().toString();
		// Name and street are trimmed before the empty check, but postcode and phone are not. A
		// blank postcode such as "  " therefore passes the empty check and fails the pattern
		// instead.
		if (name == null || name.trim().length() == 0)
		{
			String userString = getResources().getString(R.string.delivery_name);
			toast = Toast.makeText(this, userString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		//街道
		ediText = (EditText)findViewById(R.id.address_text_street);
		String street = ediText.getText().toString();
		if (street == null || street.trim().length() == 0)
		{
			String streetString = getResources().getString(R.string.street_name);
			toast = Toast.makeText(this, streetString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		//邮编
		ediText = (EditText)findViewById(R.id.address_text_postcode);
		String postcode = ediText.getText().toString();
		if (postcode == null || postcode.length() == 0)
		{
			String postcodeString = getResources().getString(R.string.postal);
			toast = Toast.makeText(this, postcodeString, Toast.LENGTH_SHORT);
	  	  	toast.show();
	  	  	return;
		}
		// Requires exactly six digits: "100000" matches, while "10000" or "10000a" does not.
		String commentYou = "\\p{Digit}{6}";
		Pattern p = Pattern.compile(commentYou);
		Matcher m = p.matcher(postcode);
		boolean b = m.matches();// 是否符合
		if (!b) {
			String postcodeString = getResources().getString(R.string.input_postcode_error);
			toast = Toast.makeText(this, postcodeString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		//手机号码
		ediText = (EditText)findViewById(R.id.address_text_tele);
		String tele = ediText.getText().toString();
		if (tele == null || tele.length() == 0)
		{
			String consigneePhoneString = getResources().getString(R.string.consignee_phone);
			toast = Toast.makeText(this, consigneePhoneString, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// matches() needs the whole input to fit one alternative. It accepts 11 digits such as
		// "13800138000", a 7–8 digit number, or such a number with a 3–4 digit area prefix and/or
		// a 1–4 digit extension joined by hyphens, for example "010-12345678-123".
		String REG = "((\\d{11})|^((\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})|(\\d{4}|\\d{3})-(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1})|(\\d{7,8})-(\\d{4}|\\d{3}|\\d{2}|\\d{1}))$)";
        Pattern phone = Pattern.compile(REG);
        Matcher matcher = phone.matcher(tele);
        if (!matcher.matches())
        {
        	String phoneString = getResources().getString(R.string.input_phohe_error);
            toast = Toast.makeText(this, phoneString, Toast.LENGTH_SHORT);
	  	  	toast.show();
	  	  	return;
        }

		
		//省份
		String privinceStr = (String) spanner.getSelectedItem();
		if (privinceStr.equals(getResources().getString(R.string.please_select))) 
		{
			String str = getResources().getString(R.string.input_province);
			toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
	  	  	toast.show();
	  	  	return;
		}
		
		//市
		String cityStr = (String) citySpanner.getSelectedItem();
		if (cityStr.equals(getResources().getString(R.string.please_select))) 
		{
			String str = getResources().getString(R.string.input_city);
			toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
	  	  	toast.show();
	  	  	return;
		}
		
		//县
		String districtStr = (String) districtSpanner.getSelectedItem();
		if (districtStr.equals(getResources().getString(R.string.please_select))) {
			String str = getResources().getString(R.string.input_district);
			toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		// The address is changed only after every check passes, so a rejected submission leaves it
		// as it was.
		address.setName(name);
		address.setPhone(tele);
		address.setPostcode(postcode);
		address.setDetail(street);
		address.setProvince((String)spanner.getSelectedItem());
		address.setCity((String)citySpanner.getSelectedItem());
		address.setDistrict((String)districtSpanner.getSelectedItem());
		
		// Temporary addresses are only handed back through the app object, with RESULT_OK and no
		// network call.
		if(isTempAddress){		
			ManzuoApp.app.tempAddress = address;
			setResult(RESULT_OK);
			finish();	
	    }else if(action != -1){		
			switch(action){
				case 200:
					showProgressDialog("正在添加收货地址");
					break;
				case 300:
					showProgressDialog("正在修改收货地址");
					break;
			}
			
			new ModAddressThread(action).start();
		}
		
		//隐藏输入法
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ediText.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Created when the activity is constructed, so its messages are handled on the main thread,
	 * including results posted by ModAddressThread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Code -65535 never closes a dialog that is younger than 10 s. For example, at 12000
			// ms after showProgressDialog it is dismissed, and at 8000 ms it is left open.
			if(msg.what == -65535){
				//进度当一直在10秒后自动关闭
				if(SystemClock.elapsedRealtime() - progressStartTick > 10000){
					if(progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				return;	
			}
			
			// Results that arrive after isDestroyed reports true are dropped before any dialog or
			// UI work.
			if(isDestroyed()){
				return;
			}
			
			if(progressDialog != null){
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			
			switch(msg.what){
				// A reply whose first item is "0" means success, and its second item is the new
				// id. The result code is 4 and the address is published as curAddress. Any other
				// non-null reply shows the five-address limit toast.
				case 200:
					List<String> dstrings = (List<String>)msg.obj;
					if (dstrings != null)
					{
						if(dstrings.get(0).equals("0")){
							setResult(4);
							ManzuoApp.app.curAddress = address;
							address.setId(dstrings.get(1));
							finish();
						}else{
							Toast.makeText(AddressActivity.this, "每个用户最多保存5个地址，您已达到上限", Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(AddressActivity.this, "添加收货地址失败，请稍后重试", Toast.LENGTH_LONG).show();
					}
					break;
			
				// On success the modified address becomes curAddress and the activity finishes
				// with result code 2 and an empty Intent.
				case 300:
					List<String> dstrings0 = (List<String>)msg.obj;
					if (dstrings0 != null && dstrings0.get(0).equals("0")){
						Intent a= new Intent();
						setResult(2, a);
						ManzuoApp.app.curAddress = address;
						finish();			
					}else{
						Toast.makeText(AddressActivity.this, "修改收货地址失败，请稍后重试", Toast.LENGTH_LONG).show();
					}	
					break;
					
			}
			
			
		}
	};
	
	/**
	 * 解析XML文件，保存省市县的数据
	 * 
	 * @param input
	 *            xml文件
	 * @throws Exception
	 */
	public void SAX(InputStream input) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xReader = sp.getXMLReader();
		XMLAdressInfo xmlAdress = new XMLAdressInfo();
		xReader.setContentHandler(xmlAdress);
		xReader.parse(new InputSource(input));
		hashMap = xmlAdress.getData();
		provinceCity = xmlAdress.getCityData();
	}

	/**
	 * Runs the same parse but returns only the province-to-cities map and leaves the fields
	 * untouched.
	 */
	public HashMap<String, List<String>> citySAX(InputStream input)throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xReader = sp.getXMLReader();
		XMLAdressInfo xmlAdress = new XMLAdressInfo();
		xReader.setContentHandler(xmlAdress);
		xReader.parse(new InputSource(input));
		return xmlAdress.getCityData();
	}

	
    @Override
    public void onPause(){
    	super.onPause();
    	if(toast != null)
    		toast.cancel();
    }
    
    boolean isTempAddress = false;
	
	/**
	 * A dialog that is already open is kept, so repeated taps neither stack dialogs nor reset the
	 * 10 s start tick.
	 */
	private void showProgressDialog(String mess){
		if(this.progressDialog == null){
			progressStartTick = SystemClock.elapsedRealtime();
			progressDialog = ManzuoApp.showBuyProgressDialog(this, mess, this.handler);
		}
	}
	
	/**
	 * Runs the blocking InfoLoader call off the main thread and reads the outer address, which
	 * onOK filled just before start().
	 */
	class ModAddressThread extends Thread{
		int action;
		public ModAddressThread (int action) {
			this.action = action;
		}
		public void run() {
			List<String> list = null;
			switch(action){
				case 200:
					list = InfoLoader.addAddress(address);
					break;
				case 300:
					list = InfoLoader.modAddress(address);
				break;
			}
			
			// what carries the action code so handler can pick the matching case. obj is the
			// loader's list, which may be null, and handler treats null as a failure.
			Message msg = new Message();
			msg.obj = list;
			msg.what = action;
			handler.sendMessage(msg);
		}
	}
}
