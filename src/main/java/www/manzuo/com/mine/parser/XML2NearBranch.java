/*
 * Parses a SAX stream of branches with promotions into NearBranch objects holding SimpleProduct
 * lists, plus a result string and a cuttotal count. The branch and promotion in progress live in
 * nb and pro. endElement fills whichever is open and appends a closed promotion to its branch and
 * a closed branch to list. getNearBranchs merges same-id branches and removes duplicate products
 * in place, while getList returns the distinct products of all branches. add folds in another
 * parser's merged branches.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.NearBranch;
import www.manzuo.com.mine.domain.SimpleProduct;

public class XML2NearBranch extends XML2Obj<SimpleProduct> {

	private StringBuffer buffer = null;

	private SimpleProduct pro = null;

	private NearBranch nb = null;

	private List<NearBranch> list = null;

	public String result = "";
	public String xml = "";

	/**
	 * Set at endDocument to the number of distinct product ids across all parsed branches.
	 */
	public int lastLoadCount = 0;// 去重后的simpleProduct 数量
	private int cuttotal = 0;// 一共有多少条
	private int curPage = 0;

	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
		if (list != null)
			lastLoadCount = simpleProductFilter(list).size();
		pro = null;
		nb = null;
	}

	public int getCuttotal() {
		return cuttotal;
	}

	public void setCuttotal(int cuttotal) {
		this.cuttotal = cuttotal;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	/**
	 * 结束元素
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// result and cuttotal are matched before the branch check, so these tags are captured
		// wherever they appear.
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else if (localName.equals("cuttotal")) {
			// If the text is not a valid integer, the exception is swallowed and cuttotal keeps
			// its earlier value.
			try {
				cuttotal = Integer.valueOf(buffer.toString().trim());
			} catch (Exception e) {
			}
		} else if (nb != null) {// 当前nb不为空说明在处理branch
			if (pro != null) {
				// Inside an open promotion, id sets the product's pid; the branch's own id is
				// taken only when no promotion is open.
				if (localName.equals("id")) {
					pro.setPid(buffer.toString().trim());
				} else if (localName.equals("multipagetitle")) {
					pro.setTitle(buffer.toString().trim());
				} else if (localName.equals("price")) {
					pro.setPrice(buffer.toString().trim());
				} else if (localName.equals("priceoff")) {
					pro.setPriceOff(buffer.toString().trim());
				} else if (localName.equals("currentdealcount")) {
					pro.setCurrentDealCount(buffer.toString().trim());
				} else if (localName.equals("wsdimg")) {
					pro.setWsdImg(buffer.toString().trim());
				} else if (localName.equals("type2")) {
					pro.setType(buffer.toString().trim());
				} else if (localName.equals("starttime")) {
					pro.setStarttime(buffer.toString().trim());
				} else if (localName.equals("district")) {
					pro.setDistrict(buffer.toString().trim());
				} else if (localName.equals("promotion")) {
					if (nb.getList() == null) {
						List<SimpleProduct> sps = new ArrayList<SimpleProduct>();
						nb.setList(sps);
					}
					nb.getList().add(pro);
					pro = null;
				} else if (localName.equals("surl")) {
					pro.setSurl(buffer.toString().trim());
				} else if (localName.equals("durl")) {
					pro.setDurl(buffer.toString().trim());
				} else if (localName.equals("endtime")) {
					pro.setEndTime(buffer.toString().trim());
				} else if (localName.equals("sevenrefundallowed")) {
					pro.setSevenrefundallowed(buffer.toString().trim());
				} else if (localName.equals("expirerefundallowed")) {
					pro.setExpirerefundallowed(buffer.toString().trim());
				}
			} else {
				if (localName.equals("name"))
					nb.setName(buffer.toString().trim());
				else if (localName.equals("siteurl"))
					nb.setSiteUrl(buffer.toString().trim());
				else if (localName.equals("tel"))
					nb.setTel(buffer.toString().trim());
				else if (localName.equals("address"))
					nb.setAddress(buffer.toString().trim());
				else if (localName.equals("latitude"))
					nb.setLat(buffer.toString().trim());
				else if (localName.equals("longitude"))
					nb.setLon(buffer.toString().trim());
				else if (localName.equals("id"))
					nb.setId(buffer.toString().trim());
				else if (localName.equals("branch")) {
					if (list == null)
						list = new ArrayList<NearBranch>();
					list.add(nb);
					nb = null;
				}
			}
		}
		// 清空
		buffer.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// 把字符放入buffer
		buffer.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		// A new branch discards any branch or promotion left unclosed; a promotion tag outside a
		// branch starts nothing.
		if (localName.equals("branch")) {
			pro = null;
			nb = null;
			nb = new NearBranch();
		} else if (nb != null && localName.equals("promotion")) {
			pro = null;
			pro = new SimpleProduct();
		}
	}

	@Override
	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		result = "";
		// list is emptied rather than replaced, so branches merged in through add are dropped too
		// when a new parse starts.
		if (list != null)
			list.clear();
		pro = null;
		nb = null;
		lastLoadCount = 0;
	}

	/**
	 * 合并同id的NearBranch，并对每个NearBranch的simpleProduct去重
	 */
	public List<NearBranch> getNearBranchs() {
		if (list != null) {
			List<NearBranch> nearBranchs = list;
			// First pass: each branch's products are appended to every branch with the same id and
			// a non-null list, including itself. For two id-5 branches holding [A] and [B], this
			// leaves [A,A,B,A] and [B,A,B,A].
			for (NearBranch np : nearBranchs) {
				nearBranchFilter(np);
			}
			// Second pass removes repeated pids per branch, leaving [A,B] and [B,A] in the
			// example.
			for (int i = 0; i < list.size(); i++) {
				List<NearBranch> nbs = new ArrayList<NearBranch>();
				nbs.add(nearBranchs.get(i));
				List<SimpleProduct> simpleProductList = simpleProductFilter(nbs);
				nearBranchs.get(i).setList(simpleProductList);
			}
			HashMap<String, NearBranch> map = new HashMap<String, NearBranch>();
			StringBuffer sb = new StringBuffer();
			// Third pass keeps the first branch for each id in original order, so the example
			// yields one branch with [A,B]. list itself is rewritten and returned, so each call
			// repeats the merge on the result.
			for (NearBranch nx : nearBranchs) {
				if (map.get(nx.getId()) == null) {
					map.put(nx.getId(), nx);
					sb.append(nx.getId() + ",");
				}
			}
			nearBranchs.clear();
			if (sb.length() > 0) {
				String[] strs = sb.toString().split(",");
				for (int i = 0; i < strs.length; i++) {
					nearBranchs.add(map.get(strs[i]));
				}
			}
			return nearBranchs;
		} else
			return null;
	}

	public int getSize() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 把另一个解析器的结果合并进来
	 * 
	 * @param xml2NearBranch
	 */
	public void add(XML2NearBranch xml2NearBranch) {
		// Calling getNearBranchs rewrites the other parser's list. Its merged branches are
		// appended here by reference and merge with this parser's branches only on this parser's
		// next getNearBranchs call.
		if (xml2NearBranch.getNearBranchs() != null
				&& xml2NearBranch.getNearBranchs().size() != 0) {
			if (list == null)
				list = new ArrayList<NearBranch>();
			list.addAll(xml2NearBranch.getNearBranchs());
		}
	}

	public List<SimpleProduct> getSimpleProducts() {
		List<SimpleProduct> simpleProductList = simpleProductFilter(list);
		return simpleProductList;
	}

	/**
	 * SimpleProduct去重
	 */
	private List<SimpleProduct> simpleProductFilter(List<NearBranch> list) {
		List<SimpleProduct> simpleProductList = new ArrayList<SimpleProduct>();
		HashMap<String, SimpleProduct> map = new HashMap<String, SimpleProduct>();
		// Gathering depends on this parser's own list being non-empty, not on the argument. With
		// no branches, including a null list, the result is an empty list.
		if (getSize() != 0) {
			for (int i = 0; i < list.size(); i++) {
				NearBranch nearBranch = list.get(i);
				if (nearBranch.getList() != null) {
					simpleProductList.addAll(nearBranch.getList());
				}
			}
		}
		StringBuffer sb = new StringBuffer();
		// Keeps the first product seen for each pid and rebuilds the list in first-seen order:
		// pids A, B, A give the key string "A,B," and the list [A, B].
		for (SimpleProduct simpleProduct : simpleProductList) {
			if (map.get(simpleProduct.getPid()) == null) {
				map.put(simpleProduct.getPid(), simpleProduct);
				sb.append(simpleProduct.getPid() + ",");
			}
		}
		simpleProductList.clear();
		if (sb.length() > 0) {
			String[] strs = sb.toString().split(",");
			for (int i = 0; i < strs.length; i++) {
				simpleProductList.add(map.get(strs[i]));
			}
		}
		return simpleProductList;
	}

	/**
	 * 如果有相同id的NearBranch，把simpleProduct加入到同一个NearBranch中
	 */
	private void nearBranchFilter(NearBranch nb) {
		if (nb != null && nb.getList() != null) {
			for (NearBranch nx : list) {
				if (nx.getId().equals(nb.getId()) && nx.getList() != null) {
					nx.getList().addAll(nb.getList());
				}
			}
		}
	}

	@Override
	public List<SimpleProduct> getList() {
		return getSimpleProducts();
	}

}
