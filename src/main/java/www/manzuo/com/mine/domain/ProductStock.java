/*
 * Carries the selected stock IDs, the count, an availability flag and an expiry time, and decides
 * in canBuy whether the item can be bought now.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

import www.manzuo.com.ManzuoApp;

public class ProductStock implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String stockids = "";//选中的库存id。多个库存ID以”,”隔开。
	private String stockcount = "";//选中的库存数量默认为1。
	private String flag = "";//1：可以购买；0：无货，需订货下单。
	private String expiretime = "";//过期时间
	
	public String getStockids()
	{
		return stockids;
	}
	public void setStockids(String stockids)
	{
		this.stockids = stockids;
	}
	public String getStockcount()
	{
		return stockcount;
	}
	public void setStockcount(String stockcount)
	{
		this.stockcount = stockcount;
	}
	public String getFlag()
	{
		return flag;
	}
	public void setFlag(String flag)
	{
		this.flag = flag;
	}
	public String getExpiretime()
	{
		return expiretime;
	}
	public void setExpiretime(String expiretime)
	{
		this.expiretime = expiretime;
	}
	
	public boolean canBuy()
	{
		boolean ret = true;
		
		// Only the exact string "0" blocks the purchase; a null, empty or any other flag falls
		// through to the expiry check.
		if((flag != null) && (flag.equals("0")))
		{
			ret = false;
		}
		else
		{
			if((expiretime != null) && (expiretime.length() > 0))
			{
				//判断是否过期
				long nowMinutes = ManzuoApp.app.getCurTime();
				long expiteMinutes = ManzuoApp.stringToTime(expiretime);
				// Both values come from ManzuoApp and are compared as plain longs. A null or empty
				// expiretime skips this check and leaves the item buyable.
				if(nowMinutes > expiteMinutes)
				{
					ret = false;
				}
			}
		}
		
		return ret;
	}
}
