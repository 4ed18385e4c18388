/*
 * Displays an indoor-style vector map loaded from an OSM-like XML file plus an optional
 * render-theme XML, and lets the user pan, zoom and rotate it by touch. loadMapFiles parses the
 * theme into renderList, then nodes into nodeList and ways into regionList, growing boundary as it
 * goes, fits the view to that box, and redrawMapItems turns the regions into polygon, polyline,
 * label and icon overlay items filtered by zoom level. onTouchEvent maps touches through
 * getRotateXY and drives panning, double-tap zoom, long click, and two-finger pinch and rotate.
 * Three Handler subclasses animate center, rotation and zoom in 10 ms steps, sharing scale,
 * rotationDegrees, zoomAnimating and pendingZoom with the gesture code. Nodes must appear in the
 * XML before the ways that reference them, because parseWay looks each reference up in the already
 * sorted nodeList.
 */
package com.fenrovia.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;
import com.fenrovia.map.overlay.ListOverlay;
import com.fenrovia.map.overlay.Marker;
import com.fenrovia.map.overlay.Overlay;
import com.fenrovia.map.overlay.OverlayController;
import com.fenrovia.map.overlay.OverlayItem;
import com.fenrovia.map.overlay.Polygon;
import com.fenrovia.map.overlay.PolygonalChain;
import com.fenrovia.map.overlay.Polyline;
import com.fenrovia.map.overlay.ScreenDensity;
import com.fenrovia.map.overlay.TextListOverlay;
import com.fenrovia.map.overlay.TextOverlay;
import com.fenrovia.map.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Keeps map data, gesture state and animation state in instance fields shared by the touch
 * handler, the XML parsers and the three nested animators, which reach the private fields through
 * weak references.
 */
public class MapView extends ViewGroup {
	private ListOverlay listOverlay = new ListOverlay();
	private TextListOverlay textListOverlay = new TextListOverlay();
	/**
	 * Taken once from listOverlay when the view is built; redrawMapItems clears and refills this
	 * reference instead of asking listOverlay again.
	 */
	private List<OverlayItem> shapeItems = listOverlay.getOverlayItems();
	/**
	 * Sorted by node id so parseWay can find referenced nodes with a binary search; null until the
	 * first parse.
	 */
	protected List<Node> nodeList;
	/**
	 * Stays null until setJPGOverlay receives a non-null item.
	 */
	private ListOverlay jpgOverlay = null;
	private final MapProjection projection;
    private final MapViewPosition mapViewPosition;
    /**
     * tapCount and lastTapTime detect a double tap: taps closer than 350 ms add to the count.
     */
    private int tapCount;
    private long lastTapTime;
    private final MapZoomControls zoomControls;
    /**
     * True while a ZoomAnimator is running; zoomIn and zoomOut then queue steps in pendingZoom
     * instead of starting a second animator.
     */
    private boolean zoomAnimating = false;
    private boolean rotationInitialized = false;
    /**
     * Signed count of queued zoom steps: positive means zoom in, negative zoom out; ZoomAnimator
     * consumes one step each time it finishes a level.
     */
    private int pendingZoom = 0;
    private final OverlayController overlayController;
    private final List<Overlay> overlays;
    private final List<Overlay> mapOverlays;
    private final List<Overlay> dynamicOverlays;
    /**
     * Rotated view coordinates at ACTION_DOWN, used to decide whether a release was a tap or long
     * click.
     */
    private int[] downXY = new int[2];
    /**
     * Finger distance at the previous two-finger move; zero until the first pinch, which makes the
     * first move take a baseline.
     */
    private double pinchStartDistance;
	private boolean pinching;
	/**
	 * Set when one of several fingers lifts so the next two-finger move takes a fresh distance and
	 * angle baseline.
	 */
	private boolean pointerUp = false;
	private double startAngle;
	private boolean rotating;
	/**
	 * Temporary canvas scale applied in onDraw around the view center; 1 at rest, moved by pinch
	 * and ZoomAnimator and turned into a whole zoom-level step once it passes 0.5 or 2.
	 */
	public float scale = 1;
	private long touchDownTime;
	private int lastX;
	private int lastY;
	/**
	 * Raw angle in degrees; gestures and animation add to it without wrapping, so it can leave the
	 * -180 to 180 range until getRotationAngle or setRotationAngle normalises it.
	 */
	private float rotationDegrees = 0;
	private boolean started = false;
	/**
	 * regionList and renderList are kept in the sort order of their element types, because entries
	 * are found and inserted with Collections.binarySearch.
	 */
	public List<MapRegion> regionList = new ArrayList<MapRegion>(); 
	public List<MapRegion.RenderStyle> renderList = new ArrayList<MapRegion.RenderStyle>(); 
	/**
	 * IconEntry objects sorted by lowercased icon name, so each icon image is decoded and scaled
	 * once.
	 */
	private ArrayList iconCache = new ArrayList();
	private MapRegion.RenderStyle defaultRender;
	private ViewChangedCallback viewChangedCallback = null;
	
	public void setViewChangedCallback(ViewChangedCallback ViewChangedCallback){
		this.viewChangedCallback = ViewChangedCallback;
	}
	/**
	 * Both animators are Handlers made with the no-argument constructor, so they bind to the
	 * looper of the thread that builds the view.
	 */
	private CenterAnimator moveAnimator = new CenterAnimator(this);
	private RotationAnimator rotateAnimator = new RotationAnimator(this);
	/**
	 * Latitude and longitude box grown in parseWay from the nodes that ways reference; null means
	 * panning is not clamped.
	 */
	protected BoundingBox boundary;
	
    /**
     * @param context the context.
     */
    public MapView(Context context) {
        // Delegates with no XML attributes.
        this(context, null);
    }

    /**
     * @param context the context.
     * @param attributeSet the XML attributes.
     */
    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The zoom controls are children of this group; blocking descendant focus keeps focus on
        // the map view itself.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // A ViewGroup skips onDraw by default, and the map is painted in onDraw.
        setWillNotDraw(false);
        
        this.mapViewPosition = new MapViewPosition(this);
        this.zoomControls = new MapZoomControls(context, this);

        // The overlay lists are wrapped as synchronized lists so single add and remove calls are
        // serialised; iteration over them is not covered by that wrapper.
        this.overlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
        this.projection = new MapProjection(this);
        this.overlayController = new OverlayController(this);
        
        // The default style is created before any theme is loaded so renderList is never empty at
        // start; one element is trivially sorted for later binary searches.
        this.defaultRender = createRenderer("default");
        renderList.add(defaultRender);
                
        // Puts the shape list and the text list into mapOverlays, in that order.
        addMapOverlay();
    }
    @Override 
    protected void onDetachedFromWindow(){
    	super.onDetachedFromWindow();
    	// Interrupts the overlay controller once the view leaves the window; onSizeChanged starts
    	// it only once, guarded by started.
    	overlayController.interrupt();
    }
   
    public MapViewPosition getMapViewPosition() {
        return this.mapViewPosition;
    }

    public MapZoomControls getMapZoomControls() {
        return this.zoomControls;
    }
    
    public OverlayController getOverlayController() {
    	return this.overlayController;
    }
    
    public List<Overlay> getOverlays() {
        return this.overlays;
    }
    public List<Overlay> getMapOverlays() {
        return this.mapOverlays;
    }
    
    public Overlay getJPGOverlay(){
    	return this.jpgOverlay;
    }

    /**
     * Sets the single item of the JPG overlay, or removes the overlay when null.
     * 
     * @param item to be drawn.
     */
    
    public void setJPGOverlay(OverlayItem item) {
    	// Null removes the overlay; otherwise an existing overlay is reused and cleared first, so
    	// it holds exactly one item.
    	if(item==null){
    		jpgOverlay = null;
    	}else{
    		if(jpgOverlay==null){
    			jpgOverlay = new ListOverlay();
    		}
    		jpgOverlay.getOverlayItems().clear();
    		jpgOverlay.getOverlayItems().add(item);
    	}
    }
    
    public List<Overlay> getDynamicOverlays() {
        return this.dynamicOverlays;
    }	

    public Projection getProjection() {
        return this.projection;
    }

    public void invalidateOnUiThread() {
        // invalidate must run on the UI thread; from any other thread postInvalidate queues the
        // repaint there.
        if (AndroidUtils.currentThreadIsUiThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }
    
    public void redraw() {
        // Before layout has given the view a size there is nothing to draw into, so the overlay
        // redraw is skipped.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        this.overlayController.redrawOverlays();
        invalidateOnUiThread();
    }

    public void setBuiltInZoomControls(boolean showZoomControls) {
        this.zoomControls.setShowZoomControls(showZoomControls);
    }
    
    /**
     * @return the rotation angle of this MapView
     */
    public float getRotationAngle() {
    	// atan2 of sine and cosine wraps the raw angle into the range -180 to 180 degrees; for
    	// example 370 gives 10 and 190 gives -170.
    	return (float)Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationDegrees)),Math.cos(Math.toRadians(rotationDegrees))));
    }
    
    /**
     * Set the rotation angle of this MapView
     * @param rotationDegrees
     */
    public void setRotationAngle(float rotationDegrees) {
    	// Normalised with the same atan2 wrap, so 540 is stored as 180; any running rotation
    	// animation is stopped so it does not overwrite the new angle.
    	rotationDegrees = (float)Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationDegrees)),Math.cos(Math.toRadians(rotationDegrees))));
    	this.rotationDegrees = rotationDegrees;
    	rotateAnimator.animating=false;
    	getOverlayController().postRotate(rotationDegrees);
    	redraw();
    	if(viewChangedCallback!=null){
    		viewChangedCallback.OnRotationAngleChanged();
    	}
    }
    
    
    
    /**
     * Animate the rotation angle of this MapView to the given angle
     * @param rotationDegrees
     */
    public void setAnimatingToRotationAngle(float rotationDegrees) {
    	// Shifts the current angle by a full turn so the eased animation goes the short way round:
    	// current 170 and target -170 differ by 340, so current becomes -190 and the view turns
    	// only 20 degrees.
    	if(this.rotationDegrees - rotationDegrees>180){
    		this.rotationDegrees = this.rotationDegrees-360;
    	}else if(this.rotationDegrees - rotationDegrees<-180){
    		this.rotationDegrees = this.rotationDegrees+360;
    	}
    	
    	rotateAnimator.animateToAngle(rotationDegrees);
    }
    
    /**
     * Clamps the target to the controls' range, then issues single zoom steps; the difference
     * counts steps already queued, so at level 15 with one pending step, a target of 18 gives dz 2
     * and two zoomIn calls.
     */
    public void setAnimationToZoom(byte zoom){
    	if(zoom>zoomControls.getMaxZoomLevel()){
    		zoom = zoomControls.getMaxZoomLevel();
    	}else if(zoom<getMapZoomControls().getMinZoomLevel()){
    		zoom = getMapZoomControls().getMinZoomLevel();
    	}
    	
    	int dz = zoom - (getMapViewPosition().getZoomLevel()+pendingZoom); 
    	while(dz!=0){
    		if(dz>0){
    			zoomIn();
    			dz--;
    		}
    		else{
    			zoomOut();
    			dz++;
    		}
    	}
    	
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent meo) {
    	// x and y are rotated, unscaled view coordinates used for taps and dragging; xy1 keeps the
    	// raw screen position of the first pointer for pinch geometry.
    	int[] xy = getRotateXY(meo.getX(),meo.getY());
    	final int x = xy[0];
    	final int y = xy[1];
    	int[] xy1 = {(int)meo.getX(),(int)meo.getY()};
    	int[] xy2 =new int[2];

		// Records start time and position of the gesture; lastX and lastY are the drag reference.
		if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
		{
			touchDownTime = meo.getEventTime();
			lastX = x;
			lastY = y;
			downXY[0] = x;
			downXY[1] = y;
		}
		
		if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && meo.getPointerCount() > 1)
		{
			xy2 = getRotateXY(meo.getX(1),meo.getY(1));
		}
		if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
		{
			long interval = meo.getEventTime() - touchDownTime;
			
			// A tap is a release within 200 ms that moved less than 20 units in rotated
			// coordinates, ignored while a zoom animation runs.
			if(interval < 200 && Math.abs(x - downXY[0])<20 && Math.abs(y - downXY[1])<20 && !this.zoomAnimating){
				
				// A tap more than 350 ms after the previous one starts a new count.
				if(meo.getEventTime() - lastTapTime>350){
					tapCount = 0;
				}
				tapCount++;
				lastTapTime = meo.getEventTime();
				// The second quick tap zooms in and resets the count, which also stops the pending
				// single-tap runnable from firing a click.
				if(tapCount>=2){
					tapCount=0;
					zoomIn();
				}
				
				// A new Handler per tap, bound to the current thread's looper, runs the delayed
				// single-click check.
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {
		        	
		            public void run() {
		            	if(tapCount==1){
		            		tapCount=0;
		            		onClick(x,y);
		            	}
		            }
		        };
		        
		        // a single tap becomes a click only if no second tap follows
		        handler.postDelayed(runnable,220);				
			}
			// A long click is decided only at release: held over 500 ms and moved less than 20
			// units.
			if(interval>500){
				if(Math.abs(x - downXY[0])<20 && Math.abs(y - downXY[1])<20){
					onLongClick(x,y);
				}				
			}
			// When the pinch ends, leftover scale above 1.2 or below 0.8 becomes an animated zoom
			// step that continues from the current scale; anything closer to 1 snaps back.
			if(pinching)
			{
				pinching = false;
				if(scale>1.2)
				{
					zoomIn();
				}
				else if(scale<0.8)
				{
					zoomOut();
				}else
				{
					scale = 1;
				}
			}
			rotating = false;
		}
		if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
		{
			pointerUp  = true;
		}
		
		if((meo.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
		{
			// Two or more fingers: distance and angle are measured between the first two pointers
			// in raw screen pixels.
			if(meo.getPointerCount() !=1)
			{
				pinching = true;
				xy2[0] = (int)meo.getX(1);
				xy2[1] = (int)meo.getY(1);
				double currentDistance = Math.pow((xy1[0] - xy2[0])*(xy1[0] - xy2[0])+(xy1[1] - xy2[1])*(xy1[1] - xy2[1]),0.5);

				double currentAngle = Math.atan2(xy1[1] - xy2[1], xy1[0] - xy2[0]);
				
				// Takes a fresh baseline on the first pinch move or after a finger lifted, so the
				// ratio below starts near 1.
				if(pointerUp || pinchStartDistance==0)
				{
						pinchStartDistance = currentDistance;
						startAngle = currentAngle;
						pointerUp = false;
				}
				// Rotation engages only after the fingers twist more than 20 degrees from the
				// baseline; resetting startAngle here means the threshold itself is not added to
				// the map angle.
				if(Math.abs(Math.toDegrees(currentAngle - startAngle))>20)
				{
					rotating = true;
					startAngle = currentAngle;
				}
				if(rotating)
				{
					// Each move adds only the angle change since the previous move, then
					// startAngle follows the fingers.
					rotationDegrees += Math.toDegrees(currentAngle - startAngle);
					getOverlayController().postRotate(rotationDegrees);
					if(viewChangedCallback!=null){
						viewChangedCallback.OnRotationAngleChanged();
					}
					onRotate();
					startAngle = currentAngle;
				}
				
				// Multiplies scale by the distance ratio since the previous move, e.g. 200 to 300
				// pixels gives ×1.5, except when already at max zoom and still spreading, or at
				// min zoom and still pinching.
				if(getMapViewPosition().getZoomLevel()==zoomControls.getMaxZoomLevel()				
					&& currentDistance/pinchStartDistance>=1 &&	scale >1){
				}else if(getMapViewPosition().getZoomLevel()==getMapZoomControls().getMinZoomLevel()
						&& currentDistance/pinchStartDistance<=1 && scale<1){
				}else scale*=(float)(currentDistance/pinchStartDistance);
				
				// At the zoom limits scale may not pass 1 in the blocked direction.
				if(getMapViewPosition().getZoomLevel()==zoomControls.getMaxZoomLevel()				
						&& scale >1 
						||getMapViewPosition().getZoomLevel()==getMapZoomControls().getMinZoomLevel()
						&& scale <1){
					scale = 1;
				}
				
				
				// Crossing 0.5 or 2 turns the live scale into one zoom level step at once and
				// restarts scale at 1; e.g. 1.5 times a ratio of 1.4 gives 2.1, so the level goes
				// up by one.
				if(scale<0.5f ){
					scale =1;
					getMapViewPosition().setZoomLevel((byte) (getMapViewPosition().getZoomLevel() - 1));
					this.redrawMapItems();
					pinchStartDistance = currentDistance;
					return true;
				}else if(scale>2.f){
					scale = 1;
					getMapViewPosition().setZoomLevel((byte) (getMapViewPosition().getZoomLevel() + 1));
					this.redrawMapItems();
					pinchStartDistance = currentDistance;
					return true;
				}
				// The baseline always follows the last move, so scale accumulates ratios step by
				// step rather than from the pinch start.
				pinchStartDistance = currentDistance;
				redraw();
				return true;
			}
			//if is dragging
			if(!pinching)
			{
				// The new center is the screen point opposite the finger's movement from the view
				// center; with width 400 and a finger move of +10, pixel 190 becomes the center,
				// so the map follows the finger. Rotated coordinates keep this correct when the
				// map is turned.
				int dx = getWidth()/2 - (x - lastX);
				int dy = getHeight()/2 - (y - lastY);
				// Cancels any center animation so it does not fight the drag.
				moveAnimator.animating = false;
				getMapViewPosition().setCenter(withInMapBoundary(getProjection().fromPixels(dx, dy)));
				lastX = x;
				lastY = y;
				onMove(x,y);
			}
		}
		return true;

    }
    
    /**
     * Hook for subclasses, called after each drag step with the rotated finger position.
     */
    protected void onMove(int x, int y){
    	
    }
    
    /**
     * Hook for subclasses, called on each two-finger move while rotation is engaged.
     */
    protected void onRotate(){
    	
    }

    
    /**
     * Called 220 ms after a single tap with rotated view coordinates; subclasses override it.
     */
    public void onClick(int x, int y){
    	
    }
    /**
     * Hook for subclasses, called when a press longer than 500 ms is released in place.
     */
    protected void onLongClick(int x, int y){
    	
    }
    public void getRidOfMapBoundary(){
    	// With boundary null, withInMapBoundary and isInMap accept every point.
    	boundary = null;
    }
    /**
     * Clamps latitude and longitude independently into boundary; with latitudes 10 to 20, a point
     * at 25 comes back at 20 with its longitude unchanged.
     */
    public GeoPoint withInMapBoundary(GeoPoint geo) {
    	if(boundary==null){
    		return geo;
    	}
    	double longitude = geo.longitude;
    	double latitude = geo.latitude;
    	
    	if (latitude < boundary.minLatitude) {
    		latitude = boundary.minLatitude;
    	}
    	
    	if (latitude > boundary.maxLatitude) {
    		latitude = boundary.maxLatitude;
    	}
    	
    	if (longitude < boundary.minLongitude) {
    		longitude = boundary.minLongitude;
    	}
    	
    	if (longitude > boundary.maxLongitude) {
    		longitude = boundary.maxLongitude;
    	}
    	
    	return new GeoPoint(latitude,longitude);
    }
    
    public boolean isInMap(GeoPoint geo) {
    	if(boundary==null){
    		return true;
    	}
    	// Strict comparisons, so a point exactly on an edge of boundary counts as outside.
    	if(geo.latitude > boundary.minLatitude 
    			&& geo.latitude < boundary.maxLatitude
    			&& geo.longitude > boundary.minLongitude 
    			&& geo.longitude < boundary.maxLongitude){
    		return true;
    	}
    	return false;
    }

    /**
     * zoom map in
     */
    public void zoomIn(){
    	// The limit check uses the current level only, not steps already queued in pendingZoom.
    	if(this.getMapViewPosition().getZoomLevel()==this.getMapZoomControls().getMaxZoomLevel()){
    		return;
    	}
    	if(!zoomAnimating){
    		// The animator registers itself through zoomAnimating and posts its own first message,
    		// so the instance needs no reference kept here.
    		new ZoomAnimator(this,true);
    	}else{
    		pendingZoom ++; 
    	}
    }

    /**
     * zoom map out
     */
    public void zoomOut(){
    	// Mirror of zoomIn: ignored at min zoom, otherwise starts an animator or queues a negative
    	// step.
    	if(this.getMapViewPosition().getZoomLevel()==this.getMapZoomControls().getMinZoomLevel()){
    		return;
    	}
    	
    	if(!zoomAnimating){
    		new ZoomAnimator(this,false);
    	}else{
    		pendingZoom --; 
    	}
    }
    
    
    
    /**
     * move map <b>to</b> a coordinate
     */
    public void setAnimationMoveMapTo(GeoPoint geo){
    	// CenterAnimator eases the center toward geo in 10 ms steps.
    	moveAnimator.animateTo(geo);
    }

    public boolean isInMoveAnimimation(){
    	return moveAnimator.animating;
    }
    
    public void stopAnimation(){
    	// The next animator message sees the flag cleared and returns without posting another.
    	moveAnimator.animating = false;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// Scaling the canvas around the view center previews pinch and zoom animation without
    	// recomputing map items.
    	canvas.scale(scale,scale,this.getWidth()/2,this.getHeight()/2);
        this.overlayController.draw(canvas);

        
        if (this.dynamicOverlays != null) {
            // Dynamic overlays get the current bounding box, zoom level, half the view size and
            // the rotation, and are drawn on top of the controller's output.
            MapPosition mapPosition = this.getMapViewPosition().getMapPosition();
            BoundingBox boundingBox = this.getMapViewPosition().getBoundingBox();
            int width = getWidth()/2;
            int height = getHeight()/2;
            for (final Overlay overlay : this.dynamicOverlays) {
                overlay.draw(boundingBox, mapPosition.zoomLevel, canvas, 1, width, height, rotationDegrees);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the zoom controls are laid out; the map paints itself in onDraw.
        this.zoomControls.layoutControls(changed, left, top, right, bottom);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Controls are measured with at most the offered size; the view then takes the full
        // offered size, but never less than the controls' minimum.
        this.zoomControls.measureControls(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        int width = Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getMinWidth());
        int height = Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getMinHeight());

        setMeasuredDimension(width, height);

    }

    @Override
    protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    	// Zero sizes are ignored; the overlay controller is started once, on the first real size,
    	// since its drawing needs view dimensions.
    	if(width<=0 || height<=0)return;
        this.overlayController.onSizeChanged();        
        if(!started){
        	this.overlayController.start();        	
        	started = true;
        }
    	
        this.redraw();
    }
    

    final byte getMaxZoomLevel(){
    	return this.zoomControls.getMaxZoomLevel();
    }
    
    
    /**
     * Ordered by id alone, so a key made with new Node(id, 0, 0) finds the stored node. The
     * constructor takes longitude before latitude.
     */
    public static class Node implements Comparable<Node>{
        public final double latitude, longitude;
        public final int id; 
        Node(int id, double longitude, double latitude){
        	this.id = id;
        	this.longitude = longitude;
        	this.latitude = latitude;
        }
		@Override
		public int compareTo(Node another) {
			// Explicit comparisons avoid the overflow that subtracting two large ids could cause.
			if(this.id>another.id){
				return 1;
			}else if(this.id==another.id){
				return 0;
			}else{
				return -1;
			}
		}
    	
    }
    

	/**
	 * Maps a screen point to unscaled, unrotated map view coordinates.
	 */
	protected int[] getRotateXY(float x , float y) {
		int[] result = new int[2];
    	int centerWidth = getWidth()/2;
    	int centerHeight = getHeight()/2;
		double d0 = (x - centerWidth)/scale/ScreenDensity.density;
		double d1 = (y - centerHeight)/scale/ScreenDensity.density;
		double newX = (d0*Math.cos(rotationDegrees/(180.0) * Math.PI)+d1*Math.sin(rotationDegrees/(180.0) * Math.PI));  
		double newY = (d1*Math.cos(rotationDegrees/(180.0) * Math.PI)-d0*Math.sin(rotationDegrees/(180.0) * Math.PI));  
		
		
		double x0 = centerWidth + newX;  
		double y0 = centerHeight + newY;  
		result[0] = (int)(x0);
		result[1] = (int)(y0);		
		return result;
	}
	
	/**
	 * Notified whenever rotationDegrees changes through a gesture, setter or animator step.
	 */
	public interface ViewChangedCallback {

		void OnRotationAngleChanged();
		
	}	
	public void addMapOverlay(){
		// Clearing first keeps repeated calls from adding the shape and text lists twice.
		getMapOverlays().clear();
		getMapOverlays().add(listOverlay);
		getMapOverlays().add(textListOverlay);
	}
	
	public void autoSetMapZoomAndView(){
		// Needs a boundary and a measured view; if called before layout it does nothing.
		if(boundary==null || getWidth() == 0 || getHeight() == 0){
    		return;
    	}
    	getMapViewPosition().setCenter(boundary.getCenterPoint());
		BoundingBox bb;
		byte zoom = 21;
    	// Searches from zoom 21 downward for the first level whose visible box strictly contains
    	// boundary; if none does, zoom stops at 0.
    	while(true){
    		if(zoom<0){
    			zoom = 0;
    			break;
    		}
    		bb = getMapViewPosition().getBoundingBox(zoom);
        	if( boundary.minLatitude>bb.minLatitude 
        			&& boundary.maxLatitude<bb.maxLatitude 
        			&& boundary.minLongitude>bb.minLongitude  
        			&& boundary.maxLongitude<bb.maxLongitude  ){
        		break;
        	}
        	zoom--;
    	}
    	// One level further out becomes the zoom bound and the fitting level becomes the view
    	// zoom: fitting at 17 gives bound 16 and zoom 17; if nothing fit, bound 0 and zoom 1.
    	zoom--;
    	if(zoom<0)zoom = 0;
    	zoomControls.setZoomLevelBound(zoom);
    	getMapViewPosition().setZoomLevel((byte) (zoom+1));
	}
	
	
    /**
     * Remove current loaded data from memory (Regions) 
     */
    public void clearMap(){
    	// Clears the default style too; nodeList and boundary are left as they are. redrawMapItems
    	// then empties both item lists.
    	this.renderList.clear();
    	this.regionList.clear();
    	this.redrawMapItems(); 
    }
	/**
	 * Load osm data from file
	 */
	final void loadMapFiles(File osmFile, File renderFile){
		try {
			// Cleared even without a theme file; parseWay then creates any named style on demand
			// with createRenderer's default paints.
			renderList.clear();
			if(renderFile!=null){
				InputStream in_s = new FileInputStream(renderFile);
	
		        InputStreamReader inputStreamReader =new InputStreamReader(in_s);
		        XmlPullParser parser =Xml.newPullParser();
		        try {
		        	parser.setInput(inputStreamReader);
				parser.nextTag();
				this.parseRenderTheme(parser);
				inputStreamReader.close();
		        
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					Log.d("XML","XML file read error!");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	        
		try {
	        regionList.clear();
	        InputStream in_s = new FileInputStream(osmFile);
	        
	        // Reset so parseWay grows a fresh box from this file's nodes only.
	        boundary = null;
	        InputStreamReader inputStreamReader =new InputStreamReader(in_s);
	        XmlPullParser parser =Xml.newPullParser();
	        try {
	        	parser.setInput(inputStreamReader);
			parser.nextTag();
	        // parseOsm sets nodeList itself as well; the result is assigned again here.
	        nodeList = this.parseOsm(parser);
	        inputStreamReader.close();
			autoSetMapZoomAndView();
	
	        
			} catch (XmlPullParserException e) {
					e.printStackTrace();
					Log.d("XML","XML file read error!");
				} catch (IOException e) {
					e.printStackTrace();
				}
			this.redrawMapItems(); 
		} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			

		// A restored non-zero rotation is reported so listeners can update after the load.
		if(rotationDegrees!=0){
			if(viewChangedCallback!=null){
				viewChangedCallback.OnRotationAngleChanged();
			}
		}
	}

	/**
	 * Three passes over regionList: shapes when the style's level is at most the zoom and
	 * showRegion is set, labels by textLevel and showLabel, then icon markers by level. Called
	 * after every zoom level change, so items appear and vanish with zoom.
	 */
	protected void redrawMapItems() {
    	shapeItems.clear();
    	
    	for(MapRegion region:regionList){

    		if(region.getRenderStyle().level
    				<=getMapViewPosition().getZoomLevel() && region.showRegion){
	        	PolygonalChain pc1 = new PolygonalChain(region.getPoints());
	        	ArrayList<PolygonalChain> pcs = new ArrayList<PolygonalChain>();
	        	pcs.add(pc1);
	        	
	        	// Polygons use fill and stroke paints; open ways use only the stroke paint.
	        	if(region.isPolygon()){
	        		shapeItems.add(new Polygon(pcs, region.getRenderStyle().fillPaint, region.getRenderStyle().strokePaint));        		
	        	}else{
	        		shapeItems.add(new Polyline(pc1,region.getRenderStyle().strokePaint));        		
	        	}
    		
    		}
    	}


    	textListOverlay.getOverlayItems().clear();


        for(MapRegion region:regionList){

    		if(region.getRenderStyle().textLevel
    				<=getMapViewPosition().getZoomLevel() && region.showLabel){
	        	TextOverlay textOverlay = new TextOverlay(new GeoPoint(region.getLatitude(),region.getLongitude()),
	        			region.label,
	        			region.getRenderStyle().textFillPaint,
	        			region.getRenderStyle().textStrokePaint);
	        	textListOverlay.getOverlayItems().add(textOverlay);
    		}
        } 
        
        // Markers go into the text list after all labels, anchored at the bottom center of the
        // icon.
        for(MapRegion region:regionList){
    		if(region.icon!=null && region.getRenderStyle().level<=getMapViewPosition().getZoomLevel()){
    			Marker iconOverlay = new Marker(new GeoPoint(region.getLatitude(),region.getLongitude()),
    					Marker.boundCenterBottom(region.icon));
	        	textListOverlay.getOverlayItems().add(iconOverlay);
    		}
        }
        
        redraw();
    }
	
	
    private MapRegion.RenderStyle createRenderer(String name) {
        // The fill paint is blue and the stroke paint green. Both use alpha 20 of 255.
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.BLUE);
        fill.setAlpha(20);
        fill.setStrokeWidth(5);
        fill.setStrokeJoin(Join.ROUND);
        
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(Color.GREEN);
        stroke.setAlpha(20);
        stroke.setStrokeWidth(5);
        stroke.setStrokeJoin(Join.ROUND);

        // 14 dp converted to whole pixels with rounding; at density 2 this gives 28.5, truncated
        // to 28.
        int textSize = 14;
		final float scaleFactor = getContext().getResources().getDisplayMetrics().density;
		textSize = (int) (textSize * scaleFactor + 0.5f);
        final Paint textFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFill.setColor(Color.DKGRAY);
        textFill.setStyle(Paint.Style.FILL);
        textFill.setTextSize(textSize);
        textFill.setTextAlign(Paint.Align.CENTER);
        textFill.setAlpha(255);
        textFill.setStrokeWidth(1);
        
        // A white 5-pixel outline drawn with the dark grey fill gives labels a halo.
        final Paint textStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStroke.setColor(Color.WHITE);
        textStroke.setTextSize(textSize);
        textStroke.setTextAlign(Paint.Align.CENTER);
        textStroke.setStyle(Paint.Style.STROKE);
        textStroke.setAlpha(255);
        textStroke.setStrokeWidth(5);
        
        textFill.setStrokeJoin(Join.ROUND);

		MapRegion.RenderStyle renderer = new MapRegion.RenderStyle();
        renderer.strokePaint = stroke;
        renderer.fillPaint = fill;
        renderer.textFillPaint = textFill;
        renderer.textStrokePaint = textStroke;
        renderer.name = name;
        return renderer;
    }

    /**
     * Expects the osm root element. Nodes are inserted at their sorted position by id; a repeated
     * id keeps the first. Ways are inserted in MapRegion order and a way equal to an existing one
     * is dropped. Other elements are skipped whole.
     */
    private List<Node> parseOsm(XmlPullParser parser) throws XmlPullParserException, IOException{
    	nodeList = new ArrayList<Node>(); 

        parser.require(XmlPullParser.START_TAG, "", "osm");
        // readNode, parseWay and skip each consume their element up to its end tag, so the END_TAG
        // that stops this loop is the root's.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("node")) {
            	Node node = readNode(parser);
            	
            	if( node!=null){
	            	int i = Collections.binarySearch(nodeList, node);
	            	if(i<0){
	            		nodeList.add(-i-1, node);
	            	}
            	}
            } else if (name.equals("way")) {
            	MapRegion map = parseWay(parser);
            	int i = Collections.binarySearch(regionList, map);
            	if(i<0){
            		regionList.add(-i-1, map);
            	}
            } else {
                skip(parser);
            }
        }
        return nodeList;
		} 

    /**
     * Expects the rendertheme root; each render element is inserted at its sorted position and a
     * duplicate under RenderStyle ordering is dropped, keeping the first. nodeList is replaced by
     * an empty list here.
     */
    private void parseRenderTheme(XmlPullParser parser) throws XmlPullParserException, IOException{
    	nodeList = new ArrayList<Node>();
        parser.require(XmlPullParser.START_TAG, "", "rendertheme");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("render")) {
            	MapRegion.RenderStyle renderStyle = parseRender(parser);
            	
            	
            	int i = Collections.binarySearch(renderList, renderStyle);
            	if(i<0){
            		renderList.add(-i-1, renderStyle);
            	}
            } else {
                skip(parser);
            }
        }
    }
    
    /**
     * Counts nesting to jump past a whole element; for an a element holding an empty b, depth goes
     * 1, 2, 1, 0 and stops on a's end tag.
     */
    protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }    
    
    /**
     * tag elements are read by position: attribute 0 is the key, matched case-insensitively,
     * attribute 1 the value. Each nd ref is looked up in nodeList; unknown ids are skipped and
     * each found node widens boundary and is appended to the points. Label defaults to empty and
     * the style name to default.
     */
    private MapRegion parseWay(XmlPullParser parser) throws XmlPullParserException, IOException {
    		MapRegion way = new MapRegion();

    	ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
    	
		way.label = "";
		String renderName = "default";
		String icon = null;
    	
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("tag")) {
            	// Malformed numbers throw NumberFormatException, which escapes loadMapFiles
            	// because its catch blocks cover only XML and I/O exceptions.
            	if(parser.getAttributeValue(0).equalsIgnoreCase("label")){
            		way.label = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")){
            		way.chineseTraditional = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")){
            		way.chineseSimplified = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("english")){
            		way.english = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("japanese")){
            		way.japanese = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("type")){
            		way.type = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("stack")){
            		way.stack = Integer.parseInt(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("level")){
            		way.level = Byte.parseByte(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("show_label")){
            		way.showLabel = Boolean.parseBoolean(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("show_region")){
            		way.showRegion = Boolean.parseBoolean(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("navi")){
            		way.navi = Boolean.parseBoolean(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("errordistance")){
            		way.errorDistance = Double.parseDouble(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("trilateration")){
            		way.trilateration = Boolean.parseBoolean(parser.getAttributeValue(1));
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("render")){
            		renderName = parser.getAttributeValue(1);
            	}else if(parser.getAttributeValue(0).equalsIgnoreCase("icon_sails")){
            		icon = parser.getAttributeValue(1);
            	}

            	// Moves to the tag's end tag, so tag elements are expected to be empty.
            	parser.nextTag();
            } else if (name.equals("nd")) {
            	for(int i=0;i<parser.getAttributeCount();i++){
            		if(parser.getAttributeName(i).equals("ref")){
            			int id = Integer.parseInt(parser.getAttributeValue(i));
                		Node node = null;
                		if(nodeList!=null){
	                		int j = Collections.binarySearch(nodeList, new Node(id,0,0));
	                		if(j>=0){
	                			node = nodeList.get(j);
	                		}
                		}
                		if(node!=null){
                			// Widens the box only on sides the node lies outside; the first node
                			// gives a box of zero size at that point.
                			if(boundary!=null){
	                			double minLatitude = boundary.minLatitude;
		                		double maxLatitude = boundary.maxLatitude;
		                		double minLongitude = boundary.minLongitude;
		                		double maxLongitude = boundary.maxLongitude;
		            			if(node.latitude<boundary.minLatitude){ 
		            				minLatitude = node.latitude;
		            			}
		            			if(node.latitude>boundary.maxLatitude){
		            				maxLatitude = node.latitude;
		            			}
		            			if(node.longitude<boundary.minLongitude){
		            				minLongitude = node.longitude;
		            			}
		            			if(node.longitude>boundary.maxLongitude){
		            				maxLongitude = node.longitude;
		            			}
		            			boundary = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);	                			
                			}else{
                				// First referenced node starts the box.
                				boundary = new BoundingBox(node.latitude, node.longitude, node.latitude, node.longitude);
                			}
                			points.add(new GeoPoint(node.latitude, node.longitude));
                		}
            		}
            	}
            	parser.nextTag();
            } else {
                skip(parser);
            }
        }
        
        // Local class so it can read the view's context and resources. Orders by name only, so a
        // key with a null drawable finds a cached entry. Scales the bitmap to a 24 dp square, e.g.
        // 36 pixels at density 1.5.
        final class IconEntry implements Comparable {
        	private String name;
        	private Drawable drawable = null; 
        	
        	public IconEntry (String name, Drawable drawable) {
        		this.name = name;

        		if(drawable!=null){
        			int sizeDP = 24;
        			final float scaleFactor = getContext().getResources().getDisplayMetrics().density;
        			int sizePX = (int) (sizeDP * scaleFactor + 0.5f);
        			Bitmap mutableBitmap = ((BitmapDrawable) drawable).getBitmap();
        			Bitmap immutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, sizePX, sizePX, false);
        			this.drawable = new BitmapDrawable(getResources(), immutableBitmap);
        		}
        	}
        	final Drawable getDrawable() {
        		return drawable;
        	}
        	public final int compareTo(Object o) {
        		IconEntry other = (IconEntry) o;
        		return name.compareTo(other.name);
        	}
        }
        if(icon!=null){
        	int i;
        	// Icon names are lowercased for both the cache key and the resource name.
        	if((i = Collections.binarySearch(iconCache, new IconEntry(icon.toLowerCase(),null)))>=0){
        		way.icon = ((IconEntry) iconCache.get(i)).getDrawable();
        	}else{
        		// Looked up as a class resource named after the icon with .png, relative to
        		// IconPatterns' package; only a found image is cached, so a missing name is
        		// retried for each way.
        		InputStream istr = IconPatterns.class.getResourceAsStream(icon.toLowerCase()+".png");
        		if (istr != null) {
        			Drawable drawable = Drawable.createFromStream(istr, null);
        			IconEntry iconEntry = new IconEntry(icon.toLowerCase(), drawable);
        			iconCache.add(-i-1, iconEntry);
        			way.icon = iconEntry.getDrawable();
        		}
        	}
        }
        
        // A key holding only the name finds the shared style; an unknown name gets a new
        // default-looking style inserted at its sorted position, so all ways naming it share one
        // RenderStyle.
        MapRegion.RenderStyle key = new MapRegion.RenderStyle();
        key.name = renderName;
    	int i = Collections.binarySearch(renderList, key);
    	MapRegion.RenderStyle style;
    	if(i<0){
        	style = createRenderer(renderName);
    		renderList.add(-i-1, style);
    	}else{
    		style = renderList.get(i);
    	}
    	
        way.setRenderStyle(style);
        way.setPoints(points);
        return way;
    }

    /**
     * Reads style attributes, skips children and builds four paints. Colors use Color.parseColor;
     * alphas are fractions from 0 to 1 scaled to 0 to 255, e.g. 0.5 gives 127. setAlpha after
     * setColor replaces the color's own alpha, so an unset color (0) with the default alpha 1
     * draws opaque black.
     */
    private MapRegion.RenderStyle parseRender(XmlPullParser parser) throws XmlPullParserException, IOException {
    	MapRegion.RenderStyle renderer = new MapRegion.RenderStyle();
    	
    	int fillColor = 0;
    	int strokeColor = 0;
    	int textFillColor = 0;
    	int textStrokeColor = 0;
    	double strokeWidth = 0;
    	double textStrokeWidth = 0;
    	double textSize = 14;
    	double fillAlpha = 1;
    	double strokeAlpha = 1;
    	double textAlpha = 1;

    	for(int i=0;i<parser.getAttributeCount();i++){
    		if(parser.getAttributeName(i).equals("name")){
    			renderer.name = parser.getAttributeValue(i) ;
    		}else if(parser.getAttributeName(i).equals("level")){
    			renderer.level = Byte.parseByte(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-level")){
    			renderer.textLevel = Byte.parseByte(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-size")){
    			// text-size is in dp and is converted to pixels below; both widths are multiplied
    			// by ScreenDensity.density here.
    			textSize = Integer.parseInt(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-stroke-width")){
    			textStrokeWidth = Integer.parseInt(parser.getAttributeValue(i)) * ScreenDensity.density ;
    		}else if(parser.getAttributeName(i).equals("fill")){
    			fillColor = Color.parseColor(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("fill-alpha")){
    			fillAlpha = Double.parseDouble(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("stroke")){
    			strokeColor = Color.parseColor(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-fill")){
    			textFillColor = Color.parseColor(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-stroke")){
    			textStrokeColor = Color.parseColor(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("stroke-alpha")){
    			strokeAlpha = Double.parseDouble(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("text-alpha")){
    			textAlpha = Double.parseDouble(parser.getAttributeValue(i)) ;
    		}else if(parser.getAttributeName(i).equals("stroke-width")){
    			strokeWidth = Double.parseDouble(parser.getAttributeValue(i)) * ScreenDensity.density;
    		}
    	}
    	while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tag")) {
            	parser.nextTag();
            } else {
                skip(parser);
            }
        }

        final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        fillPaint.setAlpha((int) (fillAlpha*255));
        fillPaint.setStrokeWidth(5);
        fillPaint.setStrokeJoin(Join.MITER);

        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setAlpha((int)(strokeAlpha*255));
        strokePaint.setStrokeWidth((float) strokeWidth);
        strokePaint.setStrokeCap(Cap.SQUARE);
        strokePaint.setStrokeJoin(Join.MITER);
        
        final float scaleFactor = getContext().getResources().getDisplayMetrics().density;
        // Density conversion with rounding: 14 at density 1.5 gives 21.5, stored as 21.
        textSize = (int) ((int) textSize * scaleFactor + 0.5f);
        final Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setTextSize((int) textSize);
        textStrokePaint.setColor(textStrokeColor);
        textStrokePaint.setAlpha((int) (textAlpha*255));
        textStrokePaint.setStrokeWidth((float)textStrokeWidth);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        
        final Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize((int) textSize);
        textFillPaint.setColor(textFillColor);
        textFillPaint.setAlpha((int) (textAlpha*255));
        textFillPaint.setStrokeWidth(1);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        
        renderer.fillPaint = fillPaint;
        renderer.strokePaint = strokePaint;
    	renderer.textStrokePaint = textStrokePaint;
    	renderer.textFillPaint = textFillPaint;
    	
        return renderer;
    }
    
    /**
     * Missing id, lat or lon attributes stay 0. Child tag elements are stepped over and any other
     * child is skipped, leaving the parser on the node's end tag.
     */
    protected Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
    	int id = 0;
    	double lat = 0;
    	double lon = 0;
    	for(int i=0;i<parser.getAttributeCount();i++){
    		if(parser.getAttributeName(i).equals("id")){
    			id = Integer.parseInt(parser.getAttributeValue(i));
    		}else if(parser.getAttributeName(i).equals("lon")){
    			lon = Double.parseDouble(parser.getAttributeValue(i));
    		}else if(parser.getAttributeName(i).equals("lat")){
    			lat = Double.parseDouble(parser.getAttributeValue(i));
    		}
    	}
    	while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("tag")) {
            	parser.nextTag();
            } else {
                skip(parser);
            }
        }
        return new Node(id,lon,lat);
    }

    
    public void loadSavedInstanceState(Bundle savedInstanceState) {
    	// Each key falls back to the current value, so a bundle without map state leaves the view
    	// unchanged.
    	double lon = savedInstanceState.getDouble("sailsmap_lon", getMapViewPosition().getCenter().longitude);
    	double lat = savedInstanceState.getDouble("sailsmap_lat", getMapViewPosition().getCenter().latitude);
    	int level = savedInstanceState.getInt("sailsmap_level", getMapViewPosition().getZoomLevel());
    	float rotation = (float) savedInstanceState.getDouble("sailsmap_rot", getRotationAngle());

    	// Rotation goes first through setRotationAngle, which normalises it and redraws; center
    	// and zoom follow.
    	setRotationAngle(rotation);
    	
    	getMapViewPosition().setCenter(new GeoPoint(lat, lon));
    	getMapViewPosition().setZoomLevel((byte) level);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putDouble("sailsmap_lon", getMapViewPosition().getCenter().longitude);
        savedInstanceState.putDouble("sailsmap_lat", getMapViewPosition().getCenter().latitude);
        // The angle is saved normalised, as a double.
        savedInstanceState.putDouble("sailsmap_rot", getRotationAngle());
        savedInstanceState.putInt("sailsmap_level", getMapViewPosition().getZoomLevel());
    }

    /**
     * Moves the center a fixed fraction of the remaining distance every 10 ms: each step keeps 95%
     * of the offset. The run ends when the squared distance falls below a millionth of the start,
     * i.e. the distance below 0.1%, which takes about 135 steps.
     */
    final static class CenterAnimator extends Handler{
    	public boolean animating = false;
    	private WeakReference<MapView> viewRef;
    	private int delayMillis = 10;
        private GeoPoint target;
        private int stepCount = 0;
        private int pendingSteps = 0;
        /**
         * Overwritten with 0.95 by animateTo before any step runs.
         */
        private double easing = 0.9;
        /**
         * Squared degree distance at the start, so the stop test compares squared values.
         */
        private double startDistance = 0;
        
    	CenterAnimator(MapView view){
    		viewRef = new WeakReference<MapView>(view);
    	}
    	
    	public final void animateTo(GeoPoint target){
    		GeoPoint currentPosition;

        	MapView mapView = viewRef.get();
    		
    		if(mapView!=null){
            	// If the view has been collected, startDistance keeps its previous value.
            	currentPosition = viewRef.get().getMapViewPosition().getCenter();
        		startDistance = Math.pow(currentPosition.latitude - target.latitude,2) + Math.pow(currentPosition.longitude - target.longitude,2);
    		}
    		
        	// Already at the target: no animation, and no zero divisor in the stop test.
        	if(startDistance==0)return;
        	
        	this.target = new GeoPoint(target.latitude,target.longitude);
        	stepCount = 0;
        	easing = 0.95;
    		animating = true;
    		
    		// Dropping any queued step keeps a single message chain running.
    		this.removeMessages(0);
			Message msg = this.obtainMessage(0);
			this.sendMessageDelayed(msg, 0);
    	}

		@Override
		public final void handleMessage(Message msg) {
        	MapView mapView = viewRef.get();

			// Stops quietly once stopAnimation or a drag cleared the flag, or the view is gone.
			if(!animating || mapView==null)return;			

	        GeoPoint currentPosition = mapView.getMapViewPosition().getCenter();
	        GeoPoint currentTarget = this.target;
	        GeoPoint nextPosition = new GeoPoint(
	        		currentPosition.latitude*easing + currentTarget.latitude*(1-easing),
	        		currentPosition.longitude*easing + currentTarget.longitude*(1-easing));
	        mapView.getMapViewPosition().setCenter(nextPosition);

	        animating = true;
	        
	        double d = Math.pow(nextPosition.latitude - target.latitude, 2) 
	        		+ Math.pow(nextPosition.longitude - target.longitude, 2);
	        
			// Snaps exactly onto the target so the easing tail does not leave a tiny offset.
			if(d/this.startDistance<0.000001){
				animating = false;
	        	mapView.getMapViewPosition().setCenter(target);
				return;
			}
	    		
	        this.removeMessages(0);
			Message message = this.obtainMessage(0);
			this.sendMessageDelayed(message, delayMillis);
	    }
    }

    /**
     * Moves rotationDegrees 10% of the way to the target every 10 ms and snaps once within 0.2
     * degrees; a 90-degree turn takes about 58 steps.
     */
    final static class RotationAnimator extends Handler{
    	private boolean started = true;
    	private int delayMillis = 10;
    	private WeakReference<MapView> viewRef;
		public boolean animating = false;
        private float targetAngle = 0;
        
    	RotationAnimator(MapView view){
    		// Built during field initialisation; the message posted here returns at once because
    		// animating starts false.
    		view.rotationInitialized = true;
    		viewRef = new WeakReference<MapView>(view);
    		this.removeMessages(0);
			Message msg = this.obtainMessage(0);
			this.sendMessageDelayed(msg, 0);
    	}
    	
    	public final void animateToAngle(float targetAngle) {

        	this.targetAngle = targetAngle;
        	animating = true;
        	this.removeMessages(0);
			Message msg = this.obtainMessage(0);
			this.sendMessageDelayed(msg, 0);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Ignores messages unless animateToAngle started a run; setRotationAngle clears the
			// flag to cancel one.
			if(!animating)return;
        	MapView view = viewRef.get();
        	if(view!=null){
        		view = viewRef.get();
				// Linear blend: from 0 toward 90 the angle goes 9, then 17.1, and so on.
				view.rotationDegrees = (view.rotationDegrees*0.9f) + (targetAngle*0.1f);
				view.getOverlayController().postRotate(view.rotationDegrees);
		    	if(view.viewChangedCallback!=null){
		    		view.viewChangedCallback.OnRotationAngleChanged();
		    	}
		        
				// Snaps to the exact target and stops posting messages.
				if(Math.abs(view.rotationDegrees - targetAngle)<0.2){
					view.rotationDegrees = targetAngle;
					view.getOverlayController().postRotate(view.rotationDegrees);
					animating = false;
					return;
				}
				
				this.removeMessages(0);
				Message message = this.obtainMessage(0);
				this.sendMessageDelayed(message, delayMillis);
				
				// A redraw is requested after the next step is scheduled.
				view.redraw();
			
        	}
	    }
    }
    
    /**
     * Runs one zoom level change: scale moves toward 2 or 0.5 every 10 ms and, once past the
     * target, is reset to 1 as the zoom level changes by one. Then the next queued step in
     * pendingZoom is started or, with none left, zoomAnimating is cleared.
     */
    final static class ZoomAnimator extends Handler{
    	private float targetScale;
    	private boolean animating = true;
    	private int delayMillis = 10;
    	private final boolean zoomIn;
    	private WeakReference<MapView> viewRef;
    	
    	ZoomAnimator(MapView view, boolean zoomIn){
    		view.zoomAnimating = true;
    		viewRef = new WeakReference<MapView>(view);
    		this.zoomIn = zoomIn;
    		if(zoomIn){
    			// Start from the current scale, so a pinch left at 1.3 continues upward from
    			// there.
    			targetScale = 2.f;
    		}else{
    			targetScale = 0.5f;
    		}
    		this.removeMessages(0);
			Message msg = this.obtainMessage(0);
			this.sendMessageDelayed(msg, 0);
    	}

		@Override
		public final void handleMessage(Message msg) {
        	if(viewRef.get()!=null){
	        	MapView view = viewRef.get();
	        	// The sign of the gap before the step is kept so overshooting the target shows up
	        	// as a sign change.
	        	float delta = targetScale - view.scale;
	        	
	        	if(targetScale > view.scale){
	    			// Zooming in grows 0.08 per step, reaching 2.04 from 1 on the 13th step;
	    			// zooming out shrinks 0.05 per step, passing 0.5 after about ten steps.
	    			view.scale += 0.08f;
	        	}else{
	    			view.scale -= 0.05f;
	        	}
	        	
	        	if(delta>0&&targetScale - view.scale <0 || delta<0 &&targetScale - view.scale >0){
		        	// The canvas scale is replaced by a real zoom level change, and map items are
		        	// rebuilt for the new level.
		        	view.scale = 1;
			        	if(targetScale > 1){
			        		view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() + 1));
			        	}else{
			        		view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() - 1));
			        	}
	
			        	view.redrawMapItems();
			        	
			        	// Each queued step sets a new target and counts down pendingZoom; the
			        	// chain continues without a new animator.
			        	if(view.pendingZoom==0){
	            			view.zoomAnimating = false;
	            			return;
			        	}else if(view.pendingZoom>0){
			        		targetScale=2.f;
			        		view.pendingZoom--;
			        	}else if(view.pendingZoom<0){
			        		targetScale=0.5f;
			        		view.pendingZoom++;
			        	}
	            	this.removeMessages(0);
	        		Message message = this.obtainMessage(0);
	        		this.sendMessageDelayed(message, delayMillis);
	        	}else{
	        		this.removeMessages(0);
	    			Message message = this.obtainMessage(0);
	    			this.sendMessageDelayed(message, delayMillis);
	        	}
				// Every step is drawn so the scaling is visible between level changes.
				view.redraw();
        	  }
	    }
    }
}
