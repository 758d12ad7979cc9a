/*
 * Base for located models, holding one geo string that starts null.
 */
package www.manzuo.com.mine.domain;

public class LocationModel implements java.io.Serializable {

	protected String geo;

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}
}
