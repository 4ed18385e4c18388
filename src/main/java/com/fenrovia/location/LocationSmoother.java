package com.fenrovia.location;

import com.fenrovia.map.core.util.MercatorProjection;

import java.util.Comparator;

/**
 * Package private class that keeps an exponentially smoothed signal for a location fix
 */
final class LocationSmoother {
	/**
	 * A bean that stores information about a location fix
	 */
	FixRecord record;
	
    /**
     * Time stamp of the latest reading
     */
    private long timestamp;
    
    /**
     * Latest reading
     */
    private double raw = 0.0;
    
    /**
     * Smoothed signal
     */
    private double smoothed = 0.0;
    
    /**
     * Alpha parameter used for exponential smoothing
     */
    private static double alpha = 0.68;
    
    private double pixelX;
    private double pixelY;
    
    /**
     * Constructor which creates new LocationSmoother instance for the given fix
     * @param fix The location fix associated with this LocationSmoother
     */
    LocationSmoother(FixRecord fix) {
    	this.record = fix;
    	
    	//set pixel X, Y can be computed only once
    	this.pixelX = MercatorProjection.longitudeToPixelX(this.record.longitude, (byte) 22);
    	this.pixelY = MercatorProjection.latitudeToPixelY(this.record.latitude, (byte) 22);
    }
    
    /**
     * Returns the smoothed signal
     */
    final double getSmoothed() {
    	return smoothed;
    }
    
    /**
     * Invalidate the latest raw data due to timer expired
     */
    final void resetRaw() {
    	// After this, every smooth() call scales the signal by 0.68, so a stale fix decays toward
    	// 0.
    	raw = 0;
    }
    
    /**
     * Exponential smoothing step
     */
    final void smooth() {
    	// A smoothed value of exactly 0 counts as uninitialised, so the first reading seeds the
    	// signal instead of being pulled toward 0.
    	if (smoothed == 0) { //smoothed signal haven't been initialized
    		smoothed = raw;
    	}
    	
    	// Each step keeps 68% of the old value. Example: smoothed 10, raw 20 gives 0.68*10 +
    	// 0.32*20 = 13.2.
    	smoothed = alpha * smoothed + (1 - alpha) * raw;
    }
    
    /**
     * Stores a new reading and its time stamp
     */
    final void update(double reading) {
    	raw = reading;
    	timestamp = System.currentTimeMillis();
    }
    
    /**
     * Get timestamp for the signal
     */
    final long getTimestamp() {
    	return timestamp;
    }
    
    /**
     * Orders smoothers by the BLE id of their fix, then by its name
     */
    static final class FixComparator implements Comparator {
		@Override
		public final int compare(Object a, Object b) {
			LocationSmoother lhs = (LocationSmoother) a;
			LocationSmoother rhs = (LocationSmoother) b;
			
			if(lhs.record.bleId > rhs.record.bleId) return 1;
			else if (lhs.record.bleId < rhs.record.bleId) return -1;
			else {
				// same BLE id, use the name to get a determinate order
				if (lhs.record.bleName == null) return rhs.record.bleName == null ? 0 : 1;
				if (rhs.record.bleName == null) return -1;
				return lhs.record.bleName.compareTo(rhs.record.bleName);
			}
		}
	}
}
