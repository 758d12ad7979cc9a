package www.manzuo.com.mine.domain;

import java.util.List;

/**
 * A nearby branch with the deals it offers; the list is null until the first deal is set.
 */
public class NearBranch extends ProductRetailerBranch {

	private static final long serialVersionUID = 1L;

	private String id = "";
	private List<SimpleProduct> list = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<SimpleProduct> getList() {
		return list;
	}

	public void setList(List<SimpleProduct> list) {
		this.list = list;
	}

	/**
	 * Type of the branch's first deal, or null when it has none.
	 */
	public String getProductType() {
		return list == null || list.isEmpty() ? null : list.get(0).getType();
	}
}
