/*
 * Serializable summary of one route: its brief text and formatted distance.
 */
package www.manzuo.com.route;

import java.io.Serializable;

public class RouteSelectItem implements Serializable
{
	private static final long serialVersionUID = 1;
	
	String	routeBrief = "";
	String  routeDistanceString = "";	
}
