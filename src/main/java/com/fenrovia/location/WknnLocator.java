/*
 * Scores how well one scan of named signal sources matches a stored fingerprint, and returns a
 * Candidate at the fingerprint's fixed coordinates. The lists referencePoints and referenceRssi
 * are read in parallel by the same index, as are scanResult and receivedSignalStrength. Candidate
 * ordering puts a smaller spread first.
 */
package com.fenrovia.location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a WKNN(weighted unmatched nearest neighbor) algorithm implementation.
 */

final class WknnLocator {
	
	ArrayList referencePoints = new ArrayList();
	ArrayList referenceRssi = new ArrayList();
	private ArrayList spareHistory = new ArrayList();
	private ArrayList spareBuffer = new ArrayList();
	private ArrayList spareCache = new ArrayList();
	private ArrayList spareQueue = new ArrayList();

	/**
	 * Limits how many reference entries are tried for a scanned entry while no anchor match exists
	 * yet.
	 */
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
		double weightedSquares = 0.0D;
		int matchCount = 0;
		int weightSum = 0;
		int unmatched = 1;
		int weight = 1;
		double firstScanRssi = -Double.MAX_VALUE;
		double firstReferenceRssi = -Double.MAX_VALUE;
		int position = 0;

		if (this.referencePoints.size() != 0) {

			// Give up when the first reference entry is not among the first five scanned entries
			TimedEntry scanned;
			// Ends with position equal to the index of the first match, or 5; a scan shorter than
			// five entries with no match leaves position below 5 and does not return early.
			for (Iterator scanIter = scanResult.iterator(); (scanIter
					.hasNext()) && ((
							((scanned = (TimedEntry)scanIter.next())).macKey != (((TimedEntry)this.referencePoints.get(0))).macKey 
					|| !scanned.name.equals(((TimedEntry)this.referencePoints.get(0)).name)))
					&& (++position != 5);) {
			}
			if (position == 5) {
					Candidate cand = new Candidate(0, 0, 0, Double.MAX_VALUE);
					cand.score = 0;
					return cand;
			}
			// The first scanned entry must match one of the first six reference entries to become
			// the anchor; otherwise the outer loop breaks after it and weightSum stays 0. Each
			// scanned entry uses only its first matching reference.
			int signalIndex = 0;
			for (Iterator scanIter = scanResult.iterator(); scanIter.hasNext();) {
				TimedEntry scannedEntry = (TimedEntry) scanIter.next();
				int referenceIndex = 0;
				for (Iterator referenceIter = this.referencePoints.iterator(); referenceIter.hasNext();) {
					TimedEntry reference = (TimedEntry) (referenceIter.next());

					if (scannedEntry.macKey != reference.macKey
							|| !scannedEntry.name.equals(reference.name)) {
						++referenceIndex;
						if ((referenceIndex > WknnLocator.maxNeighbors) && (unmatched != 0))
							break;
						continue;
					}
					// The first match only sets the anchor and adds no weight. Later matches
					// compare their drop from the anchor in the scan with the same drop in the
					// fingerprint, so a constant offset between readings cancels.
					if (firstScanRssi == -Double.MAX_VALUE) {
						firstScanRssi = receivedSignalStrength.get(signalIndex);
						firstReferenceRssi = ((Double) this.referenceRssi.get(referenceIndex)).doubleValue();
						unmatched = 0;
					} else {
						int referenceLevel = (int) Math.round(((Double) this.referenceRssi.get(referenceIndex)).doubleValue());
						// Ten-unit bands from -90 to 0 map to weights 10 to 90; rounded levels
						// outside that range get weight 1.
						if ((referenceLevel >= -90) && (referenceLevel <= -80)) {
							weight = 10;
						} else if ((referenceLevel > -80) && (referenceLevel <= -70)) {
							weight = 20;
						} else if ((referenceLevel > -70) && (referenceLevel <= -60)) {
							weight = 30;
						} else if ((referenceLevel > -60) && (referenceLevel <= -50)) {
							weight = 40;
						} else if ((referenceLevel > -50) && (referenceLevel <= -40)) {
							weight = 50;
						} else if ((referenceLevel > -40) && (referenceLevel <= -30)) {
							weight = 60;
						} else if ((referenceLevel > -30) && (referenceLevel <= -20)) {
							weight = 70;
						} else if ((referenceLevel > -20) && (referenceLevel <= -10)) {
							weight = 80;
						} else if ((referenceLevel > -10) && (referenceLevel <= 0)) {
							weight = 90;
						} else {
							weight = 1;
						}
						double deltaSignalStrength = 0.0D;

						// Example: anchor -50 scanned and -45 stored, this entry -60 scanned and
						// -58 stored: 10 minus 13 is -3, squared is 9, and times weight 40 gives
						// 360.
						deltaSignalStrength = firstScanRssi - receivedSignalStrength
								.get(signalIndex) - (firstReferenceRssi - ((Double) this.referenceRssi.get(referenceIndex)).doubleValue());
						deltaSignalStrength = Math.pow(deltaSignalStrength, 2.0D);

						deltaSignalStrength *= weight;
						weightedSquares += deltaSignalStrength;
						weightSum += weight;
						// Counts only later matches where both levels exceed -100; the anchor is
						// never counted.
						if ((receivedSignalStrength.get(signalIndex) > -100.0D)
								&& (((Double) this.referenceRssi.get(referenceIndex)).doubleValue() > -100.0D)) {
							++matchCount;
						}
					}
					break;
				}
				++signalIndex;
				if (firstScanRssi == -Double.MAX_VALUE)
					break;
			}
			double variance;
			if (weightSum == 0) {
				variance = Double.MAX_VALUE;
			} else {
				// This is a weighted root mean square: with only the example entry, 360 over 40 is
				// 9, giving spread 3. Zero is raised to 0.0001 so the ratio in compareTo stays
				// finite.
				variance =  Math.pow(weightedSquares /= weightSum, 0.5D);
				if (variance == 0.0D)
					variance = 0.0001D;
			}
			Candidate candidate = new Candidate(this.originX, this.originY,
					matchCount, variance);
			candidate.score = weightSum;
			return candidate;
		}
		{
			Candidate candidate;
			(candidate = new Candidate(0.0D, 0.0D, 0, Double.MAX_VALUE))
					.score = 0;
			return candidate;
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
		public final int compareTo(Object object) {
			Candidate other = (Candidate) object;
			// pow with exponent 0 is 1.0 for every matchCount, so this compares 1/spread: spread 2
			// against 4 returns -1, putting the smaller spread first in an ascending sort.
			if (Math.pow(this.matchCount, 0.0D) / this.spread < Math
					.pow(other.matchCount, 0.0D) / other.spread) {
				return 1;
			}
			if (Math.pow(this.matchCount, 0.0D) / this.spread == Math
					.pow(other.matchCount, 0.0D) / other.spread) {
				return 0;
			}

			return -1;
		}
	}
	
	static final class Cluster implements Comparable {
		private double x;
		private double y;
		private double meanX;
		private double meanY;
		private double firstDeviation;
		private double meanDeviation;
		private List<Candidate> candidates;

		public Cluster(double x, double y, double meanX, double meanY, double firstDeviation,double meanDeviation,ArrayList candidates) {
			this.x = x;
			this.y = y;
			this.meanX = meanX;
			this.meanY = meanY;
			this.firstDeviation = firstDeviation;
			this.meanDeviation = meanDeviation;
			this.candidates = candidates;
		}
		@Override
		public final int compareTo(Object object) {
			return -1;
		}
	}
}
