package com.fenrovia.location;

final class HeadingTracker {
	LocationTracker engine;
	
	/**
	 * Offset added to the compass orientation
	 */
	double declination = 0.0;
	
	/**
	 * Reference heading for the gyroscope integration
	 */
	double heading = 0.0;
	
	/**
	 * Heading value presented to the locator
	 */
	double displayHeading;
	
	double threshold = 1e3;
	
	HeadingState state = new HeadingState();
	
	HeadingTracker(LocationTracker host) {
		engine = host;
	}
	
	final class HeadingState {
		/**
		 * Number of sensor samples since the last reset, -1 before the first one
		 */
		int sampleCount;
		private float[] accelVec;
		private float[] gyroVec;
		private float[] magVec;
		private float rotation;
		private double accMagnitude;
		
		/**
		 * Magnetometer magnitude of the latest sample
		 */
		double magMagnitude;
		
		/**
		 * Smoothed magnetometer magnitude
		 */
		private double magMagnitudeSmoothed;
		
		/**
		 * Angle between gravity and the magnetic field, in degrees
		 */
		private float crossTheta;
		float angle;
		float instMagMagnitude;
		private float[] accelUnitVec;
		private float[] magUnitVec;
		
		// Used for timing the gyroscope collection
		private long tSenseGyro;
		private long tNowGyro;
		
		private double delTTheta;
		private double gyroRate;
		private double thetaG;
		private double dThetaGPrev;
		
		/**
		 * Heading produced by gyroscope integration
		 */
		double headingG;
		private float headingGComp;
		private double dDThetaG;
		private double gyroTurnRate;
		
		/**
		 * Filtered gyroscope turn rate
		 */
		double steadyAverageGyro;
		private double windowSize;
		private double steadyDThetaG;
		
		/**
		 * Heading produced by blending the gyroscope with the compass
		 */
		double fusedHeading;
		private double instTurnRate;
		private double instTurnRateFilt;
		
		/**
		 * Current compass orientation in degrees
		 */
		float magHeadingCurrent;
		private float magHeadingLast;
		
		/**
		 * Compass orientation with declination, scaled to +-180
		 */
		double compassHeading;
		
		// Used for timing the magnetometer collection
		private long MtSen;
		private long MtNow;
		
		private double dMagT;
		
		// This is the measured turning rate using the magnetometer
		private double measTurnRate;
		double turnRateSmooth;
		private boolean idle;
		double measTurnRateDiff;
		private double diffThreshold;
		
		/**
		 * Set when the sensor signals are considered disturbed
		 */
		boolean disturbed;
		
		/**
		 * Inclination of the magnetic field in degrees, and its smoothed absolute value
		 */
		float inclination;
		float averageInclination;
		
		/**
		 * Time when heading was last locked
		 */
		long lockTime;
		private long disturbedTime;

		private HeadingTracker self;
		
		HeadingState() {
			self = HeadingTracker.this;
			// Starting at -1 means the first setSensors() makes it 0. fuseHeading() then seeds
			// from the compass, and integrateGyro() skips integration for that sample.
			sampleCount = -1;
			magMagnitudeSmoothed = 35.0;
			instMagMagnitude = 35.0F;
	        tSenseGyro = System.nanoTime();
	        tNowGyro = System.nanoTime();
	        dThetaGPrev = 0.0;
	        headingG = 0.0;
	        headingGComp = 90.0F;
	        dDThetaG = 0.0;
	        steadyDThetaG = 0.0;
	        fusedHeading = 0.0;
	        instTurnRate = 0.0;
	        instTurnRateFilt = 0.0;
	        magHeadingCurrent = 0.0F;
	        magHeadingLast = 0.0F;
            MtSen = System.nanoTime();
            MtNow = System.nanoTime();
            idle = false;
            diffThreshold = 200.0;
            disturbed = false;
            lockTime = System.currentTimeMillis();
            disturbedTime = System.currentTimeMillis();
		}
		
		final void setSensors(float[] accel, float[] mag, float[] gyro, float rotation) {
			accelVec = accel.clone();
			magVec = mag.clone();
			gyroVec = gyro.clone();
			this.rotation = rotation;
			sampleCount++;
			
			accMagnitude = Math.pow(accelVec[0], 2) + Math.pow(accelVec[1], 2) + Math.pow(accelVec[2], 2);
			accMagnitude = Math.sqrt(accMagnitude);

			// reversed unit vector of the accelerometer reading
			accelUnitVec = new float[3];
			// An all-zero accelerometer reading makes the magnitude 0, and these components become
			// NaN.
			accelUnitVec[0] = (float) -(accelVec[0] / accMagnitude);
			accelUnitVec[1] = (float) -(accelVec[1] / accMagnitude);
			accelUnitVec[2] = (float) -(accelVec[2] / accMagnitude);
			
			// Magnetometer unit vector
			magMagnitude = Math.pow(magVec[0],2) + Math.pow(magVec[1],2) + Math.pow(magVec[2],2);

			magMagnitude = Math.sqrt((float) magMagnitude);
			// Slow average with 10% weight, seeded at 35. Example: 35 and a reading of 45 give 36.
			magMagnitudeSmoothed = 0.9*magMagnitudeSmoothed + 0.1*magMagnitude;
			magUnitVec = new float[3];
			magUnitVec[0] = (float) (magVec[0] / magMagnitude);
			magUnitVec[1] = (float) (magVec[1] / magMagnitude);
			magUnitVec[2] = (float) (magVec[2] / magMagnitude);

			// angle between the two unit vectors
			crossTheta = (float) (Math.acos((accelUnitVec[0]*magUnitVec[0] + accelUnitVec[1]*magUnitVec[1] + accelUnitVec[2]*magUnitVec[2]))/ Math.PI) * 180; // 0-180

			magHeadingCurrent = (float) Math.toDegrees(this.rotation);
			// atan2(sin, cos) wraps the sum into -180..180. Example: 170 + 20 gives -170.
			compassHeading = Math.atan2(Math.sin((magHeadingCurrent + self.declination) * Math.PI / 180), Math.cos((magHeadingCurrent + self.declination) * Math.PI / 180)) / Math.PI * 180; // scale to +-180
			MtNow = System.nanoTime();
		}
		
		final void integrateGyro() {
			double horizontal = Math.sqrt(Math.pow(accelVec[0],2) + Math.pow(accelVec[1],2)) / accMagnitude;
			double vertical = Math.sqrt(1 - Math.pow(horizontal,2));
			
			// turn rate around the vertical axis
			gyroRate = gyroVec[1] * horizontal + gyroVec[2] * vertical;
			
			// Rates below 0.17 in magnitude count as zero, so sensor bias does not accumulate into
			// the heading.
			if(Math.abs(gyroRate) < 0.17) {
				//skip to filter out drifts
				thetaG = 0;
			} else {
				thetaG = gyroRate;
			}
			
			//the gyroscope integrates
			tNowGyro = System.nanoTime();

			// Nanoseconds to seconds.
			delTTheta = (tNowGyro - tSenseGyro) / 1E09;

			if (sampleCount > 0)
			{
				// Trapezoidal step: mean of this and the previous rate times dt, in degrees,
				// negated. Example: 0.2 and 0.4 over 0.02 s give 0.006 rad, about -0.34 degrees.
				dDThetaG = -Math.toDegrees((thetaG + dThetaGPrev) * delTTheta * 0.5);

				headingGComp = (float) (headingGComp + dDThetaG);
				headingG = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(headingGComp + self.heading)), Math.cos(Math.toRadians(headingGComp + self.heading))));
			}

			gyroTurnRate = dDThetaG / delTTheta;

			dThetaGPrev = thetaG;
			tSenseGyro = tNowGyro;
		}
		
		final void setHeading(double newHeading) {
			self.heading = newHeading;
			// Clearing the accumulated offset makes headingG equal newHeading, wrapped to +-180.
			headingGComp = 0.0F;
			headingG = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(newHeading)), Math.cos(Math.toRadians(newHeading))));
		}
		
		final void fuseHeading() {
			// start with the compass orientation
			if (sampleCount == 0) {
				// First sample only: the gyro heading starts from the compass plus declination.
				headingGComp = (float) (magHeadingCurrent + self.declination);
				steadyDThetaG = magHeadingCurrent;
				dDThetaG = 0.0;
			}

			// blend factor of the compass into the gyroscope heading
			windowSize = 0.02;

			// if the difference is more than half of the full range, then correct
			if (steadyDThetaG - magHeadingCurrent > 180) steadyDThetaG -= 360;
			else if (steadyDThetaG - magHeadingCurrent < -180) steadyDThetaG += 360;
			// Complementary filter: propagate by the gyro step, then pull 2% toward the compass on
			// each call.
			steadyDThetaG = (steadyDThetaG+dDThetaG)*(1-windowSize)+windowSize*magHeadingCurrent; // filtered gyro

			fusedHeading = Math.atan2(Math.sin((steadyDThetaG + self.declination) * Math.PI / 180), Math.cos((steadyDThetaG + self.declination) * Math.PI / 180)) / Math.PI * 180; // scale to +-180
		}
		
		/**
		 * Returns true when the sensor signals are disturbed; the state is held for at least 3 seconds
		 */
		final boolean checkStable() {

			if (self.engine.sensorsReady && self.engine.moving) {
				dMagT = (MtNow - MtSen) / 1E09;
				// only when both readings have the same sign
				if (magHeadingCurrent * magHeadingLast > 0) {
					measTurnRate = (magHeadingCurrent - magHeadingLast) / dMagT;
				}

				turnRateSmooth = 0.9*turnRateSmooth + 0.1*measTurnRate / 13.0;
				steadyAverageGyro = 0.95*steadyAverageGyro + 0.05*gyroTurnRate;
				measTurnRateDiff = turnRateSmooth - steadyAverageGyro;

				// The disturbed flag is re-evaluated only 3 s after the last disturbance. Every
				// disturbed result restarts that wait, so it holds for at least 3 s.
				if (System.currentTimeMillis() - disturbedTime > 3000) {
					// Stable requires the rate gap within the threshold, the smoothed magnitude
					// within 15..85 and the instant magnitude within 5..65.
					if (!(Math.abs(measTurnRateDiff) > diffThreshold) && Math.abs(magMagnitudeSmoothed - 50) < 35.0 && Math.abs(instMagMagnitude - 35F) < 30F) {
						disturbed = false;
					} else {
						disturbed = true;
						disturbedTime = System.currentTimeMillis();
					}
				}

				magHeadingLast = magHeadingCurrent;
				MtSen = MtNow;

			}
			else if (self.engine.sensorsReady && !self.engine.moving) {
				if (System.currentTimeMillis() - disturbedTime > 3000) {
					if (Math.abs(magMagnitudeSmoothed - 50) < 35.0 && Math.abs(instMagMagnitude - 35F) < 30F) {
						disturbed = false;
					} else {
						disturbed = true;
						disturbedTime = System.currentTimeMillis();
					}
				}
			}
			else if (!self.engine.sensorsReady && !self.engine.moving) {
				idle = true;
			}
			
			return disturbed;
		}
	}

	boolean locked = false;
	private boolean pending = false;
	
	/**
	 * The time the last switch took place
	 */
	long lastSwitchTime = 0;
	
	long lastLockTime = System.currentTimeMillis();
	
	/**
	 * Threshold angle to determine if the lock should switch
	 */
	double smoothingDegrees = 22.5;
	
	private boolean wasInRange = false;
	
	double angleDiff;
	
	private void updateLock(float alph) {
		double angleCompare = state.headingG;
		double ang = state.fusedHeading;
		// Unwrap the gyro heading relative to the fused heading so angleDiff falls in 0..180.
		if(angleCompare - ang > 180) angleCompare -= 360;
		else if(angleCompare - ang < -180) angleCompare += 360;
		angleDiff = Math.abs(angleCompare - ang);

		// The gyro disagrees with the fused heading by 90 degrees or more while barely turning.
		// The window is widened to 60 degrees. If this lasts over 8 s and a step came within 2 s,
		// the gyro is re-seeded to the way angle.
		if(angleDiff >= 90.0 && angleDiff <= 180.0 && Math.abs(state.steadyAverageGyro) < 20.0) {
			lastSwitchTime = System.currentTimeMillis();
			
			smoothingDegrees = 60.0;
			
			locked = true;
			// lastLockTime marks entry into this range. wasInRange is cleared once the headings
			// agree again or the way is lost.
			if (!wasInRange) {
				lastLockTime = System.currentTimeMillis();
				wasInRange = true;
			}
			if(lastSwitchTime - lastLockTime > 8000 && lastSwitchTime - engine.stepCounter.lastUpdate < 2000) {
				state.setHeading(alph);
				state.lockTime = System.currentTimeMillis();
				smoothingDegrees = 11.25;
				pending = true;
				locked = false;
			}
		} else if(angleDiff < 90.0) {
			// The headings agree within 90 degrees. If unlocked, the gyro snaps to the way angle
			// and pending asks update() to leave auto mode.
			if(!locked) {
				state.setHeading(alph);
				state.lockTime = System.currentTimeMillis();
				pending = true;
				smoothingDegrees = 11.25;
			} else {
				smoothingDegrees = 11.25;
				locked = false;
			}
            wasInRange = false;
		}
	}
	
	boolean autoMode = true;
	private long lastAutoTime = System.currentTimeMillis();
	int switchCount = 0;
	
	void update() {
		if (engine.sensorsReady && engine.moving) {
			boolean ssh = false;
			
			if(engine.autoAllowed) {
				pending = false;
				boolean alt = !state.checkStable() && Math.abs(state.steadyAverageGyro) < 11.0;
				if (alt) {
					// cos(diff) > cos(window) means within +-window of the way, wrap included.
					// Example: at 22.5 degrees the bound is 0.924.
					if (Math.cos(Math.toRadians(state.fusedHeading - engine.stepCounter.wayAngle)) > Math.cos(Math.toRadians(smoothingDegrees))) {
						updateLock(engine.stepCounter.wayAngle);
					} else if (Math.cos(Math.toRadians(state.fusedHeading - engine.stepCounter.wayAngle)) < -Math.cos(Math.toRadians(smoothingDegrees))) {
						// walking in the opposite direction of the way
						updateLock(engine.stepCounter.wayAngle-180);
					} else {
						wasInRange = false;
						locked = false;
					}
				} else {
					wasInRange = false;
					locked = false;
				}
				
				// pending can only have been set by updateLock() during this call, since it was
				// cleared above.
				ssh = pending;
			}
			
			if (autoMode) {
				displayHeading = state.fusedHeading;
				
				// lastAutoTime changes only in reset(), so after 7 s from reset the window returns
				// to 22.5 whenever no snap occurred this call.
				if(System.currentTimeMillis() - lastAutoTime > 7000 && !ssh) smoothingDegrees = 22.5;
			} else {
				displayHeading = state.headingG;
			}
			
			// A snap switches the display to the gyro heading until reset(). The early return
			// skips the 25 s window reset.
			if (ssh) {
				autoMode = false;
				smoothingDegrees = 11.25;
				switchCount++;
				return;
			}

			// Without a lock for 25 s, the window widens back to 22.5.
			if(System.currentTimeMillis() - state.lockTime > 25000) {
				smoothingDegrees = 22.5;
			}
		} else if (engine.sensorsReady && !engine.moving){
			displayHeading = state.compassHeading;
		}
	}
	
	/**
	 * Initialize all the states
	 */
	void reset() {
		// Back to -1 so the next sample re-seeds from the compass. The timers are restamped so the
		// first interval excludes the idle gap.
		state.sampleCount = -1;
		
		smoothingDegrees = 22.5;
		
		//clear heading
		heading = 0;
		
		autoMode = true;
		
		lastAutoTime = System.currentTimeMillis();
		lastLockTime = System.currentTimeMillis();
		
		state.tSenseGyro = System.nanoTime();
		state.tNowGyro = System.nanoTime();
		state.MtSen = System.nanoTime();
		state.MtNow = System.nanoTime();
		state.lockTime = System.currentTimeMillis();
	}
}
