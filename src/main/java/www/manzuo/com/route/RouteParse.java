/*
 * Turns a map-library Route into display text: a one-line brief, a distance summary and an ordered
 * list of RouteDetailItem rows. Mode 0 is handled as a bus route and any other mode as driving,
 * and that choice selects both the brief and the format strings. All text comes from the supplied
 * Context's string resources through String.format. Distances are summed over steps; a total above
 * 1000 is shown through the km format divided by 1000, and anything else through the m format.
 */
package www.manzuo.com.route;

import android.content.Context;
import android.util.Log;

import com.amap.mapapi.route.BusSegment;
import com.amap.mapapi.route.DriveWalkSegment;
import com.amap.mapapi.route.Route;
import com.amap.mapapi.route.Segment;

import java.util.List;

import www.manzuo.com.R;

public class RouteParse 
{
	private Route routeInfo = null;
	private Context context = null;
	/**
	 * 0 means bus; every other value takes the driving branch in the methods below.
	 */
	private int mode = 0;
	
	public RouteParse(Route _routeInfo, int _mode, Context _context)
	{
		routeInfo = _routeInfo;
		context = _context;
		mode = _mode;
	}
	
	public String getRouteBrief()
	{	
		return ( mode == 0 ) ? getBusRouteBrief() : getDrivingRouteBrief();					
	}
	
    private String getBusRouteBrief()
    {
		 String briefText = "";
	     String firstBus = "";
	     String lastBus = "";
    	 for(int i=0;i<routeInfo.getStepCount();i++)
         {
         	Segment step = routeInfo.getStep(i);
         	if(step != null && step instanceof BusSegment)
         	{
         		if ( firstBus.length() == 0 )
         			firstBus = ((BusSegment)step).getLineName() ;
         		lastBus = ((BusSegment)step).getLineName() ;
         	}
         }

         if ( firstBus.length() > 0)
         {
             	if ( firstBus.equals(lastBus) )
                	briefText = firstBus;
             	else
             		briefText = String.format(context.getString(R.string.route_brief_format), firstBus, lastBus);
         }
         	
         return briefText;
    }
    
    private String getDrivingRouteBrief()
    {    	
    	 return context.getString(R.string.route_brief_driving);
    }
    
    /**
     * Bus mode puts the bus and walking totals into one pattern; other modes show only the driving
     * total.
     */
    public String getRouteDistanceString()
    {
    	String firstLine;
        if ( mode == 0 ) 
        {
        	String busDistance = getBusDistance();
        	String walkDistance = getWalkDistance();
        	firstLine = String.format(context.getString(R.string.route_distance_bus_mode_format), busDistance, walkDistance);
        }
        else
	    {            
	        String strDriving = getDrivingDistance();            			    					    	
	        firstLine = String.format(context.getString(R.string.route_distance_driving_mode_format), strDriving);
	    }

        return firstLine;
    }
    
    /**
     * Sums BusSegment lengths starting at index 1, so step 0 is never counted.
     */
    public String getBusDistance()
    {
    	int busDistance = 0;
		for(int i=1;i<routeInfo.getStepCount();i++)
        {
        	Segment step = routeInfo.getStep(i);
        	if ( step != null && step instanceof BusSegment )
        	{
        		busDistance += step.getLength();
        	}
        }
		
		// Strictly above 1000 switches to the km format with a float quotient: 2500 gives 2.5,
		// while exactly 1000 stays in the m format as 1000.
		if ( busDistance > 1000 )
    	{
    		float fBusDistance = (float)busDistance;
    		fBusDistance = fBusDistance / 1000;
    		return  String.format(context.getString(R.string.distance_km_mode_format), fBusDistance);
    	}
    	else
    		return  String.format(context.getString(R.string.distance_m_mode_format), busDistance);
    }
    
    /**
     * Counts every non-null step that is not a BusSegment, also from index 1, so walking covers
     * every step that is not a bus ride.
     */
    public String getWalkDistance()
    {
    	int walkDistance = 0;
		for(int i=1;i<routeInfo.getStepCount();i++)
        {
        	Segment step = routeInfo.getStep(i);
        	if ( step != null && !(step instanceof BusSegment) )
        	{
        		walkDistance += step.getLength();
        	}
        }
		
		if ( walkDistance > 1000 )
    	{
    		float fWalkDistance = (float)walkDistance;
    		fWalkDistance = fWalkDistance / 1000;
    		return  String.format(context.getString(R.string.distance_km_mode_format), fWalkDistance);
    	}
    	else
    		return  String.format(context.getString(R.string.distance_m_mode_format), walkDistance);
    }

    /**
     * Sums every step from index 1 regardless of type, with the same 1000 threshold as the other
     * totals.
     */
    public String getDrivingDistance()
    {
    	int drivingDistance = 0;
		for(int i=1;i<routeInfo.getStepCount();i++)
        {
        	Segment step = routeInfo.getStep(i);
        	drivingDistance += step.getLength();
        }
		
		if ( drivingDistance > 1000 )
    	{
    		float fDrivingDistance = (float)drivingDistance;
    		fDrivingDistance = fDrivingDistance / 1000;
    		return  String.format(context.getString(R.string.distance_km_mode_format), fDrivingDistance);
    	}
    	else
    		return  String.format(context.getString(R.string.distance_m_mode_format), drivingDistance);
    }

	
	/**
	 * Appends to the given list without clearing it. It adds a start row (type 0), then rows for
	 * the steps strictly between the first and last, then an end row (type 3). With three steps
	 * only step 1 adds rows. With two or fewer steps only the start and end rows are added.
	 */
	public void parseRouteDetail(List<RouteDetailItem> routeDetailList, String strStartName, String strEndName)
	{
		//start
        RouteDetailItem startItem = new RouteDetailItem();
        startItem.itemType = 0;
        startItem.itemText = String.format(context.getString(R.string.route_start_format), strStartName );	        
        routeDetailList.add(startItem);
        
        for(int i=1;i<routeInfo.getStepCount()-1;i++)
        {
        	Segment step = routeInfo.getStep(i);
        	Log.d("segment class type", step.getClass().toString() );
        	Log.d("segment discription", routeInfo.getStepedDescription(i));
        	// The first matching check picks the row kind. A bus step yields two rows and a
        	// DriveWalkSegment yields one driving row. Any other step falls back to its text
        	// description.
        	if(step != null && step instanceof BusSegment)
        	{
        		parseBusSegment(routeDetailList, (BusSegment)step);
        	}
        	else if ( step != null && step instanceof DriveWalkSegment )
        	{
        		parseDrivingSegment(routeDetailList, (DriveWalkSegment)step);
        	}
        	else
        	{
        		parseWalkSegment(routeDetailList, routeInfo.getStepedDescription(i));
        	}
        }
        
        //end
        RouteDetailItem endItem = new RouteDetailItem();
        endItem.itemType = 3;
        // The end text depends on the mode even though the row type is always 3.
        if ( mode == 0 )
        	endItem.itemText = String.format(context.getString(R.string.route_end_bus_format), strEndName );
        else
        	endItem.itemText = String.format(context.getString(R.string.route_end_driving_format), strEndName );
        routeDetailList.add(endItem);
	}

	/**
	 * The boarding row (type 1) carries the boarding station, line name, the first and last
	 * station names and the stop count. The alighting row (type 2) carries the station to get off
	 * at.
	 */
	private void parseBusSegment(List<RouteDetailItem> routeDetailList, BusSegment busSegment)
	{
		RouteDetailItem upItem = new RouteDetailItem();
		upItem.itemType = 1;
		upItem.itemText = String.format(context.getString(R.string.route_item_bus_up_format), busSegment.getOnStationName(), busSegment.getLineName(), 
				busSegment.getFirstStationName(), busSegment.getLastStationName(), busSegment.getStopNumber() );
			
		routeDetailList.add(upItem);
			        		
		RouteDetailItem downItem = new RouteDetailItem();
		downItem.itemType = 2;
		downItem.itemText = String.format(context.getString(R.string.route_item_bus_down_format), busSegment.getOffStationName());
		routeDetailList.add(downItem);
	}
	
	private void parseWalkSegment(List<RouteDetailItem> routeDetailList, String walkDescription)
	{
		RouteDetailItem downItem = new RouteDetailItem();
		downItem.itemType = 2;
		// Only the first line of the description is kept: "A", a newline, then "B" yields just
		// "A".
		String[] segments = walkDescription.split("\n");
		if ( segments != null )
		{
			downItem.itemText = segments[0];
			routeDetailList.add(downItem);
		}
		
	}
	
	private void parseDrivingSegment(List<RouteDetailItem> routeDetailList, DriveWalkSegment drivingSegment)
	{
		RouteDetailItem downItem = new RouteDetailItem();
		downItem.itemType = 4;
		String distanceString;
		// Same threshold as the totals: a length of 1500 shows as 1.5 in the km format, and 900
		// shows as 900 in the m format.
		if ( drivingSegment.getLength() > 1000 )
    	{
    		float fDistance = (float)drivingSegment.getLength();
    		fDistance = fDistance / 1000;
    		distanceString =  String.format(context.getString(R.string.distance_km_mode_format), fDistance);
    	}
    	else
    		distanceString =  String.format(context.getString(R.string.distance_m_mode_format), drivingSegment.getLength());
		
		// The row text joins the step's action description, road name and that distance string
		// through route_item_driving_format.
		downItem.itemText = String.format(context.getString(R.string.route_item_driving_format), drivingSegment.getActionDescription(), drivingSegment.getRoadName(), distanceString);
		routeDetailList.add(downItem);
	}
}
