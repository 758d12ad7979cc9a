/*
 * Keeps device and user state in memory: the GPS city name, the location, the current city, phone
 * and network details, the account, and a short list of recently chosen cities maintained by
 * setRecentCity. Unlike the domain classes around it, it is not Serializable.
 */
package www.manzuo.com.mine.domain;

import android.location.Location;

import java.util.LinkedList;

public class UserInfo
{
	private String gspCityName = "";//根据GPS计算所得的城市名称，由于与默认城市可能不一样，所以单独记录
	private Location location = new Location("beijing");//当前的经纬度
	private City city = null;//注意city的内容已根据不同频道而变化了，主要是ID
	private String IMEI = "";
	private String mobileType = "";//如[华为]U8860
	private String mobileNumber = "";
	private String mobileOs = "";//如[2.2]
	private String mobileSdk = "";//如[8]
	private String connType = "";//1:WIFI；2:CMWap；3:CTWap；4:UniWap；5：CmNet；6:UniNet；7:Other
	private String operator = "";//1:移动;2:联通;3:电信；
	/**
	 * Most recent city first; setRecentCity trims the list to at most two entries.
	 */
	private LinkedList<City> cityRecent = new LinkedList<City>();
	private UserAccount userAccount = new UserAccount();
	
	public String getGSPCityName()
	{
		return gspCityName;
	}
	
	public void setGSPCityName(String str)
	{
		this.gspCityName = str;
	}
	
	public Location getLocation()
	{
		return location;
	}
	
	public void setLocation(Location location)
	{
		this.location = location;
	}
	
	public City getCity()
	{
		return city;
	}
	
	public void setCity(City city)
	{
		this.city = city;
	}
	
	public String getIMEI()
	{
		return IMEI;
	}
	
	public void setIMEI(String IMEI)
	{
		this.IMEI = IMEI;
	}

	public String getMobileType()
	{
		return mobileType;
	}

	public void setMobileType(String mobileType)
	{
		this.mobileType = mobileType;
	}
	
	/**
	 * 用户电话号码
	 * @return
	 */
	public String getMobileNumber()
	{
		return mobileNumber;
	}
	/**
	 * 用户电话号码
	 * @param mobileNumber
	 */
	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}
	
	public String getMobileOs()
	{
		return mobileOs;
	}

	public void setMobileOs(String mobileOs)
	{
		this.mobileOs = mobileOs;
	}
	
	public String getMobileSdk()
	{
		return mobileSdk;
	}

	public void setMobileSdk(String mobileSdk)
	{
		this.mobileSdk = mobileSdk;
	}

	public String getConnType()
	{
		return connType;
	}

	public void setConnType(String connType)
	{
		this.connType = connType;
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}
	
	public LinkedList<City> getRecentCity()
	{
		return cityRecent;
	}
	
	/**
	 * Cities are matched by name, not by identity, and getCity() must already be set because its
	 * name is read below.
	 */
	public void setRecentCity(City city)
	{
		int i = 0;
		for(i=0; i<cityRecent.size(); i++)
		{
			if(cityRecent.get(i).getName().equals(city.getName()))
			{
				// A city that is already in the list stays where it is rather than moving to the
				// front.
				return;
			}
		}
		
		//添加至城市索引列表的队首
		cityRecent.addFirst(city);
		
		//清除当前保存的城市
		for(i=0; i<cityRecent.size(); i++)
		{
			// Drops the current city from the list. Example: with current city C and list [A, B],
			// adding D gives [D, A, B], which is then trimmed to [D, A]. Adding C itself gives [C,
			// A, B], and this step removes C again, leaving [A, B].
			if(cityRecent.get(i).getName().equals(getCity().getName()))
			{
				cityRecent.remove(i);
				break;
			}
		}
		
		//再清除旧城市
		while(cityRecent.size() > 2)
		{
			cityRecent.removeLast();
		}
	}
	
	/**
	 * 用户帐号信息
	 * @return
	 */
	public UserAccount getAccount()
	{
		return userAccount;
	}
}
