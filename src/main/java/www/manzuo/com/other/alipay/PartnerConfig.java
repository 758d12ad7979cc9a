/*
 * Holds, as static strings, the partner and seller account identifiers, the app's RSA private key,
 * Alipay's public key and the security payment plugin file name.
 */
package www.manzuo.com.other.alipay;

public class PartnerConfig {

	// 商户ID
	public static final String PARTNER = "YOUR_PARTNER_ID";
	// 卖家账号
	public static final String SELLER = "YOUR_PARTNER_ID";

	// 应用的RSA私钥
	public static final String RSA_PRIVATE = 
"YOUR_RSA_PRIVATE_KEY";

	// 支付宝的公钥
	public static final String RSA_ALIPAY_PUBLIC = 
"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAazZewmuQXzsXgT0Zd7Usu202qHvyMJAaOfJn DaPtVpgLpqfkAkeIR7wGjekcnoVD0bWyU7yh+r0qXqQovB076ix/nvMKJM+yFNC5khm0hbDrvux1jTbN2RrS4t8IEP6sogr2kY6hpV6u+k/1398DuJF3iOjBdsjANmKZJlDcEwIDAQAB";

	// 支付宝安全支付服务apk的名称
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";

}
