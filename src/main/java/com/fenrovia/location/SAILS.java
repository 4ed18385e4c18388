package com.fenrovia.location;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings({ "unused" })
public class SAILS {

	// -------------
	// Data Fields
	// -------------

	/**
	 * SAILS service instance
	 */
	private LocationTracker engine;
	private static Activity activity;

	/**
	 * SAILS location package format
	 */
	public enum SAILSMapFormat {
		/**
		 * Vector format
		 */
		Vector,

		/**
		 * JPG Raster format
		 */
		JPG,

		/**
		 * Format Void
		 */
		VOID
	};

	/**
	 * GeoNode container
	 */
	public static class GeoNode {
		/**
		 * longitude
		 */
		public final double longitude;

		/**
		 * latitude
		 */
		public final double latitude;

		/**
		 * Longitude comes first in the argument list.
		 */
		public GeoNode(double longi, double lati) {
			this.latitude = lati;
			this.longitude = longi;
		}
	}

	/**
	 * Routing information container
	 */
	public static class RoutingInfo {
		/**
		 * whether routing is acquired
		 */
		public final boolean success;

		/**
		 * length of the acquired route in cm
		 */
		public final int distance;

		/**
		 * whether the source and the destination locations are in different
		 * floors
		 */
		public final boolean isRoutedDifferentFloor;

		/**
		 * the acquired routing geopoints path
		 * 
		 * @see GeoNode
		 */
		List<GeoNode> path;

		/**
		 * 
		 * @return geopoints path for routing result
		 */
		public List<GeoNode> getPath() {
			return path;
		}

		/**
		 * 
		 * @return the current floor name
		 */
		public String getCurrentFloor() {
			return "";
		}

		/**
		 * 
		 * @return the destination floor name
		 */
		public String getDestinationFloor() {
			return "";
		}

		RoutingInfo(boolean success, int distance,
				boolean isRoutedDifferentFloor) {
			this.success = success;
			this.distance = distance;
			this.isRoutedDifferentFloor = isRoutedDifferentFloor;
		}

	}

	/**
	 * destination routing region
	 */
	public static class DestinationRegion {

		public String label;

		public List<GeoNode> getVertexList() {
			return null;
		}

		public double getCenterLongitude() {
			return 0;
		}

		public double getCenterLatitude() {
			return 0;
		}
	}

	/**
	 * Whether the locating engine is started
	 * 
	 * @see #isLocationEngineStarted()
	 */
	private boolean locating = false;

	/**
	 * Location map package parsing status
	 * 
	 * @see #isLoadPackageDone()
	 * @see #loadFloorMaps(File)
	 */
	private volatile boolean loadDone = false;

	// -------------
	// Constructors
	// -------------

	/**
	 * Constructs a SAILS instance from an Android activity instance
	 * 
	 * @param act
	 *            the activity the SAILS instance will run under
	 */
	public SAILS(Activity act) {
		engine = new LocationTracker(act);
		// activity is static, so the activity of the last constructed instance is the one
		// extractMap and every instance use.
		this.activity = act;
		loader = new BuildingClient(this.activity);
	}

	// ------------------
	// Service Controls
	// ------------------

	/**
	 * Locks the SAILS engine to a specific floor such that the estimation
	 * service won't switch to other floors
	 * 
	 * @param name
	 *            name of the target floor (use
	 *            {@link #getFloorNameList} to get a list of such
	 * 
	 * @see #getFloorNameList
	 * @see #unlockFloor()
	 */
	public void lockFloor(String name) {
		IndoorMap floor = null;

		// The first floor whose name matches wins. An unknown name returns without changing the
		// current floor.
		for (IndoorMap current : engine.floorPlan.floors) {
			if (current.mapName.equals(name)) {
				floor = current;
				break;
			}
		}
		if (floor == null)
			return;

		engine.floorPlan.setCurrentFloor(floor);
	}

	/**
	 * Unlocks the floor that was locked by {@link #lockFloor(String)}
	 * 
	 * @see #lockFloor(String)
	 */
	public void unlockFloor() {
		engine.floorPlan.clearCurrentFloor();
	}

	/**
	 * Acquires routing information to route from one region to another in one
	 * floor in the building
	 * 
	 * @param origin
	 *            source region, null for not routing
	 * @param destination
	 *            destination region, null for not routing
	 * @return routing information result
	 * 
	 * @see RoutingInfo
	 */
	public RoutingInfo route(LocationRegion origin, LocationRegion destination) {

		// Only same-floor routing is supported. A null end or differing floor names yield a failed
		// result with no path.
		if (origin == null || destination == null
				|| !origin.getFloorName().equals(destination.getFloorName())) {
			return new RoutingInfo(false, 0, false);
		}

		origin.origin.unusedList = new ArrayList<IndoorMap>();
		ArrayList<GeoNode> path = origin.origin.projectToRegionPath(
				origin.getCenterLongitude(), origin.getCenterLatitude(),
				destination);
		if (path == null)
			return new RoutingInfo(false, 0, false);
		double length = origin.origin.calcPathLength(path);
		// Path length is scaled by 100 and truncated to fill distance; for example, 12.345 becomes
		// 1234.
		RoutingInfo info = new RoutingInfo(true, (int) (100 * length), false);
		info.path = path;


		return info;

	}

	/**
	 * Acquires routing information to route from current location to a region
	 * in the same floor in the building. The current location and destination
	 * region must be in the same floor
	 * 
	 * @param destination
	 *            region to route to
	 * @return routing information result
	 */
	public RoutingInfo route(LocationRegion destination) {
		// A destination on another map than the current one gives success, distance 0,
		// isRoutedDifferentFloor set and a null path.
		if (destination.origin != engine.indoorMap)
			return new RoutingInfo(true, 0, true);

		engine.indoorMap.unusedList = new ArrayList<IndoorMap>();
		ArrayList<GeoNode> path = engine.indoorMap.projectToRegionPath(
				engine.positionEstimator.prevLon, engine.positionEstimator.prevLat, destination);
		if (path == null)
			return new RoutingInfo(false, 0, false);
		double length = engine.indoorMap.calcPathLength(path);
		RoutingInfo info = new RoutingInfo(true, (int) (100 * length), false);
		info.path = path;


		return info;
	}

	static final class Beacon {
		final int id;
		final double longitude;
		final double latitude;
		private int type;
		private String macAddress;
		private float forward;
		private float altitude;

		Beacon(int id, String beaconModel, double longi, double lati,
				String macAddress, double forward, double altitude) {
			this.id = id;

			// Model names compare case-insensitively, and any other model maps to type 0.
			if (beaconModel.equalsIgnoreCase("MN-S01")) {
				type = 1;
			} else if (beaconModel.equalsIgnoreCase("MN-P01")) {
				type = 2;
			} else
				type = 0;

			this.longitude = longi;
			this.latitude = lati;

			this.macAddress = macAddress;
			this.forward = (float) forward;
			this.altitude = (float) altitude;


		}
	}

	// ---------------
	// Map Supports
	// ---------------

	/**
	 * Geographical rectangle boundary
	 * 
	 * 
	 */
	static final class Bounds {
		/**
		 * minimum longitude
		 */
		final double minLongitude;
		/**
		 * minimum latitude
		 */
		final double minLatitude;
		/**
		 * maximum longitude
		 */
		final double maxLongitude;
		/**
		 * maximum latitude
		 */
		final double maxLatitude;

		Bounds(double minLongi, double minLati, double maxLongi, double maxLati) {
			this.minLongitude = minLongi;
			this.minLatitude = minLati;
			this.maxLongitude = maxLongi;
			this.maxLatitude = maxLati;

		}
	}

	/**
	 * Gets the bearing relation of the first coordinate position to the second
	 * coordinate position. The returned bearing is from north clock-wise and
	 * from -180~180
	 * 
	 * @param longiA
	 *            first coordinate position's longitude
	 * @param latiA
	 *            first coordinate position's latitude
	 * @param longiB
	 *            second coordinate position's longitude
	 * @param latiB
	 *            second coordinate position's latitude
	 * @return bearing angle in degrees from -180~180 north clockwise
	 * 
	 * @see #getUserHeading()
	 */
	static public double GetBearDegree(double longiA, double latiA,
			double longiB, double latiB) {
		// This is a flat-earth approximation. The longitude difference is scaled by cos(latiB) so
		// east and north use comparable units, and atan2(east, north) measures clockwise from
		// north in -180..180. For example, B due east of A gives 90 and due south gives 180.
		double latj_rad = Math.toRadians(latiB);
		double tan = Math.atan2((longiB - longiA) * Math.cos(latj_rad), latiB
				- latiA);
		return Math.toDegrees(tan);
	}
	
	public List<LocationRegion> getCurrentInRegions() {
		ArrayList<LocationRegion> tempList = new ArrayList<LocationRegion>();
		// An empty list is returned when outside the building or when no floor map is current.
		if (isInThisBuilding() && engine.indoorMap != null) {
			tempList = this.engine.indoorMap.getRegionsAt(this.getLongitude(),
					this.getLatitude());
		}
		return tempList;
	}

	/**
	 * Lists the floor labels of the current map package
	 * 
	 * @return floor label list if {@link #loadFloorMaps(File)} is
	 *         invoked, or {@code null} otherwise
	 */
	public List<String> getFloorNameList() {

		// null, rather than an empty list, means no floor plan exists yet.
		if (engine == null || engine.floorPlan == null)
			return null;

		List<String> list = new ArrayList<String>();
		for (IndoorMap floor : engine.floorPlan.floors)
			list.add(floor.mapName);

		return list;
	}

	private IndoorMap findFloor(String name) {
		if (engine == null || engine.floorPlan == null)
			return null;

		for (IndoorMap floor : engine.floorPlan.floors) {
			if (floor.mapName.equals(name)) {
				return floor;
			}
		}

		return null;
	}

	/**
	 * Determines the format of the floor map
	 * 
	 * @param name
	 *            label of the query floor
	 * @return map resoure format
	 * 
	 * @see {@link SAILSMapFormat}
	 */
	public SAILSMapFormat getMapFormat(String name) {

		if (engine == null || engine.floorPlan == null)
			return SAILSMapFormat.VOID;

		IndoorMap floor = null;
		for (IndoorMap current : engine.floorPlan.floors)
			if (current.mapName.equals(name)) {
				floor = current;
				break;
			}
		if (floor == null)
			return SAILSMapFormat.VOID;

		// A vector file takes precedence when a floor has both formats.
		if (floor.vectorMapFile != null) {
			return SAILSMapFormat.Vector;
		} else if (floor.jpgMapFile != null) {
			return SAILSMapFormat.JPG;
		} else {
			return SAILSMapFormat.VOID;
		}
	}

	/**
	 * Gets the vector format map file handle
	 * 
	 * @param name
	 *            label of the query floor
	 * @return SVG map XML file
	 * 
	 * @see {@link #getJPGMapFile(String)}, {@link #getMapFormat(String)}
	 */
	public File getVectorMapFile(String name) {

		if (engine == null || engine.floorPlan == null)
			return null;

		IndoorMap floor = null;
		for (IndoorMap current : engine.floorPlan.floors)
			if (current.mapName.equals(name)) {
				floor = current;
				break;
			}
		if (floor == null)
			return null;

		return floor.vectorMapFile;
	}

	/**
	 * Gets the raster format map file handle
	 * 
	 * @param name
	 *            label of the query floor
	 * @return JPG map file
	 * 
	 * @see {@link #getVectorMapFile(String)}, {@link #getMapFormat(String)}
	 */
	public File getJPGMapFile(String name) {

		if (engine == null || engine.floorPlan == null)
			return null;

		IndoorMap floor = null;
		for (IndoorMap current : engine.floorPlan.floors)
			if (current.mapName.equals(name)) {
				floor = current;
				break;
			}
		if (floor == null)
			return null;

		return floor.jpgMapFile;
	}

	/**
	 * Find region by its label name and returns all matching results in the
	 * entire map package
	 * 
	 * @param query
	 *            label of the query region
	 * @return a list of regions with the same label name or empty list if no
	 *         regions match the query name
	 */
	public List<LocationRegion> findRegionByLabel(String query) {

		List<LocationRegion> list = new ArrayList<LocationRegion>();

		// Unlike the lookups above, this expects floorPlan to be set.
		for (IndoorMap floor : engine.floorPlan.floors) {
			list.addAll(floor.getRegionsByLabel(query));
		}

		return list;
	}

	/**
	 * Checks if the current loaded map package files is done with the parsing.
	 * After use of {@link #loadCloudBuilding(String, String, OnFinishCallback)},
	 * a new Thread will be spawned to load the map package. And this method can
	 * tell if the parsing is done or not.
	 * 
	 * @return true if map package files are done to be parsed
	 */
	public boolean isLoadPackageDone() {
		return loadDone;
	}

	// ---------------
	// Location Query
	// ---------------

	/**
	 * Checks if the current location service is locked to be estimating in the
	 * previous specific floor, see {@link #lockFloor(String)} and
	 * {@link #unlockFloor()}.
	 * 
	 * @return whether the location service is locked in a specific floor
	 * @see #unlockFloor()
	 * @see #lockFloor(String)
	 */
	public boolean isLocationLocked() {
		// Locked means headingTracker is out of autoMode.
		if (engine.headingTracker.autoMode) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Gets current user heading angle in degrees from -180~180 0 means north
	 * magnetic pole,+180 means south magnetic pole and +90 means east.
	 * 
	 * @return user heading in degrees
	 * 
	 * @see #GetBearDegree(double, double, double, double)
	 */
	public double getUserHeading() {
		return engine.headingTracker.displayHeading;
	}

	/**
	 * Gets mapping scale of entire map pacakge, means that one real-world
	 * centimeter is map-scale pixels
	 * 
	 * @return map scale of entire map package
	 */
	public double getMapScale() {
		return engine.mapScale;
	}

	/**
	 * Returns WiFi Turn on or not
	 * 
	 * @return Returns true if WiFi is enabled
	 */

	public boolean isWiFiTurnOn() {

		WifiManager wifi = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);

		if (wifi.isWifiEnabled()) {


			return true;
		}

		return false;
	}

	@TargetApi(18)
	public boolean isBluetoothTurnOn() {
		final BluetoothManager bluetoothManager = (BluetoothManager) activity
				.getSystemService(Context.BLUETOOTH_SERVICE);

		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	// Extracts a map package archive. Every entry path goes through resolveEntry before anything
	// is created or written.
	static final class Decompressor {

		private String rootName;
		private ZipInputStream zipStream;
		private File target;

		private Decompressor() {
		}

		// Delete recursively a directory
		private void deleteRecursively(File target) {
			if (target.isDirectory()) {
				for (File file : target.listFiles())
					deleteRecursively(file);
			}
			target.delete();
		}

		// Resolve an entry name against the base directory, keeping it inside
		private static File resolveEntry(File baseDir, String name)
				throws IOException {
			File file = new File(baseDir, name);
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve ".." and links. The separator in the prefix check stops a
			// sibling such as "maps2/x" from passing as a child of base "maps". An entry that
			// resolves to the base itself is allowed.
			if (!filePath.equals(basePath)
					&& !filePath.startsWith(basePath + File.separator)) {
				throw new IOException("Entry is outside of the target directory: "
						+ name);
			}
			return file;
		}

		// Unzip the stream into the target directory, returns the name of the
		// last entry
		public final String unzip(ZipInputStream zis, File targetDir,
				boolean overwrite) throws Exception {
			target = targetDir;
			zipStream = zis;

			// The whole target directory is removed first, so files from an earlier package for
			// the same building never survive.
			deleteRecursively(targetDir);

			// Create the target directory if it does not exist
			if (!targetDir.isDirectory()) {
				targetDir.mkdirs();
			}
			ZipEntry zipEntry = null;

			// existing directories and files are always replaced
			boolean replaceExisting = true;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				rootName = zipEntry.getName();

				// Parent directories are built from the entry path even when the archive holds no
				// directory entries. For example, "a/b/c.svg" gives "/a/b", which File resolves
				// under targetDir.
				String[] parts = rootName.split("/");

				if (parts.length > 1) {
					String parentPath = "";
					for (int j = 0; j < parts.length - 1; j++) {
						parentPath += "/" + parts[j];
					}
					File parentDir = resolveEntry(targetDir, parentPath);
					if (!parentDir.isDirectory()) {
						parentDir.mkdirs();
					}
				}

				Log.v("Decompress", "Unzipping " + rootName);

				if (zipEntry.isDirectory()) {

					if (replaceExisting) {
						// Delete existing directory
						deleteRecursively(resolveEntry(targetDir, rootName));
					}
					// Create the directory
					File dir = resolveEntry(targetDir, rootName);
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}

					continue;

				}

				// bis is never closed, because closing it would also close the shared zipStream
				// and end the loop over later entries. Each new wrapper can only buffer bytes of
				// the current entry, since ZipInputStream reports end of stream at the entry's
				// end.
				BufferedInputStream bis = new BufferedInputStream(zipStream);

				File uncompressedFile = resolveEntry(targetDir, rootName);
				if (replaceExisting || !uncompressedFile.exists()) {
					// Write the entry to the target file
					FileOutputStream fos = new FileOutputStream(
							uncompressedFile);

					BufferedOutputStream bos = new BufferedOutputStream(fos);
					int readByte;
					byte[] bytesIn = new byte[1024];
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry.
					while ((readByte = bis.read(bytesIn, 0, 1024)) >= 0) {
						bos.write(bytesIn, 0, readByte);
					}

					bos.close();
					fos.close();
				}

				zipStream.closeEntry();

				// A nested map.zip is extracted next to itself
				if (rootName.substring((rootName.lastIndexOf("/") + 1)).equals(
						"map.zip")) {
					if (uncompressedFile.length() == 0) {
						continue;
					}
					try (ZipInputStream nestedStream = new ZipInputStream(
								new FileInputStream(uncompressedFile))) {
						Decompressor nested = new Decompressor();
						nested.target = uncompressedFile.getParentFile();
						nested.zipStream = nestedStream;

						if (!nested.target.isDirectory()) {
							nested.target.mkdirs();
						}
						nested.unzipEntries(replaceExisting);

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			}
			zipStream.close();
			// Name of the last entry read, or null when the archive has no entries.
			return rootName;
		}

		private void unzipEntries(boolean overwrite) throws Exception {
			ZipEntry zipEntry = null;
			// The first directory entry is taken as the package root. When overwrite is set it is
			// deleted before anything is written, so later entries land in a fresh tree.
			boolean rootDirIsSet = false;
			while ((zipEntry = zipStream.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + zipEntry.getName());
				if (zipEntry.isDirectory()) {
					if (!rootDirIsSet) {
						rootName = zipEntry.getName();
						rootDirIsSet = true;
						// Delete existing directory, if configured by options
						if (overwrite) {
							deleteRecursively(resolveEntry(target, rootName));
						}
					}
					// Create the directory
					File dir = resolveEntry(target, zipEntry.getName());
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}
					continue;
				}
				BufferedInputStream bis = new BufferedInputStream(zipStream);
				File uncompressedFile = resolveEntry(target, zipEntry.getName());
				if (overwrite || !uncompressedFile.exists()) {
					// Write the entry to the target file
					FileOutputStream fos = new FileOutputStream(
							uncompressedFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					int readByte;
					byte[] bytesIn = new byte[1024];
					while ((readByte = bis.read(bytesIn, 0, 1024)) >= 0) {
						bos.write(bytesIn, 0, readByte);
					}
					bos.close();
					fos.close();
				}
				zipStream.closeEntry();
			}
			zipStream.close();
		}

	}

	// Packages go to <cache>/SAILSMap/<buildingID>. A failure is printed and thrown on to the
	// caller.
	static void extractMap(final File zipFile, final String buildingID) throws Exception {
		File targetDir = new File(activity.getCacheDir(), "SAILSMap/"
				+ buildingID);
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(
					zipFile))) {
			new Decompressor().unzip(zis, targetDir, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	static {
		new StringBuilder(String.valueOf(Environment
				.getExternalStorageDirectory().getAbsolutePath()))
				.append("/SAILSMap");
	}

	final BuildingClient loader;

	public interface OnFinishCallback {
		/**
		 * While the downloading package succeeds done with extracting files
		 */
		public void onSuccess(String buildingId);

		/**
		 * onFailed While the downloading package fails to receive the whole
		 * data or extract files
		 */
		public void onFailed(String error);
	}

	/**
	 * @param Authorization
	 *            The authorization token to access SAILS Cloud Service.
	 * @param buildingId
	 */
	public void loadCloudBuilding(String Authorization, final String buildingId,
			final OnFinishCallback onFinishCallback) 
	{
		loader.setAuthorization(Authorization);
		
		// Steps run in order: request, download, extract, parse. Each failure reaches
		// onFinishCallback.onFailed and stops the chain. onFinishCallback may be null and is
		// checked on every path.
		Thread loadThread=new Thread(new BuildingInfoLoader(loader, buildingId, new OnFinishCallback() {
			@Override
			public void onSuccess(String response) {
				loader.downloadMapZip(new OnFinishCallback() {
					@Override
					public void onSuccess(String string) {
						try {
							extractMap(loader.mapZipFile, buildingId);
							// This directory matches the one extractMap writes only when
							// mapZipFile lies directly in the activity cache directory.
							loadFloorMaps(new File(loader.mapZipFile.getParentFile(),"SAILSMap/"+ buildingId+"/"));
						} catch (Exception e) {
							e.printStackTrace();
							if (onFinishCallback != null) {
								onFinishCallback.onFailed(e.toString());
							}
							return;
						}
						if (onFinishCallback != null) {
							// onSuccess receives "" rather than the building id.
							onFinishCallback.onSuccess("");
						}
					}
					
					@Override
					public void onFailed(String error) {
						if (onFinishCallback != null) {
							onFinishCallback.onFailed(error);
						}						
					}
				});
			}
			@Override
			public void onFailed(String error) {
				if (onFinishCallback != null) {
					onFinishCallback.onFailed(error);
				}				
			}
		}));
		
		loadThread.start();
	}


	/**
	 * Loads map package supplied in the directory
	 * 
	 * @param dir
	 *            root directory of unzipped SAILS map package
	 */
	final void loadFloorMaps(File dir) throws Exception {
		// loadDone stays false if any step below throws, so isLoadPackageDone reports only a
		// complete parse.
		loadDone = false;
		engine.loadIndex(dir);
		engine.loadBeaconList(dir);

		// positions is rebuilt as one sorted list, with no two equal entries, across all floors.
		// binarySearch returns -(insertion point) - 1 when the key is absent; for example, -3
		// means insert at 2, which keeps the order binarySearch needs.
		engine.floorPlan.positions.clear();

		for (IndoorMap floor : engine.floorPlan.floors) {
			for (TimedEntry entry : floor.apList) {
				int match = Collections.binarySearch(engine.floorPlan.positions,
						entry);
				if (match < 0) {
					engine.floorPlan.positions.add(-match - 1, entry);
				}
				// When an equal entry already exists, the one with the larger value replaces it.
				// On a tie the entry seen first is kept.
				if (match >= 0
						&& engine.floorPlan.positions.get(match).value < entry.value) {
					engine.floorPlan.positions.remove(match);
					engine.floorPlan.positions.add(match, entry);
				}
			}
		}
		loadDone = true;
	}
	public boolean isMapResourceReady() {

		if (engine.floorPlan == null) {
			return false;
		}

		if (!engine.indexLoaded) {
			return false;
		}

		// Every floor must be both complete and ready. A loaded plan with no floors counts as
		// ready.
		for (IndoorMap floor : engine.floorPlan.floors) {
			if (!floor.allCompleted()) {
				return false;
			} else if (!floor.isReady()) {
				return false;
			}
		}

		return true;
	}

	// ---------------
	// Engine Handles
	// ---------------
	/**
	 * Starts the SAILS engine to provide location service
	 */
	public void startLocatingEngine() {
		// The locating flag turns repeated start or stop calls into no-ops.
		if (locating)
			return;

		locating = true;

		engine.start();
	}

	/**
	 * Stops the SAILS engine in location service
	 */
	public void stopLocatingEngine() {
		if (!locating)
			return;

		locating = false;

		engine.stop();
	}

	/**
	 * Checks if the SAILS engine is started or is providing location service.
	 * 
	 * @return if the SAILS engine is started
	 */
	public boolean isLocationEngineStarted() {
		return locating;
	}

	// ------------------
	// General Getter / Setter
	// ------------------
	/**
	 * Gets the current user latitude
	 * 
	 * @return user latitude, which can be invalid
	 */
	public double getLatitude() {
		return engine.positionEstimator.prevLat;
	}

	/**
	 * Gets the current user longitude
	 * 
	 * @return user longitude, which can be invalid
	 */
	public double getLongitude() {
		return engine.positionEstimator.prevLon;
	}

	/**
	 * Gets estimated accuracy
	 * 
	 * @return estimated accuracy
	 */
	public double getAccuracy() {
		return engine.positionEstimator.getAccuracy();
	}

	/**
	 * Gets if compass is available. This returns false when there is no
	 * available compass in the user device
	 * 
	 * @return compass is available or not
	 */
	public boolean isHeadingAvailable() {
		// Heading needs both a compass and a gyroscope.
		if (!engine.magnetPresent || !engine.gyroPresent)
			return false;

		return true;
	}

	/**
	 * 
	 * @param lon1
	 *            first coordiante's longitude
	 * @param lat1
	 *            first coordiante's latitude
	 * @param lon2
	 *            second coordiante's longitude
	 * @param lat2
	 *            second coordiante's latitude
	 * @return distance in <strong>map coordiante pixels</strong>
	 * @see #getMapScale()
	 */
	public double getMapDistanceByLngLat(double lon1, double lat1, double lon2,
			double lat2) {
		double dist = LocationTracker.haversineDistance(lon1, lat1, lon2, lat2);
		return dist / engine.mapScale;
	}

	public static double distanceByLngLat(double lon1, double lat1, double lon2,
			double lat2) {
		return LocationTracker.haversineDistance(lon1, lat1, lon2, lat2);
	}

	/**
	 * 
	 * @return the label of current floor estimated or empty string
	 */
	public String getFloor() {
		if (engine.getCurrentResult() != null
				&& engine.getCurrentResult().fixed) {
			return engine.getCurrentResult().node.mapName;
		}
		return "";
	}

	public String getFloorEntireName(String name) {
		IndoorMap floor = findFloor(name);
		if (floor != null) {
			// For example, mapName "2" and mapCode "B" give "F2 B".
			return "F" + floor.mapName + " " + floor.mapCode;
		} else {
			return null;
		}
	}

	public List<String> getLocationRegionTypeList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.floorTypes;
		} else {
			return null;
		}
	}

	public List<LocationRegion> getLocationRegionList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.regions;
		} else {
			return null;
		}
	}
	public List<LocationRegion> getLocationBuildingList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.buildings;
		} else {
			return null;
		}
	}

	public List<LocationRegion> getLocationFacilityList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.facilities;
		} else {
			return null;
		}
	}

	public List<LocationRegion> getLocationStoreList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.stores;
		} else {
			return null;
		}
	}

	public List<LocationRegion> getLocationEmergencyList(String floorName) {
		IndoorMap floor = findFloor(floorName);
		if (floor != null) {
			return floor.emergencies;
		} else {
			return null;
		}
	}

	/**
	 * Listener notified when the user location changes
	 * 
	 */
	public static interface OnLocationChangeEventListener {
		public void OnLocationChange();
	}

	public void setOnLocationChangeEventListener(
			OnLocationChangeEventListener listener) {
		engine.changeListener = listener;
	}

	/**
	 * Check if the current position is in this building
	 * 
	 * @return true if the current position is in this building
	 */
	public boolean isInThisBuilding() {

		if (engine.getCurrentResult() != null) {
			return engine.getCurrentResult().fixed;
		}

		return false;
	}

}
