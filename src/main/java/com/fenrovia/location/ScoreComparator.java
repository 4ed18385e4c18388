package com.fenrovia.location;

import java.util.Comparator;

/**
 * Sorts higher scores first; equal scores put the larger tiebreak first.
 */
final class ScoreComparator implements Comparator {
    @Override
    public final int compare(Object o, Object o2) {
        RankedCandidate rankedCandidate = (RankedCandidate) o;
        RankedCandidate rankedCandidate2 = (RankedCandidate) o2;
        if (rankedCandidate.score > rankedCandidate2.score) {
            return -1;
        }
        if (rankedCandidate.score < rankedCandidate2.score) {
            return 1;
        }
        return rankedCandidate2.tiebreak - rankedCandidate.tiebreak;
    }
}
