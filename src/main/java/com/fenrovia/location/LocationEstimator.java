/*
 * Turns one Wi-Fi scan, given as key and level lists, into a position estimate. Every WknnLocator
 * of every way in the tracker's indoor map proposes a candidate. The first five, in the
 * candidates' natural order, are screened, and the one with the smallest summed squared distance
 * to the others wins. A stage counter runs a start-up phase, where any candidate counts, then a
 * tracking phase, where candidates must lie within a radius of the previous position. That radius
 * widens on each miss until too many misses restart start-up. Accepted points also go into the
 * tracker's candidate list and target coordinates.
 */
package com.fenrovia.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class LocationEstimator {
    /**
     * Consecutive tracking misses tolerated; the eleventh in a row resets the radius and restarts
     * start-up.
     */
    private static int missLimit = 10;
    private static int maxCandidates = 5;
    /**
     * Tracking radius used on entering tracking, and after a search that ends indoors with regions
     * and not wall-snapped; the other case uses 20.
     */
    private static int resetRadius = 5;
    private LocationTracker tracker;
    /**
     * Counts estimate calls: 0 to stageLimit is start-up, above it is tracking; it is set to -1
     * just before the final increment to restart at 0.
     */
    private int stage = 0;
    private static int stageLimit = 5;
    private double radius = resetRadius;
    private int missCount = 0;
    private double angleLimit;
    /**
     * Set by a start-up hit and cleared in the same call once stage reaches stageLimit, where it
     * chooses leaving start-up over restarting.
     */
    private boolean fallback = false;
    private boolean locked = false;
    /**
     * True after a tracking miss until the next accepted fix or a restart; that fix then restores
     * the radius.
     */
    private boolean searching = false;
    private List<WknnLocator> candidates = null;
    private double spread;
    private boolean ready = false;

    /**
     * Only the stage returns to 0; radius, miss count, searching and locked keep their values
     * until estimate changes them.
     */
    final void reset() {
        this.stage = 0;
    }

    /**
     * Per-call output: estimate sets lat, lon and accuracy, where accuracy 3000 means no position
     * was produced.
     */
    final class EstimateResult {
        double accuracy;
        private LocationRegion region = null;
        private List nodes = null;
        private double baseRadius = 0.0d;
        private LocationEstimator owner;
        private boolean fixed;
        double lat = 0.0d;
        private boolean regionHit = false;
        double lon = 0.0d;
        private int quality = 0;

        EstimateResult() {
            this.owner = LocationEstimator.this;
            this.accuracy = 0.0d;
            this.fixed = false;
        }
    }

    LocationEstimator(LocationTracker locationTracker) {
        this.tracker = locationTracker;
    }

    /**
     * Each call advances the stage by one and returns the chosen candidate's coordinates (x as
     * longitude, y as latitude), or the previous position after a tracking miss.
     */
    final EstimateResult estimate(ArrayList keys, ArrayList levels) {
        EstimateResult estimateResult = new EstimateResult();
        ArrayList sorted = new ArrayList();
        Iterator it = this.tracker.indoorMap.wayList.iterator();
        while (it.hasNext()) {
            List way = (List) it.next();
            Iterator it2 = way.iterator();
            while (it2.hasNext()) {
                WknnLocator wknnLocator = (WknnLocator) it2.next();
                WknnLocator.Candidate result = wknnLocator.locate(keys, levels);
                if (result.spread != Double.MAX_VALUE) {
                    result.matches = way;
                    // Inserting at -(index)-1 keeps sorted in the candidates' natural order; a
                    // candidate comparing equal to one already present is dropped.
                    int index = Collections.binarySearch(sorted, result);
                    if (index < 0) {
                        sorted.add((-index) - 1, result);
                    }
                }
            }
        }

        int count = 0;
        this.tracker.candidates.clear();
        ArrayList nearby = new ArrayList();
        for (Object element : sorted) {
            WknnLocator.Candidate candidate = (WknnLocator.Candidate) element;
            this.angleLimit = 180.0d;
            // angles are in degrees and converted to radians
            double cos = Math.cos((LocationTracker.bearing(this.tracker.positionEstimator.prevLon, this.tracker.positionEstimator.prevLat, candidate.x, candidate.y) - this.tracker.positionEstimator.sensorA) / 180.0d * Math.PI);
            // angleLimit is 180, so cos2 is cos(pi) = -1 and the heading test cos >= cos2 holds
            // for every candidate.
            double cos2 = Math.cos(this.angleLimit / 180.0d * Math.PI);
            // Distance from the previous estimated position divided by the tracker's map scale, in
            // the same units as radius.
            double distance = LocationTracker.haversineDistance(this.tracker.positionEstimator.prevLon, this.tracker.positionEstimator.prevLat, candidate.x, candidate.y) / this.tracker.mapScale;
            // Start-up accepts every examined candidate; tracking needs a distance above 0.1 and
            // at most radius, e.g. radius 5 accepts 3.2 but rejects 0.05 and 6.
            if (this.stage <= stageLimit) {
                this.tracker.candidates.add(new SAILS.GeoNode(candidate.x, candidate.y));
                nearby.add(candidate);
            } else if (this.stage > stageLimit && cos >= cos2 && distance > 0.1d && distance <= this.radius) {
                this.tracker.candidates.add(new SAILS.GeoNode(candidate.x, candidate.y));
                nearby.add(candidate);
            }
            // count includes rejected candidates, so at most the first five sorted candidates are
            // examined even if none is accepted.
            count++;
            if (count == 5) {
                break;
            }
        }

        boolean found = false;
        // Defaults when nothing is chosen: accuracy 3000, and spread 10000 so the later spread
        // tests fail.
        estimateResult.accuracy = 3000.0d;
        double bestLat = 0.0d;
        double bestLon = 0.0d;
        this.spread = 10000.0d;
        if (!nearby.isEmpty()) {
            if (nearby.size() >= 2) {
                // minSum starts at 10000, so if every candidate's sum is at least that, candidate
                // 0 stays chosen and spread becomes sqrt(10000/(n-1)).
                double minSum = 10000.0d;
                int bestIndex = 0;
                // pick the candidate with the smallest squared distance to all others
                for (int index = 0; index < nearby.size(); index++) {
                    double candLon = ((WknnLocator.Candidate) nearby.get(index)).x;
                    double candLat = ((WknnLocator.Candidate) nearby.get(index)).y;
                    double sumSquares = 0.0d;
                    for (Object other : nearby) {
                        sumSquares += Math.pow(LocationTracker.haversineDistance(candLon, candLat, ((WknnLocator.Candidate) other).x, ((WknnLocator.Candidate) other).y) / this.tracker.mapScale, 2.0d);
                    }
                    if (sumSquares < minSum) {
                        minSum = sumSquares;
                        bestIndex = index;
                    }
                }
                // Root mean square distance from the chosen candidate to the others, e.g. squared
                // distances 4 and 9 give sqrt(13/2) ≈ 2.55.
                this.spread = Math.sqrt(minSum / (nearby.size() - 1));
                double sumLat = 0.0d;
                double sumLon = 0.0d;
                for (Object other : nearby) {
                    sumLon += ((WknnLocator.Candidate) other).x;
                    sumLat += ((WknnLocator.Candidate) other).y;
                }
                double meanLat = sumLat / nearby.size();
                double meanLon = sumLon / nearby.size();
                double meanSquares = 0.0d;
                for (Object other : nearby) {
                    meanSquares += Math.pow(LocationTracker.haversineDistance(meanLon, meanLat, ((WknnLocator.Candidate) other).x, ((WknnLocator.Candidate) other).y) / this.tracker.mapScale, 2.0d);
                }
                Math.sqrt(meanSquares / nearby.size());
                // A chosen candidate with matchCount 0 leaves found false, so this cluster yields
                // no fix.
                if (((WknnLocator.Candidate) nearby.get(bestIndex)).matchCount != 0) {
                    bestLon = ((WknnLocator.Candidate) nearby.get(bestIndex)).x;
                    bestLat = ((WknnLocator.Candidate) nearby.get(bestIndex)).y;
                    this.tracker.targetLat = bestLat;
                    this.tracker.targetLon = bestLon;
                    found = true;
                }
            } else if (nearby.size() == 1) {
                bestLon = ((WknnLocator.Candidate) nearby.get(0)).x;
                bestLat = ((WknnLocator.Candidate) nearby.get(0)).y;
                this.tracker.targetLat = bestLat;
                this.tracker.targetLon = bestLon;
                // A single candidate gets spread 0, which passes the spread-under-10 checks.
                this.spread = 0.0d;
                found = true;
            }
        }

        System.currentTimeMillis();
        // Stage 0 locks on when a candidate was found with spread under 10; a later start-up hit
        // jumps stage to stageLimit so the increment leaves start-up.
        if (this.stage <= stageLimit) {
            if (this.stage == 0) {
                if (found && this.spread < 10.0d) {
                    estimateResult.accuracy = 0.5d;
                    estimateResult.lat = bestLat;
                    estimateResult.lon = bestLon;
                    this.tracker.positionEstimator.reset();
                    this.tracker.stepCounter.tick();
                    this.locked = true;
                }
            } else if (found && this.spread < 10.0d) {
                estimateResult.accuracy = 1.0d;
                estimateResult.lat = bestLat;
                estimateResult.lon = bestLon;
                this.tracker.stepCounter.tick();
                if (this.stage == 1) {
                    this.tracker.positionEstimator.reset();
                }
                this.fallback = true;
                this.stage = stageLimit;
            } else if (!this.fallback) {
                this.tracker.stepCounter.tick();
            }
            // At stageLimit, a hit in this call moves on to tracking with the reset radius; no hit
            // sets stage to -1, so start-up restarts at 0.
            if (this.stage == stageLimit) {
                if (this.fallback) {
                    this.radius = resetRadius;
                    this.fallback = false;
                } else {
                    this.stage = -1;
                    this.locked = false;
                }
            }
        }
        if (this.stage > stageLimit) {
            // Stage 6 is the first tracking call, reachable only through a start-up hit.
            if (this.stage == 6) {
                this.tracker.stepCounter.tick();
            }
            // Indoors with regions and not wall-snapped, spread must be under twice the radius
            // (under 10 for radius 5); otherwise it must be under 10.
            if (found && (this.tracker.hasRegions && this.tracker.indoor && !this.tracker.stepCounter.wallSnapped && this.spread < this.radius * 2.0d
                    || (!this.tracker.hasRegions || !this.tracker.indoor || this.tracker.stepCounter.wallSnapped) && this.spread < 10.0d)) {
                if (this.tracker.indoor && this.tracker.hasRegions && !this.tracker.stepCounter.wallSnapped) {
                    // wallSnapped is false in this branch, so accuracy starts at 3 here.
                    if (!this.tracker.stepCounter.wallAvail) {
                        estimateResult.accuracy = 3.0d;
                    } else if (!this.tracker.stepCounter.wallSnapped) {
                        estimateResult.accuracy = 3.0d;
                    } else if (this.tracker.stepCounter.towardsWall) {
                        estimateResult.accuracy = 40.0d;
                    } else {
                        estimateResult.accuracy = 40.0d;
                    }
                    // the first region containing the previous position decides the error distance
                    Iterator regions = this.tracker.indoorMap.zones.iterator();
                    while (regions.hasNext()) {
                        LocationRegion locationRegion = (LocationRegion) regions.next();
                        if (locationRegion.isInRegion(this.tracker.positionEstimator.prevLon, this.tracker.positionEstimator.prevLat)) {
                            if (locationRegion.errorDistance != 0.0d) {
                                estimateResult.accuracy = locationRegion.errorDistance;
                            }
                            break;
                        }
                    }
                } else {
                    estimateResult.accuracy = 40.0d;
                }
                estimateResult.lat = bestLat;
                estimateResult.lon = bestLon;
                // The first fix after misses restores the radius to resetRadius or 20 and clears
                // the miss count.
                if (this.searching) {
                    if (this.tracker.indoor && this.tracker.hasRegions && !this.tracker.stepCounter.wallSnapped) {
                        this.radius = resetRadius;
                    } else {
                        this.radius = 20.0d;
                    }
                    this.missCount = 0;
                    this.searching = false;
                }
            } else if (!found) {
                this.searching = true;
                this.missCount++;
                // Each miss widens the acceptance radius by one unit, e.g. 5 grows to 15 after ten
                // misses.
                this.radius += 1.0d;
                if (this.missCount > missLimit) {
                    this.missCount = 0;
                    if (this.tracker.indoor && this.tracker.hasRegions && !this.tracker.stepCounter.wallSnapped) {
                        this.radius = resetRadius;
                    } else {
                        this.radius = 20.0d;
                    }
                    this.searching = false;
                    this.stage = -1;
                    this.locked = false;
                }
                // A miss reports the position estimator's previous position with accuracy 3000.
                estimateResult.accuracy = 3000.0d;
                estimateResult.lon = this.tracker.positionEstimator.prevLon;
                estimateResult.lat = this.tracker.positionEstimator.prevLat;
            }
        }
        // Incrementing last turns stage -1 into 0 and stageLimit into the first tracking stage.
        this.stage++;
        return estimateResult;
    }
}
