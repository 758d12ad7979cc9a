/*
 * Keeps the user's account type, credentials, token, profile, balance, id, address lists, log-off
 * flag, pay type and bound account in one mutable object. Setters replace values one by one, while
 * reset puts most of them back to their starting values in a single call. A new object starts with
 * logoffFlag true and type ACCOUNT_TYPE_MANZUO.
 */
package www.manzuo.com.mine.domain;

import java.util.List;

/**
 * The signed-in account; an empty token means no one is signed in.
 */
public class UserAccount {

	/**
	 * The two values accountType takes here; a new or reset account is of type
	 * ACCOUNT_TYPE_MANZUO, which is 0.
	 */
	public static final int ACCOUNT_TYPE_MANZUO = 0;
	public static final int ACCOUNT_TYPE_SINA = 1;

	private int accountType = ACCOUNT_TYPE_MANZUO;
	private String name = "";
	private String password = "";
	private String token = "";
	private String mail = "";
	private String realName = "";
	private String nick = "";
	private String mobile = "";
	private String bindMobile = ""; // "1" 已绑定手机
	/**
	 * A float, so the stored value can differ slightly from the decimal amount; getBalanceString
	 * rounds it to two places.
	 */
	private float balance = 0;
	private int userId = 0;
	private List<String> addressList = null;
	private List<String> defaulIndextList = null;
	private boolean logoffFlag = true; // 已注销时不自动登录
	private int alipayType = 0; // 0 普通支付, 1 支付宝
	private BindInfo bindAccount = null;

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBindMobile() {
		return bindMobile;
	}

	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public String getBalanceString() {
		// Formats with the default locale, so 12.5f gives "12.50", and in a locale with a decimal
		// comma it gives "12,50".
		return String.format("%.2f", balance);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setAddressList(List<String> addressList) {
		// Stores the caller's list itself, so later changes to that list show up here.
		this.addressList = addressList;
	}

	public void setDefaulIndextList(List<String> defaulIndextList) {
		this.defaulIndextList = defaulIndextList;
	}

	public boolean getLogoffFlag() {
		return logoffFlag;
	}

	public void setLogoffFlag(boolean logoffFlag) {
		this.logoffFlag = logoffFlag;
	}

	public int getAlipayType() {
		return alipayType;
	}

	public void setAlipayType(int alipayType) {
		this.alipayType = alipayType;
	}

	public BindInfo getBindAccount() {
		return bindAccount;
	}

	public void setBindAccount(BindInfo bindAccount) {
		this.bindAccount = bindAccount;
	}

	/**
	 * Forgets the account on log-off.
	 */
	public void reset() {
		// Every field goes back to its declared default except alipayType, which keeps its value
		// across reset; logoffFlag returns to true.
		accountType = ACCOUNT_TYPE_MANZUO;
		name = "";
		password = "";
		token = "";
		mail = "";
		realName = "";
		nick = "";
		mobile = "";
		bindMobile = "";
		balance = 0;
		userId = 0;
		addressList = null;
		defaulIndextList = null;
		bindAccount = null;
		logoffFlag = true;
	}
}
