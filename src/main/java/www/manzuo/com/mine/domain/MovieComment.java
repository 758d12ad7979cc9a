/*
 * Holds one comment's author name, which can only be set, and its text, read and written through
 * getCotent and setCotent on the content field.
 */
package www.manzuo.com.mine.domain;

import java.io.Serializable;

/**
 * A user comment on a movie.
 */
public class MovieComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";

	public void setName(String name) {
		this.name = name;
	}

	private String content = "";

	public String getCotent() {
		return content;
	}

	public void setCotent(String content) {
		this.content = content;
	}
}
