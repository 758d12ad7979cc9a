/*
 * Distinct int codes 0 to 9 for the update notification id, update messages and update outcomes,
 * so any two can be told apart in one switch.
 */
package www.manzuo.com.mine.model;

public class UpdateMsg {
	public static final int UPDATE_NOTIFICATION_ID = 0;
	public static final int MSG_UPDATE = 1;
	public static final int MSG_INIT = 2;
	public static final int UPDATE_START = 3;
	public static final int UPDATE_FAILURE = 4;
	public static final int UPDATE_CANCEL = 5;
	public static final int UPDATE_SUCCESS = 6;
	public static final int UPDATE_FAILURE_NOSDCARD = 7;
	public static final int MSG_GET_VERSION_FAILED = 8;
	public static final int MSG_UPDATE_ALREADY = 9;
}
