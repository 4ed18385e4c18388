package com.fenrovia.location;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

/**
 * Package private class that contains the step detection algorithm
 */
final class StepCounter {
	/**
	 * Location tracker that owns this step counter
	 */
	private LocationTracker owner;
	
	StepCounter(LocationTracker host) {
		owner = host;
	}
	
	/**
	 * Hysteresis threshold of the filtered signal to qualify for a step
	 */
	private float threshold = 10F;
	
	/**
	 * Scale factor of the step length model
	 */
	private float stepFactor = 1.72F;
	
	/**
	 * The tolerance of the angle between heading and way to consider the user walking along the way
	 */
	private float ctrange = 2F; //degrees
	
	private double[] coefficient =
	{0.003,0.278,0.556,0.828,1.083,1.308,1.492,1.621,1.682,1.664,1.560,1.371,1.102,0.770,0.394,0.001,
		-0.382,-0.728,-1.018,-1.236,-1.378,-1.445,-1.445,-1.392,-1.300,-1.183,-1.053,-0.918,-0.780,-0.638,-0.489,-0.326
	};
	
    private int index = 0;
    private double iir = 0;
    private float isteps = 0;
    private boolean triggered = false;
    private final int winsize = 32;
    private double[] win = new double[winsize];
    private boolean odd = true;
    
    private double LSfactor = 24.5575;
    private double LSoffset = -0.265487;
    private double LSbias = -5.84071;
    
    private double buffer = 0;
    private float stepFreq = 0;
    private float stepLength = 0;
	private float pdr2 = 0;
	
	private int lastStep = 0;
	private long lastStepNanos = System.nanoTime();
	private long stepNanos;
	
	private float dist = 0;
	
	/**
	 * Azimuth of the way the user is snapped to
	 */
	float wayAngle = 0;
	
	private float ctrigger = 2F;
	private final float PDRthresh = 7; //max distance to a way in meters
	
	boolean towardsWall;
	boolean wallSnapped;
	boolean wallAvail;
	
    List<WknnLocator> nearestWay = null;
    
	private float pdr = 0;
	
	/**
	 * Time of the latest detected step
	 */
	long lastUpdate = System.currentTimeMillis();
	
	private float sensitivity = 10F;
	private float stepFactorScale = 1.72F;
	
	// accumulated accelerometer readings and their count
	float accx;
	float accy;
	float accz;
	
	int stepCount = 0;
    
    /**
     * Start the step detector
     */
    final void start(int t) {
		//run step counter
    	timer.active = true;
    	// Clearing first keeps only one tick message queued.
    	timer.removeMessages(0);
    	timer.sendMessageDelayed(timer.obtainMessage(0), 100);
	}
    
    /**
     * Stop the step detector
     */
    final void stop() {
		timer.active = false;
	}

    /**
     * Timer tick implementation to act as steady sampling rate (50Hz) for step detection
     */
    final void tick() {
    	if (!timer.active) return;
		
    	// The displayed position eases toward the target each tick with weight mu. Example: mu 0.9
    	// closes 10% of the gap per tick.
    	owner.positionEstimator.prevLat = owner.smoothingFactor * owner.positionEstimator.prevLat + (1 - owner.smoothingFactor) * owner.positionEstimator.lat;
		owner.positionEstimator.prevLon = owner.smoothingFactor * owner.positionEstimator.prevLon + (1 - owner.smoothingFactor) * owner.positionEstimator.lon;
		
		if( owner.changeListener != null) {
			owner.changeListener.OnLocationChange();
		}
		
		long delay;
		
		timer.ticks++;
		
		double accMag;
		// With no accelerometer samples since the last tick, the previous magnitude is reused so
		// the filter keeps its 20 ms cadence.
		if (stepCount == 0) { //no new accelerometer samples
			accMag = timer.accMag;
		} else {
			double acc;
    		// Magnitude of the mean of the accumulated samples.
    		acc = Math.pow(accx/stepCount,2) + Math.pow(accy/stepCount,2) + Math.pow(accz/stepCount,2);
    		acc = Math.pow(acc,0.5); //get magnitude
    		
    		accx = 0; accy = 0; accz = 0;
    		stepCount = 0; //reset counter
    		
    		accMag = acc; timer.accMag = accMag; //save the valid value
		}
		
		while (true) {
			if (owner.indoorMap != null && owner.indoorMap.isLoaded()) {
				final double acc = accMag - 9.8; //remove gravity
				
				//FIR filter over the last 32 samples
				if (index == winsize) {index = 0;} //circular buffer

				win[index] = acc;
				int idx = index;
				iir = 0; //signal magnitude for this window position
				// Convolution walks backwards from the newest sample, so coefficient[0] weights
				// the newest value.
				for (int i = 0; i < winsize; i++) {
					iir += coefficient[i] * win[idx];
	        		idx--;
	        		if (idx == -1) {
	        			idx = winsize-1;
	        		}
				}
				index++; //now the next position
	        
				//step detection using peak preservation by means of hysteresis
				boolean step = false;
				
				// Hysteresis: a rise above +threshold, then a fall below -threshold, each add half
				// a step. One full step needs both.
				if (odd) {
					if (iir > threshold) { //if it is larger than threshold
						odd = false; step = true;
					}
				} else if (iir < -threshold) { //if it is smaller than threshold
					odd = true; step = true;
				}
				
				if (step) { //found a peak
					isteps += 0.5;
					
					// Only whole steps update the model. The frequency comes from the time since
					// the previous whole step. Example: 0.5 s gives 2 Hz and a length of
					// 1.72*(24.5575*2 - 0.265487) - 5.84071 = 78.2, divided by 100 before
					// advancing.
					if (isteps != 0 && (int)isteps != lastStep) {
						stepNanos = System.nanoTime();
						stepFreq = (float) (1E09 / (float) (stepNanos - lastStepNanos));
						stepLength = (float) (stepFactor * (LSfactor * stepFreq + LSoffset) + LSbias + 0.0);
						dist += stepLength; //distance up till now
						lastStep = (int)isteps;
						lastStepNanos = stepNanos; //reset recorded system time
						triggered = true; //triggers step count
						lastUpdate = System.currentTimeMillis();
						pdr = stepLength / 100F * stepFreq;
					}
				}
				
				List<WknnLocator> nearest = null;
				nearestWay = null;
				// Only ways closer than PDRthresh (7) can win. The sentinel 1E06 just starts the
				// minimum search.
				double best = 1E06;
				towardsWall = false;
				wallSnapped = false;
				wallAvail = false;

				if(owner.indoorMap != null) {
					Iterator iterator = owner.indoorMap.wayList.iterator();
					while (iterator.hasNext()) {
						List<WknnLocator> path = (List<WknnLocator>) iterator.next();
						double x1 = path.get(0).originX;
						double y1 = path.get(0).originY;
						double x2 = path.get(path.size()-1).originX;
						double y2 = path.get(path.size()-1).originY;
						
						double m1; //way
						double m2; //normal to the way
						// A vertical way keeps MAX_VALUE as its slope. A horizontal way gives its
						// normal that sentinel instead.
						if (x1 == x2) {
							m1 = Double.MAX_VALUE;
							m2 = 0.0;
						} else if ((m1 = (y2 - y1) / (x2 - x1)) == 0.0) {
							m2 = Double.MAX_VALUE;
						} else {
							m2 = -1.0 / m1;
						}
						
						double xp = Double.MAX_VALUE;
						double yp = Double.MAX_VALUE;
						
						boolean proceed = false;
						if (m1 != Double.MAX_VALUE && m1 != 0.0) { //normal case with defined slope
							double c1 = y1 - m1 * x1;
							double c2 = owner.positionEstimator.prevLat - m2 * owner.positionEstimator.prevLon;
							double c3 = y1 - m2 * x1;
							double c4 = y2 - m2 * x2;
							double f1 = m2 * owner.positionEstimator.prevLon + c3;
							double f2 = m2 * owner.positionEstimator.prevLon + c4;
							// position lies between the normals through both ends
							if ((owner.positionEstimator.prevLat - f1) * (owner.positionEstimator.prevLat - f2) <= 0.0) {
								// Intersection of the way line with the normal through the
								// position.
								xp = (c2 - c1) / (m1 - m2);
								yp = (m1 * c2 - m2 * c1) / (m1 - m2);
								proceed = true;
							}
						}
						else if(m1 == 0.0) {
							if ((owner.positionEstimator.prevLon - x1) * (owner.positionEstimator.prevLon - x2) <= 0.0) {
								xp = owner.positionEstimator.prevLon;
								yp = y1;
								proceed = true;
							}
						}
						else if(m1 == Double.MAX_VALUE && (owner.positionEstimator.prevLat - y1) * (owner.positionEstimator.prevLat - y2) <= 0.0) {
							xp = x1;
							yp = owner.positionEstimator.prevLat;
							proceed = true;
						}
						
						if(proceed) {
							wallAvail = true;
							double dp = LocationTracker.haversineDistance(owner.positionEstimator.prevLon, owner.positionEstimator.prevLat, xp, yp) / owner.mapScale;
							if(dp <= PDRthresh && dp < best) {
								best = dp;
								nearest = path;
								nearestWay = path;
								wallSnapped = true;
							}
						}
					}
				
					if(wallSnapped) {
						double x1 = nearest.get(0).originX;
						double y1 = nearest.get(0).originY;
						double x2 = nearest.get(nearest.size()-1).originX;
						double y2 = nearest.get(nearest.size()-1).originY;
						
						double m3 = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
						// step length projected on the way
						pdr2 = (float) (stepLength * Math.cos((90F - owner.positionEstimator.sensorA) / 180F * Math.PI) * ((x1 - x2) / m3) + stepLength * Math.sin((90F - owner.positionEstimator.sensorA) / 180F * Math.PI) * ((y1 - y2) / m3));
						wayAngle = (float) LocationTracker.bearing(x1, y1, x2, y2);
						
						owner.positionEstimator.sensorB = wayAngle;
						// |sin(diff)| < sin(2 degrees) holds for headings within 2 degrees of the
						// way in either direction.
						if(Math.abs(Math.sin((owner.positionEstimator.sensorA - wayAngle) * Math.PI / 180.0)) < Math.sin(ctrange * Math.PI / 180.0)) {
							towardsWall = true;
						}
					}
				}
				
				if (triggered) {
					triggered = false;
					if (isteps != 0) {
						owner.onStep();
						// Position advances only while moving, with sensors ready and the source
						// not flagged; otherwise it is held.
						if (owner.moving && owner.sensorsReady && !owner.sampleGrouper.active) {
							if (towardsWall) {
								owner.positionEstimator.stepEast((float) (-pdr2 / 100.0));
							} else {
								owner.positionEstimator.stepNorth((float) (stepLength / 100.0));
							}
						} else {
							owner.positionEstimator.boost();
						}
					}
				}
			}
			
			// Time until the scheduled tick at startTime + ticks*20 ms. Example: ticks 10 are due
			// 200 ms after start.
			delay = timer.ticks * 20000000L + timer.startTime - System.nanoTime();
			
			// A tick due within 3 ms runs now. A lag over 1 s restarts the schedule instead of
			// bursting through missed ticks.
			if (delay > 3000000) { //next tick is more than 3ms away
				break;
			} else if (delay < -1000000000) { //more than 1s behind
				timer.startTime = System.nanoTime();
				timer.ticks = 0;
				break;
			}
			
			timer.ticks++; //do another loop immediately
		}
		
		timer.removeMessages(0);
		// Wake 5 ms early. A negative delay is sent at once by Handler.
		timer.sendMessageDelayed(timer.obtainMessage(0), delay / 1000000 - 5);
	}

	/*
	 * Check if step detector is running or not
	 */
	final boolean isRunning() {
		return timer.active;
	}
    
    /**
     * A clock implementation for the step detector window control
     */
    private TickHandler timer = new TickHandler(this);
	
    /**
    * Timer implementation for fixed time steps control ticks are performed every 20ms, but if
    * timer can't keep up with that rate, then a swift correction on the delay to synchronize
    * with current system time will be conducted
    */
    static final class TickHandler extends Handler {
    	boolean active = true;
    	
    	private int delay = 100;
    	
    	/**
    	 * ticks is used to keep track of how many ticks the timer is operating
    	 * combined with startTime it will determine the required sleep period.
    	 */
    	long ticks = 0;
    	long startTime = System.nanoTime();
    	
    	double accMag = 0;
    	
    	private WeakReference<StepCounter> owner;
    	
    	TickHandler(StepCounter host) {
    		owner = new WeakReference<StepCounter>(host);
		}

    	@Override
    	public final void handleMessage(Message msg) {
    		if (owner.get() == null) {
    			this.removeMessages(0);
    			this.sendMessageDelayed(this.obtainMessage(0), 10);
    		}
    		
    		if (owner.get() != null) owner.get().tick();
    	}
    }
}
