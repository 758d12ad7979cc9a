/*
 * Pairs a cinema id with its MovieSchedule entries. The list starts null and can only be replaced
 * whole through setSchedules, since there is no add method, so getSchedules can return null.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;
import java.util.List;

public class CinemaSchedule implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String cid="";	//影院Id
	private List<MovieSchedule> movieScheduleList = null; //	时刻表
	
	public String getCid() {
		return cid;
	}
	
	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public List<MovieSchedule> getSchedules() {
		return movieScheduleList;
	}
	
	public void setSchedules(List<MovieSchedule> movieScheduleList) {
		this.movieScheduleList = movieScheduleList;
	}
}
