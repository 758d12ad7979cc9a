package www.manzuo.com.other.alipay;

/**
 * Request ids are offsets from BASE_ID, so each request kind has its own value.
 */
public final class AlixId {

    /**
     * Base of the request ids
     */
    public static final int BASE_ID = 0;

    /**
     * Alipay pay id
     */
    public static final int RQF_PAY = BASE_ID + 1;
    
    /**
     * Alipay security plugin install check id
     */
    public static final int RQF_INSTALL_CHECK = BASE_ID + 2;

}
