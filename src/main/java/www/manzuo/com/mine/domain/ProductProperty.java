/*
 * Describes one selectable product attribute: its ID, its display label, its list of Option
 * choices and the index of the chosen option.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductProperty implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String attrid = "";//属性ID
	private String showlabel = "";//显示标签
	private List<Option> listOptions = null;//可选项列表
	/**
	 * Index into listOptions, starting at 0; the setter does no range check, so the index can
	 * point past the end of the list or refer to a list that is still null.
	 */
	private int optionIndex = 0;
	
	public String getAttrid()
	{
		return attrid;
	}
	public void setAttrid(String attrid)
	{
		this.attrid = attrid;
	}
	public String getShowlabel()
	{
		return showlabel;
	}
	public void setShowlabel(String showlabel)
	{
		this.showlabel = showlabel;
	}
	public List<Option> getListOptions()
	{
		return listOptions;
	}
	public void setListOptions(List<Option> listOptions)
	{
		this.listOptions = listOptions;
	}
	public int getOptionIndex()
	{
		return optionIndex;
	}
	public void setOptionIndex(int mIndex)
	{
		this.optionIndex = mIndex;
	}
}
