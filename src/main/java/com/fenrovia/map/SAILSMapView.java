package com.fenrovia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.fenrovia.location.LocationRegion;
import com.fenrovia.location.SAILS;
import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.overlay.Circle;
import com.fenrovia.map.overlay.ListOverlay;
import com.fenrovia.map.overlay.MapJPGOverlay;
import com.fenrovia.map.overlay.Marker;
import com.fenrovia.map.overlay.OrientationMarker;
import com.fenrovia.map.overlay.PolygonalChain;
import com.fenrovia.map.overlay.Polyline;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * SAILSMapView is a MapView that can be used as an indoor location indicator to achieve indoor navigation features. It supports : 
 * 
 * 1. Display full-featured indoor maps or image maps
 * 2. Display your current indoor location and your orientation
 * 3. Accuracy circle showing the region with some probability to find the location owner
 * 4. Custom goal marker(flag) to tag important locations
 * 5. Map lock on indoor location
 * 6. Auto switch between different floors when you move inside the building
 */

public class SAILSMapView extends MapView {
	
	private final Context context;
	// paint of the accuracy circle
	private Paint circlePaint;
	private SAILS sailsEngine  = null;
	
	//location indicator markers
	private OrientationMarker orientationMarker = new OrientationMarker(new GeoPoint(0, 0), null );
	
	private Bitmap locatorBitmap = null;
	private Bitmap headingArrowBitmap = null;
	
	private ListOverlay locatorOverlay = new ListOverlay();
	private ListOverlay goalOverlay = new ListOverlay();
	private ListOverlay pathOverlay = new ListOverlay();
	private ArrayList regionFloorList = new ArrayList<>();
	private Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// the route path, handed in with setPath
	private Polyline pathLine = new Polyline(null, pathPaint);
	private MapJPGOverlay jpgOverlay = new MapJPGOverlay(null);
	
	private Circle accuracyCircle;
	
	/**
	 * Default mode without any lock
	 */
	public static int GENERAL = 0;
	
	/**
	 * Mode for lock on user current location
	 */
	public static int LOCATION_CENTER_LOCK = 1;
	
	/** 
	 * Mode for rotate match user facing direction
	 */
	public static int FOLLOW_PHONE_HEADING = 2;
	
	/**
	 * Mode for switch to location floor automatically 
	 */
	public static int AUTO_FLOOR_SWITCH = 4;
	
	/**
	 * Mode keeping center lock and heading follow when the user moves or rotates the map
	 */
	public static int ALWAYS_LOCK_MAP = 8;
	
	//mode for map
	private int mode;
	private OnModeChangedCallback modeChangedCallback = null;
	
	interface ViewState {}
	
	//view state
	private ViewState viewState = null;
	
	/**
	 * Listener for handle user selects regions on map
	 *
	 */
	public static interface OnRegionClickListener{
		
		/**
		 * Call back method for user selects regions on maps. Regions are sorted by level.
		 * 
		 * @param regions Regions, which cover the point on map
		 */
		public void onClick(List<LocationRegion> regions);
	}
	
	/**
	 * Listener for handle user long press on regions on map
	 *
	 */
	public static interface OnRegionLongClickListener{
		
		/**
		 * Call back method for user long press on regions.
		 * 
		 * @param regions Regions, which cover the point on map
		 */
		public void onLongClick(List<LocationRegion> regions);
	}
	
	/**
	 * Listener for mode changed in SAILSView
	 *
	 */
	public static interface OnModeChangedCallback{
		
		/**
		 * Mode changed call back.
		 * 
		 * @param mode New mode in SAILSMapView
		 */
		public void onModeChanged(int mode);
	}
	
	private OnRegionClickListener regionClickListener = null;
	private OnRegionLongClickListener regionLongClickListener = null;
	
	/**
	 * Listener for floor change in SAILSMapView
	 * 
	 */
	public static interface OnFloorChangedListener{
		
		/**
		 * OnFloorChanged
		 * 
		 * @param oFloor
		 * 				New current floor
		 * 
		 */
		public void onFloorChanged(String oFloor);
	}
	
	private OnFloorChangedListener floorChangedListener = null;
	
	/**
	 * {@link OnFloorChangedListener} setter
	 * 
	 * @param oFloorChangedListener
	 * 								Listener, when the floor in SAILSMapView is changed
	 * 
	 */
	public void setOnFloorChangedListener(OnFloorChangedListener oFloorChangedListener){
		floorChangedListener = oFloorChangedListener;
	}
	
	/**
	 * {@link OnRegionClickListener} setter
	 * 
	 * @param oRegionClickListener 
	 * 							listener, when user clicks multiple regions on map.
	 */
	public void setOnRegionClickListener(OnRegionClickListener oRegionClickListener){
		regionClickListener = oRegionClickListener;
	}
	
	/**
	 * {@link OnRegionLongClickListener} setter
	 * 
	 * @param oRegionLongClickListener
	 * 							listener, when user long press regions on map.
	 */
	public void setOnRegionLongClickListener(OnRegionLongClickListener oRegionLongClickListener){
		regionLongClickListener = oRegionLongClickListener;
	}
	
	/**
	 * Constructor
	 * 
	 * @param givenContext The given context
	 * @param attrs Attribute set
	 */
	public SAILSMapView(Context givenContext, AttributeSet  attrs){
		super(givenContext, attrs);
		
		this.context = givenContext;
		
		// add the path, locator and goal overlays
		getOverlays().add(pathOverlay);
		getDynamicOverlays().add(locatorOverlay);
		getDynamicOverlays().add(goalOverlay);
		
		setJPGOverlay(jpgOverlay);
		// The JPG overlay keeps a back reference to this view.
		jpgOverlay.mMapView = this;
		
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		//build the paint object for rendering the accuracy circle
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(Color.rgb(53,  179, 229));
		// The alpha must be set after setColor, because Color.rgb yields an opaque colour. 40 of
		// 255 is about 16% opacity.
		circlePaint.setAlpha(40);
		circlePaint.setStrokeWidth(5);
		circlePaint.setStrokeJoin(Paint.Join.ROUND);
		
		accuracyCircle = new Circle(new GeoPoint(0, 0), 0 , circlePaint, null);
		
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setColor(Color.rgb(229, 57, 53));
		pathPaint.setStrokeWidth(6);
		pathPaint.setStrokeJoin(Paint.Join.ROUND);
		//start location update
		updateHandler.running = true;
		updateHandler.removeMessages(0);
		updateHandler.sendMessageDelayed(updateHandler.obtainMessage(0), 0L);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context The given context
	 */
	public SAILSMapView(Context context){
		this(context, null);
	}
	
	/**
	 * Judge whether the map is locked centering to the user's location
	 * 
	 * @return true if the map is locked centering to the user's location
	 */
	public boolean isCenterLock(){
		//judge whether center lock is on
		if((mode & SAILSMapView.LOCATION_CENTER_LOCK) != 0)
			return true;
		return false;
	}
	
	/**
	 * Set whether the map is locked centering to the user's location.
	 * 
	 * @param centerLock The given locking state
	 */
	public void setCenterLock(boolean centerLock) {
		// check current center lock
		if (centerLock) {
			mode |= SAILSMapView.LOCATION_CENTER_LOCK;
			// Unlike setMode, this notifies the callback on every call, even when the bit already
			// had the requested value.
			if (modeChangedCallback != null) {
				modeChangedCallback.onModeChanged(mode);
			}
		} else { // stop tracing the center if center lock =false
			mode &= (~SAILSMapView.LOCATION_CENTER_LOCK);
			if (modeChangedCallback != null) {
				modeChangedCallback.onModeChanged(mode);
			}
		}
	}
	
	/**
	 * {@link OnModeChangedCallback} setter
	 * @param oModeChangedCallback 
	 * 							Callback, when the mode in SAILSMapView is changed
	 */
	public void setOnModeChangedCallback(OnModeChangedCallback oModeChangedCallback){
		modeChangedCallback = oModeChangedCallback;
	}
	
	/**
	 * Get the mode of current SAILSMapView
	 * 
	 * @return Integer value, which presents current mode
	 */
	public int getMode(){
		return mode;
	}
	
	/**
	 * Set mode in  SAILSMapView
	 * 
	 * @param nmode The new mode
	 */
	public void setMode(int nmode){
		boolean changed = (mode != nmode);
		mode = nmode;
		// The callback fires only when the value actually differs.
		if(changed){
			if(modeChangedCallback != null){
				modeChangedCallback.onModeChanged(mode);
			}
		}
	}
	
	/**
	 * Get current floor name the map browsing
	 * 
	 * @return Current floor name the map is browsing. NULL is returned, when the browse floor is empty
	 */
	public String getCurrentBrowseFloorName(){
		// An empty string means no floor has been loaded yet.
		return (!browseFloor.equals(""))?browseFloor:null;
	}
	
	/**
	 * Judges whether map indicates at current location floor
	 * 
	 * @return True, if map indicates at current location floor
	 */
	public boolean isInLocationFloor(){
		return sailsEngine.getFloor().equals(browseFloor)?true:false;
	}
	
	/**
	 * Set the locator bitmap
	 * 
	 * @param locatorID	ResID of current location indicator on SAILSMapView
	 * @param headingArrowID ResID of heading indicator on SAILSMapView
	 * @param accuracyPaint Paint controlling accuracy region on SAILSMapView  
	 * @param scaleInDPI Size of current location indicator on SAILSMapView in dp
	 */
	public void setLocationMarker(int locatorID,int headingArrowID, Paint accuracyPaint, int scaleInDPI){
		// A resource ID of 0 keeps the previously loaded bitmap.
		if(locatorID!=0){
			InputStream is = context.getResources().openRawResource(locatorID);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			locatorBitmap = BitmapFactory.decodeStream(is, null, options);
			locatorBitmap = scaleBitmap(locatorBitmap, scaleInDPI);
		}
		if(headingArrowID!=0){
			InputStream is =  context.getResources().openRawResource(headingArrowID);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			headingArrowBitmap = BitmapFactory.decodeStream(is, null, options);
			headingArrowBitmap = scaleBitmap(headingArrowBitmap, scaleInDPI);
		}
		if(accuracyPaint != null) {
			circlePaint = accuracyPaint;
			accuracyCircle.setPaintFill(circlePaint);
		}
		
		// This also restarts the update loop.
		setLocatorMarkerVisible(true);
	}
	
	/**
	 * Scale the bitmap to a square of scaleInDPI dp
	 * 
	 * @param bitmap Bitmap will be scaled
	 * @param scaleInDPI The given size in dp
	 * @return The scaled bitmap
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int scaleInDPI){
		int w, h;
        
        // Convert dp to pixels
        final float scale = (this.getResources() != null) ? this.getResources().getDisplayMetrics().density : 1.0f;
        // Adding 0.5 rounds to the nearest pixel. 48 dp at density 2.0 gives 96 px, and at density
        // 1.5 gives 72 px. The result is always square, so the source aspect ratio is not kept.
        w = h = (int) ((float) scaleInDPI * scale + 0.5f);
        
        // Resize the bitmap
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
	}
	
	private Marker goalMarker;
	
	/**
	 * Sets the goal marker at the given location. Only one goal marker exists;
	 * calling this again moves it and changes its icon.
	 * 
	 * @param flagResId Resource ID for the flag icon image.
	 * @param goalNode The goal location
	 */
	public void setGoalMarker(int flagResId, SAILS.GeoNode goalNode) {

		Drawable flag = this.context.getResources().getDrawable(flagResId);
		
		// only one marker is allowed
		if (this.goalMarker == null) {
			// boundCenterBottom anchors the bottom centre of the flag on the goal point.
			this.goalMarker = new Marker(new GeoPoint(goalNode.latitude, goalNode.longitude), Marker.boundCenterBottom(flag));
			this.goalOverlay.getOverlayItems().add(this.goalMarker);
		}
		// change the current marker to be the new one
		else {
			// Later calls reuse the same marker, so the overlay never holds more than one goal
			// marker.
			this.goalMarker.setDrawable(Marker.boundCenterBottom(flag));
			this.goalMarker.setGeoPoint(new GeoPoint(goalNode.latitude, goalNode.longitude));
		}

	}
	
	/**
	 * Set SAILS engine which this SAILSMapView will use for retrieving location properties
	 * 
	 * @param oSAILSEngine The given SAILSEngine
	 */
	public void setSAILSEngine(SAILS oSAILSEngine){
		sailsEngine = oSAILSEngine;
	}
	
	/**
	 * Overrides one method of {@link MapView#onMove(int, int)}.
	 */
	@Override
	protected void onMove(int distanceX, int distanceY) {
		super.onMove(distanceX, distanceY);
		
		// turn center lock off if the map keeps moving.
		boolean notlockedMap = ((mode & SAILSMapView.ALWAYS_LOCK_MAP) != SAILSMapView.ALWAYS_LOCK_MAP);
		if(notlockedMap){
			mode &= (~SAILSMapView.LOCATION_CENTER_LOCK);
			mode &= (~SAILSMapView.FOLLOW_PHONE_HEADING);
			if(modeChangedCallback!=null){
				modeChangedCallback.onModeChanged(mode);
			}
		}
	}
	
	/**
	 * Overrides one method of {@link MapView#onRotate()}.
	 */
	@Override
	protected void onRotate() {
		// A rotate gesture only clears heading follow. Centre lock stays.
		boolean notlockedMap = ((mode & SAILSMapView.ALWAYS_LOCK_MAP) != SAILSMapView.ALWAYS_LOCK_MAP);
		
		if(notlockedMap){
			mode &= (~SAILSMapView.FOLLOW_PHONE_HEADING);
			if(modeChangedCallback!=null){
				modeChangedCallback.onModeChanged(mode);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * Set visible/invisible of the locator marker
	 * 
	 * @param visible Is the location marker visible
	 */
	public void setLocatorMarkerVisible(boolean visible){
		if(!visible){
			//stop the location updates
			updateHandler.running = false;
			// The circle is removed only when the marker is present, because the two are always
			// added and removed together.
			if (locatorOverlay.getOverlayItems().indexOf(orientationMarker) >= 0) {
				locatorOverlay.getOverlayItems().remove(orientationMarker);
				locatorOverlay.getOverlayItems().remove(accuracyCircle);
			}
		}
		else{			
			if(orientationMarker != null){
				if( !getDynamicOverlays().contains(locatorOverlay) ){
					getDynamicOverlays().add(locatorOverlay);
				}
				if(locatorOverlay.getOverlayItems().indexOf(orientationMarker) < 0){
					// A null bitmap and zero radius mean no stale locator or circle shows until
					// the next tick with a fix on the browsed floor sets them.
					orientationMarker.setBitmap(null); //hide the locator until the next location update
					accuracyCircle.setRadius(0);
					locatorOverlay.getOverlayItems().add(accuracyCircle);
					locatorOverlay.getOverlayItems().add(orientationMarker);
				}
			}
			//(re)start the location updates
			updateHandler.running = true;
			updateHandler.removeMessages(0);
			updateHandler.sendMessageDelayed(updateHandler.obtainMessage(0), 0L);
		}
	}
	
	/**
	 * Set visible/invisible of the goal marker
	 * 
	 * @param visible Is the goal marker visible
	 */
	public void setGoalMarkerVisible(boolean visible){
		if(!visible){
			// Hiding keeps goalMarker, so showing it again restores the same marker and position.
			if (goalOverlay.getOverlayItems().indexOf(goalMarker) >= 0) {
				goalOverlay.getOverlayItems().remove(goalMarker);
			}
		}else if(goalMarker!=null){

			if (goalOverlay.getOverlayItems().indexOf(goalMarker) < 0) {
				goalOverlay.getOverlayItems().add(goalMarker);
			}
		}
	}
	
	/**
	 * Set the path that {@link #setPathVisible(boolean)} shows, such as a route's
	 * {@link SAILS.RoutingInfo#getPath()}
	 * 
	 * @param path the path's nodes, or null for none
	 */
	public void setPath(List<SAILS.GeoNode> path){
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if(path != null){
			for(SAILS.GeoNode node : path){
				points.add(new GeoPoint(node.latitude, node.longitude));
			}
		}
		pathLine.setPolygonalChain(new PolygonalChain(points));
		redraw();
	}
	
	/**
	 * Set visible/invisible of the path
	 * 
	 * @param visible is the path visible
	 */
	public void setPathVisible(boolean visible){
		if(!visible){
			if (pathOverlay.getOverlayItems().indexOf(pathLine) >= 0) {
				pathOverlay.getOverlayItems().remove(pathLine);
			}
		}else{
			if (pathOverlay.getOverlayItems().indexOf(pathLine) < 0) {
				pathOverlay.getOverlayItems().add(pathLine);
			}
		}
		redraw();
	}
	
	/**
	 * Clear layers of SAILSMapView
	 */
	public void clear(){
		clearMap();
	}
	
	@Override
	protected void onLongClick(int x, int y) {
		super.onLongClick(x,y);
		if (sailsEngine == null || regionLongClickListener == null) return ;
		
		// Hit testing uses the regions of the browsed floor, which is not necessarily the floor
		// the user is located on.
		List<LocationRegion> locationRegions = sailsEngine.getLocationRegionList(browseFloor);
		
		List<LocationRegion> regionList = new ArrayList<LocationRegion>();
		if(locationRegions==null) return;
		GeoPoint tapPt = this.getProjection().fromPixels(x, y);
		for(Iterator<LocationRegion> i = locationRegions.iterator();i.hasNext();){
    		LocationRegion lRegion = i.next();
    		// isInRegion takes longitude before latitude.
    		if(lRegion.isInRegion(tapPt.longitude, tapPt.latitude)){
    			regionList.add(lRegion);
    		}
    	}
		// The listener is not called when the tap hits no region. Results are sorted by level
		// before delivery.
		if(regionList.size()>0){
			Collections.sort(regionList, new LocationRegion.RegionByLevelComp());
			regionLongClickListener.onLongClick(regionList);
		}
		
	}
	
	@Override
	public void onClick(int x, int y) {
		if (sailsEngine == null || regionClickListener == null) return ;
		
		List<LocationRegion> locationRegions = sailsEngine.getLocationRegionList(browseFloor);
		
		List<LocationRegion> regionList = new ArrayList<LocationRegion>();
		if(locationRegions==null) return;
		GeoPoint tapPt = this.getProjection().fromPixels(x, y);
		for(Iterator<LocationRegion> i = locationRegions.iterator();i.hasNext();){
    		LocationRegion lRegion = i.next();
    		if(lRegion.isInRegion(tapPt.longitude, tapPt.latitude)){
    			regionList.add(lRegion);
    		}
    	}
		// The listener is not called when the tap hits no region. Results are sorted by level
		// before delivery.
		if(regionList.size()>0){
			Collections.sort(regionList, new LocationRegion.RegionByLevelComp());
			regionClickListener.onClick(regionList);
		}
	}
	
	private String browseFloor = "";
	
	private boolean engineStarted = false;
	
	/**
	 * Load current location floor map
	 * 
	 * @return Load is successful
	 */
	public boolean loadCurrentLocationFloorMap(){
		// The map is not reloaded when the location floor is already being browsed.
		if(browseFloor.equals(sailsEngine.getFloor()))
			return true;
		return loadFloorMap(sailsEngine.getFloor());
	}
	
	/**
	 * Load map in specific floor
	 * 
	 * @param oFloor Floor name
	 * @return Load is successful
	 */
	public boolean loadFloorMap(String oFloor){		
		if(sailsEngine == null) return false;
		
		SAILS.SAILSMapFormat sailsMapFormat = sailsEngine.getMapFormat(oFloor);
		// VOID returns before any state changes, so the browse floor and overlays stay as they
		// were.
		if(sailsMapFormat == SAILS.SAILSMapFormat.VOID) return false;
		
		// Animation records are cleared only on a real floor change. Reloading the same floor
		// keeps them.
		if(!browseFloor.equals(oFloor)){
			//clear the old floor animation records
			stopAnimation();
		}
		browseFloor = oFloor;
		// The listener is told about the new floor before the map file is loaded, so it can hear
		// of a floor whose load then returns false.
		if(floorChangedListener!=null)
			floorChangedListener.onFloorChanged(browseFloor);
		if(sailsEngine.getFloor().equals(browseFloor)){
			if( !getDynamicOverlays().contains(locatorOverlay) ){
				getDynamicOverlays().add(locatorOverlay);
			}
		} 
		else{ //browsing a floor other than the location floor
			// Browsing a floor other than the location floor always drops the centre lock, and the
			// callback fires.
			setCenterLock(false);
		}
		
		clearMap();
		setJPGOverlay(null);
		redraw();
		if(sailsMapFormat == SAILS.SAILSMapFormat.Vector){
			File mapFile = sailsEngine.getVectorMapFile(oFloor);
			if(mapFile != null){
				File fileRenderTheme = new File(mapFile.getParentFile(),"render.xml");
				// A vector map needs a render.xml theme in the same directory as the map file.
				// Without it the load fails after the old map was already cleared.
				if(!fileRenderTheme.exists())return false;
				loadMapFiles(mapFile, fileRenderTheme);
				setJPGOverlay(null);
				return true;
			}else
				return false;
		}else if(sailsMapFormat == SAILS.SAILSMapFormat.JPG){
			File jpgMapFile = sailsEngine.getJPGMapFile(oFloor);
			if(jpgMapFile!=null){
				if(jpgOverlay.isLoadMap())
					jpgOverlay.clear();
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// ARGB_8888 uses 4 bytes per pixel, so a 2000x2000 image takes about 16 MB.
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				
				/** JPG Map Drawable */
				try (FileInputStream jpgStream = new FileInputStream(jpgMapFile)) {

					Bitmap mapJPG = BitmapFactory.decodeStream(jpgStream, null, options);
					
					this.jpgOverlay.loadJPGMap(mapJPG);
					setJPGOverlay(jpgOverlay);
					// The image spans from the map's origin to twice its centre: the view is
					// centred on it and fitted to it as to a vector map's boundary.
					GeoPoint bmpCenter = jpgOverlay.getBMPCenter();
					boundary = new BoundingBox(2 * bmpCenter.latitude, 0, 0, 2 * bmpCenter.longitude);
					autoSetMapZoomAndView();
					this.getRidOfMapBoundary();
					
					// JPG maps are limited to zoom levels 14 to 22, and the fitted level is
					// brought within them.
					getMapZoomControls().setZoomLevelMin((byte) 14);
					getMapZoomControls().setZoomLevelMax((byte) 22);
					getMapViewPosition().setZoomLevel(getMapViewPosition().getZoomLevel());
					clearMap();
					redrawMapItems();
				} catch (IOException e) {
					e.printStackTrace();
					return false;			
				}
				return true;
			}else return false;
		}//sailsMapFormat != SAILSMapFormat.Vector, SailsMapFormat.JPG
		return false;
	}
	
	/**
	 * Handler for updating locator
	 */
	private LocationUpdateHandler updateHandler = new LocationUpdateHandler(this);
	
	static final class LocationUpdateHandler extends Handler {
		/**
		 * A weak reference lets the view be collected while messages are still queued. A cleared
		 * reference skips the update work.
		 */
		private WeakReference<SAILSMapView> mapViewRef = null;
		public boolean running = true;
		private int intervalMs = 20;
		private int tickCount = 0;
		private boolean headingFollowPaused = true;
		private float smoothedRadius = 0;
		
		LocationUpdateHandler(SAILSMapView mapView) {
			mapViewRef = new WeakReference<SAILSMapView>(mapView);
		}

		@Override
		public final void handleMessage(Message msg) {
			final SAILSMapView mapView = mapViewRef.get();
			if (mapView != null) {
				if (mapView.sailsEngine != null) {
					if (Double.isNaN(mapView.sailsEngine.getAccuracy())
							|| Double.isNaN(mapView.sailsEngine.getLongitude())
							|| Double.isNaN(mapView.sailsEngine.getLatitude())) {
						// If no fix yet ==> no locator icon.
						mapView.orientationMarker.setBitmap(null);
						mapView.accuracyCircle.setRadius(0);
						// Setting the counter above the recentre threshold of 30 makes the first
						// valid fix recentre the map at once instead of waiting out the interval.
						tickCount = 100;
					} else {
						if(mapView.sailsEngine.getFloor().equals(mapView.browseFloor)){

							final GeoPoint currentLoc = new GeoPoint(mapView.sailsEngine.getLatitude(), mapView.sailsEngine.getLongitude());
							mapView.orientationMarker.setGeoPoint(currentLoc);
							mapView.accuracyCircle.setGeoPoint(currentLoc);
							/** Real-time smoothed radius to control accuracy circle changes */
							double fraction = 0.02;
							// Exponential smoothing keeps the circle from jumping: each tick moves
							// 2% of the way toward accuracy times map scale. Starting from 0 with
							// a target of 50, the first tick gives 1.0 and the second 1.98; at 20
							// ms per tick it takes roughly 50 ticks, about one second, to close
							// most of the gap.
							smoothedRadius = (float) ((1 - fraction)*smoothedRadius + fraction * mapView.sailsEngine.getAccuracy() * mapView.sailsEngine.getMapScale());
							mapView.accuracyCircle.setRadius(smoothedRadius);
							
							float headingAzimuth = (float) mapView.sailsEngine.getUserHeading();
							
							if (mapView.sailsEngine.isHeadingAvailable()) {
								mapView.orientationMarker.setBitmap(mapView.headingArrowBitmap);
								mapView.orientationMarker.setRotation(headingAzimuth);
							
							} else {
								mapView.orientationMarker.setBitmap(mapView.locatorBitmap);
								mapView.orientationMarker.setRotation(headingAzimuth);
							}	
							if( (mapView.mode & SAILSMapView.LOCATION_CENTER_LOCK) == SAILSMapView.LOCATION_CENTER_LOCK){
								//center lock on, move the map to the point
								if(tickCount > 30){
									mapView.setAnimationMoveMapTo(currentLoc);
									tickCount = 0;
								}
								//rotate map to follow the heading
								if( (mapView.mode & SAILSMapView.FOLLOW_PHONE_HEADING) == SAILSMapView.FOLLOW_PHONE_HEADING
										&& mapView.sailsEngine.isHeadingAvailable()){
									headingFollowPaused = false;
									if(mapView.sailsEngine.isLocationLocked()){				
										// The map is rotated by the negated heading so the user's
										// facing direction points up. This only happens while the
										// engine reports a locked location.
										mapView.setAnimatingToRotationAngle(-headingAzimuth);
									}
								}//Follow Phone Heading
							}else {
								headingFollowPaused = true;
							}
						}else{
							// With auto switch on, the map follows the user to the floor the
							// engine reports.
							if( (mapView.mode & SAILSMapView.AUTO_FLOOR_SWITCH) == SAILSMapView.AUTO_FLOOR_SWITCH){
								mapView.loadCurrentLocationFloorMap();
							}else if( mapView.getDynamicOverlays().contains(mapView.locatorOverlay) ){
								mapView.getDynamicOverlays().remove(mapView.locatorOverlay);
							}
						}
					}
					tickCount++;
					mapView.invalidate();
				} //LocationRetrieved from Engine
			} //map is not null
			// Clearing running stops the loop after the current message. Removing queued messages
			// first keeps exactly one pending tick, so restarting never creates a second chain.
			if (running) {
				this.removeMessages(0);
				sendMessageDelayed(obtainMessage(0), intervalMs);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		state.putString("sailsmap_floor", browseFloor);
		state.putInt("sailsmap_mode", mode);
		
		if(sailsEngine != null){
			// engineStarted reflects the state recorded at the last onPause, and it is only saved
			// when an engine is set.
			state.putBoolean("sailsmap_sailsengine_started", engineStarted);
		}
	}
	
	@Override
	public void loadSavedInstanceState(Bundle state) {
		String browseFloor = state.getString("sailsmap_floor");
		
		this.loadFloorMap(browseFloor);
		
		// Centre, zoom and rotation are restored after the floor, whose loading fits the view to
		// the map.
		super.loadSavedInstanceState(state);
		
		boolean locationEngineStarted = state.getBoolean("sailsmap_sailsengine_started", false);
		if( locationEngineStarted && sailsEngine != null){
			sailsEngine.startLocatingEngine();
			final Runnable updateLocatorUI = new Runnable(){
				@Override
				public void run() {
					setLocatorMarkerVisible(true);
				}
			};
			Handler handler = new Handler();
			// The locator is shown 100 ms after the engine is started rather than at once.
			handler.postDelayed(updateLocatorUI, 100);
		}
		
		// Mode is restored last because loadFloorMap may already have cleared the centre lock bit
		// via setCenterLock(false). Restoring it here overrides that. A missing key gives GENERAL.
		this.mode = state.getInt("sailsmap_mode", SAILSMapView.GENERAL);
	}
	
	/**
	 * Restarts the locating engine and shows the locator if the engine was running before onPause
	 */
	public void onResume() {
		// Nothing is restarted unless the engine was running at the last onPause.
		if( sailsEngine != null && engineStarted){
			sailsEngine.startLocatingEngine();

			setLocatorMarkerVisible(true);
		}		
	}

	/**
	 * Remembers whether the locating engine was running and stops it
	 */
	public void onPause() {
		if(sailsEngine != null){
			// The running state is recorded before stopping, so onResume restarts the engine only
			// if it was running.
			engineStarted = sailsEngine.isLocationEngineStarted();
			sailsEngine.stopLocatingEngine();
		}
	}

}
