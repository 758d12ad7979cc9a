package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * Show times of one kind (2D, 3D...) on one date.
 */
public class MovieShowTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type = ""; // 放映类型
	private String tlist = ""; // 时刻列表, 逗号分隔

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTlist() {
		return tlist;
	}

	public void setTlist(String tlist) {
		this.tlist = tlist;
	}
}
