/*
 * Holds one map node with its index, search depth, fixed flag, a parent starting null and a weight
 * starting at zero.
 */
package com.fenrovia.location;

final class CandidateNode {
    final boolean fixed;
    final IndoorMap node;
    private int index;
    private int depth;
    private IndoorMap parent = null;
    float weight = 0.0f;

    CandidateNode(int index, IndoorMap indoorMap, int depth, boolean fixed) {
        this.index = index;
        this.node = indoorMap;
        this.fixed = fixed;
        this.depth = depth;
    }
}
