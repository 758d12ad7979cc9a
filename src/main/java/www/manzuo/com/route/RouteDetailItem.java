/*
 * Serializable display row for the route detail list: an icon type plus text.
 */
package www.manzuo.com.route;

import java.io.Serializable;

public class RouteDetailItem implements Serializable
{
	private static final long serialVersionUID = 1;
	
	int itemType = 0;
	String itemText = "";	
}
