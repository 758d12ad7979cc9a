/*
 * Holds one sort menu row's label, whether it is shown, an int type and its position. All start at
 * zero values or empty text, so a fresh row is hidden at position 0.
 */
package www.manzuo.com.mine.domain;

/**
 * One row of the sort menu.
 */
public class SortInfo {

	private String info = "";
	private boolean show = false;
	private int type = 0;
	private int position = 0;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
