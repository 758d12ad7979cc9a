/*
 * Groups MovieShowTime entries under one date string. The list starts null and addShowTime creates
 * it on first use, so getShowTimeList returns null for a date with no show times added.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieScheduleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String date = ""; // 日期

	private List<MovieShowTime> showTimeList = null; // 一个日期下的影院时刻表

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<MovieShowTime> getShowTimeList() {
		return showTimeList;
	}

	public void setShowTimeList(List<MovieShowTime> showTimeList) {
		this.showTimeList = showTimeList;
	}

	public void addShowTime(MovieShowTime movieShowTime) {
		if (showTimeList == null) {
			showTimeList = new ArrayList<MovieShowTime>();
		}
		showTimeList.add(movieShowTime);
	}

	
	
}
