/*
 * Orders ranked candidates by descending score, then by descending tiebreak, e.g. scores 7 and 3
 * put 7 first.
 */
package com.fenrovia.location;

import java.util.Comparator;

final class ScoreComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        RankedCandidate lhs = (RankedCandidate) a;
        RankedCandidate rhs = (RankedCandidate) b;
        if (lhs.score > rhs.score) {
            return -1;
        }
        if (lhs.score < rhs.score) {
            return 1;
        }
        return rhs.tiebreak - lhs.tiebreak;
    }
}
