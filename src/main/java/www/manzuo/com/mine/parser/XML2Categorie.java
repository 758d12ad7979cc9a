/*
 * SAX handler that builds a two-level category tree: each category1 element becomes a Categorie
 * holding its own list of category2 SubCategore entries, and getCategorieName searches that tree
 * by id. startElement opens the node and sets isSubCategore, which routes id, number, name and
 * code text in endElement to the sub node or the main node. A category2 joins its parent's list
 * when it closes and takes the parent's id as its type; a category1 joins categories when it
 * closes. categories is created in startDocument or given through setCategories, so
 * getCategorieName needs one of these first.
 */
package www.manzuo.com.mine.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import www.manzuo.com.mine.domain.Categorie;

public class XML2Categorie extends XML2Obj<Categorie> {

	private boolean hasSubCategore; // 是否是多级分类
	private boolean isSubCategore;
	private Categorie.SubCategore sub;
	private List<Categorie.SubCategore> subCategores;// 二级分类列表
	private Categorie.SubCategore subCategore;// 二级临时节点，因为是二级分类，所以其type为当前的一级节点的Id
	private Categorie categorie;// 主分类节点
	public List<Categorie> categories; // 主分类列表

	private StringBuffer buffer = null;
	public String result = "";// 返回结果码
	public String resultContent = "";// 返回结果码描叙

	public XML2Categorie() {
	}

	public List<Categorie> getCategories() {
		return categories;
	}

	public void setCategories(List<Categorie> categories) {
		this.categories = categories;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		buffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("result")) {
			result = buffer.toString().trim();
		} else if (localName.equals("id")) {
			if (isSubCategore)
				subCategore.id = buffer.toString().trim();
			else
				categorie.setId(buffer.toString().trim());
		} else if (localName.equals("number")) {
			if (isSubCategore)
				subCategore.number = buffer.toString().trim();
			else
				categorie.setNumber(buffer.toString().trim());
		} else if (localName.equals("name")) {
			if (isSubCategore)
				subCategore.name = buffer.toString().trim();
			else
				categorie.setName(buffer.toString().trim());
		} else if (localName.equals("code")) {
			if (isSubCategore)
				subCategore.code = buffer.toString().trim();
			else
				categorie.setCode(buffer.toString().trim());
		} else if (localName.equals("category1")) {
			// A category1 without children still gets the empty list created when it started.
			categorie.setSubCategores(subCategores);
			categories.add(categorie);
		} else if (localName.equals("category2")) {
			subCategores.add(subCategore);
			// type copies the parent's current id, so the parent's id element must precede its
			// category2 children or type misses it.
			subCategore.type = categorie.getId();
		}
		buffer.setLength(0);
	}

	public void startDocument() throws SAXException {
		buffer = new StringBuffer();
		categories = new ArrayList<Categorie>();
		sub = new Categorie.SubCategore();
	}

	public void endDocument() throws SAXException {
		if (buffer != null) {
			buffer.setLength(0);
			buffer = null;
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		buffer.setLength(0);
		if (localName.equals("category2")) {
			isSubCategore = true;
			hasSubCategore = true;
			subCategore = new Categorie.SubCategore();
		} else if (localName.equals("category1")) {
			isSubCategore = false;
			categorie = new Categorie();
			subCategores = new ArrayList<Categorie.SubCategore>();
		}
	}

	public String getCategorieName(int id) {
		// Lookup is by string: 0 becomes "all", 12 becomes "12".
		String str_id = String.valueOf(id);
		// 0 表示全部分类
		if (id == 0) {
			str_id = "all";
		}

		// Main and sub ids are compared in document order and the first match wins, a main id
		// before its own children.
		for (Categorie mCategorie : categories) {
			if (mCategorie.getId().equals(str_id)) {
				return mCategorie.getName();
			} else if (mCategorie.hasSub()) {
				for (Categorie.SubCategore mSubCategore : mCategorie.getSubCategores()) {
					if (mSubCategore.id.equals(str_id)) {
						return mSubCategore.name;
					}
				}
			}
		}
		// Empty string, not null, when nothing matches.
		return "";
	}

	@Override
	public List<Categorie> getList() {
		return getCategories();
	}
}
