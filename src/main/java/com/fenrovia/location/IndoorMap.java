/*
 * Loads one floor's indoor map from XML files in a directory named after the map under the
 * storage's floorFile, and answers positioning and routing queries on it. The constructor runs
 * loadFromIndex, which reads aplist.xml into the sorted apList and reads index.xml (or falls back
 * to map.xml and rss.xml) for file names and map parameters. loadMapFiles then parses path.xml
 * into a walkable graph, region.xml into labelled regions and boundary.xml into segments, and sets
 * ready. Fingerprints come later from loadFingerprintsAsync, which parses each matching file on
 * its own thread into wayList and lets the last thread build clusters and set loaded.
 * matchWifiScan compares a live scan with every fingerprint node, while getRegionsAt,
 * projectToRegionPath and calcPathLength work on the regions and the path graph.
 */
package com.fenrovia.location;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loading state is split in two: ready means the map files were parsed, loaded means fingerprints
 * were parsed and clustered; they are set at different times and by different threads.
 */
final class IndoorMap implements Comparable {
	/**
	 * Set only by the fingerprint parse thread that finishes last, while it holds the instance
	 * lock.
	 */
	private boolean loaded = false;

	/**
	 * Number of fingerprint files whose parse threads were started; while it is nonzero,
	 * matchWifiScan and a second loadFingerprintsAsync return early.
	 */
	private int pendingFiles = 0;
	private int completedFiles = 0;

	private File mapDir = null;

	private String mapKey;
	String mapName;
	String mapCode;

	/**
	 * Fingerprint file name from index.xml, or rss.xml in the fallback; null means
	 * loadFingerprintsAsync has nothing to load.
	 */
	private String fingerprintFileName = null;
	/**
	 * Built from apList with one FilterRule per known access point; matchWifiScan narrows each
	 * scan through it before matching.
	 */
	WifiScanFilter fingerprintIndex = null;
	/**
	 * Known access points, sorted after parsing so that the Collections.binarySearch calls in
	 * getWknnsFromWay and matchWifiScan can find entries by id and SSID.
	 */
	ArrayList<TimedEntry> apList = new ArrayList<TimedEntry>();
	/**
	 * One list of WknnLocator fingerprint nodes per way element; parse threads add to it
	 * concurrently under the instance lock.
	 */
	ArrayList wayList = new ArrayList();
	/**
	 * One cluster per fingerprint node that has at least two usable candidates, rebuilt by
	 * fillUpClusters.
	 */
	ArrayList clusters = new ArrayList();
	/**
	 * Segments between consecutive resolvable nodes of each way in boundary.xml.
	 */
	private ArrayList wallSegments = null;
	/**
	 * Distinct region type strings, inserted at their binarySearch position so the list stays
	 * sorted and each type appears once.
	 */
	ArrayList floorTypes = new ArrayList();

	/**
	 * Regions other than #ZONE; each may also be filed in buildings, facilities, stores or
	 * emergencies according to its type.
	 */
	ArrayList regions = new ArrayList();
	ArrayList zones = new ArrayList();
	ArrayList buildings = new ArrayList();
	ArrayList facilities = new ArrayList();
	ArrayList stores = new ArrayList();
	ArrayList emergencies = new ArrayList();
	TreeSet sortedApIds = null;
	TreeSet sortedLabels = null;
	TreeSet sortedTypes = null;
	ArrayList tmpList = new ArrayList();
	/**
	 * Nodes of the walkable graph from path.xml; linkPathWays adds neighbour links and
	 * linkPathNodesToRegions hands them out to the regions that contain them.
	 */
	ArrayList pathNodes = new ArrayList();
	private boolean hasPath;
	private ArrayList pathPoints;

	/**
	 * Start node of the last Dijkstra search, used by projectToRegionPath to decide whether a new
	 * search is needed.
	 */
	private DijkstraAlgorithm.DijkstraNode lastStartNode;
	ArrayList unusedList = null;
	int mapId;
	private int mapLevel;

	private double centerLon;
	private double centerLat;

	/**
	 * Divisor that turns haversine distances into map distances; 10 unless index.xml's map_scale
	 * or a scale feature in parseWayFeature sets it.
	 */
	double mapScale = 10.0D;
	float mapOrientation = 0.0F;

	File vectorMapFile = null;
	File jpgMapFile = null;
	private float mapRotation;
	private boolean ready = false;
	private FloorPlan storage;
	/**
	 * Scratch list of nodes from the file parseOsmXml is reading; findNodeById resolves way
	 * references only against it, so references resolve only to nodes of the same file.
	 */
	private ArrayList osmElements = null;
	
	/**
	 * True once loadMapFiles has parsed the map files; says nothing about fingerprints.
	 */
	final boolean isReady(){
		return ready;
	}

	/**
	 * Called under the instance lock by the last parse thread; with both counters back at 0,
	 * matchWifiScan answers again and loadFingerprintsAsync returns at its loaded check.
	 */
	final void reset() {
		pendingFiles = 0;
		completedFiles = 0;
	}

	/**
	 * Called once by each parse thread, under the instance lock.
	 */
	final void markCompleted() {
		completedFiles++;
	}

	final int getPendingFiles() {
		return pendingFiles;
	}

	/**
	 * True when as many files have finished as were started; with both counters at 0 it is also
	 * true.
	 */
	final boolean allCompleted() {
		if(completedFiles==pendingFiles)return true;
		return false;
	}

	/**
	 * Returns fingerprint candidates for a live scan, sorted by the Candidate ordering, with a
	 * candidate that compares equal to one already kept dropped.
	 */
	final ArrayList matchWifiScan(List wifiScanList) {
		if (this.pendingFiles != 0) {
			// 只返回空数组
			return new ArrayList();
		}

		// The scan is narrowed through fingerprintIndex with a limit of 5 before matching;
		// fingerprintIndex is set up in loadFromIndex.
		List filteredScanList = this.fingerprintIndex
				.strongestResults(wifiScanList, 5);
		Iterator scanResultListIterator = filteredScanList.iterator();

		List referencePoints = new ArrayList();

		List rssiList = new ArrayList();

		while (scanResultListIterator.hasNext()) {
			ScanResult scanResult = (ScanResult) scanResultListIterator.next();
			long macAddress = TimedEntry.parseHexKey(scanResult.BSSID);
			int apListIndex;

			// Scan entries with no matching entry in apList are dropped, so referencePoints and
			// rssiList stay parallel: index i of both describes the same access point.
			if ((apListIndex = Collections.binarySearch(
					this.apList, new TimedEntry(macAddress, scanResult.SSID))) >= 0) {
				referencePoints.add(this.apList.get(apListIndex));
				rssiList.add(Double.valueOf(scanResult.level));
			}
		}

		ArrayList locatorCandidates = new ArrayList();

		// Every fingerprint node of every way tries to locate the reading; a spread of
		// Double.MAX_VALUE marks a node that could not be compared and it is skipped.
		Iterator clusterListIterator = this.wayList.iterator();

		while (clusterListIterator.hasNext()) {
			List clusterLocatorList = (List) clusterListIterator.next();
			Iterator clusterLocatorListIterator = clusterLocatorList.iterator();

			while (clusterLocatorListIterator.hasNext()) {
				WknnLocator wknnLocator = (WknnLocator) clusterLocatorListIterator
						.next();
				WknnLocator.Candidate locateCandidate;
				if ((locateCandidate = wknnLocator.locate(referencePoints,
						rssiList)).spread != Double.MAX_VALUE) {
					// Each kept candidate records this map in result.
					locateCandidate.result = this;
					int locatorCandidateIndex;
					// binarySearch returns minus the insertion point minus 1 when the key is
					// absent, so -3 means insert at index 2; a non-negative result means an equal
					// candidate is already present and the new one is not added.
					if ((locatorCandidateIndex = Collections
							.binarySearch(locatorCandidates, locateCandidate)) < 0)
						locatorCandidates.add(-locatorCandidateIndex - 1,
								locateCandidate);
				}
			}
		}

		return locatorCandidates;
	}

	/**
	 * Loads the map at once; any exception from loadFromIndex is logged and not rethrown, so the
	 * object always exists and isReady tells whether its files were read.
	 */
	IndoorMap(FloorPlan storage, String mapKey, String mapName,
			String mapCode, int mapId) {
		this.mapKey = mapKey;
		this.mapName = mapName;
		this.mapCode = mapCode;
		this.mapId = mapId;
		this.storage = storage;

		try {
			this.loadFromIndex();
		} catch (Exception e) {
			Log.e("xml", "map database:" + mapName + " read error");
			e.printStackTrace();
		}
	}

	final boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Order matters: path.xml must fill pathNodes and region.xml must fill regions before
	 * linkPathNodesToRegions runs; ready is set only when mapDir is a readable directory.
	 */
	private void loadMapFiles() throws Exception {
		this.mapDir = new File(this.storage.floorFile, this.mapName);
		if ((this.mapDir.isDirectory()) && (this.mapDir.canRead())) {
			FileInputStream fileInputStream;
			InputStreamReader inputStreamReader;
			XmlPullParser xmlPullParser;
			File file = new File(this.mapDir, "path.xml");

			if (file.exists()) {
				fileInputStream = new FileInputStream(file);
				inputStreamReader = new InputStreamReader(fileInputStream);
				xmlPullParser = Xml.newPullParser();
				try {
					xmlPullParser.setInput(inputStreamReader);
					xmlPullParser.nextTag();
					// Type 2 reads path nodes and the way links between them into the path graph.
					this.parseOsmXml(xmlPullParser, 2);
					inputStreamReader.close();
				} catch (XmlPullParserException xmlPullParserException) {
					xmlPullParserException.printStackTrace();
					Log.d("XML", "XML file read error!");
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}

			file = new File(this.mapDir, "region.xml");

			if (file.exists()) {
				fileInputStream = new FileInputStream(file);
				inputStreamReader = new InputStreamReader(fileInputStream);
				this.loadRegionXml(inputStreamReader);
				inputStreamReader.close();
			}

			file = new File(this.mapDir, "boundary.xml");

			if (file.exists()) {
				fileInputStream = new FileInputStream(file);
				inputStreamReader = new InputStreamReader(fileInputStream);
				xmlPullParser = Xml.newPullParser();

				try {
					xmlPullParser.setInput(inputStreamReader);
					xmlPullParser.nextTag();
					// Type 3 reads nodes into osmElements and turns each way into segments in
					// wallSegments.
					this.parseOsmXml(xmlPullParser, 3);
					inputStreamReader.close();
				} catch (XmlPullParserException xmlPullParserException) {
					xmlPullParserException.printStackTrace();
					Log.d("XML", "XML file read error!");
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}

			// Each region gets the path nodes lying inside it; projectToRegionPath later starts
			// its search from the first of them.
			this.linkPathNodesToRegions();
			ready = true;
			return;
		}
	}

	/*
	 * 载入索引文件，读取地图的基本属性及包含文件
	 */
	private boolean loadFromIndex() throws Exception {
		// Returns false when mapDir is unreadable or holds neither index.xml nor map.xml;
		// otherwise loads the map files through loadMapFiles and returns true.
		this.mapDir = new File(this.storage.floorFile, this.mapName);
		if ((this.mapDir.isDirectory()) && (this.mapDir.canRead())) {
			// aplist.xml is parsed first so apList is sorted before any fingerprint file looks
			// access points up in it.
			File apListFile = new File(mapDir, "aplist.xml");
			FileInputStream apListStream;
			if (apListFile.exists()) {
				apListStream = new FileInputStream(new File(mapDir,"aplist.xml"));
				parseApList(new InputStreamReader(apListStream));
				apListStream.close();
			}
			this.fingerprintIndex = new WifiScanFilter();

			for (TimedEntry timedEntry : this.apList) {
				this.fingerprintIndex.entries.add(this.fingerprintIndex.new FilterRule(
						timedEntry.macKey, timedEntry.name, null, 1));
			}
			File indexFile = new File(this.mapDir, "index.xml");

			// Without index.xml fixed names are used: map.xml as the vector map and rss.xml as the
			// fingerprint list.
			if (!indexFile.exists()) {
				if (!new File(this.mapDir, "map.xml").exists()) {
					return false;
				}

				this.vectorMapFile = new File(this.mapDir, "map.xml");
				this.fingerprintFileName = "rss.xml";
				this.loadMapFiles();
				return true;
			}

			FileInputStream indexStream = new FileInputStream(indexFile);
			InputStreamReader indexReader = new InputStreamReader(indexStream);
			XmlPullParser indexParser = Xml.newPullParser();
			indexParser.setInput(indexReader);
			indexParser.nextTag();
			// Expected layout is a sailsfloor root with floor children holding read and parameter
			// elements; any other element is skipped whole.
			indexParser.require(XmlPullParser.START_TAG, "", "sailsfloor");

			while (indexParser.next() != XmlPullParser.END_TAG) {
				if (indexParser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = indexParser.getName();
					if (!tagName.equals("floor")) {
						skipElement(indexParser);
					} else {
						while (indexParser.next() != XmlPullParser.END_TAG) {
							if (indexParser.getEventType() == XmlPullParser.START_TAG) {
								tagName = indexParser.getName();
								int readItem;
								int paraItem;

								if (tagName.equals("read")) {
									String type = null;
									String filePath = null;
									readItem = 0;
									// A read element names a file relative to mapDir and its kind;
									// type vectormap, jpgmap or fingerprintlist decides which
									// field gets it, and other types are ignored.
									while(readItem < indexParser.getAttributeCount()){
										if(indexParser.getAttributeName(readItem)
										.equals("filepath")){
											filePath = indexParser.getAttributeValue(readItem);
										}else if(indexParser.getAttributeName(readItem)
														.equals("type")){
											type = indexParser.getAttributeValue(readItem);
										}
										readItem++;
									}
									File file = new File(this.mapDir, filePath);
									if (type.equals("vectormap"))
										this.vectorMapFile = file;
									else if (type.equals("jpgmap"))
										this.jpgMapFile = file;
									else if (type.equals("fingerprintlist")) {
										this.fingerprintFileName = filePath;
									}

									// nextTag moves to the element's end tag so the inner loop
									// resumes at the next sibling.
									indexParser.nextTag();
								} else if (tagName.equals("parameter")) {
									paraItem = 0;
									if (indexParser.getAttributeCount() != 0) {
										if (indexParser.getAttributeName(paraItem).equals(
												"map_orientation"))
											this.mapOrientation = Float
													.parseFloat(indexParser
															.getAttributeValue(paraItem));
										else if (indexParser.getAttributeName(
												paraItem).equals("map_scale"))
											this.mapScale = Double
													.parseDouble(indexParser
															.getAttributeValue(paraItem));
										else if (indexParser.getAttributeName(
												paraItem).equals("map_level"))
											this.mapLevel = Integer
													.parseInt(indexParser
															.getAttributeValue(paraItem));
										else if (indexParser.getAttributeName(
												paraItem)
												.equals("map_center_lon"))
											this.centerLon = Double
													.parseDouble(indexParser
															.getAttributeValue(paraItem));
										else if (indexParser.getAttributeName(
												paraItem)
												.equals("map_center_lat"))
											this.centerLat = Double
													.parseDouble(indexParser
															.getAttributeValue(paraItem));
										else if (indexParser.getAttributeName(
												paraItem)
												.equals("map_rotation")) {
											this.mapRotation = Float
													.parseFloat(indexParser
															.getAttributeValue(paraItem));
										}
									}

									indexParser.nextTag();
								} else {
									skipElement(indexParser);
								}
							}
						}
					}
				}
			}
			indexReader.close();
			this.fingerprintIndex = new WifiScanFilter();
			for (TimedEntry apTimedEntry : this.apList) {
				this.fingerprintIndex.entries.add(this.fingerprintIndex.new FilterRule(
						apTimedEntry.macKey, apTimedEntry.name, null, 1));
			}
			loadMapFiles();
			return true;
		}
		return false;
	}

	

	/**
	 * Starts one thread per fingerprint file and returns at once; loadHandler, when given, gets an
	 * empty Message after the last file. Returns true when already loaded or loading, false only
	 * when no fingerprint file name is known.
	 */
	final boolean loadFingerprintsAsync(Handler loadHandler) throws Exception {
		if ((this.loaded) || (this.pendingFiles != 0)) {
			return true;
		}
		// wayList is replaced before any thread starts, so all threads add to the same fresh list.
		this.wayList = new ArrayList();
		if (this.fingerprintFileName == null) {
			return false;
		}
		String fingerprintName = this.fingerprintFileName;
		File fingerprintFile = new File(fingerprintName);

		// The extension is stripped so every file sharing the stem is picked up: rss.xml becomes
		// rss, and rss.xml, rss1.xml and rss_2.xml in mapDir all match because each name contains
		// rss and xml.
		if (!fingerprintFile.isDirectory()) {
			String xmlName;
			int dot;

			if ((dot = (xmlName = fingerprintFile.getName())
					.lastIndexOf('.')) > 0) {
				fingerprintFile = new File(fingerprintFile.getParent(),
						xmlName.substring(0, dot));
				fingerprintName = fingerprintFile.getPath();
			}
		}

		// All matching files are counted before the first thread starts; if counting and starting
		// were interleaved, a fast thread could find completedFiles equal to a partial
		// pendingFiles and finish the load early. With no matching file no thread starts, loaded
		// stays false and true is still returned.
		for (File file : this.mapDir.listFiles()) {
			String fileName = file.getName();
			if ((fileName.contains(fingerprintName))
					&& (fileName.contains("xml"))) {
				this.pendingFiles++;
			}
		}
		File[] xmlFiles = this.mapDir.listFiles();
		for (int i = 0; i < xmlFiles.length; i++) {
			File xmlFile = xmlFiles[i];
			if ((xmlFile.getName().contains(fingerprintName))
					&& (xmlFile.getName().contains("xml"))) {
				FileInputStream xmlFileStream = new FileInputStream(xmlFile);
				InputStreamReader xmlFileReader = new InputStreamReader(
						xmlFileStream);

				// Each thread owns its reader and closes it; a parse failure is printed, and the
				// file still counts as completed so the load can finish.
				new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							IndoorMap.this.parseFingerprints(xmlFileReader);
							xmlFileReader.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only the thread that completes the last file builds the clusters, sets
						// loaded and resets the counters. The reset puts pendingFiles back to 0,
						// which lets matchWifiScan answer again. The lock makes counting and the
						// check one step, so exactly one thread sees the last file.
						synchronized (IndoorMap.this) {
							IndoorMap.this.markCompleted();
							if (IndoorMap.this.allCompleted()) {
								IndoorMap.this.fillUpClusters();
								IndoorMap.this.loaded = true;
								IndoorMap.this.reset();
								if (loadHandler != null) {
									loadHandler.sendMessage(new Message());
								}
							}
						}
					}
				}).start();
			}
		}
		return true;
	}

	/*
	 * For every fingerprint node, gathers up to five best matching nodes and
	 * stores their spread around the node and around their mean position.
	 */
	private void fillUpClusters() {
		// Runs once, after all fingerprint files are parsed. For each node, every node including
		// itself locates that node's own stored readings; the first five sorted candidates, or
		// fewer if fewer exist, form its neighbourhood, and a node with fewer than two gets no
		// cluster.
		this.clusters.clear();
		for (Iterator wayIter = this.wayList.iterator(); wayIter.hasNext();) {
			List way = (List) wayIter.next();
			for (Iterator nodeIter = way.iterator(); nodeIter.hasNext();) {
				WknnLocator wknnNode = (WknnLocator) nodeIter.next();
				List candidates = new ArrayList();
				ArrayList nearest = new ArrayList();
				for (Iterator otherWayIter = this.wayList.iterator(); otherWayIter
						.hasNext();) {
					List otherWay = (List) otherWayIter.next();
					for (Iterator otherIter = otherWay.iterator(); otherIter
							.hasNext();) {
						WknnLocator other = (WknnLocator) otherIter.next();
						WknnLocator.Candidate candidate = other.locate(
								wknnNode.referencePoints, wknnNode.referenceRssi);
						int candidateIndex;
						if (candidate.spread != Double.MAX_VALUE
								&& (candidateIndex = Collections.binarySearch(
										candidates, candidate)) < 0) {
							candidates.add(-candidateIndex - 1, candidate);
						}
					}
				}
				int count = 0;
				for (Iterator candIter = candidates.iterator(); candIter
						.hasNext();) {
					nearest.add(candIter.next());
					if (++count == 5) {
						break;
					}
				}
				// firstDeviation measures spread around the first sorted candidate and divides by
				// n - 1, as that candidate's own distance is 0. E.g. three candidates at 0, 30 and
				// 40 from the first with mapScale 10 give (0 + 9 + 16) / 2 = 12.5, root about
				// 3.54.
				if (nearest.size() >= 2) {
					double sumSquares = 0.0D;
					double sumLng = 0.0D;
					double sumLat = 0.0D;
					double sumSquaresMean = 0.0D;
					double firstLng = ((WknnLocator.Candidate) nearest.get(0)).x;
					double firstLat = ((WknnLocator.Candidate) nearest.get(0)).y;
					for (WknnLocator.Candidate item : (ArrayList<WknnLocator.Candidate>) nearest) {
						double distance = LocationTracker.haversineDistance(
								firstLng, firstLat, item.x, item.y);
						sumSquares += Math.pow(distance / this.mapScale, 2.0D);
						sumLng += item.x;
						sumLat += item.y;
					}
					double firstDeviation = Math.sqrt(sumSquares
							/ (nearest.size() - 1));
					// meanDeviation uses the average longitude and latitude as centre and divides
					// by n; scaled distances 1, 2 and 2 give (1 + 4 + 4) / 3 = 3, root about 1.73.
					double meanLng = sumLng / nearest.size();
					double meanLat = sumLat / nearest.size();
					for (WknnLocator.Candidate item : (ArrayList<WknnLocator.Candidate>) nearest) {
						double distance = LocationTracker.haversineDistance(
								meanLng, meanLat, item.x, item.y);
						sumSquaresMean += Math.pow(distance / this.mapScale, 2.0D);
					}
					double meanDeviation = Math.sqrt(sumSquaresMean
							/ nearest.size());
					// The cluster keeps the node's own origin beside the neighbourhood mean, both
					// deviations and the candidate list.
					WknnLocator.Cluster cluster = new WknnLocator.Cluster(
							wknnNode.originX, wknnNode.originY, meanLng,
							meanLat, firstDeviation, meanDeviation, nearest);
					this.clusters.add(cluster);
				}
			}
		}
	}

	/**
	 * Replaces apList with the ap elements under a WiFiAPList root; an entry needs a nonzero id
	 * and an ssid, and its value is Integer.MIN_VALUE when maxholdpwd is absent.
	 */
	private void parseApList(InputStreamReader inputStream) throws Exception {
		this.apList = new ArrayList();
		XmlPullParser apXmlParser = Xml.newPullParser();
		apXmlParser.setInput(inputStream);
		apXmlParser.nextTag();
		apXmlParser.require(XmlPullParser.START_TAG, "", "WiFiAPList");

		while (apXmlParser.next() != XmlPullParser.END_TAG) {
			if (apXmlParser.getEventType() == XmlPullParser.START_TAG) {
				String apXmlTagName = apXmlParser.getName();
				if (!apXmlTagName.equals("ap")) {
					skipElement(apXmlParser);
				} else {
					long apId = 0L;
					String apName = null;
					int maxHoldPower = Integer.MIN_VALUE;
					for (int i = 0; i < apXmlParser
							.getAttributeCount(); i++) {
						if (apXmlParser.getAttributeName(i)
								.equals("id"))
							apId = Long.parseLong(apXmlParser
									.getAttributeValue(i));
						else if (apXmlParser.getAttributeName(i)
								.equals("ssid"))
							apName = apXmlParser.getAttributeValue(i);
						else if (apXmlParser.getAttributeName(i)
								.equals("maxholdpwd")) {
							maxHoldPower = Integer.parseInt(apXmlParser
									.getAttributeValue(i));
						}
					}
					if ((apId != 0L) && (apName != null)) {
						TimedEntry apEntry = new TimedEntry(
								apId, apName);
						apEntry.value = maxHoldPower;

						this.apList.add(apEntry);
					}
					apXmlParser.nextTag();
				}
			}
		}
		// Every later lookup into apList is a binary search, which needs this order.
		Collections.sort(this.apList);
	}

	/**
	 * Runs on a parse thread, one per file; expects a RSSFingerPrintList root whose way elements
	 * each become a list of fingerprint nodes.
	 */
	final void parseFingerprints(InputStreamReader inputStream)
			throws Exception {
		XmlPullParser wknnXmlParser = Xml.newPullParser();
		wknnXmlParser.setInput(inputStream);
		wknnXmlParser.nextTag();
		wknnXmlParser.require(XmlPullParser.START_TAG, "", "RSSFingerPrintList");

		while (wknnXmlParser.next() != XmlPullParser.END_TAG) {
			if (wknnXmlParser.getEventType() == XmlPullParser.START_TAG) {
				String wknnParseTagName;

				if (!(wknnParseTagName = wknnXmlParser.getName()).equals("way")) {
					skipElement(wknnXmlParser);
				} else {
					// The way is parsed fully before the lock is taken, so threads only contend
					// for the add.
					List way = getWknnsFromWay(wknnXmlParser);
					// Files are parsed on threads of their own that share wayList.
					synchronized (this) {
						this.wayList.add(way);
					}
				}
			}
		}
	}

	/**
	 * Reads the node elements of one way into WknnLocator objects with position, MAGC and MAGD
	 * values and the MAGB flag, which is true only for the exact string true; missing numbers stay
	 * 0.
	 */
	private List getWknnsFromWay(XmlPullParser xmlWayParser) throws Exception {
		ArrayList wknnList = new ArrayList();

		while (xmlWayParser.next() != XmlPullParser.END_TAG) {
			if (xmlWayParser.getEventType() == XmlPullParser.START_TAG) {
				String wayParseTagName = xmlWayParser.getName();
				if (!wayParseTagName.equals("node")) {
					skipElement(xmlWayParser);
				} else {
					double longitude = 0.0D;
					double latitude = 0.0D;
					double magC = 0.0D;
					double magD = 0.0D;
					boolean magB = false;
					for (int i = 0; i < xmlWayParser
							.getAttributeCount(); i++) {
						if (xmlWayParser.getAttributeName(i)
								.equals("lon"))
							longitude = Double.parseDouble(xmlWayParser
									.getAttributeValue(i));
						else if (xmlWayParser.getAttributeName(i)
								.equals("lat"))
							latitude = Double.parseDouble(xmlWayParser
									.getAttributeValue(i));
						else if (xmlWayParser.getAttributeName(i)
								.equals("MAGC"))
							magC = Double.parseDouble(xmlWayParser
									.getAttributeValue(i));
						else if (xmlWayParser.getAttributeName(i)
								.equals("MAGD"))
							magD = Double.parseDouble(xmlWayParser
									.getAttributeValue(i));
						else if ((xmlWayParser.getAttributeName(i)
								.equals("MAGB"))
								&& (xmlWayParser.getAttributeValue(i)
										.equals("true")))
							magB = true;
					}
					WknnLocator wknnItem = new WknnLocator(longitude, latitude);
					wknnItem.estimatedX = magC;
					wknnItem.estimatedY = magD;
					wknnItem.located = magB;
					wknnList.add(wknnItem);

					// Readings of this node; only access points found in apList by id and ssid are
					// kept, and the stored reference is the shared apList entry, not the new
					// lookup key.
					List apList = new ArrayList();

					while (xmlWayParser.next() != XmlPullParser.END_TAG) {
						if (xmlWayParser.getEventType() == XmlPullParser.START_TAG) {
							String apParseTagName;

							if (!(apParseTagName = xmlWayParser.getName())
									.equals("ap")) {
								skipElement(xmlWayParser);
							} else {
								long apId = 0L;
								String apName = null;
								double rssi = 0.0D;
								for (int i = 0; i < xmlWayParser
										.getAttributeCount(); i++) {
									if (xmlWayParser.getAttributeName(
											i).equals("id"))
										apId = Long.parseLong(xmlWayParser
												.getAttributeValue(i));
									else if (xmlWayParser.getAttributeName(
											i).equals("ssid"))
										apName = xmlWayParser.getAttributeValue(i);
									else if (xmlWayParser.getAttributeName(
											i).equals("avgPow")) {
										rssi = Double.parseDouble(xmlWayParser
												.getAttributeValue(i));
									}
								}
								int idx;
								if (apId != 0L) {
									TimedEntry apEntry;
									if ((apName != null)
											&& ((idx = Collections
													.binarySearch(
															this.apList,
															(apEntry = new TimedEntry(
																	apId,
																	apName)))) >= 0)) {
										apEntry = this.apList
												.get(idx);
										ApReading ap = new ApReading(apEntry,
												rssi);
										apList.add(ap);
									}
								}
								xmlWayParser.nextTag();
							}
						}
					}
					// ApReading sorts by descending avgPow, so references run strongest first: -55
					// comes before -70.
					Collections.sort(apList);
					for (Iterator iter = apList.iterator(); iter.hasNext();) {
						ApReading ap = (ApReading) iter.next();

						// referencePoints and referenceRssi are filled in step and must stay
						// parallel; fillUpClusters passes them to locate as a pair.
						wknnItem.referencePoints.add(ap.ap);
						wknnItem.referenceRssi.add(Double
								.valueOf(ap.avgPower));
					}
				}
			}
		}

		return wknnList;
	}

	/**
	 * Parses an osm root; type chooses what nodes and ways become: 0 beacons and way features, 1
	 * regions, 2 the path graph, 3 segments. osmElements is replaced on each call, and nodes are
	 * handled in document order, so a way sees only nodes that come before it in the same file.
	 */
	private List<SAILS.Beacon> parseOsmXml(XmlPullParser mParser, int type)
			throws XmlPullParserException, IOException {
		osmElements = new ArrayList();
		if (type == 3) {
			this.wallSegments = new ArrayList();
		}

		mParser.require(XmlPullParser.START_TAG, "", "osm");

		while (mParser.next() != XmlPullParser.END_TAG) {
			if (mParser.getEventType() == XmlPullParser.START_TAG) {
				String tagName;
				if ((tagName = mParser.getName()).equals("node")) {
					if ((type == 0) || (type == 1) || (type == 3)) {
						osmElements.add(parseDeviceNode(mParser));
					}
					if (type == 2) {
						DijkstraAlgorithm.DijkstraNode node = parsePathNode(mParser);
						this.pathNodes.add(node);
					}
				} else if (tagName.equals("way")) {
					if (type == 0) {
						SAILS.Beacon beacon;
						if ((beacon = parseWayFeature(mParser)) != null) {
							osmElements.add(beacon);
						}
					} else if (type == 1) {
						LocationRegion lr;
						if ((lr = parseRegion(mParser)) != null) {
							// A #ZONE region goes to zones only; any other region is added to
							// regions and, for the four known types, also to the matching type
							// list.
							if (lr.label.equals("#ZONE")) {
								this.zones.add(lr);
							} else {
								int typeIndex;
								if (lr.type != null) {
									String typeString;
									// Type names enter floorTypes once, at their sorted position.
									if ((typeIndex = Collections
											.binarySearch(
													this.floorTypes,
													(typeString = lr.type))) < 0) {
										this.floorTypes.add(-typeIndex - 1,
												typeString);
									}
									if (lr.type.equals("building"))
										this.buildings.add(lr);
									else if (lr.type.equals("facility"))
										this.facilities.add(lr);
									else if (lr.type.equals("store"))
										this.stores.add(lr);
									else if (lr.type.equals("emergency")) {
										this.emergencies.add(lr);
									}
								}

								this.regions.add(lr);
							}
						}
					} else if (type == 2) {
						linkPathWays(mParser);
					} else if (type == 3) {
						parseWayNodes(mParser);
					}
				} else {
					skipElement(mParser);
				}
			}
		}

		return osmElements;
	}

	/**
	 * Parses region.xml as type 1, then drops the node scratch list and logs a warning for each
	 * pair of regions sharing a label.
	 */
	private void loadRegionXml(InputStreamReader fileReader) {
		XmlPullParser mParser = Xml.newPullParser();
		try {
			mParser.setInput(fileReader);
			mParser.nextTag();
			parseOsmXml(mParser, 1);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.osmElements = null;
		// size runs one ahead of the iterator's position, so j starts just after the current
		// region and each pair is compared once; three regions labelled A give three warnings.
		int size = 1;
		LocationRegion lr, lr2;
		for (Iterator iter = this.regions.iterator(); iter.hasNext(); size++) {
			lr = (LocationRegion) iter.next();

			for (int j = size; j < this.regions.size(); j++) {
				if ((lr2 = (LocationRegion) this.regions.get(j)).label
						.equals(lr.label))
					Log.w("XML", "Region's label:" + lr.label
							+ " is repeated, please check!");
			}
		}
	}

	/**
	 * Checks every path node against every region; a region with no node inside keeps
	 * mPathNodeList null.
	 */
	private void linkPathNodesToRegions() {
		for (Iterator iter = this.regions.iterator(); iter.hasNext();) {
			LocationRegion lr = (LocationRegion) iter.next();
			Iterator pathNodeItr = this.pathNodes.iterator();
			while (pathNodeItr.hasNext()) {
				DijkstraAlgorithm.DijkstraNode testNodeItem = (DijkstraAlgorithm.DijkstraNode) pathNodeItr.next();
				if (lr.isInRegion(testNodeItem.getLongitude(),
						testNodeItem.getLatitude())) {
					if (lr.mPathNodeList == null) {
						lr.mPathNodeList = new ArrayList();
					}
					lr.mPathNodeList.add(testNodeItem);
				}
			}
		}
	}

	/**
	 * Returns every region containing the point, ordered by RegionByLevelComp; an empty list when
	 * none does.
	 */
	final ArrayList getRegionsAt(double curLng, double curLat) {
		ArrayList regionList = new ArrayList();
		if (regions == null) {
			return regionList;
		}
		LocationRegion test;
		for (Iterator iterator = regions.iterator(); iterator.hasNext();) {
			if ((test = (LocationRegion) iterator.next()).isInRegion(curLng,
					curLat)) {
				regionList.add(test);
			}
		}
		Collections.sort(regionList, new LocationRegion.RegionByLevelComp());
		return regionList;
	}

	/**
	 * Sums the haversine distances between consecutive nodes, each divided by mapScale; fewer than
	 * two nodes give 0. E.g. nodes A, B, C with 20 and 30 between them and mapScale 10 give 2 + 3
	 * = 5.
	 */
	final double calcPathLength(List<SAILS.GeoNode> pathList) {
		double length = 0.0D;
		if (pathList.size() < 2) {
			return 0.0D;
		}
		int i = 0;

		for (Iterator localIterator = pathList.iterator(); localIterator
				.hasNext();) {
			SAILS.GeoNode node = (SAILS.GeoNode) localIterator.next();
			double dis = LocationTracker.haversineDistance(
					node.longitude, node.latitude,
					pathList.get(i + 1).longitude,
					pathList.get(i + 1).latitude);
			length += dis / this.mapScale;
			i++;
			// Stops after the last pair so get(i + 1) never runs past the end of the list.
			if (pathList.size() == i + 1) {
				break;
			}
		}
		return length;
	}

	/**
	 * Builds a route from a point to a region: the point itself, its foot on the segment between
	 * the nearest path node and that node's predecessor, then the chain of predecessors. Returns
	 * null when the region has no path nodes or pathNodes is empty.
	 */
	final ArrayList projectToRegionPath(double lng, double lat,
			LocationRegion region) {
		if ((region.mPathNodeList == null)
				|| (region.mPathNodeList.size() == 0)) {
			return null;
		}
		// The region's first path node is the search start; the route is read by walking previous
		// links from the nearest node, as left by the last searchPath call.
		DijkstraAlgorithm.DijkstraNode regionNode = region.mPathNodeList.get(0);

		DijkstraAlgorithm.DijkstraNode nearestNode = null;
		double minDistance = Double.MAX_VALUE;
		double testDistance = 0.0D;
		for (DijkstraAlgorithm.DijkstraNode item : (ArrayList<DijkstraAlgorithm.DijkstraNode>) this.pathNodes) {
			testDistance = LocationTracker.haversineDistance(lng, lat,
					item.getLongitude(), item.getLatitude());
			if (testDistance < minDistance) {
				nearestNode = item;
				minDistance = testDistance;
			}
		}
		if (nearestNode == null) {
			return null;
		}
		// The search is skipped when the start node equals lastStartNode, and the previous links
		// from the earlier call are reused.
		if (regionNode != this.lastStartNode) {
			DijkstraAlgorithm.searchPath(this.pathNodes, regionNode,
					nearestNode, false);
			this.lastStartNode = regionNode;
		}
		ArrayList deliverPath = new ArrayList();

		deliverPath.add(new SAILS.GeoNode(lng, lat));
		DijkstraAlgorithm.DijkstraNode previousNode = nearestNode.previous;
		if (previousNode != null) {
			double nearestLat = nearestNode.getLatitude();
			double previousLat = previousNode.getLatitude();
			double nearestLng = nearestNode.getLongitude();
			double previousLng = previousNode.getLongitude();

			// path segment as lat = k * lng + constant
			double constant = -(previousLat - nearestLat) / (previousLng - nearestLng) * nearestLng + nearestLat;
			double k = (previousLat - nearestLat) / (previousLng - nearestLng);
			// perpendicular through the given point: lat = -lng / k + b
			double b = lat + 1.0D / k * lng;

			// Intersecting the two lines gives lat = (constant + k * k * b) / (k * k + 1) and lng
			// = (b - lat) * k. E.g. previous (0,0), nearest (2,2), point (2,0): k = 1, constant =
			// 0, b = 2, so the foot is (1,1).
			double projectionLat = constant / (k * k + 1.0D) + k * k * b / (k * k + 1.0D);
			// A horizontal segment (k = 0) or a vertical one gets its foot directly, replacing the
			// general formula: horizontal keeps the point's longitude and the segment's latitude,
			// vertical keeps the point's latitude and the segment's longitude.
			if (previousLat == nearestLat) {
				projectionLat = nearestLat;
			} else if (nearestLng == previousLng) {
				projectionLat = lat;
			}
			double projectionLng = -(projectionLat - b) * k;
			if (previousLat == nearestLat) {
				projectionLng = lng;
			} else if (nearestLng == previousLng) {
				projectionLng = nearestLng;
			}
			deliverPath.add(new SAILS.GeoNode(projectionLng, projectionLat));
			// After the foot the route continues from the predecessor, so the nearest node itself
			// is not added; without a predecessor the nearest node starts the chain.
			nearestNode = previousNode;
		}
		do {
			deliverPath.add(new SAILS.GeoNode(nearestNode.getLongitude(),
					nearestNode.getLatitude()));
		} while ((nearestNode = nearestNode.previous) != null);
		// The route is also kept on the map, with hasPath set.
		this.pathPoints = deliverPath;
		this.hasPath = true;
		return deliverPath;
	}

	/**
	 * Linear scan of the current osmElements; null while no file is being parsed or when the id is
	 * unknown, and the first match wins on duplicate ids.
	 */
	private SAILS.Beacon findNodeById(int id) {
		if (this.osmElements == null) {
			return null;
		}
		SAILS.Beacon result = null;
		for (Iterator iterator = this.osmElements.iterator(); iterator
				.hasNext();) {
			SAILS.Beacon element = (SAILS.Beacon) iterator.next();
			if (element.id == id) {
				result = element;
				break;
			}
		}
		return result;
	}

	/**
	 * Exact, case-sensitive label match over regions; zones are not searched.
	 */
	final ArrayList getRegionsByLabel(String label) {
		ArrayList list = new ArrayList();
		for (Iterator iterator = this.regions.iterator(); iterator.hasNext();) {
			LocationRegion r = (LocationRegion) iterator.next();
			if (r.label.equals(label)) {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Reads id, lon and lat of a path node, skips any children and returns a graph node with no
	 * neighbours yet; missing attributes stay 0.
	 */
	private DijkstraAlgorithm.DijkstraNode parsePathNode(XmlPullParser pathParser)
			throws XmlPullParserException, IOException {
		int id = 0;
		double longitude = 0.0D;
		double latitude = 0.0D;
		int i = 0;
		while (i < pathParser.getAttributeCount()) {
			if (pathParser.getAttributeName(i).equals("id")) {
				id = Integer.parseInt(pathParser.getAttributeValue(i));
			} else if (pathParser.getAttributeName(i).equals("lon")) {
				longitude = Double.parseDouble(pathParser.getAttributeValue(i));
			} else if (pathParser.getAttributeName(i).equals("lat")) {
				latitude = Double.parseDouble(pathParser.getAttributeValue(i));
			}
			i++;
		}
		while (pathParser.next() != XmlPullParser.END_TAG) {
			if (pathParser.getEventType() == XmlPullParser.START_TAG) {
				skipElement(pathParser);
			}
		}
		return new DijkstraAlgorithm.DijkstraNode(id, longitude, latitude);
	}

	/**
	 * tag children are read by position, attribute 0 as key and attribute 1 as value, e.g. <tag
	 * k="height" v="2.5"/> sets altitude to 2.5; node beacons always get bearing 0.
	 */
	private SAILS.Beacon parseDeviceNode(XmlPullParser deviceParser)
			throws XmlPullParserException, IOException {
		int id = 0;
		double longitude = 0.0D;
		double latitude = 0.0D;
		String beaconType = "";
		String macAddress = "";
		double altitude = 0.0D;
		int i = 0;
		while (i < deviceParser.getAttributeCount()) {
			if (deviceParser.getAttributeName(i).equals("id")) {
				id = Integer.parseInt(deviceParser.getAttributeValue(i));
			} else if (deviceParser.getAttributeName(i).equals("lon")) {
				longitude = Double.parseDouble(deviceParser.getAttributeValue(i));
			} else if (deviceParser.getAttributeName(i).equals("lat")) {
				latitude = Double.parseDouble(deviceParser.getAttributeValue(i));
			}
			i++;
		}
		while (deviceParser.next() != XmlPullParser.END_TAG) {
			if (deviceParser.getEventType() == XmlPullParser.START_TAG) {
				String tagName;
				if (!(tagName = deviceParser.getName()).equals("tag")) {
					skipElement(deviceParser);
				} else {
					if (deviceParser.getAttributeValue(0)
							.equalsIgnoreCase("type")) {
						beaconType = deviceParser.getAttributeValue(1);
					} else if (deviceParser
							.getAttributeValue(0)
							.equalsIgnoreCase(
									"mac_address")) {
						macAddress = deviceParser.getAttributeValue(1);
					} else if (deviceParser.getAttributeValue(0)
							.equalsIgnoreCase("height")) {
						altitude = Double.parseDouble(deviceParser
								.getAttributeValue(1));
					}
					deviceParser.nextTag();
				}
			}
		}
		return new SAILS.Beacon(id, beaconType, longitude, latitude,
				macAddress, 0.0D, altitude);
	}

	/**
	 * Turns the nd references of one way into segments between consecutive resolvable nodes: refs
	 * 5, 6, 7 give 5-6 and 6-7. An unresolvable first ref leaves the start empty so the next ref
	 * is tried as start; a later unresolvable ref is skipped and the chain continues from the last
	 * resolved node.
	 */
	private void parseWayNodes(XmlPullParser wayNodesParser)
			throws XmlPullParserException, IOException {
		SAILS.Beacon geoStart = null;
		SAILS.Beacon geoEnd = null;
		while (wayNodesParser.next() != XmlPullParser.END_TAG) {
			int startNodeRef;
			if (wayNodesParser.getEventType() == XmlPullParser.START_TAG) {
				String tagName;
				if (!(tagName = wayNodesParser.getName()).equals("nd")) {
					skipElement(wayNodesParser);
				} else {
					for (int i = 0; i < wayNodesParser.getAttributeCount(); i++) {
						if (wayNodesParser.getAttributeName(i)
								.equals("ref")) {
							if (geoStart == null) {
								startNodeRef = Integer
										.parseInt(wayNodesParser
												.getAttributeValue(i));
								geoStart = findNodeById(startNodeRef);
							} else if ((geoEnd = findNodeById(startNodeRef = Integer
									.parseInt(wayNodesParser
											.getAttributeValue(i)))) != null) {
								this.wallSegments.add(new SAILS.Bounds(
										geoStart.longitude, geoStart.latitude,
										geoEnd.longitude, geoEnd.latitude));

								geoStart = geoEnd;
								geoEnd = null;
							}
						}
					}
					wayNodesParser.nextTag();
				}
			}
		}
	}

	/**
	 * Links consecutive nd references of a path way as two-way neighbours. Each ref is looked up
	 * by id in pathNodes; an unknown ref clears nodeStart, so for refs 1, 99, 3 with 99 unknown
	 * nothing is linked and the chain resumes from 3.
	 */
	private void linkPathWays(XmlPullParser wayParser)
			throws XmlPullParserException, IOException {
		DijkstraAlgorithm.DijkstraNode nodeStart = null;
		DijkstraAlgorithm.DijkstraNode nodeEnd = null;
		while (wayParser.next() != XmlPullParser.END_TAG) {
			int i;
			if (wayParser.getEventType() == XmlPullParser.START_TAG) {
				String tagName;

				if (!(tagName = wayParser.getName()).equals("nd")) {
					skipElement(wayParser);
				} else {
					for (i = 0; i < wayParser.getAttributeCount(); i++) {
						if (wayParser.getAttributeName(i)
								.equals("ref")) {
							int nodeRefId = Integer
									.parseInt(wayParser.getAttributeValue(i));
							if (this.pathNodes != null) {
								for (Iterator pathNodesListIter = this.pathNodes
										.iterator(); pathNodesListIter
										.hasNext();) {
									DijkstraAlgorithm.DijkstraNode pathNodeNode = (DijkstraAlgorithm.DijkstraNode) pathNodesListIter
											.next();
									if (pathNodeNode.id == nodeRefId) {
										nodeEnd = pathNodeNode;
										break;
									}
								}
							} else {
								nodeEnd = null;
							}
							if ((nodeStart != null) && (nodeEnd != null)) {
								nodeStart.mNeighborList.add(nodeEnd);
								nodeEnd.mNeighborList.add(nodeStart);
							}
							nodeStart = nodeEnd;
							nodeEnd = null;
						}
					}
					wayParser.nextTag();
				}
			}
		}
	}

	/**
	 * Builds a region from one way: nd refs become its vertices in order, unresolvable refs being
	 * dropped, and tag children, read by position as key then value, set its properties. Returns
	 * null when no label was set.
	 */
	private LocationRegion parseRegion(XmlPullParser mParser)
			throws XmlPullParserException, IOException {
		LocationRegion region = new LocationRegion();
		List geoList = new ArrayList();
		region.origin = this;
		region.label = "";
		while (mParser.next() != XmlPullParser.END_TAG) {
			int i;
			if (mParser.getEventType() == XmlPullParser.START_TAG) {
				String tagName;

				if (!(tagName = mParser.getName()).equals("tag")) {
					if (tagName.equals("nd")) {
						for (i = 0; i < mParser.getAttributeCount(); i++) {
							if (mParser.getAttributeName(i)
									.equals("ref")) {
								int pointId = Integer.parseInt(mParser
										.getAttributeValue(i));
								SAILS.Beacon geoBeacon = findNodeById(pointId);
								if (geoBeacon != null) {
									geoList.add(new SAILS.GeoNode(
											geoBeacon.longitude,
											geoBeacon.latitude));
								}
							}
						}
						mParser.nextTag();
					} else {
						skipElement(mParser);
					}
				} else {
					if (mParser.getAttributeValue(0).equalsIgnoreCase(
							"label")) {
						region.label = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("level")) {
						region.level = Byte.parseByte(mParser.getAttributeValue(1));
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
						region.errorDistance = Double.parseDouble(mParser.getAttributeValue(1));
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
						region.isUseTriLocating = Boolean.parseBoolean(mParser.getAttributeValue(1));
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
						region.chinese_t = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
						region.chinese_s = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("english")) {
						region.english = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
						region.japanese = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("type")) {
						region.type = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("label1")) {
						region.label = mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("label2")) {
						region.label += mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("label3")) {
						region.label += mParser.getAttributeValue(1);
					} else if (mParser.getAttributeValue(0).equalsIgnoreCase("to")) {
						// Whitespace is removed before splitting on commas, so "2F, 3F" adds 2F
						// and 3F.
						String toStr = mParser.getAttributeValue(1);
						toStr = toStr.replaceAll("\\s", "");
						for (String floor : toStr.split(",")) {
							region.toFloorList.add(floor);
						}
					}
					mParser.nextTag();
				}
			}
		}
		if (region.label.length() == 0) {
			return null;
		}
		region.setVertexList(geoList);
		return region;
	}

	/**
	 * Turns a way into one beacon at its first node with bearing toward its second node; nd refs
	 * after the second are ignored. A way of type scale is not returned but, with a nonzero length
	 * tag, sets mapScale to haversine distance over length and mapOrientation to the bearing, e.g.
	 * 50 over 5 gives 10.
	 */
	private SAILS.Beacon parseWayFeature(XmlPullParser wayFeatureParser)
			throws XmlPullParserException, IOException {
		double longitude = 0.0D;
		double latitude = 0.0D;
		String beaconType = "";
		String macAddress = "";
		int index = 0;
		double forward = 0.0D;
		double altitude = 0.0D;
		double length = 0.0D;
		boolean include = true;
		SAILS.Beacon startBeacon = null;
		SAILS.Beacon endBeacon = null;
		while (wayFeatureParser.next() != XmlPullParser.END_TAG) {
			if (wayFeatureParser.getEventType() == XmlPullParser.START_TAG) {
				int i;
				String tagName;
				if (!(tagName = wayFeatureParser.getName()).equals("tag")) {
					if (tagName.equals("nd")) {	
						for (i = 0; i < wayFeatureParser
								.getAttributeCount(); i++) {
							if (wayFeatureParser.getAttributeName(i)
									.equals("ref")) {
								if (index == 0) {
									startBeacon = findNodeById(Integer.parseInt(wayFeatureParser.getAttributeValue(i)));
									}
								if (index == 1) {
									endBeacon = findNodeById(Integer.parseInt(wayFeatureParser.getAttributeValue(i)));
									}
							}
						}
						index++;
						wayFeatureParser.nextTag();
					} else {
						skipElement(wayFeatureParser);
					}
				} else {
					if (wayFeatureParser.getAttributeValue(0).equalsIgnoreCase("type")) {
						beaconType = wayFeatureParser.getAttributeValue(1);
					} else if (wayFeatureParser.getAttributeValue(0)
									.equalsIgnoreCase("mac_address")) {
						macAddress = wayFeatureParser.getAttributeValue(1);
					} else if (wayFeatureParser.getAttributeValue(0).equalsIgnoreCase("height")) {
						altitude = Double.parseDouble(wayFeatureParser
										.getAttributeValue(1));
					} else if (wayFeatureParser.getAttributeValue(0)
									.equalsIgnoreCase("length")) {
						length = Double.parseDouble(wayFeatureParser
										.getAttributeValue(1));
					}
					wayFeatureParser.nextTag();
				}
			}
		}
		if (startBeacon != null) {
			longitude = startBeacon.longitude;
			latitude = startBeacon.latitude;
			if (endBeacon != null) {
				forward = LocationTracker.bearing(startBeacon.longitude, startBeacon.latitude, endBeacon.longitude, endBeacon.latitude);
				if (beaconType.equalsIgnoreCase("scale")) {
					include = false;
					if (length != 0.0D) {
						this.mapScale = LocationTracker.haversineDistance(startBeacon.longitude,
								startBeacon.latitude, endBeacon.longitude,
								endBeacon.latitude)
								/ length;
						this.mapOrientation = (float) forward;
					}
				}
			}
		}
		// A feature whose first node cannot be resolved is still returned, at 0,0 with bearing 0,
		// and every returned beacon has id 0.
		if (include) {
			return new SAILS.Beacon(0, beaconType, longitude, latitude, macAddress, forward, altitude);
		}
		return null;
	}

	/**
	 * Consumes everything up to and including the matching end tag; depth counts open elements, so
	 * <a><b/></a> goes 1, 2, 1, 0.
	 */
	private static void skipElement(XmlPullParser mParser)
			throws XmlPullParserException, IOException {
		// Must be called on a START_TAG.
		if (mParser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (mParser.next()) {
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_TAG:
				depth--;
			}
		}
	}

	/**
	 * Orders maps by ascending mapId.
	 */
	@Override
	public final int compareTo(Object other) {
		IndoorMap m = (IndoorMap) other;
		if (this.mapId < m.mapId) {
			return -1;
		}
		return 1;
	}

	/**
	 * Pairs a known access point with the average power recorded for it at one node, so a node's
	 * readings can be sorted.
	 */
	final class ApReading implements Comparable {
		final TimedEntry ap;
		final double avgPower;

		ApReading(TimedEntry ap, double avgPower) {
			this.ap = ap;
			this.avgPower = avgPower;
		}

		/**
		 * Descending by avgPower: a stronger, larger reading sorts first.
		 */
		@Override
		public final int compareTo(Object t) {
			ApReading r = (ApReading) t;
			if (this.avgPower > r.avgPower)
				return -1;
			if (this.avgPower == r.avgPower)
				return 0;
			return 1;
		}
	}
}
