/*
 * Wraps a list of ProductRetailerBranch entries and presents the first branch's name, site URL,
 * phone, address and coordinates as the retailer's own. Each of these getters checks the list
 * first and returns "" when it is null or empty, so no lookup is attempted. A branch's own getter
 * can still return whatever that branch holds.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductRetailer implements Serializable
{
	private static final long serialVersionUID = 1L;
	private List<ProductRetailerBranch> listProductRetailerBranch = null;
	
	public ProductRetailer()
	{
		
	}
	
	/**
	 * Only branch 0 is consulted: with branches [X, Y], the name returned is X's name and Y is
	 * ignored.
	 */
	public String getName()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getName();
		}
		return ret;
	}
	
	public String getSiteUrl()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getSiteUrl();
		}
		return ret;
	}
	
	public String getTel()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getTel();
		}
		return ret;
	}
	
	public String getAddress()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getAddress();
		}
		return ret;
	}
	
	public String getLat()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getLat();
		}
		return ret;
	}
	
	public String getLon()
	{
		String ret = "";
		if((listProductRetailerBranch != null) &&
		   (listProductRetailerBranch.size() != 0))
		{
			ret = listProductRetailerBranch.get(0).getLon();
		}
		return ret;
	}
	
	public List<ProductRetailerBranch> getBranchList()
	{
		return listProductRetailerBranch;
	}
	
	/**
	 * Returns 0 for a null list, so it can be called before setBranchList, unlike
	 * getBranchList().size().
	 */
	public int getBranchListSize()
	{
		int len = 0;
		if(listProductRetailerBranch != null)
		{
			len = listProductRetailerBranch.size();
		}
		return len;
	}
	
	public void setBranchList(List<ProductRetailerBranch> listRetailerBranch)
	{
		this.listProductRetailerBranch = listRetailerBranch;
	}
}
