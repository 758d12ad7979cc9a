/*
 * Groups one movie's id, name, grade and duration with a list of its show entries. Grade has a
 * setter but no getter. Entries are appended in call order by addSchedule, which creates the list
 * on first use.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One movie's show dates at a cinema; the list is null until the first addSchedule.
 */
public class MovieSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mid = "";
	private String name = "";
	private String grade = "";
	private String duration = "";
	private List<MovieScheduleInfo> schedules = null;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Returns the live list or null; callers must test for null before iterating.
	 */
	public List<MovieScheduleInfo> getSchedules() {
		return schedules;
	}

	public void addSchedule(MovieScheduleInfo movieScheduleInfo) {
		if (schedules == null) {
			schedules = new ArrayList<MovieScheduleInfo>();
		}
		schedules.add(movieScheduleInfo);
	}
}
