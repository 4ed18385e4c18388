package com.fenrovia.location;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class that groups the active location fixes by floor
 */
final class SampleGrouper {
	int group;
	private List<List<Integer>> groups;
	
	private ArrayList samples = new ArrayList();
	private ArrayList pending = new ArrayList();
	private ArrayList history = new ArrayList();
	
	boolean active = false;
	
	/**
	 * Floor of the group that won the last change
	 */
	IndoorMap floor;
    
    public boolean ready = false;
    
    boolean paused = false;
    
    LocationEstimator estimator;
    
	/**
	 * Location tracker that owns this grouper
	 */
	LocationTracker engine;
    
    /**
     * Active fixes that are considered for real-time location tracking;
     * the handler prunes the older fixes
     */
    ArrayList activeFixes = new ArrayList();
    
    /**
     * Active fixes grouped by floor, each group sorted by smoothed signal
     */
    ArrayList clusters = new ArrayList();
    
    /**
     * Private listener object notified after the clusters were rebuilt
     */
	private ChangeListener listener = null;
    
    GroupingHandler handler;
    
    /**
     * Constructor to create a SampleGrouper instance and saves it instance (host)
     */
    SampleGrouper(LocationTracker host) {
    	List<List<Integer>> list = new ArrayList<List<Integer>>();
		List<Integer> floor0 = new ArrayList<Integer>();
		floor0.add(0);
		floor0.add(1);
		floor0.add(2);
		floor0.add(3);
		list.add(floor0);
		groups = list;
    	handler = new GroupingHandler(this);
    	engine = host;
    }
	
	/**
	 * Callback invoked after the clusters have been rebuilt
	 */
    interface ChangeListener {
    	void onChanged();
    }
    
    /**
	 * Set additional listener to receive cluster updates
	 */
	final void setListener(ChangeListener l) {
		listener = l;
	}
    
    /**
     * Handler that periodically prunes stale fixes and regroups them by floor
     */
	static final class GroupingHandler extends Handler {
		/**
		 * Weak reference to SampleGrouper
		 */
		private WeakReference<SampleGrouper> grouperRef = null;
		
		/**
		 * Delay between runs in milliseconds
		 */
		int interval;
		
		/**
		 * Flag to guard against post-stop handling
		 */
		private boolean active = false;
		
		/**
		 * Maximum age of location fix record to admit
		 */
		private static int maxAge = 10000;
		
		private int lastDelay = 0;
		
		/**
		 * Constructor to set a weak reference to SampleGrouper
		 */
		GroupingHandler(SampleGrouper grouper) {
			// The weak reference lets queued messages exist without keeping the grouper alive.
			grouperRef = new WeakReference<SampleGrouper>(grouper);
		}
		
		/**
		 * Start method
		 */
		public final void start(int _interval) {
			active = true;
			
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), 100);
		}
		
		/**
		 * Stop method
		 */
		public final void stop() {
			active = false;
		}
		
    	@Override
    	public final void handleMessage(Message msg) {
    		// After stop() a queued message ends here without rescheduling, so the chain stops.
    		if (!active) return;
    		
    		SampleGrouper grouper = grouperRef.get();
    		if (grouper != null) {
    			ArrayList fixes = new ArrayList();
    			Iterator it = grouper.activeFixes.iterator();
    			
    			//walk through all the current fixes and prune older ones
    			while (it.hasNext()) {
    				LocationSmoother smoother = (LocationSmoother)it.next();
    				
    				// Smoothing runs before the age check, so a fix older than 10 s gets one last
    				// step and is then dropped from activeFixes.
    				smoother.smooth();
    				
    				if (System.currentTimeMillis() - smoother.getTimestamp() > maxAge) {
    					smoother.resetRaw();
    					continue;
    				}
    				fixes.add(smoother);
    			}
    			grouper.activeFixes = fixes;
    			
    			//add each fix to the cluster of its floor, keeping clusters sorted
    			ArrayList newClusters = new ArrayList();
    			
    			// Clusters are rebuilt from scratch each run. The listener is told only after they
    			// are filled.
    			grouper.clusters = newClusters;
    			
    			//walk through all the active fixes and add it to the appropriate cluster
    			Iterator iter = grouper.activeFixes.iterator(); 
    			while (iter.hasNext()) {
    				LocationSmoother smoother = (LocationSmoother)iter.next();
    				
    				//walk through the clusters, matching the record to a cluster
    				boolean clusterFound = false;
    				Iterator clusterIt = grouper.clusters.iterator();
    				
    				while (clusterIt.hasNext()) {
    					List cluster = (List)clusterIt.next(); 
    					
    					// A cluster's floor is that of its first element. Clusters are never
    					// created empty.
    					if (cluster.size() <= 0 ||
    						smoother.record.floor.mapName != ((LocationSmoother)cluster.get(0)).record.floor.mapName) {
    						continue;
    					}
    					
    					//now insert the smoother in the allotted position
    					//so it can be sorted
    					int idx = Collections.binarySearch(cluster,  smoother, new DescendingComparator());
    					cluster.add(-idx-1, smoother);
    					clusterFound = true;
    					break;
    				}
    				//no matching cluster found for this plan, add a new one
    				if (clusterFound == false) {
    					List cluster = new ArrayList();
    					cluster.add(smoother);
    					grouper.clusters.add(cluster);
    				}
    			}
    			
    			if (grouper.listener != null) grouper.listener.onChanged();
    		}
    		
    		removeMessages(0);
    		sendMessageDelayed(obtainMessage(0), interval);
    	}
	
	}
	
	/**
	 * Sorts smoothers by smoothed signal, strongest first
	 */
	static final class DescendingComparator implements Comparator<Object> {
		@Override
		public final int compare(Object a, Object b) {
			LocationSmoother lhs = (LocationSmoother) a;
			LocationSmoother rhs = (LocationSmoother) b;

			// Ties return 1 rather than 0 so insertion by binarySearch always finds a slot.
			if(lhs.getSmoothed() > rhs.getSmoothed()) return -1;
			else return 1;
		}
	}
}
