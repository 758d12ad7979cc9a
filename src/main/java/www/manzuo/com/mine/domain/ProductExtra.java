/*
 * Holds a product's extra text and its list of ProductExtraOption entries, read and written
 * through plain getters and setters.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.List;

public class ProductExtra implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String extraText = "";
	/**
	 * Starts as null, so getOptionList returns null until setOptionList is called and callers must
	 * check for it.
	 */
	List<ProductExtraOption> listProductExtraOption = null;
	
	public String getText()
	{
		return extraText;
	}
	public void setText(String text)
	{
		this.extraText = text;
	}
	public List<ProductExtraOption> getOptionList()
	{
		return listProductExtraOption;
	}
	public void setOptionList(List<ProductExtraOption> optionList)
	{
		this.listProductExtraOption = optionList;
	}
}
