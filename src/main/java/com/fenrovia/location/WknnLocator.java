package com.fenrovia.location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a WKNN(weighted k nearest neighbor) algorithm implementation.
 */

final class WknnLocator {
	
	ArrayList referencePoints = new ArrayList();
	ArrayList referenceRssi = new ArrayList();
	private ArrayList spareHistory = new ArrayList();
	private ArrayList spareBuffer = new ArrayList();
	private ArrayList spareCache = new ArrayList();
	private ArrayList spareQueue = new ArrayList();

	private static int maxNeighbors = 5;
	
	double originX;
	double originY;
	
	double estimatedX;
	double estimatedY;
	boolean located;
	
	WknnLocator(double originX, double originY) {
		this.originX=originX;
		this.originY=originY;
	}
	
	public final Candidate locate(List<TimedEntry> scanResult, final List<Double> receivedSignalStrength) {
		double rssiDealt = 0.0D;
		int dealDistance = 0;
		int distance = 0;
		int k = 1;
		int G = 1;
		double p = -1.7976931348623157E308D;
		double n = -1.7976931348623157E308D;
		int u = 0;

		if (this.referencePoints.size() != 0) {

			// Give up when the first reference entry is not among the first five scanned entries
			TimedEntry scanned;
			for (Iterator localIterator1 = scanResult.iterator(); (localIterator1
					.hasNext()) && ((
							((scanned = (TimedEntry)localIterator1.next())).timestamp != (((TimedEntry)this.referencePoints.get(0))).timestamp 
					|| !scanned.name.equals(((TimedEntry)this.referencePoints.get(0)).name)))
					&& (++u != 5);) {
			}
			if (u == 5) {
					Candidate cand = new Candidate(0, 0, 0, Double.MAX_VALUE);
					cand.score = 0;
					return cand;
			}
			int signalIndex = 0;
			for (Iterator localIterator2 = scanResult.iterator(); localIterator2.hasNext();) {
				TimedEntry ee = (TimedEntry) localIterator2.next();
				int referenceIndex = 0;
				for (Iterator localIterator3 = this.referencePoints.iterator(); localIterator3.hasNext();) {
					TimedEntry e = (TimedEntry) (localIterator3.next());

					if (ee.timestamp != e.timestamp
							|| !ee.name.equals(e.name)) {
						++referenceIndex;
						if ((referenceIndex > WknnLocator.maxNeighbors) && (k != 0))
							break;
						continue;
					}
					if (p == -1.7976931348623157E308D) {
						p = ((Double) receivedSignalStrength.get(signalIndex)).doubleValue();
						n = ((Double) this.referenceRssi.get(referenceIndex)).doubleValue();
						k = 0;
					} else {
						int c = (int) Math.round(((Double) this.referenceRssi.get(referenceIndex)).doubleValue());
						if ((c >= -90) && (c <= -80)) {
							G = 10;
						} else if ((c > -80) && (c <= -70)) {
							G = 20;
						} else if ((c > -70) && (c <= -60)) {
							G = 30;
						} else if ((c > -60) && (c <= -50)) {
							G = 40;
						} else if ((c > -50) && (c <= -40)) {
							G = 50;
						} else if ((c > -40) && (c <= -30)) {
							G = 60;
						} else if ((c > -30) && (c <= -20)) {
							G = 70;
						} else if ((c > -20) && (c <= -10)) {
							G = 80;
						} else if ((c > -10) && (c <= 0)) {
							G = 90;
						} else {
							G = 1;
						}
						double deltaSignalStrength = 0.0D;

						deltaSignalStrength = p - ((Double) receivedSignalStrength
								.get(signalIndex)).doubleValue() - (n - ((Double) this.referenceRssi.get(referenceIndex)).doubleValue());
						deltaSignalStrength = Math.pow(deltaSignalStrength, 2.0D);

						deltaSignalStrength *= G;
						rssiDealt += deltaSignalStrength;
						distance += G;
						if ((((Double) receivedSignalStrength.get(signalIndex)).doubleValue() > -100.0D)
								&& (((Double) this.referenceRssi.get(referenceIndex)).doubleValue() > -100.0D)) {
							++dealDistance;
						}
					}
					break;
				}
				++signalIndex;
				if (p == -1.7976931348623157E308D)
					break;
			}
			double variance;
			if (distance == 0) {
				variance = Double.MAX_VALUE;
			} else {
				variance =  Math.pow(rssiDealt /= distance, 0.5D);
				if (variance == 0.0D)
					variance = 0.0001D;
			}
			Candidate localCandidate = new Candidate(this.originX, this.originY,
					dealDistance, variance);
			localCandidate.score = distance;
			return localCandidate;
		}
		{
			Candidate localCandidate;
			(localCandidate = new Candidate(0.0D, 0.0D, 0, Double.MAX_VALUE))
					.score = 0;
			return localCandidate;
		}
	}
	
	final class Candidate implements Comparable {
		int score;
		List<WknnLocator> matches;
		IndoorMap result;
		final int matchCount;
		public final double x, y, spread;
		private WknnLocator owner;

		Candidate(double x, double y,
				int matchCount, double spread) {
			super();
			this.owner=WknnLocator.this;
			this.x = x;
			this.y = y;
			this.matchCount = matchCount;
			this.spread = spread;
		}

		@Override
		public final int compareTo(Object localObject) {
			Candidate localCandidate = (Candidate) localObject;
			if (Math.pow(this.matchCount, 0.0D) / this.spread < Math
					.pow(localCandidate.matchCount, 0.0D) / localCandidate.spread) {
				return 1;
			}
			if (Math.pow(this.matchCount, 0.0D) / this.spread == Math
					.pow(localCandidate.matchCount, 0.0D) / localCandidate.spread) {
				return 0;
			}

			return -1;
		}
	}
	
	static final class Cluster implements Comparable {
		private double x;
		private double y;
		private double weight;
		private double rssiValue;
		private double variance;
		private double timestamp;
		private List<Candidate> candidates;

		public Cluster(double x, double y, double weight, double rssiValue, double variance,double timestamp,ArrayList candidates) {
			this.x = x;
			this.y = y;
			this.weight = weight;
			this.rssiValue = rssiValue;
			this.variance = variance;
			this.timestamp = timestamp;
			this.candidates = candidates;
		}
		@Override
		public final int compareTo(Object localObject) {
			Cluster localCandidate = (Cluster) localObject;
			return -1;
		}
	}
}
