package www.manzuo.com.mine.domain;

import java.util.List;

/**
 * A deal category with its sub-categories; the strings stay null until the parser sets them.
 */
public class Categorie {

	private String id; // 分类 ID
	private String number; // 团购数量
	private String name;
	private String code;
	private List<SubCategore> subCategores; // 二级分类
	private boolean checked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<SubCategore> getSubCategores() {
		return subCategores;
	}

	public void setSubCategores(List<SubCategore> subCategores) {
		this.subCategores = subCategores;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean hasSub() {
		return subCategores != null && subCategores.size() > 0;
	}

	/**
	 * A sub-category; type is the parent's id.
	 */
	public static class SubCategore {
		public String id;
		public String name;
		public String number;
		public String code;
		public String type;
		public boolean isChecked;
	}
}
