/*
 * Pairs a map node and index with a score and tiebreak, both starting at zero.
 */
package com.fenrovia.location;

final class RankedCandidate {
    final IndoorMap node;
    final int index;
    int score = 0;
    int tiebreak = 0;

    RankedCandidate(int index, IndoorMap indoorMap) {
        this.index = index;
        this.node = indoorMap;
    }
}
