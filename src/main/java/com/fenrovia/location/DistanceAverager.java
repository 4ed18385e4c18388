/*
 * Sums, for each sample after the first, its haversine distance from the first sample divided by
 * that sample's map scale.
 */
package com.fenrovia.location;

final class DistanceAverager {
    private boolean first = true;
    private int count = 0;
    private double sum = 0.0d;
    private WknnLocator.Candidate firstCandidate = null;

    final void addSample(WknnLocator.Candidate candidate) {
        if (this.first) {
            this.first = false;
            this.firstCandidate = candidate;
            return;
        }
        this.sum += LocationTracker.haversineDistance(candidate.x, candidate.y, this.firstCandidate.x, this.firstCandidate.y) / candidate.result.mapScale;
        this.count++;
    }

    /**
     * Returns count over sum, the reciprocal of the mean scaled distance: distances 2 and 4 give
     * 2/6 ≈ 0.33; a zero sum returns 0 instead.
     */
    final double average() {
        if (this.sum == 0.0d) {
            return 0.0d;
        }
        return this.count / this.sum;
    }
}
