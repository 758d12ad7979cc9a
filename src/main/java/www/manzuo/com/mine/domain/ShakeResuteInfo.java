/*
 * Holds the parsed result of one shake draw, with one field per element of the items response
 * shown in the class comment, plus a flag set when no shakes remain. The string fields start as
 * null rather than "", unlike the other domain classes, so callers must null-check them.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * <items>
 * <rdsc>非常遗憾,你未能中奖,请再接再厉!</rdsc>
 * <ssult>11</ssult> 11：未摇中 0中奖
 * <img></img>奖品小图
 * <hurl></hurl>特加增品图文页
 * <trickurl></trickurl>
 * <couponcode>随机码</couponcode>
 * <note></note>
 * </items>
 */
public class ShakeResuteInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	//<rdsc>非常遗憾,你未能中奖,请再接再厉!</rdsc>
	private String rdsc;
	//<ssult>11</ssult>11：未摇中 0中奖
	private String ssult;
	//<img></img>奖品小图
	private String img;
	//<hurl></hurl>特加增品图文页
	private String hurl;
	//<trickurl></trickurl>
	private String trickurl;
	//<couponcode>随机码</couponcode>
	private String couponcode;
	//<note>
	private String note;
	
	//摇一摇次数用完
	private boolean noShakeChace = false;
	
	public String getRdsc()
	{
		return rdsc;
	}
	public void setRdsc(String rdsc)
	{
		this.rdsc = rdsc;
	}
	/**
	 * Per the field comment, "11" means nothing was won and "0" means a prize; no other values are
	 * handled here.
	 */
	public String getSsult()
	{
		return ssult;
	}
	public void setSsult(String ssult)
	{
		this.ssult = ssult;
	}
	public String getImg()
	{
		return img;
	}
	public void setImg(String img)
	{
		this.img = img;
	}
	public String getHurl()
	{
		return hurl;
	}
	public void setHurl(String hurl)
	{
		this.hurl = hurl;
	}
	public String getTrickurl()
	{
		return trickurl;
	}
	public void setTrickurl(String trickurl)
	{
		this.trickurl = trickurl;
	}
	public String getCouponcode()
	{
		return couponcode;
	}
	public void setCouponcode(String couponcode)
	{
		this.couponcode = couponcode;
	}
	public String getNote()
	{
		return note;
	}
	public void setNote(String note)
	{
		this.note = note;
	}
	
	/**
	 * Defaults to false and is set independently of the parsed response fields.
	 */
	public boolean isNoShakeChace()
	{
		return noShakeChace;
	}
	public void setNoShakeChace(boolean mBool)
	{
		this.noShakeChace = mBool;
	}
	
	/**
	 * Lists every response field except rdsc, and leaves out noShakeChace.
	 */
	@Override
	public String toString()
	{
		return "ShakeResuteInfo [ssult=" + ssult + ", img=" + img + ", hurl="
				+ hurl + ", trickurl=" + trickurl + ", couponcode="
				+ couponcode + ", note=" + note + "]";
	}
}
