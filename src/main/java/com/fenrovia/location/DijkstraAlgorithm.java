package com.fenrovia.location;

import java.util.ArrayList;
import java.util.List;

public class DijkstraAlgorithm {

    /**
     * Resets the search state of every node in nodeList, then settles nodes in order of distance
     * from startNode. It returns false at once if an argument is null or either endpoint is not in
     * nodeList (matched by identity). Otherwise it returns whether endNode was reached.
     */
    static boolean searchPath(List<DijkstraNode> nodeList, DijkstraNode startNode, DijkstraNode endNode, boolean unusedFlag) {
        boolean foundStartPT = false;
        boolean foundEndPT = false;
        if (nodeList == null || startNode == null || endNode == null) {
            return false;
        }
        for (DijkstraNode dn : nodeList) {
            if (dn == startNode) {
                foundStartPT = true;
                dn.distance = 0;
            } else {
                if (dn == endNode) {
                    foundEndPT = true;
                }
                // -1 means no tentative distance yet, so such a node is never picked and any path
                // length replaces it.
                dn.distance = -1;//表示没有被初始化
            }
            dn.queued = false;
            dn.visited = false;
            dn.previous = null;
        }
        if (!foundStartPT || !foundEndPT) {
            return false;
        }

        int mindis;
        int visited_number = 0;
        DijkstraNode next_pt;
        List<DijkstraNode> queue = new ArrayList<DijkstraNode>();
        queue.add(startNode);
        //当最后一个被队列里的元素被Visit后退出，只需边历遍边更新
        while (visited_number < nodeList.size()) {
            mindis = Integer.MAX_VALUE;
            next_pt = null;
            for (DijkstraNode dn : queue) {
                if (dn.distance < mindis && dn.distance != -1 && dn.visited == false) {
                    mindis = dn.distance;
                    next_pt = dn;
                }
            }
            // Nothing reachable is left: the search succeeded if it reached the end node.
            if(mindis==-1 || next_pt==null){
                return endNode.visited;
            }
            for (int i = 0; i < next_pt.mNeighborList.size(); i++) {
                if (next_pt.mNeighborList.get(i).visited == false) {
                    // Edge cost is the great-circle distance of the two nodes in whole
                    // centimetres, so 12.345 m adds 1235.
                    int d = next_pt.distance + (int) Math.round(100 * LocationTracker.haversineDistance(next_pt.getLongitude(), next_pt.getLatitude(), next_pt.mNeighborList.get(i).getLongitude(), next_pt.mNeighborList.get(i).getLatitude()));
                    if (next_pt.mNeighborList.get(i).distance == -1 || d < next_pt.mNeighborList.get(i).distance) {
                        next_pt.mNeighborList.get(i).distance = d;
                        next_pt.mNeighborList.get(i).previous = next_pt;
                        // The queued flag keeps a node from entering the queue twice when its
                        // distance improves again.
                        if (next_pt.mNeighborList.get(i).queued == false) {
                            next_pt.mNeighborList.get(i).queued = true;
                            queue.add(next_pt.mNeighborList.get(i));
                        }
                    }
                }
            }
            visited_number++;
            next_pt.visited = true;
        }
        return endNode.visited;
    }


    public static class DijkstraNode
    {
        public final int id;
        int distance = -1;
        DijkstraNode previous = null;
        public List<DijkstraNode> mNeighborList = new ArrayList<>();

        boolean visited = false;
        boolean queued = false;
        private final double scaledLongitude;
        private final double latitude;

        public DijkstraNode(int id, double longitude, double latitude) {
            this.id = id;
            this.latitude = latitude;
            // Longitude is stored multiplied by cos(latitude). getLongitude divides it back out.
            this.scaledLongitude = longitude * Math.cos(latitude);
        }

        public double getLongitude() {
            return scaledLongitude / Math.cos(latitude);
        }

        public double getLatitude() {
            return latitude;
        }
    }
}
