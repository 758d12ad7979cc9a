package www.manzuo.com.mine.location;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.mapapi.location.LocationManagerProxy;

/**
 * Forwards location callbacks to one replaceable listener, so callers can swap or drop their
 * listener while this proxy stays the object registered with the location manager.
 */
public class LocationListenerProxy implements LocationListener {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    private LocationListener mListener = null;
    private final LocationManagerProxy mLocationManager;

    public LocationListenerProxy(LocationManagerProxy pLocationManager) {
        mLocationManager = pLocationManager;
    }
    
    public boolean startListening(LocationListener pListener, long pUpdateTime, float pUpdateDistance) {
        boolean ret = false;
        // The listener is stored even when no provider qualifies, so a later registration of this
        // proxy would still forward to it.
        mListener = pListener;
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setSpeedRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        
        String best = mLocationManager.getBestProvider(criteria, true);
        
        // Updates are requested only for the gps, network or "lbs" provider; any other best
        // provider, including null, leaves nothing registered and returns false.
        if(LocationManager.GPS_PROVIDER.equals(best) ||
                LocationManager.NETWORK_PROVIDER.equals(best) ||
                "lbs".equals(best)) {
            ret = true;
            // Register the proxy itself so that stopListening() can remove it
            mLocationManager.requestLocationUpdates(best, pUpdateTime, pUpdateDistance, this);
        }
        
        return ret;
    }
    
    public void stopListening() {
        mListener = null;
        mLocationManager.removeUpdates(this);
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onLocationChanged(android.location.Location)
     */
    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (mListener != null) {
            mListener.onProviderDisabled(provider);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (mListener != null) {
            mListener.onProviderEnabled(provider);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (mListener != null) {
            mListener.onStatusChanged(provider, status, extras);
        }
    }

    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean needsToChange = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            needsToChange = true;
        }
        else if (location.getLatitude() == 0) {
            return false;
        }
        else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 150000 ms newer than the current one exceeds 120000 ms and wins
            // without checking accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current
            // location, use the
            // new location because the user has likely moved
            if (isSignificantlyNewer) {
                needsToChange = true;
            }
            // If the new location is more than two minutes older, it must be
            // worse
            else if (isSignificantlyOlder) {
                needsToChange = false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: 250 m against 30 m gives a delta of 220, which blocks the same-provider
                // rule below.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same
                // provider
                boolean isFromSameProvider =
                        isSameProvider(location.getProvider(),
                                currentBestLocation.getProvider());

                // Determine location quality using a combination of
                // timeliness and accuracy
                if (isMoreAccurate) {
                    needsToChange = true;
                }
                else if (isNewer && !isLessAccurate) {
                    needsToChange = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate
                        && isFromSameProvider) {
                    needsToChange = true;
                }
            }
        }
        return needsToChange;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
