/*
 * Extends MovieInfo with a grade, a description and comments appended one at a time in call order.
 */
package www.manzuo.com.mine.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A movie's detail page; comments is null until the first addComment.
 */
public class MovieDesc extends MovieInfo {

	private static final long serialVersionUID = 1L;

	private String grade = "";
	private String desc = "";
	private List<MovieComment> comments = null;

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Returns the live list, not a copy, so callers see later additions and must test for null
	 * first.
	 */
	public List<MovieComment> getComments() {
		return comments;
	}

	public void addComment(MovieComment movieComment) {
		if (comments == null) {
			comments = new ArrayList<MovieComment>();
		}
		comments.add(movieComment);
	}
}
