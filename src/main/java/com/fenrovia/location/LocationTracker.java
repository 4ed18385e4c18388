/*
 * Estimates the device's indoor floor and position from Wi-Fi scans, BLE beacon sightings and the
 * motion sensors. loadIndex and loadBeaconList fill floorPlan from XML, and start() then wires
 * everything up: BLE scan windows, sensor listeners, helper estimators, the Wi-Fi band and the
 * scan receiver. WifiScanHandler asks for scans, and each result goes to WifiScanReceiver. The
 * receiver calls locate() to choose the floor, either from Wi-Fi or from lastResult, which the
 * sample grouper listener sets from beacon smoothers that BleScanHandler keeps updated. It then
 * passes the previous scan to positionEstimator. onSensorChanged feeds headings to
 * positionEstimator, and stop() undoes what start() set up.
 */
package com.fenrovia.location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tracks the device's indoor location from Wi-Fi scans, BLE beacons and motion sensors.
 */
final class LocationTracker implements SensorEventListener
{
	/*
	 * Instance fields
	 */
	private Activity activity;
	ArrayList candidates = new ArrayList();
	/**
	 * Floor choice from the latest locate() call; stop(), loadIndex and loadBeaconList clear it to
	 * null, and getCurrentResult returns it.
	 */
	private CandidateNode currentResult;
	private WknnLocator.Cluster spareCluster = null;
	/**
	 * Band read before start() forced band 2; stop() writes it back only when bandChanged is set.
	 */
	private int savedBand = 0;
	private boolean bandChanged;
	private boolean unusedFlag = false;
	/**
	 * Placeholder plan; loadIndex fills its floors and loadBeaconList its beaconItems and sorted
	 * listeners.
	 */
	FloorPlan floorPlan = new FloorPlan("0","Initialize");
	/**
	 * Starts as the plan's default floor; locate() replaces it with activeMap while autoFloor is
	 * on.
	 */
	IndoorMap indoorMap = floorPlan.defaultFloor;
	private TreeSet fingerprintSet = null;
	/**
	 * These references are taken from the initial indoorMap when the tracker is built; reassigning
	 * indoorMap later does not change them.
	 */
	private List tmpList = indoorMap.tmpList;
	private List<TimedEntry> apList = indoorMap.apList;
	private List<LocationRegion> regions = indoorMap.regions;
	private ArrayList spareList = new ArrayList();
	private TreeSet sortedFixes = null;
	private TreeSet sortedScans = null;
	double latestLat;
	double latestLon;
	double spareC;
	double spareD;
	private List<DijkstraAlgorithm.DijkstraNode> pathNodes = indoorMap.pathNodes;
	private List<SAILS.DestinationRegion> unusedList = indoorMap.unusedList;
	/**
	 * Floor picked by the latest fix, or null without one; Wi-Fi batches are fed only while its
	 * fingerprints are loaded and complete.
	 */
	IndoorMap activeMap = null;
	/**
	 * Divisor that turns haversine metres into map units in adjustTarget; set from the first floor
	 * by loadIndex and from activeMap by locate().
	 */
	double mapScale = indoorMap.mapScale;
	/**
	 * Copied into headingTracker.declination by start().
	 */
	private float mapOrientation = indoorMap.mapOrientation;
	private int scanLimit = 19;
	private double lastLatSample = 0;
	private double lastLonSample = 0;
	private float lastOffset = 0;
	boolean indexLoaded = false;
	/**
	 * The helpers get this tracker at construction, so they exist before start() runs.
	 */
	StepCounter stepCounter = new StepCounter(this);
	LocationEstimator estimator = new LocationEstimator(this);
	PositionEstimator positionEstimator = new PositionEstimator(this);
	HeadingTracker headingTracker = new HeadingTracker(this);
	SampleGrouper sampleGrouper = new SampleGrouper(this);
	LocationEstimator.EstimateResult estimate = null;
	/**
	 * Replaced by 0.98 in start().
	 */
	double smoothingFactor = .02;
	private DijkstraAlgorithm.DijkstraNode lastNode = null;
	private List<SAILS.GeoNode> geoNodes = null;
	private boolean firstScan = true;
	private SensorManager sensorManager;
	private WifiManager wifiManager;
	private float[] rotationMatrix = new float[9];
	private float[] inclinationMatrix = new float[9];
	private float[] magnetValues;
	private float[] accelValues;
	private boolean magnetReady;
	private boolean accelReady;
	private float[] orientation = new float[3];
	private float[] gyroValues;
	private boolean gyroReady;
	/**
	 * When true, onSensorChanged waits for gyroscope readings as well and takes the fused heading
	 * path.
	 */
	boolean gyroPresent = false;
	boolean magnetPresent = false;
	boolean autoFloor = true;
	private WifiScanReceiver scanReceiver = new WifiScanReceiver();
	private File floorDir = null;
	private File beaconDir = null;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired, and must be true before onReceive
	 * feeds any batch.
	 */
	private boolean wifiReceiverRegistered = false;
	/**
	 * True while an LE scan is believed to be running with leScanCallback; start() sets it before
	 * the first handler message.
	 */
	private boolean bleScanning;
	private BluetoothAdapter bluetoothAdapter;
	private boolean bleSupported;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	ScanListener scanListener = null;
	private int tickCount = 0;
	private int tickLimit = 0;
	boolean nearRoute;
	private WifiScanHandler wifiScanHandler = new WifiScanHandler(this);
	private BleScanHandler bleScanHandler = new BleScanHandler(this);
	/**
	 * Written by the sample grouper listener; in BLE mode locate() adopts it when it is fixed.
	 */
	public CandidateNode lastResult;
	List<SAILS.Bounds> buildingList = null;
	private TextView statusView = null;
	private int sensorSamples = 0;
	private int skippedSamples = 0;
	private int updateCount = 0;
	SAILS.OnLocationChangeEventListener changeListener = null;
	// Set from the sensor readings and the steps: a heading is shown once a rotation was
	// computed, moving holds from a step until two seconds without one, and the heading may snap
	// to the way angle while the step counter is snapped to a way.
	boolean sensorsReady = false;
	boolean moving = false;
	boolean autoAllowed = false;
	double stepScale = 1.0;
	double targetLat;
	double targetLon;
	// Follow the detected floor: in this building, and whether its map has regions.
	boolean indoor = false;
	boolean hasRegions = false;

	/**
	 * Only stores the activity; system services are fetched in start().
	 */
	LocationTracker(Activity activity)
	{
		this.activity = activity;
	}

	/*
	 * Inner classes
	 */
	final class WifiScanReceiver extends BroadcastReceiver
	{
		/*
		 * Inner class fields
		 */
		private LocationTracker owner;

		private int rssiThreshold = -70;

		/**
		 * Results received since startScanning; zero means the next result only seeds scanBatch.
		 */
		private int scanCount = 0;
		
		/**
		 * Holds one list after each result. From the second result on, the previous scan is fed to
		 * positionEstimator and removed before the new one is added, so the estimator always sees
		 * the scan before the current one.
		 */
		private ArrayList scanBatch;

        private ArrayList historyBatches;
		
		/*
		 * Inner class methods
		 */
		WifiScanReceiver()
		{
			super();
			owner = LocationTracker.this;
		}
		
		/**
		 * Resets the counters and lists, posts an immediate scan request and installs the floor
		 * picker on sampleGrouper; start() calls it just after registering the receiver.
		 */
		final void startScanning()
		{
			scanCount = 0;
			historyBatches = new ArrayList();
			scanBatch = new ArrayList();
			
			// onReceive ignores results unless running is true.
			wifiScanHandler.running = true;
			wifiScanHandler.removeMessages(0);
			wifiScanHandler.sendMessageDelayed(wifiScanHandler.obtainMessage(0), 0);
			
			// This change listener picks the current floor from the beacon groups
			owner.sampleGrouper.setListener(new SampleGrouper.ChangeListener() {
				
				@Override
				public void onChanged()
				{
					IndoorMap floor = null;
					SampleGrouper sg = owner.sampleGrouper;
					List groups = sg.clusters;
					Iterator iter;
					int index;
					double bestMean;
					
					// active is cleared first and is set again only when a group's first smoother
					// reads above -40, so it tells whether a near beacon was found on this pass.
					sg.active = false;
					
					if (groups.size() != 0)
					{
						
						// Any non-empty group's mean beats this start value, so the first
						// non-empty group is always a candidate.
						bestMean = -Double.MAX_VALUE;
						
						for (int i = 0; i < groups.size(); i++)
						{
							double sum = 0;
							
							// Skip empty groups
							if (((List)groups.get(i)).size() > 0)
							{							
								// Only each group's first smoother is tested. If it reads above
								// -40, that group wins at once: its beacon's coordinates become
								// latestLat and latestLon, they are passed to
								// positionEstimator.fuse with the current time and 1, and the loop
								// ends. For example, with first readings -55 and -35, group 0 is
								// scored by its mean and group 1 then wins by this rule.
								if (((LocationSmoother)((List)groups.get(i)).get(0)).getSmoothed() > -40)
								{
									sg.active = true;
									sg.group = i;
									sg.floor = ((LocationSmoother) ((List)groups.get(i)).get(0)).record.floor;
									sg.engine.latestLat = (((LocationSmoother) ((List)groups.get(i)).get(0)).record.latitude);
									sg.engine.latestLon = (((LocationSmoother) ((List)groups.get(i)).get(0)).record.longitude);
									sg.engine.positionEstimator.fuse(System.currentTimeMillis(), sg.engine.latestLat, sg.engine.latestLon, 1);
									break;
								}
								
								// Otherwise the group is scored by the mean of all its smoothed
								// values. For example, a group reading -60 and -70 has mean -65
								// and beats a single-beacon group at -72.
								for (Iterator iter2 = ((List)groups.get(i)).iterator(); iter2.hasNext();)
								{
									sum += ((LocationSmoother)iter2.next()).getSmoothed();
								}
								double mean = sum/((List)groups.get(i)).size();
								if (mean > bestMean)
								{
									bestMean = mean;
									sg.group = i;
									sg.floor = ((LocationSmoother) ((List)groups.get(i)).get(0)).record.floor;									
								}
								
							}
						}
						
						// When groups exist but all are empty, sg.floor keeps its value from an
						// earlier pass.
						floor = sg.floor;	

					}
					else
					{
						floor = null;
					}

					// Floors are matched by identity. When floor is null or not in the floor list,
					// index ends equal to the size and the result is marked invalid.
					index = 0;
					for (iter = owner.floorPlan.floors.iterator();iter.hasNext();)
					{
						if (iter.next() == floor) break;
						index ++;
					}

					// A valid match becomes CandidateNode(index, floor, 10, true), which locate()
					// picks up in BLE mode.
					if (index == owner.floorPlan.floors.size())
						owner.lastResult = new CandidateNode(0, null, 0, false);
					else
						owner.lastResult = new CandidateNode(index, floor, 10, true);

				}
			});
			
		}
		
		@SuppressWarnings("unchecked")
		public final void onReceive(Context c, Intent intent)
		{
			// After stop() clears running, any result that still arrives is dropped.
			if (wifiScanHandler.running)
			{
				List originalList = wifiManager.getScanResults();
		
				// locate() runs for every result, so the floor and activeMap are updated before a
				// batch is fed.
				currentResult = locate((List<ScanResult>)originalList);

				// The first result after startScanning only seeds scanBatch.
				if (scanCount > 0)
				{
					// locate() starts fingerprint loading asynchronously, so results are skipped
					// until the active floor reports it is loaded and complete.
					if ((activeMap != null) && (wifiReceiverRegistered) && (activeMap.isLoaded()) && (activeMap.allCompleted()))
					{
						// With autoFloor off, batches are fed only while the detected floor is the
						// map being shown.
						if ((autoFloor) || (indoorMap == activeMap))
						{
                            List newList = new ArrayList();
                            for (Iterator iter = scanBatch.iterator();iter.hasNext();)
                            {
                                newList.add(activeMap.fingerprintIndex.strongestResults((List<ScanResult>)iter.next(), 20));
                            }
                            positionEstimator.updateFromScans(scanBatch);
						}
					}
					// Drops the scan that was just fed, leaving room for the current one.
					scanBatch.remove(0);
				}
                else if ((scanCount > 0) && (scanCount <= 0))
				{
                    List subList = (List)historyBatches.get(historyBatches.size() - 1);
                    
					for (int j = scanCount;j<=0;j++)
					{
						historyBatches.add(subList);
					}
					
					if ((activeMap != null) && (wifiReceiverRegistered) && (activeMap.isLoaded()) && (activeMap.allCompleted()))
					{
						if ((autoFloor) || (indoorMap == activeMap))
						{
                            List newList = new ArrayList();
                            for (Iterator iter = historyBatches.iterator();iter.hasNext();) {
                                newList.add(activeMap.fingerprintIndex.strongestResults((List<ScanResult>)iter.next(), 20));
                            }
                            positionEstimator.updateFromScans(historyBatches);
						}
					}
					
					for (int i = scanCount;i<=0;i++)
					{
                        historyBatches.remove(scanCount);
					}
				}
                scanBatch.add(originalList);
				
                historyBatches.add(originalList);
				scanCount++;

				// handleMessage sets this flag when it calls startScan, and this result clears it.
				wifiScanHandler.scanRequested = false;
				if (wifiScanHandler.running) 
				{
					// Replaces the pending 3000 ms fallback with an immediate request, so scans
					// run back to back while results keep arriving.
					wifiScanHandler.removeMessages(0);
					wifiScanHandler.sendMessageDelayed(wifiScanHandler.obtainMessage(0), 0);
				}
				
			}
		}
	}

	/**
	 * Runs BLE scanning as a loop of self-posted messages. A scan window of scanDurationMs is
	 * opened, the sightings are merged into sampleGrouper.activeFixes when it closes, and the next
	 * window opens after scanPauseMs.
	 */
	final static class BleScanHandler extends Handler
	{
		/**
		 * True while a window is open; the next message closes it and merges the sightings.
		 */
		private boolean scanActive = false;
		private static int scanDurationMs = 1000;
		private static int scanPauseMs = 200;
		private WeakReference<LocationTracker> owner;
		/**
		 * Sightings in the current window, kept sorted by BleIdComparator so binary searches work.
		 */
		ArrayList scanResults = new ArrayList();
		/**
		 * Master switch: start() sets it and stop() clears it. Once it is false, the next message
		 * stops any scan and posts nothing more, which ends the loop.
		 */
		boolean scanning = false;

		BleScanHandler(LocationTracker base)
		{
			owner = new WeakReference<LocationTracker>(base);
		}
		
		@TargetApi(18) public void handleMessage(Message msg)
		{
			// The owner is held weakly. If it is gone, no message is posted and the loop ends.
			LocationTracker tracker = owner.get();

			if ((!scanning) && (tracker != null))
			{
				if (tracker.bleScanning)
					tracker.bluetoothAdapter.stopLeScan(tracker.leScanCallback);
				tracker.bleScanning = false;
				scanActive = false;
			}
			else
			{
				if (tracker != null)
				{
					if (scanActive)
					{
						FixRecord newFix;
						LocationSmoother newFilter;
						int k;
						int listenerIndex;
						// Process cached scan results

						// Stop the running scan
						if (tracker.bleScanning) tracker.bluetoothAdapter.stopLeScan(tracker.leScanCallback);
						tracker.bleScanning = false;
						scanActive = false;

						// Sightings are merged into activeFixes, which is kept in FixComparator
						// order so the binary search below is valid.
						SampleGrouper sg = tracker.sampleGrouper;
						Iterator iter = (scanResults).iterator();
						List list = sg.activeFixes;
						
						while (iter.hasNext())
						{
							newFix = (FixRecord)iter.next();
							newFilter = new LocationSmoother(newFix);

							k = Collections.binarySearch(list, newFilter, new LocationSmoother.FixComparator());

							// A beacon already tracked gets the new level fed to its existing
							// smoother.
							if (k >= 0)
							{
								double level = newFix.level;
								((LocationSmoother)list.get(k)).update(level);
							}
							else
							{
								// Only addresses found in floorPlan.listeners start a new
								// smoother, so unknown beacons are dropped. This search needs
								// listeners sorted by BleIdComparator, which loadBeaconList
								// does.
								listenerIndex = Collections.binarySearch(sg.engine.floorPlan.listeners, newFix, new FixRecord.BleIdComparator());

								if (listenerIndex >= 0)
								{
									double level = newFix.level;
									// The new smoother wraps the plan's listener record, not the
									// bare sighting. It is inserted at the point the FixComparator
									// search returned for the sighting.
									newFilter = new LocationSmoother((FixRecord)sg.engine.floorPlan.listeners.get(listenerIndex));
									newFilter.update(level);
									list.add(-k - 1, newFilter);
								}
							}
							
						}

						removeMessages(0);
						// The pause between windows; the following message opens a new window.
						sendMessageDelayed(obtainMessage(0), scanPauseMs);
					}
					else
					{
						// start() leaves bleScanning true, so the first window after start() opens
						// no scan here. Real scanning begins on the open that follows the next
						// close and pause.
						if (!tracker.bleScanning)
						{
							// Each window starts empty, so levels come only from this window's
							// sightings.
							scanResults.clear();
							
							// A new callback is created for each window and stored on the tracker
							// so it can later be passed to stopLeScan.
							tracker.leScanCallback = new BluetoothAdapter.LeScanCallback() {
								public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
								{
									FixRecord newFix = new FixRecord();
									
									// bleId holds the key parsed from the device
									// address. The list is kept sorted on it, so repeat sightings
									// of one device in a scan window overwrite its level instead
									// of adding a duplicate.
									newFix.bleId = TimedEntry.parseHexKey(device.getAddress());
									newFix.level = rssi;
									newFix.bleName = device.getName();
									int k = Collections.binarySearch(scanResults, newFix, new FixRecord.BleIdComparator());
									if (k < 0)
									{
										scanResults.add(-k - 1, newFix);
									}
									else
									{
										((FixRecord)scanResults.get(k)).level = rssi;
									}
								}
							};
							
							tracker.bluetoothAdapter.startLeScan(tracker.leScanCallback);
						}
						tracker.bleScanning = true;
						scanActive = true;
						removeMessages(0);
						sendMessageDelayed(obtainMessage(0), scanDurationMs);
					}
				}
			}
		}
	}

	final void onStep()
	{
		moving = true;
	}

	/**
	 * Order matters here: BLE is checked first, then sensors are found and registered, the
	 * estimators are reset, the helpers are started, the band is forced, and finally the Wi-Fi
	 * receiver is registered and scanning begins.
	 */
	@TargetApi(18)
	public void start()
	{
		List sensors;

		// Check for BLE support and start beacon scanning
		bleSupported = false;
		if (activity.getPackageManager() !=  null)
		{
			bleSupported = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		// The LE scan calls used by BleScanHandler need API 18 (JELLY_BEAN_MR2).
		if ((bleSupported) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2))
		{
			bluetoothAdapter = ((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
			// enable() returns before the adapter is on, and the first handler message runs 1000
			// ms later.
			if (!bluetoothAdapter.isEnabled()) bluetoothAdapter.enable();
			
			bleScanning = true;
			bleScanHandler.scanning = true;
			bleScanHandler.removeMessages(0);
			bleScanHandler.sendMessageDelayed(bleScanHandler.obtainMessage(0), 1000);
		}
		
		sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		wifiManager   = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		
		// Scan available sensors, looking for gyroscope and magnetometer
		for (Iterator iter = sensorManager.getSensorList(Sensor.TYPE_ALL).iterator();iter.hasNext();)
   		{
   			Sensor sensor = (Sensor) iter.next();
   			if (sensor.getType() == Sensor.TYPE_GYROSCOPE)
   			gyroPresent = true;
   			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
   			magnetPresent = true;
   		}
   		
   		// Start listening for sensor updates
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
   		
   		estimator.reset();
   		positionEstimator.reset();
   		
   		stepCounter.start(100);
		smoothingFactor = 0.98;

		sampleGrouper.paused = false;
		sampleGrouper.handler.interval = 800;
		sampleGrouper.handler.start(100);
		headingTracker.switchCount = 0;
		headingTracker.threshold = 1000;
		// Heading correction starts from the map orientation; adjustTarget later replaces it with
		// the nearest way segment's angle.
		headingTracker.declination = mapOrientation;
		headingTracker.reset();

		// Restrict Wi-Fi to the 2.4 GHz band (band value 2), remembering the previous band
		try
		{
			int band;
			// These band methods are looked up by reflection. If they are absent, the exception is
			// printed, the band is left alone and bandChanged stays false.
			Method m = wifiManager.getClass().getMethod("getFrequencyBand");
			band = (Integer)m.invoke(wifiManager);
			if (band != 2)
			{
				bandChanged = true;
				savedBand = band;
				m = wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class);
				m.invoke(wifiManager, 2, false);
			}
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		// Prevents a repeated start() from registering twice; startScanning runs only together
		// with a fresh registration.
		if (!wifiReceiverRegistered)
		{
			wifiReceiverRegistered = true;
	        activity.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	        scanReceiver.startScanning();
		}

	}

    /**
     * Sets the heading correction from the way the step counter snapped to. Node positions are
     * compared with positionEstimator's previous position: haversineDistance takes longitude
     * first, so originX is treated as longitude and originY as latitude. The start value of 100000
     * map units means nodes farther than that are never chosen. For example, with mapScale 0.5, a
     * node 40 m away scores 80 units.
     */
    final void adjustTarget()
	{
		double metres;
		double distance = 100000;
		double calculatedDistance;
		WknnLocator bestSegment = null;

		// Cleared on every call, so it stays false when there is no way or no node is close
		// enough.
		nearRoute = false;

		if (stepCounter.nearestWay != null)
		{
			for (Iterator iter = stepCounter.nearestWay.iterator();iter.hasNext();)
			{
				WknnLocator node = (WknnLocator) iter.next();

				metres = LocationTracker.haversineDistance(positionEstimator.prevLon, positionEstimator.prevLat, node.originX, node.originY);
				calculatedDistance = metres/mapScale;
				if (calculatedDistance < distance)
				{
					distance = metres/mapScale;
					bestSegment = node;
				}

			}

			if (bestSegment != null)
			{
				// The chosen segment's estimatedX is used as the declination for headingTracker.
				headingTracker.declination = bestSegment.estimatedX;
				nearRoute = true;
			}
			
			// nearestWay must be non-empty here, since its first and last entries are read
			// without a check.
			double firstX = stepCounter.nearestWay.get(0).originX;
			double firstY = stepCounter.nearestWay.get(0).originY;
			double lastX = stepCounter.nearestWay.get(stepCounter.nearestWay.size() - 1).originX;
			double lastY = stepCounter.nearestWay.get(stepCounter.nearestWay.size() - 1).originY;
			double length = haversineDistance(firstX, firstY, lastX, lastY)/mapScale;
			// Only segments whose half length rounds above 10 map units count, i.e. at least 21
			// units long. Within 2 units of either end, wallSnapped is cleared and the estimate's
			// accuracy is set to 3000.
			if (Math.round(length/2) > 10)
			{
				if (haversineDistance(positionEstimator.prevLon, positionEstimator.prevLat, firstX, firstY)/mapScale < 2.0)
				{
					stepCounter.wallSnapped = false;
					if (estimate != null)
					{
						estimate.accuracy = 3000;
					}
				}
				else if (haversineDistance(positionEstimator.prevLon, positionEstimator.prevLat, lastX, lastY)/mapScale < 2.0)
				{
					stepCounter.wallSnapped = false;
					if (estimate != null)
					{
						estimate.accuracy = 3000;
					}
				}
			}
		}
	}

	/**
	 * Undoes start() in order: steps, sensors, the scan flag, the receiver, the result, the
	 * grouper, the band and finally BLE.
	 */
	public void stop()
	{
		stepCounter.stop();
		sensorManager.unregisterListener(this);
		wifiScanHandler.running = false;		

		if (wifiReceiverRegistered) 
		{
	        activity.unregisterReceiver(scanReceiver);
			wifiReceiverRegistered = false;
		}
		currentResult = null;
		
		sampleGrouper.handler.stop();
		
		try
		{
			// The band is written back only if start() changed it, and bandChanged is reset so a
			// second stop() does nothing.
			if (bandChanged)
			{
				Method m;

				m = wifiManager.getClass().getMethod("setFrequencyBand", int.class, boolean.class);
				m.invoke(wifiManager, savedBand, false);
				bandChanged = false;
			}
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
		// The LE scan actually stops when the next BleScanHandler message runs, up to 1000 ms
		// later.
		bleScanHandler.scanning = false;
	}

	/**
	 * Reads beaconlist.xml, whose root must be osm. Each node is parsed by floorPlan.parseBeacon
	 * and then filed as Wi-Fi, BLE or both. It returns false when the directory is unreadable or
	 * the file is missing, and parser errors propagate to the caller.
	 */
	final boolean loadBeaconList(File dir) throws Exception
	{
		File file;
		String name = null;
		InputStreamReader inputStreamReader;
		FileInputStream fileInputStream;
		XmlPullParser xmlParser;
		FixRecord item;

		floorPlan.floorFile = dir;
		currentResult = null;

		if ((dir.isDirectory()) && (dir.canRead()))
		{
			file = new File(dir, "beaconlist.xml");
			if (!file.exists()) return false;

			// Load the XML tree
			fileInputStream = new FileInputStream(file);
			inputStreamReader = new InputStreamReader(fileInputStream);
			xmlParser = Xml.newPullParser();
			xmlParser.setInput(inputStreamReader);

			// Extract info from the tree
			xmlParser.nextTag();
			xmlParser.require(XmlPullParser.START_TAG, "", "osm");
			// The loop ends at the root's end tag; elements other than node are skipped as whole
			// subtrees.
			while (xmlParser.next() != XmlPullParser.END_TAG)
			{
				if (xmlParser.getEventType() != XmlPullParser.START_TAG) continue;
				name = xmlParser.getName();
				if (name.equals("node"))
				{
					item = floorPlan.parseBeacon(xmlParser);
					if (item != null)
					{
						// Combined Wi-Fi and BLE beacons go into both beaconItems and listeners.
						if ((item.beaconType == FixRecord.TYPE_WIFI) || (item.beaconType == FixRecord.TYPE_WIFI_BLE))
						{
							floorPlan.beaconItems.add(item);
						}
						
						if ((item.beaconType == FixRecord.TYPE_BLE) || (item.beaconType == FixRecord.TYPE_WIFI_BLE))
						{
							floorPlan.listeners.add(item);
						}

					}
				}
				else
				{
					skipElement(xmlParser);
				}
			}

			inputStreamReader.close();
			// Both lists are sorted after loading, because later lookups use binary search with
			// these same comparators.
			Collections.sort(floorPlan.beaconItems, new FixRecord.WifiIdComparator());
			Collections.sort(floorPlan.listeners, new FixRecord.BleIdComparator());

			return true;
		}
		
		return false;
	}

	/**
	 * Reads index.xml, whose root must be sailsbuilding. A building element supplies the plan id
	 * and name, and a read element of type floorlist loads the floors. indexLoaded becomes true
	 * only when the whole file has been parsed.
	 */
	final boolean loadIndex(File dir) throws Exception
	{
		File file;
		String name = null;
		String type = null;
		String id = "0";
		String label = null;
		InputStreamReader reader;
		FileInputStream fis;
		XmlPullParser xml;

		indexLoaded = false;
		floorPlan.floorFile = dir;

		currentResult = null;

		if ((dir.isDirectory()) && (dir.canRead()))
		{
			// Attempt to load the building id and name and the floor list

			file = new File(dir, "index.xml");

			if (!file.exists()) return false;

			fis = new FileInputStream(file);
			reader = new InputStreamReader(fis);
			xml = Xml.newPullParser();
			xml.setInput(reader);

			xml.nextTag();
			xml.require(XmlPullParser.START_TAG, "", "sailsbuilding");

			while (xml.next() != XmlPullParser.END_TAG)
			{
				if (xml.getEventType() != XmlPullParser.START_TAG) continue;

				name = xml.getName();
				if (name.equals("building"))
				{
					// Reset for each building element, so a missing attribute is not filled from
					// an earlier element.
					id = "0";
					label = null;
					for (int i = 0;i < xml.getAttributeCount();i++)
					{
						if (xml.getAttributeName(i).equals("id"))
						{
							id = xml.getAttributeValue(i);
						}
						else if (xml.getAttributeName(i).equals("name"))
						{
							label = xml.getAttributeValue(i);
						}
					}

					// A missing id, an id of "0" or a missing name aborts the load. For example, a
					// building with id "0" and name "X" returns false and leaves indexLoaded
					// false.
					if ((id.equals("0")) || (label == null)) return false;

					floorPlan.planName = id;
					floorPlan.planLabel = label;
				}
				else if (name.equals("read"))
				{
					if (floorPlan == null) throw new Exception();
					type = null;
					for (int i = 0;i < xml.getAttributeCount();i++)
					{
						if (xml.getAttributeName(i).equals("filepath"))
						{
							xml.getAttributeValue(i);
						}
						else if (xml.getAttributeName(i).equals("type"))
						{
							type = xml.getAttributeValue(i);
						}
					}

					if (type.equals("floorlist"))
					{
						floorPlan.loadFloorList(dir);
					}

					// read elements are expected to be empty; nextTag moves to their end tag.
					xml.nextTag();
				}
				else
				{
					skipElement(xml);
				}
			}

			reader.close();
			// The package's scale is its floors' until a detected floor brings its own.
			if (!floorPlan.floors.isEmpty()) mapScale = floorPlan.floors.get(0).mapScale;
			indexLoaded = true;
			return true;

		}
		
		return false;
	}

	final CandidateNode getCurrentResult()
	{
		return currentResult;
	}

	/**
	 * Picks the floor in one of two modes. Wi-Fi mode applies when there are no BLE listeners or
	 * BLE is unsupported: it uses WifiLocator on this scan. BLE mode adopts lastResult from the
	 * sample grouper. In BLE mode, a lastResult that is null or not fixed leaves currentResult at
	 * its earlier value, so the last BLE floor stays in force.
	 */
	private CandidateNode locate(List<ScanResult> scanResults)
	{
		if ((floorPlan.listeners.size() == 0) || (!bleSupported))
		{
			currentResult = PositionEstimator.WifiLocator.locate(floorPlan, scanResults);

			if (currentResult.fixed)
			{
				if (activeMap != currentResult.node)
				{
					// Load the fingerprints if necessary
					activeMap = currentResult.node;

					// Loading runs asynchronously; onReceive feeds batches only once the floor
					// reports it is loaded and complete.
					if (!activeMap.isLoaded())
					{
						try
						{
							activeMap.loadFingerprintsAsync(null);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Use the new floor's map scale
					if (autoFloor)
						mapScale = activeMap.mapScale;
					
					// Do other housekeeping if the active index has changed
					estimator.reset();
					positionEstimator.reset();
					headingTracker.reset();

				}
			}
			else
			{
				activeMap = null;
			}
			
		}
		else
		{
			// Use the BLE beacons
			if ((lastResult != null) && (lastResult.fixed))
			{
				currentResult = lastResult;
				
				// Make sure the fingerprint index is loaded
				if (activeMap != null)
					if (!activeMap.isLoaded())
					{
						try
						{
							activeMap.loadFingerprintsAsync(null);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				if (activeMap != null)
					mapScale = activeMap.mapScale;
			}

			if ((currentResult != null) && (currentResult.fixed))
			{
				if (activeMap != currentResult.node)
				{					
					activeMap = currentResult.node;
					
					estimator.reset();
					positionEstimator.reset();
					headingTracker.reset();
				}
			}
			else
			{
				activeMap = null;
			}
		}

		// With autoFloor off, indoorMap stays on the map chosen elsewhere.
		if (autoFloor && activeMap != null)
			indoorMap = activeMap;
		indoor = (currentResult != null) && currentResult.fixed;
		hasRegions = !indoorMap.regions.isEmpty();
		return currentResult;
	}

	
	public final void onSensorChanged(SensorEvent event)
   	{
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			// The values are copied because the framework may reuse SensorEvent objects and their
			// arrays.
			accelValues = event.values.clone();
			accelReady = true;

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			// Accelerometer components are summed into stepCounter, and stepCount here counts
			// accelerometer events.
			stepCounter.accx = stepCounter.accx + x;
			stepCounter.accy = stepCounter.accy + y;
			stepCounter.accz = stepCounter.accz + z;
			
		    stepCounter.stepCount = stepCounter.stepCount + 1;
		    // moving is cleared once 2000 ms or more have passed since stepCounter.lastUpdate.
		    moving = moving && System.currentTimeMillis() - stepCounter.lastUpdate < 2000;
		}
		
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
        	magnetValues = event.values.clone();
        	magnetReady = true;
        }

   		if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
   			gyroValues = event.values.clone();
			gyroReady = true;
        }

		// Without a gyroscope, the heading is the azimuth from getOrientation, converted from
		// radians in -π..π to degrees. For example, 1.5708 rad becomes 90.
		if (accelReady && magnetReady && !gyroPresent)
		{
			// Process sensor information directly from the accelerometer
			// and magnetic field sensors.
	        accelReady = false;
	        magnetReady = false;

			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
				accelValues, magnetValues))
			{
				SensorManager.getOrientation(rotationMatrix, orientation);

				positionEstimator.sensorA = (float)((orientation[0]*180.0f/Math.PI));
				sensorsReady = true;
			}
		}
		else if (accelReady && magnetReady && gyroReady)
        {
			// The first complete sample is skipped
			if (skippedSamples > 0)
			{
				if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
					accelValues, magnetValues))
				{
					SensorManager.getOrientation(rotationMatrix, orientation);
					headingTracker.state.setSensors(accelValues, magnetValues, gyroValues, orientation[0]);
					headingTracker.state.integrateGyro();
					headingTracker.state.fuseHeading();
					sensorsReady = true;
					autoAllowed = stepCounter.wallSnapped;
					headingTracker.state.inclination = (float)Math.toDegrees(SensorManager.getInclination(inclinationMatrix));
					// An exponential average that gives 0.1 weight to the new absolute
					// inclination. For example, an average of 20 and a new reading of -30 give
					// 0.9·20 + 0.1·30 = 21.
					headingTracker.state.averageInclination = (float)(0.9*headingTracker.state.averageInclination + 0.1*Math.abs(headingTracker.state.inclination));
					headingTracker.update();
					
					positionEstimator.sensorA = (float)headingTracker.displayHeading;
					positionEstimator.sensorC = (float)headingTracker.displayHeading;
					sensorSamples++;
					accelReady = false;
					magnetReady = false;
					gyroReady = false;
				}
			}
			else
			{
				skippedSamples++;
			}

        }

   	}

    /**
     * A flat-earth bearing: the longitude difference is scaled by cos(lat2), and atan2(dx, dy)
     * gives degrees clockwise from north in -180..180. For example, from (0,0) to (1,0) gives dx 1
     * and dy 0, so 90, which is east.
     */
    static double bearing(double x1, double y1, double x2, double y2)
    {
        double lat1, lon1, lat2, lon2, dy, dx;
        double result;

        lon1 = x1;
        lat1 = y1;
        lon2 = x2;
        lat2 = y2;

        dx = (lon2 - lon1)*Math.cos(Math.toRadians(lat2));
        dy = lat2 - lat1;

        result = Math.toDegrees( Math.atan2(dx,dy));
        return (result);
    }

    /**
     * Great-circle distance in metres with longitude first in each pair, using a radius of 6378137
     * m. For example, one degree of latitude gives π/180·6378137, about 111319 m.
     */
    static double haversineDistance(double lon1, double lat1, double lon2, double lat2)
    {
        double sa, sb, sc, r;
        double result;

        lon1 = Math.PI*lon1/180;
        lat1 = Math.PI*lat1/180;

        lon2 = Math.PI*lon2/180;
        lat2 = Math.PI*lat2/180;

        sa = Math.sin((lat1-lat2)/2);
        sb = Math.sin((lon1-lon2)/2);

        r = Math.asin( Math.sqrt((sa*sa) + Math.cos(lat1)*Math.cos(lat2)*(sb*sb)) );
        result = 2.0*r;
        
        return result*6378137.0;
    }

    /**
     * The parser must be on a start tag. Depth is counted until the matching end tag, where the
     * parser is left. For example, with <a><b/></a> the level goes 1→2→1→0.
     */
    private static void skipElement(XmlPullParser xml) throws XmlPullParserException, IOException
	{
		int level = 1;
		
		if (xml.getEventType() != XmlPullParser.START_TAG)
		{
			throw new IllegalStateException();
		}
		
		while (level > 0)
		{
			switch (xml.next())
			{
			case XmlPullParser.START_TAG:
				level++;
				break;
			case XmlPullParser.END_TAG:
				level--;
				break;
			}
		}
		
	}

	public final void onAccuracyChanged(Sensor sensor, int i)
	{
	}

	/*
	 * Inner class definitions
	 */
	interface ScanListener
	{
	}

	// Inner class for scheduling scans at regular intervals
	final static class WifiScanHandler extends Handler
	{
		/*
		 * Instance fields
		 */
		private WeakReference<LocationTracker> owner;
		boolean running = true;
		private int intervalMs = 500;
		private long lastScanTime = 0;
		/**
		 * True from a startScan call until onReceive handles the result.
		 */
		boolean scanRequested = false;
		
		/*
		 * Constructor and methods
		 */
		WifiScanHandler(LocationTracker base)
		{
			super();
			owner = new WeakReference<LocationTracker>(base);
		}
		
		/**
		 * Requests a scan and schedules the next request 3000 ms later, so scans continue if
		 * results stop arriving; onReceive replaces that timer with an immediate request. If the
		 * owner is gone, it retries every 100 ms.
		 */
		public void handleMessage(Message m)
		{
			
			if (owner.get() != null)
			{
				if (owner.get().wifiManager != null)
				{
					owner.get().wifiManager.startScan();
				}
				lastScanTime = System.currentTimeMillis();
				scanRequested = true;
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), 3000);
			}
			else
			{
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), 100);
			}
		}
	}

}
