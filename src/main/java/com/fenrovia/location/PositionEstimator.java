/*
 * Tracks a device position by dead reckoning from step events, corrects it with Wi-Fi fixes, and
 * separately picks which building floor a Wi-Fi scan belongs to. stepNorth and stepEast move
 * lat/lon along the bearing held in sensorA or sensorB and log each step in a short history.
 * updateFromScans averages levels per access point, gets a fix from host.estimator and hands it to
 * fuse, which blends it into the current position or into the matching history sample and then
 * replays the later steps. accuracy stays NaN until the first fix, and steps are ignored until
 * then. WifiLocator.locate keeps static state between calls, so a floor change needs a clear score
 * lead or repeated agreement.
 */
package com.fenrovia.location;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class PositionEstimator
{
	/**
	 * Carries one projected position (valid, lat, lon) for the step code; its static members hold
	 * the floor-selection tuning and the state kept from one locate call to the next.
	 */
	class WifiLocator
	{
		boolean valid;
		double lat, lon;
		/**
		 * Number of scan entries that must match the building's position list before any floor is
		 * scored; the first pass stops counting once this is reached.
		 */
		static int minMatches=1;
		/**
		 * A floor needs at least this many matched APs to enter the pairwise comparison; when
		 * there is only one floor it also gates acceptance.
		 */
		static int minCommonAps = 1;
		/**
		 * A lead over the runner-up of more than this picks the top floor at once; a lead of
		 * exactly 5 does not qualify.
		 */
		static int maxScoreGap=5;
		/**
		 * Noise floor in dBm: the first pass needs both levels above -95, while floor scoring
		 * keeps a scan level of exactly -95 and needs only the stored value above it.
		 */
		static int noiseFloorDbm=-95;
		/**
		 * pickBetterRoom ignores scan levels below -70 dBm and treats stored values below -70 as
		 * absent.
		 */
		static int strongLevelDbm = -70;
		/**
		 * Rebuilt on each locate call: set to a not-in-building message, then, once floors are
		 * scored, one line per floor followed by the previous choice and its rounded weight.
		 */
		static String debugLog;
		/**
		 * Weight time scale: every 7000 ms since the previous call removes 1.0 of weight, and each
		 * point of score lead adds 1.0 over the same span.
		 */
		private static int decayMs = 7000;
		/**
		 * Time of the previous locate call, whatever it returned; starts at 0.
		 */
		private static long lastTimeMs = 0;
		/**
		 * Floor chosen earlier, with its weight; the code here replaces it but never sets it back
		 * to null.
		 */
		private static CandidateNode lastResult=null;
		/**
		 * Consecutive fingerprint votes for lastRoom, a floor other than lastResult's; four in a
		 * row make it the new choice.
		 */
		private static int stableCount = 0;
		private static IndoorMap lastRoom = null;
		/**
		 * Maps a floor number to a label, e.g. -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 4
		 * gives "F04" and 15 gives "F15".
		 */
		private static String floorName(int floor)
		{
			String name = null;
			if(floor <= -10)
				name = "B" + Integer.toString(-floor);
			else if(floor > -10 && floor <0)
				name = "B0" + Integer.toString(-floor);
			else if(floor == 0)
				name = "Lobby";
			else if(floor <10 && floor > 0)
				name = "F0" + Integer.toString(floor);
			else if(floor >= 10)
				name = "F" + Integer.toString(floor);
			
			return name;
		}
		
		/**
		 * Counts the strong scan APs that only one of the two rooms holds strongly and returns the
		 * room with more of them. For example, 3 such APs for room1 and 1 for room2 returns room1.
		 */
		private static RankedCandidate pickBetterRoom(RankedCandidate room1, RankedCandidate room2, List<ScanResult> scans)
		{
			int count1=0, count2=0;
			
			for(ScanResult result : scans)
			{
				if(result.level<strongLevelDbm)
					continue;
				
				// binarySearch requires each apList to be sorted in TimedEntry's own order.
				TimedEntry key = new TimedEntry(TimedEntry.parseHexKey(result.BSSID),result.SSID);
				int index1 = Collections.binarySearch(room1.node.apList,key);
				int index2 = Collections.binarySearch(room2.node.apList,key);
				if(index1>=0)
				{
					// An AP that the room holds only weakly counts as absent.
					if(room1.node.apList.get(index1).value < strongLevelDbm)
						index1 = -1;
				}
				if(index2>=0)
				{
					if(room2.node.apList.get(index2).value < strongLevelDbm)
						index2 = -1;
				}
				// Only APs found in exactly one room count; in that case the non-negative index is
				// the larger one, which identifies the room that has it.
				if(index1>=0 && index2>=0)
					continue;
				else if(index1<0 && index2<0)
					continue;				
				else if(index1>index2)
					count1++;
				else
					count2++;
			}
			
			// Equal counts return a candidate with a null node, which locate treats as no winner.
			if(count1 == count2)
				return new RankedCandidate(0,null);
			else if(count1 > count2)
				return room1;
			else
				return room2;
		}
		
		/**
		 * Returns a CandidateNode marked not found when too few APs match or no floor qualifies.
		 * Otherwise it scores every floor, compares floors in pairs, and then keeps, decays or
		 * replaces lastResult. A tie that the weight cannot settle is decided by fingerprint
		 * matching, but only once every tied floor's fingerprints are loaded.
		 */
		static CandidateNode locate(final FloorPlan plan, final List<ScanResult> scans) //choose the best floor
		{
			//given the input, do estimation
			int matchCount = 0;	

			// Milliseconds since the previous call; only the weight update reads it.
			long diff = System.currentTimeMillis() - lastTimeMs;
			lastTimeMs = System.currentTimeMillis();

			debugLog = "NOT IN THIS BUILDING";
			for(final ScanResult result : scans)
			{
				TimedEntry search = new TimedEntry(TimedEntry.parseHexKey(result.BSSID),result.SSID);
				int index = Collections.binarySearch(plan.positions, search);
				if(index<0)
					continue;
				// An entry matches only when both the stored value and the live level are above
				// the noise floor.
				if(plan.positions.get(index).value >noiseFloorDbm && result.level>noiseFloorDbm)
					matchCount++;
				if(matchCount>=minMatches)
					break;
			}
		
			boolean found = (matchCount >= minMatches);			
			if(!found)
				return new CandidateNode(0, null, 0, false);
			
			// A floor fixed on the plan overrides scoring; its position in plan.floors becomes the
			// index, which equals the list size if the floor is not in that list.
			if(plan.getCurrentFloor()!=null)
			{
				int index=0;
				for(IndoorMap map : plan.floors)
				{
					if(map == plan.getCurrentFloor())
						break;
					index++;
				}
				return new CandidateNode(index, plan.getCurrentFloor(), 0, true);
			}
			//match
			ArrayList<RankedCandidate> candidateFloors = new ArrayList<RankedCandidate>();
			int floorIndex = 0;
			for(IndoorMap map : plan.floors)
			{
				// Number of scan entries at or above the noise floor that this floor lists with a
				// stored value above the noise floor.
				int mapScore=0;
				for(final ScanResult result : scans)
				{
					if(result.level < noiseFloorDbm)
						continue;
					TimedEntry search = new TimedEntry(TimedEntry.parseHexKey(result.BSSID),result.SSID);
					int index = Collections.binarySearch(map.apList, search);
					if(index<0)
						continue;
					else
						if(map.apList.get(index).value > noiseFloorDbm)
							mapScore++;
				}
				RankedCandidate candidate = new RankedCandidate(floorIndex,map);
				candidate.score = mapScore;
				candidateFloors.add(candidate);
				floorIndex++;
			}
			//check score
			int[] pairScore = new int[candidateFloors.size()]; 
			int index = 0, secondIndex=0;
			for(RankedCandidate candidate : candidateFloors)
			{
				// candidate always equals candidateFloors.get(index), because both advance
				// together. Each floor is paired only with later floors, so each pair is compared
				// once, and a floor under minCommonAps is skipped on both sides.
				if(index==candidateFloors.size()-1)
					break;
				if(candidateFloors.get(index).score<minCommonAps)
				{
					index++;
					continue;
				}
				secondIndex = index + 1;
				while(secondIndex<candidateFloors.size())
				{
					RankedCandidate possible=null;
					if(candidateFloors.get(secondIndex).score>=minCommonAps)
					{						
						possible = pickBetterRoom(candidate, candidateFloors.get(secondIndex) , scans);
					}
					
					// A null result means one floor was too weak to compare; a null node means the
					// counts tied.
					if(possible!=null && possible.node!=null)
					{	
						if(possible==candidateFloors.get(index))
							pairScore[index]++;
						else
							pairScore[secondIndex]++;
					}
						
					secondIndex++;
				}
				index++;
			}
			
			debugLog = "LEVEL2 MATCHED\r\n";
			for(int i=0;i<candidateFloors.size();i++)
			{
				// Pair wins become the tiebreak that the weight logic below compares.
				candidateFloors.get(i).tiebreak = pairScore[i];
				debugLog += floorName(candidateFloors.get(i).node.mapId) + " mc:" +Integer.toString(candidateFloors.get(i).score) + " score:"+ Integer.toString(pairScore[i])+"\r\n";
			}

			// The code below takes element 0 as the leading floor and element 1 as the runner-up.
			Collections.sort(candidateFloors,new ScoreComparator ());

			if(lastResult!=null)
			{
			debugLog += "Choose:"+floorName(lastResult.node.mapId)+"\r\n";
			debugLog += "possiblity:"+Float.toString((float)Math.round(lastResult.weight*100f)/100f) ;
			}
			
			//pick up closest levels	
			if(candidateFloors.size()==0)
			{
				//failed
				return new CandidateNode(0, null, 0, false);
			}
			else if(candidateFloors.size()==1)
			{
				// With the default of 1, a single floor scoring 1 is rejected if it lists at least
				// one AP; a score of 2 is accepted.
				if(candidateFloors.get(0).score<=minCommonAps && candidateFloors.get(0).node.apList.size()>=minCommonAps)
					return new CandidateNode(0, null, 0, false);
				
				// Loading starts asynchronously; a failure is only printed and the floor is still
				// returned.
				if(candidateFloors.get(0).node.isLoaded()==false)
				{
					try
					{
						candidateFloors.get(0).node.loadFingerprintsAsync(null);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				lastResult = new CandidateNode(candidateFloors.get(0).index, candidateFloors.get(0).node, 
						candidateFloors.get(0).score, true);
				lastResult.weight = 1f;
				return lastResult;
			}
			else if(candidateFloors.get(0).score - candidateFloors.get(1).score  > maxScoreGap)
			{
				//too large difference
				lastResult = new CandidateNode(candidateFloors.get(0).index, candidateFloors.get(0).node, 
						candidateFloors.get(0).score, true);
				lastResult.weight = 1f;
				return lastResult;
			}
			else if(lastResult==null)
			{
				// First decision without a decisive lead. If the top two scores are equal the
				// weight is 0.3, so one second later it decays to about 0.16, falls below 0.2 and
				// the tie is examined again.
				lastResult = new CandidateNode(candidateFloors.get(0).index, candidateFloors.get(0).node, 
						candidateFloors.get(0).score, true);
				lastResult.weight = 1f;
				if(candidateFloors.get(0).score - candidateFloors.get(1).score == 0)
					lastResult.weight = 0.3f;
				return lastResult;
			}
			else
			{
				// Decay example: weight 1.0 and 3500 ms elapsed gives 0.5.
				lastResult.weight -=  (float)diff/(float)decayMs;
				// Both stay 0 if the previous floor is no longer in the list.
				int lastFloorScore = 0;
				int lastFloorTiebreak = 0;
				for(RankedCandidate candidate : candidateFloors)
				{			
					if(candidate.node == lastResult.node)
					{
						lastFloorScore = candidate.score;
						lastFloorTiebreak = candidate.tiebreak;
					}
				}
				// The previous floor regains weight when it still leads, or when it ties the
				// leader on score and is not behind on tiebreak. For example, 0.5 + lead 2 ×
				// 3500/7000 gives 1.5, which is then capped at 1.
				if(candidateFloors.get(0).node==lastResult.node)
				{
					lastResult.weight+=((float)(candidateFloors.get(0).score-candidateFloors.get(1).score)*(float)diff/(float)decayMs);
				}
				else if(lastFloorScore ==candidateFloors.get(0).score && lastFloorTiebreak >=candidateFloors.get(0).tiebreak)
				{
					//recalculate last one
					lastResult.weight+=((float)(candidateFloors.get(0).score-candidateFloors.get(1).score)*(float)diff/(float)decayMs);
				}
				
				if(lastResult.weight > 1f )
				{
					lastResult.weight = 1f;
				}
				// Above 0.2 the previous floor is kept without further checks.
				if(lastResult.weight > 0.2 )
				{
					return lastResult;
				}
			}
			
			// This point is reached only from the branch above, so lastResult is non-null and at
			// least two floors exist.
			Collections.sort(candidateFloors,new ScoreComparator ());
			
			int topScore = candidateFloors.get(0).score;
			// A strict score lead switches to the top floor with full weight.
			if(topScore > candidateFloors.get(1).score)
			{
				lastResult = new CandidateNode(candidateFloors.get(0).index, candidateFloors.get(0).node, 
						candidateFloors.get(0).score, true);
				lastResult.weight = 1f;
				return lastResult;
			}
			
			// After the loop, this holds the number of floors tied at the top score whose
			// fingerprints are not yet complete.
			int candidateCount = 0;
			
			ArrayList<IndoorMap> candidates = new ArrayList<IndoorMap>();
			for(int i=0;i<candidateFloors.size();i++)
			{
				if(candidateFloors.get(i).score == topScore)
				{
					candidateCount++;
					// Loading starts only when no files are pending, so repeated calls do not
					// queue the same floor twice.
					if(candidateFloors.get(i).node.allCompleted()==false &&
						candidateFloors.get(i).node.getPendingFiles()==0)
					{
						try
						{
							candidateFloors.get(i).node.loadFingerprintsAsync(null);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					if(candidateFloors.get(i).node.allCompleted())
					{
						candidates.add(candidateFloors.get(i).node);
						candidateCount--;
					}
				}
			}
			
			// One running average per loaded tied floor, indexed like candidates.
			DistanceAverager[] rooms = new DistanceAverager[candidates.size()];
            for(int roomCount=0;roomCount<candidates.size();roomCount++)
            	rooms[roomCount] = new DistanceAverager();
            
            //only compare fingerprints when every tied floor is loaded
			if(candidateCount==0)
			{
				// Fingerprint candidates from all loaded tied floors, pooled and sorted in
				// Candidate's natural order.
				ArrayList<WknnLocator.Candidate> cands = new ArrayList<WknnLocator.Candidate>();
				for(IndoorMap map : candidates)
                {
					cands.addAll(map.matchWifiScan(scans));
                }
				Collections.sort(cands);
				for(WknnLocator.Candidate c : cands)
	            {
				// Each candidate is credited to the floor it came from; the loop stops once that
				// floor's average exceeds 0.5.
				int mapIndex = candidates.indexOf(c.result);
				rooms[mapIndex].addSample(c);
				if(rooms[mapIndex].average()>0.5)
					break;
	            }
			}
			
    		// Picks the floor with the highest average above 0, keeping the earlier floor on equal
    		// values; if no average is above 0, index 0 is chosen.
    		int targetIndex=0; 
    		double bestAverage = 0d;
    		
    		for(int i=0;i<candidates.size();i++)
    		{
    			if(rooms[i].average() > bestAverage)
				{
    				targetIndex=i;
    				bestAverage =  rooms[i].average();
				}
            }
			
    		// If no tied floor is loaded yet, the previous choice stands.
    		if(candidates.size()==0)
    			return lastResult;
    		
        	for(RankedCandidate candidate : candidateFloors)
			{
        		if(candidate.node == candidates.get(targetIndex))
        		{
        			// Agreement with the previous floor adds 0.2 weight, e.g. 0.15 becomes 0.35,
        			// and clears any pending switch votes.
        			if(candidate.node == lastResult.node)
            		{
        				//did not change floor, make it distinct; votes for another floor start again
            			lastResult.weight+=0.2;
            			stableCount = 0;
            			lastRoom = null;
            			return lastResult;
            		}
        			else
        			{
        				//different floor, switch only after four votes in a row
        				if(lastRoom == null || candidate.node == lastRoom)
        					stableCount++;
        				else
        					stableCount = 1;
        				// A vote for a different floor than the last vote restarts the count at 1;
        				// after votes A, A, B, B, B, B the switch to B happens on the sixth call.
        				lastRoom = candidate.node; 
        				if(stableCount >=4)
        				{
        		        	stableCount = 0;
        					lastRoom = null;
        					lastResult = new CandidateNode(candidate.index, candidate.node, 
        		    				candidate.score, true);
        		    		lastResult.weight = 1f;
        		    		return lastResult;
        				}
            			// A vote below four keeps the previous floor, which is returned after the
            			// loop.
            			continue;
        			}
        		}
			}
			return lastResult;
		}
	}
	
	/**
	 * Supplies stepScale, the step counter, the indoor map and the estimator, and receives the
	 * estimate.
	 */
	LocationTracker host;
	/**
	 * sensorA is the bearing in degrees for stepNorth and sensorB is the bearing for stepEast.
	 */
	float sensorA = 0, sensorB=0,sensorC=0;
	/**
	 * Set only to the first fix in fuse and cleared by reset.
	 */
	double prevLon = Double.NaN, prevLat=Double.NaN;
    double lat = Double.NaN, lon=Double.NaN;
    /**
     * Uncertainty of lat/lon: NaN until the first fix, +0.5 per step, +2.0 per boost, and reduced
     * by each fusion; a larger value gives a fix more pull.
     */
    private double accuracy=Double.NaN;
    
    private static double STEP_ACCURACY = 0.5;
    private static double BOOST_ACCURACY = 2.0;
    
    PositionEstimator(LocationTracker host)
	{
		this.host = host;
	}
    
    /**
     * Back to the no-fix state: steps are ignored until the next fuse, which starts again from
     * that fix. The step history is left as is.
     */
    final void reset()
    {    	
    	this.accuracy = Double.NaN;
    	this.prevLat = Double.NaN;
    	this.prevLon = Double.NaN;
    	this.lat = Double.NaN;
    	this.lon = Double.NaN;
    }
    
    /**
     * Only the newest 20 steps are kept; once that limit is passed, each add drops the oldest
     * entry.
     */
    private final int MAX_HISTORY=20;
    private ArrayList<HistorySample> history = new ArrayList<HistorySample>();
    /**
     * One recorded step: its start position and accuracy, bearing and unscaled length. fuse
     * rewrites lat, lon and accuracy when it replays steps.
     */
    final class HistorySample
    {
    	final long timeMs;
    	final double sensorValue;
    	/**
    	 * Raw step length; projectSample applies the current stepScale when it replays the step.
    	 */
    	final double stepMeters;
    	double lon;
    	double lat;
    	double accuracy;
    	
    	HistorySample(long timeMs, double lon,double lat, double sensorValue, double stepMeters, double accuracy)
    	{
    		this.timeMs = timeMs;
    		this.sensorValue = sensorValue;
    		this.stepMeters = stepMeters;
    		
    		this.lon = lon;
    		this.lat = lat;
    		this.accuracy = accuracy;
    	}
    }

	/**
	 * Time of the last recorded step; the history entries carry the same stamp.
	 */
	private long lastUpdateMs = 0;
    final double getAccuracy()
    {
    	return accuracy;
    }
    
    /**
     * Wraps the projected coordinates in a WifiLocator whose valid flag is false.
     */
    private WifiLocator createCandidate(double lon, double lat, double newLon, double newLat)
    {
    	final WifiLocator north = new WifiLocator();
    	north.valid = false;
    	north.lon = newLon;
    	north.lat = newLat;
    	return north;
    }
    
    /**
     * Moves the position one step along sensorA. The step is recorded before the position changes,
     * so each history entry holds the position the step started from.
     */
    final void stepNorth(float distanceMeters)
    {
    	if(Double.isNaN(this.accuracy))
    		return;
    	lastUpdateMs = System.currentTimeMillis();
    	HistorySample history = new HistorySample(lastUpdateMs, lon, lat, sensorA, distanceMeters, accuracy);
    	this.history.add(history);
    	if(this.history.size() > MAX_HISTORY)
    		this.history.remove(0);
    	
    	// Scaling happens after recording, so a replay uses whatever stepScale is current at that
    	// time.
    	distanceMeters *= host.stepScale;
    	// sensorA is used as the bearing in degrees for the great-circle destination
    	// formula. The step divided by 6378137 is the angular distance, so a 1 m step moves about
    	// 0.000009 degrees.
    	final double radBearing = Math.toRadians(sensorA);
        final double radLat1 = Math.toRadians(lat);
        final double radLon1 = Math.toRadians(lon);

        //destination point on a sphere with the earth's radius
        final double radLat2 = Math.asin(Math.sin(radLat1) * Math.cos(distanceMeters/6378137.0) +
                Math.cos(radLat1) * Math.cos(radBearing) * Math.sin(distanceMeters/6378137.0));
        final double radLon2 = radLon1 + Math.atan2(Math.cos(radLat1) * Math.sin(radBearing) * Math.sin(distanceMeters/6378137.0), Math.cos(distanceMeters/6378137.0) - Math.sin(radLat1) * Math.sin(radLat2));
        final double newLat = Math.toDegrees(radLat2);
        double newLon = Math.toDegrees(radLon2);
        // Forces the longitude to change, e.g. 121.5 becomes 121.501215.
        if(newLon == lon)
        	newLon = lon * 1.00001;
        WifiLocator north = createCandidate(lon, lat, newLon, newLat);
        
        if(north.valid)
        {
        	WifiLocator northEst=null;
        	WifiLocator northEst2=null;
        	northEst = createCandidate(lon, lat, newLon, lat * 1.00001);
        	
        	northEst2 = createCandidate(lon, lat, lon * 1.00001, newLat);
        	
        	//estimate the good one
        	if(Math.abs(northEst.lon - lon)>Math.abs(northEst2.lat - lat))
        	{
        		north = northEst;
        	}
        	else
        		north = northEst2;
        }
        
        // The projected point becomes the new position; each step then adds 0.5 to accuracy.
        this.lat = north.lat;
        this.lon = north.lon;
        
        //update accuracy
        this.accuracy += STEP_ACCURACY;
    }
    
    /**
     * Same as stepNorth but with sensorB as the bearing and sample value.
     */
    final void stepEast(float distanceMeters)
    {
    	if(Double.isNaN(this.accuracy))
    		return;
    	lastUpdateMs = System.currentTimeMillis();
        HistorySample history = new HistorySample(lastUpdateMs, lon, lat, sensorB, distanceMeters, accuracy);
    	this.history.add(history);
    	if(this.history.size() > MAX_HISTORY)
    		this.history.remove(0);
    	
    	distanceMeters *= host.stepScale;
    	// Same projection as stepNorth, with sensorB as the bearing.
    	final double radBearing = Math.toRadians(sensorB);
        final double radLat1 = Math.toRadians(lat);
        final double radLon1 = Math.toRadians(lon);

        //destination point on a sphere with the earth's radius
        final double radLat2 = Math.asin(Math.sin(radLat1) * Math.cos(distanceMeters/6378137.0) +
                Math.cos(radLat1) * Math.cos(radBearing) * Math.sin(distanceMeters/6378137.0));
        final double radLon2 = radLon1 + Math.atan2(Math.cos(radLat1) * Math.sin(radBearing) * Math.sin(distanceMeters/6378137.0), Math.cos(distanceMeters/6378137.0) - Math.sin(radLat1) * Math.sin(radLat2));
        final double newLat = Math.toDegrees(radLat2);
        double newLon = Math.toDegrees(radLon2);
        if(newLon == lon)
        	newLon = lon * 1.00001;
        WifiLocator north = createCandidate(lon, lat, newLon, newLat);
        
        if(north.valid)
        {
        	WifiLocator northEst=null;
        	WifiLocator northEst2=null;
        	northEst = createCandidate(lon, lat, newLon, lat * 1.00001);
        	
        	northEst2 = createCandidate(lon, lat, lon * 1.00001, newLat);
        	
        	//estimate the good one
        	if(Math.abs(northEst.lon - lon)>Math.abs(northEst2.lat - lat))
        	{
        		north = northEst;
        	}
        	else
        		north = northEst2;
        }
        
        this.lat = north.lat;
        this.lon = north.lon;
        
        //update acccuracy
        this.accuracy += STEP_ACCURACY;
    }
    
    /**
     * Adds 2.0 to the uncertainty, e.g. 3 becomes 5, so an equal-accuracy fix would then be
     * weighted 50/50. If there is no fix yet the value stays NaN.
     */
    final void boost()
    {
    	this.accuracy+=BOOST_ACCURACY;
    }
    
    /**
     * Re-runs one recorded step from its stored start, bearing and length and returns the end
     * point; fuse chains these calls to rebuild the path after a correction.
     */
    private SAILS.GeoNode projectSample(HistorySample start)
    {
    	double distance = start.stepMeters * this.host.stepScale;
    	final double radBearing = Math.toRadians(start.sensorValue);
        final double radLat1 = Math.toRadians(start.lat);
        final double radLon1 = Math.toRadians(start.lon);

        final double radLat2 = Math.asin(Math.sin(radLat1) * Math.cos(distance/6378137) +
                Math.cos(radLat1) * Math.cos(radBearing) * Math.sin(distance/6378137));
        final double radLon2 = radLon1 + Math.atan2(Math.cos(radLat1) * Math.sin(radBearing) * Math.sin(distance/6378137), Math.cos(distance/6378137) - Math.sin(radLat1) * Math.sin(radLat2));
        final double newLat = Math.toDegrees(radLat2);
        double newLon = Math.toDegrees(radLon2);
        if(newLon == start.lon)
        	newLon = start.lon * 1.00001;
        WifiLocator north = createCandidate(start.lon, start.lat, newLon, newLat);        
        if(north.valid)
        {
        	WifiLocator northEst=null;
        	WifiLocator northEst2=null;
        	northEst = createCandidate(start.lon, start.lat, newLon, start.lat * 1.00001);
        	
        	northEst2 = createCandidate(start.lon, start.lat, start.lon * 1.00001, newLat);
        	
        	//estimate the good one
        	if(Math.abs(northEst.lon - start.lon)>Math.abs(northEst2.lat - start.lat))
        	{
        		north = northEst;
        	}
        	else
        		north = northEst2;
        }
        
        return new SAILS.GeoNode(north.lon, north.lat);
    }
    
    /**
     * Builds a list of access points sorted by average level, strongest first, from several scan
     * batches, gets an estimate for it, and fuses that estimate only when it is plausible.
     */
    final void updateFromScans(final List<List<ScanResult>> lastScans)
    {
    	ArrayList<TimedEntry> keys = new ArrayList<TimedEntry>();
        ArrayList<Double> values = new ArrayList<Double>();
        
        List<TimedEntry> aps = new ArrayList<TimedEntry>();
        // Collects each distinct BSSID/SSID pair once over all batches, with a linear search per
        // entry.
        for(final List<ScanResult> scans : lastScans)
        {
        	for(final ScanResult scan : scans)
        	{
        		boolean exists = false;        		
        		long bssidKey = TimedEntry.parseHexKey(scan.BSSID);
        		
    		
    			for(TimedEntry key : aps)
        		{
        			if(key.macKey == bssidKey && key.name.equals(scan.SSID))
        			{
        				exists = true;
        				break;
        			}
        		}
        		if(exists==false)
        		{
        			aps.add(new TimedEntry(bssidKey, scan.SSID));
        		}
        	}	
        }
        
        for(int index=0;index<aps.size();index++)
        {
        	// Only APs present in the indoor map's sorted list are used, and the map's own entry
        	// is what gets passed on.
        	int targetIndex = Collections.binarySearch(host.indoorMap.apList, new TimedEntry(aps.get(index).macKey, aps.get(index).name) );
        	if(targetIndex>=0)
        	{	//retieve values
	        	double average = 0f;
	        	int count = 0;
	        	for(List<ScanResult> scans : lastScans)
	        	{
	        		for(final ScanResult scan : scans)
	        		{
	        			// Takes at most the first matching entry per batch, e.g. -60 and -70 from
	        			// two batches average to -65.
	        			if(aps.get(index).name.equals(scan.SSID) &&
	        					aps.get(index).macKey == TimedEntry.parseHexKey(scan.BSSID))
	        			{
	        				average+=scan.level;
	        				count++;
	        				break;
	        			}
	        		}
	        	}
	        	if(count==0)
	        		continue;
	        	average /= count;	     
	
	        	//insert
	        	int values_index=0;
	            // Descending insert: with values [-50, -80], -65 returns -2 and is placed at index
	            // 1. An average equal to one already inserted gives a non-negative result and that
	            // AP is not added.
	            values_index=Collections.binarySearch(values,average, byScoreDesc);
	            if(values_index<0)
	            {
	            	values.add(-values_index-1, average);
	            	keys.add(-values_index-1,host.indoorMap.apList.get(targetIndex));
	            }	        
        	}
        }
        
        host.adjustTarget();
        
        LocationEstimator.EstimateResult result = host.estimator.estimate(keys,values);
        host.estimate = result;
        // The estimate is rejected when accuracy is over 1000, a coordinate is NaN, or a
        // coordinate is exactly 0. In those cases only host.estimate is updated.
        if(result.accuracy > 1000.0 ||
        		Double.isNaN(result.lat) || 
        		Double.isNaN(result.lon) || 
        		result.lat==0 || result.lon==0)
        {
        	return;
        }
        else
        {
        	host.latestLat = result.lat;
        	host.latestLon = result.lon;
        	
        	// The fix is stamped 700 ms in the past, so fuse matches it against the step recorded
        	// closest to that moment.
        	fuse(System.currentTimeMillis()-700L, host.latestLat, host.latestLon, result.accuracy);
        }
    }
    
    /**
     * Blends a fix into the track, weighting each side by the other's accuracy value. If a step
     * was recorded after the fix time, the fix is applied to the step nearest that time and every
     * later step is re-projected from the corrected point.
     */
    final void fuse(long fixTimeMs, double fixLat,double fixLon, double fixAccuracy)
    {
    	if(Double.isNaN(this.accuracy))
    	{
    		this.lat = fixLat;
    		this.lon = fixLon;
    		this.prevLat = fixLat;
    		this.prevLon = fixLon;
    		this.accuracy = fixAccuracy;
    		return;
    	}
    	else if(host.stepCounter.isRunning()==false)
    	{
    		// While the step counter is not running, the fix simply replaces the position.
    		this.lat = fixLat;
    		this.lon = fixLon;
    		this.accuracy = fixAccuracy;
    		return;
    	}
    	// Finds the history step whose time is closest to the fix.
    	long timeDiff = Long.MAX_VALUE;
    	HistorySample current = null;
    	for(HistorySample sample : this.history)
    	{
    		final long diff = Math.abs(fixTimeMs - sample.timeMs);
    		if(diff < timeDiff)
    		{
    			timeDiff = diff;
    			current = sample;
    		}
    	}
    	
    	boolean isLatest = false;
    	// A fix newer than the last step, or an empty history, applies directly to the current
    	// position.
    	if(history.size()>0 &&
    			fixTimeMs > history.get(history.size()-1).timeMs)
    		isLatest = true;

    	if(current==null)
    		isLatest = true;
    	if(isLatest)
    	{
    		// Example: accuracy 4 and fixAccuracy 12 keep 0.75 of the current position and take
    		// 0.25 of the fix.
    		this.lat = (fixAccuracy/(this.accuracy + fixAccuracy))*this.lat + ((this.accuracy/(this.accuracy + fixAccuracy) * fixLat));
    		this.lon = (fixAccuracy/(this.accuracy + fixAccuracy))*this.lon + ((this.accuracy/(this.accuracy + fixAccuracy) * fixLon));
    		// Combined as a·f/(a+f): 4 and 12 give 3, always below both inputs.
    		this.accuracy = (accuracy * fixAccuracy)/(accuracy + fixAccuracy);
    	}
    	else
    	{
    		//find the current sample and set, then project forward, get the position
    		HistorySample last = null;
    		SAILS.GeoNode result = null;
    		boolean found = false;
    		for(HistorySample sample : this.history)
    		{
    			// This block sits before the match test, so it runs only on the steps after the
    			// matched one; each such step starts at the previous projection with that step's
    			// accuracy plus 0.5.
    			if(found)
    			{
    				sample.lon = result.longitude;
    				sample.lat =result.latitude;
					sample.accuracy = last.accuracy + STEP_ACCURACY;
    				result = projectSample(sample);
    				last = sample;
    			}
    			// The matched step gets the same blend as a direct fix and is projected first.
    			if(sample == current || found && sample == current)
    			{
    				found = true;
    				//fuse
    				sample.lat = (fixAccuracy/(sample.accuracy + fixAccuracy))*sample.lat + ((sample.accuracy/(sample.accuracy + fixAccuracy) * fixLat));
    				sample.lon = (fixAccuracy/(sample.accuracy + fixAccuracy))*sample.lon + ((sample.accuracy/(sample.accuracy + fixAccuracy) * fixLon));
    				sample.accuracy = (sample.accuracy * fixAccuracy) / (sample.accuracy + fixAccuracy);
    				result = projectSample(sample);
    				last = sample;
    			}
    			//project missing ones with new accuracy numbers
    		}
    		if(result!=null)
    		{
    			this.lat = result.latitude;
    			this.lon = result.longitude;
    			// The position ends at the last replayed step, with one more step's 0.5 added.
    			this.accuracy = last.accuracy + STEP_ACCURACY;
    		}
    		
    	}
	}

	private boolean hasFix = false;
	/**
	 * Orders Double values from largest to smallest, so the strongest (least negative) dBm
	 * averages come first; updateFromScans keeps keys in the same order as values.
	 */
	private Comparator byScoreDesc = new Comparator()
	{
		public final int compare(final Object o1, Object o2)
		{
			Double d1 = (Double)o1;
			Double d2 = (Double)o2;
			if(d1 > d2)
				return -1;
			else if(d1 < d2)
				return 1;
			else
				return 0;
		}
	};

}
