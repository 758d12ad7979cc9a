/*
 * Serializable login context: an int type from the TYPE_ codes and an arbitrary attached object,
 * read and set through accessors.
 */
package www.manzuo.com.mine.model;

import java.io.Serializable;

public class LoginParam implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Codes run 0 to 12 without gaps, and TYPE_NONE is the initial type.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BUY = 1;
	public static final int TYPE_BUY_HASSUB = 2;
	public static final int TYPE_TICKET = 3;
	public static final int TYPE_ACCOUNT = 4;
	public static final int TYPE_SYNC = 5;
	public static final int TYPE_PHOTO = 6;
	public static final int TYPE_VIEW_PHOTO = 7;
	public static final int TYPE_SHARE = 8;
	public static final int TYPE_MORE = 9;
	public static final int TYPE_ADDRESS = 10;
	public static final int TYPE_BUY_RECOMMOND = 11;
	public static final int TYPE_SHAKE = 12;
	private int type = TYPE_NONE;
	/**
	 * Typed as Object, so serializing fails with NotSerializableException if the attached object
	 * is not Serializable.
	 */
	private Object obj = null;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}
}
