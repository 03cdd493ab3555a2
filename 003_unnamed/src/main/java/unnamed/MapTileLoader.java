/*
 * Shows a map by rendering it on a worker thread and lets the user change the zoom level with a
 * short fallback image. The worker (run) takes ServerConnection results queued by handle, adopts
 * the loaded AppState, and applies pending and held-key angle steps. It then renders the view
 * through the child instance bufferLoader: tiles are drawn four times, and each pass is remapped
 * through ProjectionTable span data into one mirrored quadrant of outputBuffer before the frame
 * goes to the menu panel. A separate path (setTargetLevel, zoomToLevel, tickAnimation, drawTile)
 * keeps a downsampled snapshot of the old view to draw until the new level settles. monitor guards
 * the worker's shared fields, countLock guards pendingZoom, and static helpers scale, subsample
 * and BMP-encode images.
 */
package unnamed;

import java.util.Vector;

public class MapTileLoader implements ClickListener, Runnable, Action {

	/**
	 * Set by pause and cleared by resume; while true, the worker waits on monitor at the top of
	 * each pass before doing anything else.
	 */
	private volatile boolean paused;
	/**
	 * Queue of connections passed to handle; the worker takes them from the front, in arrival
	 * order, while holding monitor. Only the MenuPanel constructor creates it.
	 */
	private Vector connections;
	private AppState appState;
	private ProjectionTable charsetUtil;
	private OnScreenButton primaryButton;
	private OnScreenButton secondaryButton;
	/**
	 * Child instance built with a ProjectionTable. The worker uses its fields both as the render
	 * target and as the record of the last frame drawn, and reaches back to this instance through
	 * its parentLoader.
	 */
	private MapTileLoader bufferLoader;
	/**
	 * Guards pendingZoom between addPending and the worker, which reads and zeroes it in one step.
	 */
	private Object countLock;

	public MenuPanel menuPanel;
	public FixedVector fixedVector;
	public MapTileLoader parentLoader;
	public Object monitor;
	public TimingStats timingStats;

	private ZoomLevel targetLevel;
	private ZoomLevel currentLevel;
	private ServerConnection pendingConnection;
	private Coordinate centerCoord;
	private Thread workerThread;
	private boolean stopRequested;
	/**
	 * In bufferLoader, lastDetail, lastWidth, viewX (angle) and viewWidth (height) describe the
	 * last rendered frame, so run can skip a redraw when none of them changed.
	 */
	private int lastDetail;
	private int lastWidth;
	private boolean needsRedraw;
	private boolean running;
	private boolean animating;
	private GameImage mapImage;
	/**
	 * Holds two meanings: in the worker-owning instance it is the held-key step (0 or ±512); in
	 * bufferLoader, setDetail stores the sample-grid width here.
	 */
	private int zoomDelta;
	/**
	 * Scratch copy of one quadrant render, sized zoomDelta × rotation of bufferLoader; reallocated
	 * only when that product changes.
	 */
	private int[] pixelBuffer;
	/**
	 * Holds either a deadline 1200 ms ahead, after which tickAnimation commits a zoom, or the
	 * moment a held key changed direction, used for acceleration.
	 */
	private long lastChangeTime;
	/**
	 * In the worker-owning instance, rotation steps queued by addPending; in bufferLoader, the
	 * detail level stored by setDetail.
	 */
	private int pendingZoom;
	/**
	 * True while a zoom transition is active; it gates tickAnimation and drawTile, which need
	 * currentLevel, targetLevel and centerCoord to be set.
	 */
	private boolean mapReady;

	public int bufferWidth;
	public int viewX;
	public int bufferHeight;
	public int viewWidth;
	public int viewHeight;
	public int zoomOffset;
	public boolean flipped;
	public int rotation;
	public int[] outputBuffer;
	public AppState currentState;
	public String currentName;
	public String loadedMapName;
	
	/**
	 * Scales the image so its longer side equals size, keeping the aspect ratio. A non-square
	 * result is then centred on a white size×size image. Example: 200×100 with size 64 scales to
	 * 64×32, so yofs=(64-32)/2=16 and xofs=0. An image already size×size is returned as the same
	 * object.
	 */
	public static GameImage fitImageToSquare(GameImage image, int size) {
		int w = image.getWidth();
		int h = image.getHeight();
		if(w == size && h == size) return image;
		if(w == h) {
			image = image.scaleTo(size, size);
		}
		else {
			int nw, nh;
			if(w > h) {
				nw = size;
				// The float ratio is truncated, so the short side can end one pixel small; the
				// padding step below absorbs that.
				nh = (int) (h * ((float) size / w));
			}
			else {
				nh = size;
				nw = (int) (w * ((float) size / h));
			}
			image = image.scaleTo(nw, nh);
			w = image.getWidth();
			h = image.getHeight();
			if(size != w || size != h) {
				int xofs, yofs;
				if(w <= h) {
					xofs = (size - w) / 2;
					yofs = 0;
				}
				else {
					yofs = (size - h) / 2;
					xofs = 0;
				}
				GameImage source = image;
				image = LocationReporter.getInstance().getDeviceStore().createEmptyImage(size, size);
				GraphicsCanvas g = image.createGraphics();
				g.setGraphicsColor(0xffffffff);
				g.fillRect(0, 0, size, size);
				g.drawImage(source, xofs, yofs);
			}
		}
		return image;
	}

	/**
	 * Child form: it takes only the device store, parent and timing stats. connections, monitor,
	 * countLock and the buttons stay null, so this instance serves the parent's worker as a data
	 * holder.
	 */
	public MapTileLoader(MapTileLoader c) {
		fixedVector = LocationReporter.getInstance().getDeviceStore();
		parentLoader = c;

		timingStats = TimingStats.getInstance();
	}

	/**
	 * Adds the ProjectionTable of the given detail, which setDetail and the span loops in run
	 * read.
	 */
	public MapTileLoader(MapTileLoader c, int detail) {
		this(c);
		charsetUtil = new ProjectionTable(detail);
	}
	
	/**
	 * Worker-owning form: it creates the queue, both locks and the bufferLoader child. startWorker
	 * and run rely on all of these being present.
	 */
	public MapTileLoader(MenuPanel menu, int bufferDetail) {
		connections = new Vector();
		monitor = new Object();
		countLock = new Object();
		menuPanel = menu;
		timingStats = TimingStats.getInstance();
		bufferLoader = new MapTileLoader(this, bufferDetail);
		flipped = false;
		rotation = 0;
		viewX = 0;
		bufferHeight = 0;
		viewWidth = 0;
		viewHeight = 0;
	}
	
	private int getCenterX() {
		return 0 + UiHelper.getInstance().getItemHeight();
	}

	private static int getCenterY() {
		return 0;
	}

	/**
	 * Returns helper.selectedIndex minus barHeight and the touch icon space; both buttons use it
	 * as their second coordinate.
	 */
	private static int computeMarginX() {
		UiHelper helper = UiHelper.getInstance();
		int rightmost = helper.selectedIndex;
		return rightmost - (helper.barHeight + helper.getTouchIconSpace());
	}
    
    /**
     * Zoom-widget form. It takes the base level as the first target and registers for cache
     * events, which registerSelf undoes. The two buttons exist only on soft-key devices; otherwise
     * both stay null, which handlePointer checks.
     */
    public MapTileLoader(AppState appState) {
		this.appState = appState;
		targetLevel = appState.getBaseLevel();
		PersistentStore.addCacheListener(this);
		if(LocationReporter.hasSoftKeys()) {
			primaryButton = new OnScreenButton(getCenterX(), computeMarginX(), '\uED2F', '\uED30');
			secondaryButton = new OnScreenButton(getCenterY(), computeMarginX(), '\uED31', '\uED32');
		}
		else {
			primaryButton = secondaryButton = null;
		}
	}
    
    public void initWidgets() {
    	if(LocationReporter.hasSoftKeys()) {
    		UiHelper helper = UiHelper.getInstance();
			// Re-applies button positions from the current UiHelper metrics, with item height and
			// touch icon space as the remaining bounds.
			primaryButton.setBounds(getCenterX(), computeMarginX(), helper.getItemHeight(), helper.getTouchIconSpace());
			secondaryButton.setBounds(0, computeMarginX(), helper.getItemHeight(), helper.getTouchIconSpace());
    	}
    }
    
    public void disposeWidgets() {
    	if(LocationReporter.hasSoftKeys()) {
    		secondaryButton.clearHover();
    		primaryButton.clearHover();
    	}
    }
	
	/**
	 * run sets running to false after each delivered frame; this re-enables frame processing and
	 * wakes the worker.
	 */
	public final void resumeIfStopped() {
		if(running == false) {
			running = true;
			wake();
		}
	}
	
	/**
	 * If a transition is active, pushes the target level into appState and then drops all
	 * transition state.
	 */
	public void clearMap() {
		if(mapReady) {
			resetTarget();
			mapReady = false;
			flipped = false;
			clearTargets();
		}
	}
	
	private void releaseMap() {
		if(mapReady) {
			mapReady = false;
			FixedVector.touchTimer();
		}
	}
	
	/**
	 * Snapshots and drawTile apply only in this direction. For the opposite direction,
	 * prepareLevel simply applies the new level.
	 */
	private boolean needsTransition() {
		return currentLevel.isFinerThan(targetLevel);
	}
	
	/**
	 * On the first zoom step, or after a committed transition, restarts from the app's current
	 * centre and base level. In every case it arms a deadline 1200 ms ahead, after which
	 * tickAnimation commits.
	 */
	private void beginTransition() {
		if(mapReady == false || animating) {
			clearTargets();
			mapReady = true;
			centerCoord = appState.getCenter();
			currentLevel = appState.getBaseLevel();
			targetLevel = currentLevel;
		}
		flipped = true;
		animating = false;
		lastChangeTime = System.currentTimeMillis() + 1200L;
	}
	
	/**
	 * Pushes the commit deadline back while the user keeps interacting; it has no effect once the
	 * transition is animating.
	 */
	public void touchTimer() {
		if(mapReady && !animating) {
			lastChangeTime = System.currentTimeMillis() + 1200L;
		}
	}
	
	/**
	 * Polled periodically, and returns true only on the tick that commits. After commit, the
	 * transition ends once drawTile has dropped the snapshot image. On commit, a level that still
	 * needs a transition is applied; otherwise clearMap runs.
	 */
	public boolean tickAnimation() {
		if(!mapReady) return false;
		if(animating) {
			if(mapImage == null) {
				mapReady = false;
				flipped = false;
				clearTargets();
			}
		}
		else if(System.currentTimeMillis() > lastChangeTime) {
			if(needsTransition()) {
				resetTarget();
			}
			else {
				clearMap();
			}
			animating = true;
			return true;
		}
		return false;
	}
	
	/**
	 * After this, needsTransition cannot be evaluated, so the callers check mapReady first.
	 */
	private void clearTargets() {
		mapImage = null;
		targetLevel = null;
		centerCoord = null;
		currentLevel = null;
		outputBuffer = null;
	}
	
	/**
	 * Undoes the cache-listener registration made by the AppState constructor.
	 */
	public void registerSelf() {
		PersistentStore.removeCacheListener(this);
	}
	
	private void resetTarget() {
		flipped = false;
		appState.setLevel(targetLevel);
	}
	
	private void setPrimaryFlag(boolean flag) {
		primaryButton.enabled = flag;
	}
	
	private void setSecondaryFlag(boolean flag) {
		secondaryButton.enabled = flag;
	}
	
	private void notifyOffline() {
		menuPanel.showStatus(LocationReporter.getLocaleString(322));
	}
	
	private void reportError() {
		menuPanel.showError(LocationReporter.getLocaleString(323));
	}
	
	/**
	 * notify requires owning monitor. It wakes a thread blocked in monitor.wait, such as the
	 * worker in waitBriefly or in the pause loop.
	 */
	private void wake() {
		synchronized(monitor) {
			monitor.notify();
		}
	}

	/**
	 * Called only from run while it holds monitor. The 100 ms timeout makes the worker poll even
	 * without a notify, so a held key advances the angle about every 100 ms.
	 */
	private void waitBriefly() {
		try {
			monitor.wait(100);
		}
		catch(InterruptedException _ex) {}
	}
	
	/**
	 * Normalises any nonzero input to ±512 angle units per worker pass; for example, 3 becomes
	 * 512. A change of direction restarts the hold timer used by run for acceleration. Zero stops
	 * the held motion.
	 */
	public final void setZoomDirection(int direction) {
		if(direction != 0) {
			releaseMap();
			if(direction < 0) {
				direction = -512;
			}
			else {
				direction = 512;
			}
			if(direction != zoomDelta) {
				lastChangeTime = System.currentTimeMillis();
				zoomDelta = direction;
				wake();
			}
			return;
		}
		zoomDelta = 0;
	}
	
	/**
	 * Accumulates discrete steps; the worker consumes the whole sum in one pass.
	 */
	public final void addPending(int i) {
		synchronized(countLock) {
			releaseMap();
			pendingZoom += i;
			needsRedraw = true;
		}
	}
	
	/**
	 * Rounds both sizes down to even, so 241×161 becomes 240×160; run splits the buffer into exact
	 * halves. The buffer is reallocated only on a change, and the old array is dropped before gc
	 * so its memory can be reclaimed before the new allocation.
	 */
	public void setBufferSize(int w, int h) {
		w &= ~1;
		h &= ~1;
		if(w != bufferWidth || h != bufferHeight) {
			bufferWidth = w;
			bufferHeight = h;
			outputBuffer = null;
			System.gc();
			outputBuffer = new int[w * h];
		}
	}
	
	/**
	 * Stores the even-rounded values, then lets refreshView size the child's buffer.
	 */
	public final void setViewBounds(int x, int y, int w, int h) {
		synchronized(monitor) {
			viewX = x & ~1;
			bufferHeight = y & ~1;
			viewWidth = w & ~1;
			viewHeight = h & ~1;
			refreshView();
		}
	}
	
	/**
	 * Chooses which stored pair sizes the child's output buffer based on flipped, then flags a
	 * redraw and wakes the worker.
	 */
	private void refreshView() {
		synchronized(monitor) {
			if(!flipped) {
				bufferLoader.setBufferSize(viewX, bufferHeight);
			}
			else {
				bufferLoader.setBufferSize(viewWidth, viewHeight);
			}
			synchronized(monitor) {
				needsRedraw = true;
				wake();
			}
		}
	}
	
	/**
	 * Called on bufferLoader. It stores the detail and its shift, then derives the sample-grid
	 * size from the projection bounds. Example: maxX 255 and shift 1 give a width of (255>>1)+1 =
	 * 128. The span loops shift u and v by viewHeight and index a grid that is zoomDelta wide with
	 * rotation rows.
	 */
	private void setDetail(int detail) {
		pendingZoom = detail;
		int shift = ProjectionTable.shiftFor(detail);
		viewHeight = shift;
		zoomDelta = (charsetUtil.maxX >> shift) + 1;
		rotation = (charsetUtil.maxY >> shift) + 1;
	}
	
	public boolean setTargetLevel(int level, LocationReporter c) {
		beginTransition();
		return prepareLevel(ZoomLevel.ofLevel(level), c);
	}
	
	/**
	 * flag false moves to next(), and true moves to previous(). handlePointer passes false for the
	 * primary button and true for the secondary one.
	 */
	public boolean zoomToLevel(boolean flag, LocationReporter c) {
		beginTransition();
		ZoomLevel c1;
		if(!flag) {
			c1 = targetLevel.next();
		}
		else {
			c1 = targetLevel.previous();
		}
		return prepareLevel(c1, c);
	}
	
	/**
	 * Rejects a null level, or one above the limit for the current centre, with a message and
	 * returns false. If the target's screen area around the centre is already visible, the level
	 * is applied directly. When zooming out, it captures a snapshot once and builds the fallback
	 * image drawn by drawTile.
	 */
	private boolean prepareLevel(ZoomLevel newLevel, LocationReporter c) {
		GameImage image = null;
		lastChangeTime = System.currentTimeMillis() + 1200L;
		if(newLevel == null || newLevel.level > appState.getLevelFor(appState.getCenter())) {
			if(c != null) {
				c.setSource(LocationReporter.getLocaleString(332), 2);
			}
			return false;
		}
		targetLevel = newLevel;
		if(isTargetInView()) {
			appState.setLevel(targetLevel);
			return true;
		}
		if(needsTransition()) {
			if(outputBuffer == null && appState.getBaseLevel() == currentLevel && currentLevel.previous() != null) {
				// Capture the current view at half resolution, one quadrant at a time
				try {
					// Half sizes round up: a 241×161 screen gives 121×81 quadrants, so the four
					// renders cover the whole screen. Each one writes a half-resolution block into
					// ai1.
					int i = (appState.screenWidth + 1) / 2;
					int j = (appState.screenHeight + 1) / 2;
					GameImage image1 = LocationReporter.getInstance().getDeviceStore().createEmptyImage(i, j);
					int[] ai = new int[i * j];
					int ai1[] = new int[i * j];
					renderQuadrant(image1, ai, ai1, 0, 0, i, j);
					renderQuadrant(image1, ai, ai1, i, 0, i, j);
					renderQuadrant(image1, ai, ai1, 0, j, i, j);
					renderQuadrant(image1, ai, ai1, i, j, i, j);
					// The capture is already halved, so only ratio/2 remains. For example, ratio 4
					// subsamples by 2, giving a quarter-size view.
					int ratio = currentLevel.previous().ratioTo(currentLevel);
					if(ratio > 2) {
						outputBuffer = subsampleArray(ai1, i, j, ratio / 2);
					}
					else {
						outputBuffer = ai1;
					}
				}
				catch(OutOfMemoryError _ex) {
					outputBuffer = null;
				}
			}
			appState.setLevel(targetLevel);
			ZoomLevel fromLevel = currentLevel;
			ZoomLevel toLevel = targetLevel;
			try {
				// outputBuffer is screenWidth / previous.ratioTo(from) wide, as built above.
				// Example: screen 240 with ratio 2 gives a 120-wide buffer. A target coarser than
				// previous subsamples it again by toLevel.ratioTo(previous), for example to 60,
				// which matches the final size 240/4 when toLevel.ratioTo(from) is 4.
				if(fromLevel.isFinerThan(toLevel) && outputBuffer != null) {
					ZoomLevel previousLevel = fromLevel.previous();
					int subArr[] = outputBuffer;
					if(previousLevel.isFinerThan(toLevel)) {
						int aspectH = appState.screenWidth / previousLevel.ratioTo(fromLevel);
						int aspectV = appState.screenHeight / previousLevel.ratioTo(fromLevel);
						int ratio2 = toLevel.ratioTo(previousLevel);
						subArr = subsampleArray(subArr, aspectH, aspectV, ratio2);
					}
					if(subArr != null) {
						int aspectH = appState.screenWidth / toLevel.ratioTo(fromLevel);
						int aspectV = appState.screenHeight / toLevel.ratioTo(fromLevel);
						image = LocationReporter.getInstance().getDeviceStore().createImage(subArr, aspectH, aspectV, false);
					}
				}
			}
			catch(OutOfMemoryError _ex) {
				image = null;
				outputBuffer = null;
				System.gc();
			}
			mapImage = image;
		}
		return true;
	}
	
	/**
	 * True only with no connection pending and a state whose listener reports ready.
	 */
	private boolean canDraw() {
		if(!hasPendingTask() && currentState != null && currentState.listener.isReady(this)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Draws the snapshot centred on centerCoord's pixel position in a box of screen/diff. Example:
	 * a 240×320 screen with diff 2 gives a 120×160 box placed 60 and 80 left of and above the
	 * centre. After commit, the snapshot is dropped once its box is off screen or the target area
	 * is visible, and tickAnimation then ends the transition.
	 */
	public void drawTile(GraphicsCanvas g) {
		
		if(!mapReady) return;
		if(!needsTransition()) return;
		if(isTargetInView()) return;
		
		Point point = appState.toPixel(centerCoord);
		int diff = targetLevel.ratioTo(currentLevel);
		if(diff <= 0) return;
		
		int width = appState.screenWidth / diff;
		int height = appState.screenHeight / diff;
		point.x -= width / 2;
		point.y -= height / 2;
		if(!mapReady || !animating) {
			if(mapImage != null) {
				g.drawImage(mapImage, point.x, point.y);
			}
		}
		else {
			if(point.x > appState.screenWidth || point.x + width < 0 || point.y > appState.screenHeight || point.y + height < 0) {
				mapImage = null;
				outputBuffer = null;
				return;
			}
			Coordinate coord1 = centerCoord.offset(-width / 2, -height / 2, targetLevel);
			Coordinate coord2 = centerCoord.offset(width / 2, height / 2, targetLevel);
			if(appState.isVisible(centerCoord, true) && appState.isVisible(coord1, true) && appState.isVisible(coord2, true)) {
				mapImage = null;
				outputBuffer = null;
				return;
			}
			if(mapImage != null) {
				g.drawImage(mapImage, point.x, point.y);
			}
		}
	}
	
	public boolean isLoading() {
		return false;
	}

	/**
	 * Releases the snapshot buffers.
	 */
	public void execute() {
		outputBuffer = null;
		mapImage = null;
	}

	/**
	 * Only for a first load (recenter) with a known centre: the angle is derived from the centre's
	 * offset to the state's home coordinate.
	 */
	public void restoreRotation(AppState state, boolean recenter) {
		if(recenter && centerCoord != null) {
			Coordinate center = centerCoord;
			Coordinate coord = currentState.homeCoord;
			int dy = center.latitude - coord.latitude;
			rotation = FixedVector.wrapToRange(center.longitude - coord.longitude, dy);
		}
	}
	
	/**
	 * Tests the centre and the two corners half a screen away at the target level.
	 */
	private boolean isTargetInView() {
		Coordinate coord1 = centerCoord.offset(-appState.screenWidth / 2, -appState.screenHeight / 2, targetLevel);
		Coordinate coord2 = centerCoord.offset(appState.screenWidth / 2, appState.screenHeight / 2, targetLevel);
		if(appState.isVisible(centerCoord, true) && appState.isVisible(coord1, true) && appState.isVisible(coord2, true)) {
			return true;
		}
		return false;
	}
	
	public String getLoadedMapName() {
		return loadedMapName;
	}

	public String getDescription() {
		return null;
	}
	
	/**
	 * Returns the resulting flag. Enabling is refused with a status message when
	 * timingStats.isNotNested() is false. Otherwise the flag is recorded with FixedVector and the
	 * buffer is resized through refreshView.
	 */
	public final boolean setFlipped(boolean flag) {
		synchronized(monitor) {
			if(flipped == flag) {
				return flipped;
			}
			if(flag && !timingStats.isNotNested()) {
				notifyOffline();
				return false;
			}
			FixedVector.setFlipState(flag);
			flipped = flag;
			refreshView();
			return flipped;
		}
	}
	
	/**
	 * Requires a linked map in the chosen direction and no connection in flight. It dispatches
	 * without starting a worker; run later matches the result against pendingConnection.
	 */
	public boolean startLoad(boolean setExternal) {
		synchronized(monitor) {
			if(!hasMapFor(setExternal)) {
				return false;
			}
			else if(hasPendingTask()) {
				return false;
			}
			else {
				FixedVector.setMode(setExternal, 1);
				String map = getMapNameFor(setExternal);
				pendingConnection = new ServerConnection(this, map);
				pendingConnection.clearPending();
				pendingConnection.configureLimit(0);
				pendingConnection.dispatchOrRelease();
				return true;
			}
		}
	}
	
	/**
	 * Sets the centre before starting, so beginTransition and restoreRotation see it.
	 */
	public final void loadMap(String mapName, Coordinate coord) {
		synchronized(monitor) {
			centerCoord = coord;
			startWorker(new ServerConnection(this, mapName));
		}
	}

	public final void loadMapAt(Coordinate coord, int rotAngle) {
		synchronized(monitor) {
			rotation = rotAngle;
			startWorker(new ServerConnection(this, coord));
		}
	}
	
	/**
	 * Must be called while holding monitor, as loadMap and loadMapAt do. monitor.wait releases it
	 * so the new thread can enter run and notify, so this returns only after the worker has
	 * started. Clearing currentState makes run treat the next result as a first load.
	 */
	public final void startWorker(ServerConnection startServerConnection) {
		
		currentState = null;
		pendingConnection = startServerConnection;
		
		pendingConnection.clearPending();
		pendingConnection.configureLimit(0);
		pendingConnection.dispatchOrRelease();
		
		workerThread = new Thread(this);
		workerThread.start();
		
		try {
			monitor.wait();
		} 
		catch(InterruptedException _ex) {}
	}
	
	/**
	 * Callers must not hold monitor: the worker needs it to see the flag and exit, and join waits
	 * for that.
	 */
	public final void stopWorker() {
		if(workerThread != null) {
			stopRequested = true;
			wake();
			try {
				workerThread.join();
			}
			catch(InterruptedException _ex) {}
			stopRequested = false;
			workerThread = null;
			currentState = null;
			pendingConnection = null;
		}
	}
	
	public final void resume() {
		paused = false;
		wake();
	}
	
	/**
	 * Takes effect at the top of the worker's next pass; a frame already being rendered completes.
	 */
	public final void pause() {
		paused = true;
	}
	
	public final boolean hasPendingTask() {
		if(pendingConnection == null) {
			return false;
		}
		return true;
	}

	public final boolean hasMapFor(boolean external) {
		if(getMapNameFor(external) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the current angle for external, or adds half of the 16-bit angle range otherwise; for
	 * example, an internal request at angle 10000 looks up 42768.
	 */
	public String getMapNameFor(boolean external) {
		int angle = rotation;
		if(!external) {
			angle += 32768;
		}
		FixedVector link = currentState.getLinkAt(angle);
		if(link != null) {
			return link.name;
		}
		return null;
	}

	public void drawOverlay(GraphicsCanvas g, int x, int y, int width, int height, boolean selected, int index, boolean visible) {
		if(visible) {
			// The arrow sits centred horizontally at five-sixths of the height; for example, a
			// height of 60 places it at y+50.
			int cx = x + width / 2;
			int cy = y + (height - height / 6);
			UiHelper.getInstance().drawStreetviewArrow(g, cx, cy, 0, selected);
		}
	}
	
	public void run() {
		// Completes the handshake with startWorker, which is blocked in monitor.wait.
		synchronized(monitor) {
			monitor.notify();
		}
		try {
			needsRedraw = false;
			running = true;
			animating = false;
			synchronized(monitor) {
				for(;;) {
					try {
						if(stopRequested) {
							return;
						}
						while(paused) {
							try {
								monitor.wait();
							}
							catch(InterruptedException _ex) {}
							if(stopRequested) {
								return;
							}
						}

						boolean redraw = needsRedraw;
						boolean updated = false;
						// Drains the whole queue before rendering. A broken connection marks the
						// stats degraded, reports, and ends the worker quietly through the
						// LoginException handler.
						while(connections.size() > 0) {
							ServerConnection conn = (ServerConnection) connections.elementAt(0);
							if(conn.broken) {
								timingStats.markDegraded();
								reportError();
								throw new LoginException(null);
							}
							boolean loadedFlag = false;
							// The connection this loader is waiting for. x records whether this is
							// a first load, for restoreRotation. The old state is released and
							// collected before the new one is adopted.
							if(pendingConnection == conn) {
								boolean x = currentState == null;
								currentState = null;
								System.gc();
								
								if(conn.hasName()) {
									currentState = conn.getResult();
									currentName = currentState.name;
									loadedMapName = currentState.getSourceName();
									restoreRotation(currentState, x);
									SendMessageTask.postMessage(currentName, currentState.homeCoord);
								}
								else {
									currentName = null;
									loadedMapName = null;
								}
								mapReady = true;
								menuPanel.onConnectResult(currentState);
								// A failed load ends the worker once the menu has been told.
								if(currentState == null) {
									throw new LoginException(null);
								}
								loadedFlag = true;
								timingStats.getStateCode();
								pendingConnection = null;
							}
							// Later connections that carry entries for the map already shown are
							// merged into the current state.
							if(conn.isFlagged() && conn.getName().equals(currentName)) {
								loadedFlag = true;
								conn.applyEntries(currentState);
								// The frame drawn before these tiles came lacks them: draw anew.
								bufferLoader.loadedMapName = null;
							}
							updated |= loadedFlag;
							connections.removeElementAt(0);
						}
						// Keeps any redraw requested before this pass as well as one caused by new
						// data.
						needsRedraw = redraw | updated;

						boolean mainLoop = false;
						if(running) {
							int myZoomDelta = 0;
							synchronized(countLock) {
								if(pendingZoom != 0) {
									myZoomDelta = pendingZoom;
									pendingZoom = 0;
								}
							}
							// Held-key acceleration. From 512: held more than 150 ms doubles it to
							// 1024; more than 300 ms adds twice that again, giving 3072 per pass.
							if(myZoomDelta == 0) {
								long currentTime = System.currentTimeMillis();
								myZoomDelta = zoomDelta;
								if(myZoomDelta != 0) {
									int newDuration = (int) (currentTime - lastChangeTime);
									// turn faster the longer a key is held
									if(newDuration > 150) {
										myZoomDelta *= 2;
									}
									if(newDuration > 300) {
										myZoomDelta += myZoomDelta * 2;
									}
								}
							}
							boolean animationRunning = false;
							if(myZoomDelta != 0) {
								// Parsed as (rotation + delta) & 0xffff, so the angle wraps in
								// 0..65535; for example, 65000 + 1024 becomes 488.
								rotation = rotation + myZoomDelta & 0xffff;
								needsRedraw = true;
								animating = true;
								animationRunning = true;
							}
							// After motion stops, one more frame is rendered with animating false,
							// so it takes the non-animating detail choice below.
							if(!animationRunning && animating) {
								needsRedraw = true;
								animating = false;
							}
							mainLoop = needsRedraw && currentState != null;
						}
						// Nothing to render: poll again after at most 100 ms.
						if(!mainLoop) {
							canDraw();
							waitBriefly();
							continue;
						}
						
						boolean flag = animating;
						MapTileLoader c2 = bufferLoader;
						AppState appState3 = currentState;
						int angle = rotation;
						c2.zoomOffset = angle;

						boolean flag4;
						
						// A blank state always redraws, at detail 0.
						if(appState3.isBlank) {
							flag4 = true;
							c2.setDetail(0);
						}
						else {
							int i1;
							MapTileLoader owner = c2.parentLoader;
							// Span tables are computed for half the buffer, since each of the four
							// passes below fills one quadrant.
							c2.charsetUtil.renderTile(c2.bufferWidth / 2, c2.bufferHeight / 2, appState3, owner.timingStats.getAltTimer(owner.flipped));
							
							appState3.listener.finish();
							
							// Still frames use the state code as detail; while moving, the default
							// level is used.
							if(!flag) {
								i1 = c2.timingStats.getStateCode();
							}
							else {
								i1 = TimingStats.getDefaultLevel();
							}
								
							c2.setDetail(Math.min(i1, appState3.maxDetail));

							c2.animating = c2.timingStats.isAtRoot();

							// Coverage probe with no canvas: nothing is drawn, and tiles are
							// counted over the whole two-by-two quadrant area around the origin.
							int coverage = renderMapTiles(null, appState3, -c2.zoomDelta, -c2.rotation, c2.zoomDelta * 2, c2.rotation * 2, c2.pendingZoom, angle, c2.animating);

							c2.mapReady = false;
							
							// Without fast mode, any missing tile falls back to detail 0. In fast
							// mode, only full absence does, and partial coverage is recorded in
							// mapReady.
							if(c2.pendingZoom > 0) {
								boolean resetDetail;
								if(!c2.animating) {
									resetDetail = coverage != 0;
								}
								else {
									resetDetail = coverage == 2;
									c2.mapReady = coverage == 1;
								}
								if(resetDetail) c2.setDetail(0);
							}
							
							// Skips the frame when the map, angle, detail and buffer size all
							// match the last one. In fast mode, a frame recorded as partial
							// (flipped) is still redrawn once coverage is no longer partial.
							if(appState3.name.equals(c2.loadedMapName) && c2.viewX == angle && c2.lastDetail == c2.pendingZoom && c2.lastWidth == c2.bufferWidth && c2.viewWidth == c2.bufferHeight && (!c2.animating || !c2.flipped || c2.mapReady)) {
								flag4 = false;
							}
							else {
								flag4 = true;
							}
						}
						if(!flag4) {
							needsRedraw = false;
							continue;
						}

						GameImage image;
						MapTileLoader c3 = bufferLoader;
						AppState appState1 = currentState;
						if(appState1.isBlank) {
							image = c3.fixedVector.createEmptyImage(c3.bufferWidth, c3.bufferHeight);
							GraphicsCanvas g = image.createGraphics();
							g.setGraphicsColor(0);
							g.fillRect(0, 0, image.getWidth(), image.getHeight());
						}
						else {
							// The tile scratch image and its pixel copy share the grid size from
							// setDetail and are reallocated together.
							int i3 = c3.zoomDelta * c3.rotation;
							if(c3.pixelBuffer == null || c3.pixelBuffer.length != i3) {
								c3.pixelBuffer = null;
								System.gc();
								c3.pixelBuffer = new int[i3];
								c3.mapImage = c3.fixedVector.createEmptyImage(c3.zoomDelta, c3.rotation);
							}
							GraphicsCanvas g2 = c3.mapImage.createGraphics();
							
							appState1.listener.begin();
							MapTileLoader c4 = c3.parentLoader;
							boolean newLevelFlag = c3.pendingZoom != c3.timingStats.getStateCode();

							TimingRecord timer = c4.timingStats.getTimer(newLevelFlag, c4.flipped);
							timer.start();

							int[] pixels = c3.outputBuffer;
							int[] source = c3.pixelBuffer;

							// lower right quadrant
							renderMapTiles(g2, appState1, 0, 0, c3.zoomDelta, c3.rotation, c3.pendingZoom, c3.zoomOffset, c3.animating);
							copyPixels(c3.mapImage, c3.pixelBuffer);

							int l16 = c3.charsetUtil.spanCount;
							int l17 = c3.charsetUtil.rowCount;
							int[] aint6 = c3.charsetUtil.spanData;
							// Starts at the buffer centre, row h/2, column w/2. With spanCount
							// equal to half the width (for example 120 of 240), adding sourceSkip
							// 120 after a row lands at the centre of the next row.
							int i9 = c3.bufferWidth / 2 + (c3.bufferHeight / 2) * c3.bufferWidth;
							int sourceSkip = c3.bufferWidth / 2;
							int j19 = 0;
							for(int k19 = 0; k19 < l17; k19++) {
								for(int j20 = 0; j20 < l16; j20++) {
									// Packs u in the low 16 bits and v in the high 16 bits; both
									// are shifted down into the sample grid.
									int triple = aint6[j19++];
									int u = (triple & 0xffff) >> c3.viewHeight;
									int v = ((triple >> 16) & 0xffff) >> c3.viewHeight;
									pixels[i9++] = source[v * c3.zoomDelta + u];
								}
								i9 += sourceSkip;
							}

							// upper right quadrant, mirrored vertically
							renderMapTiles(g2, appState1, 0, -c3.rotation, c3.zoomDelta, c3.rotation, c3.pendingZoom, c3.zoomOffset, c3.animating);
							copyPixels(c3.mapImage, c3.pixelBuffer);
							l16 = c3.charsetUtil.spanCount;
							l17 = c3.charsetUtil.rowCount;
							aint6 = c3.charsetUtil.spanData;
							// Starts at row h/2-1 and moves upward. With a width of 240, 120
							// pixels written plus a skip of -360 gives net -240, which is the
							// centre of the previous row.
							i9 = (c3.bufferWidth / 2) + ((c3.bufferHeight / 2) - 1) * c3.bufferWidth;
							sourceSkip = -(c3.bufferWidth + c3.bufferWidth / 2);
							j19 = 0;
							for(int k19 = 0; k19 < l17; k19++) {
								for(int j20 = 0; j20 < l16; j20++) {
									int triple = aint6[j19++];
									int u = (triple & 0xffff) >> c3.viewHeight;
									int v = ((triple >> 16) & 0xffff) >> c3.viewHeight;
									// Rendering at -rotation draws the grid above, so v is
									// mirrored into it.
									pixels[i9++] = source[(c3.rotation - v - 1) * c3.zoomDelta + u];
								}
								i9 += sourceSkip;
							}

							// lower left quadrant, mirrored horizontally
							renderMapTiles(g2, appState1, -c3.zoomDelta, 0, c3.zoomDelta, c3.rotation, c3.pendingZoom, c3.zoomOffset, c3.animating);
							copyPixels(c3.mapImage, c3.pixelBuffer);
							l16 = c3.charsetUtil.spanCount;
							l17 = c3.charsetUtil.rowCount;
							aint6 = c3.charsetUtil.spanData;
							// Starts at column w/2-1 and writes leftward; -120 written plus a skip
							// of 360 gives net +240, one row down.
							i9 = c3.bufferWidth / 2 - 1 + (c3.bufferHeight / 2) * c3.bufferWidth;
							sourceSkip = c3.bufferWidth + c3.bufferWidth / 2;
							j19 = 0;
							for(int k19 = 0; k19 < l17; k19++) {
								for(int j20 = 0; j20 < l16; j20++) {
									int triple = aint6[j19++];
									int u = (triple & 0xffff) >> c3.viewHeight;
									int v = ((triple >> 16) & 0xffff) >> c3.viewHeight;
									int j23 = c3.zoomDelta - u - 1;
									pixels[i9--] = source[v * c3.zoomDelta + j23];
								}
								i9 += sourceSkip;
							}

							// upper left quadrant, mirrored both ways
							renderMapTiles(g2, appState1, -c3.zoomDelta, -c3.rotation, c3.zoomDelta, c3.rotation, c3.pendingZoom, c3.zoomOffset, c3.animating);
							copyPixels(c3.mapImage, c3.pixelBuffer);
							l16 = c3.charsetUtil.spanCount;
							l17 = c3.charsetUtil.rowCount;
							aint6 = c3.charsetUtil.spanData;
							// Writes leftward and upward: -120 written plus a skip of -120 moves
							// one full row up.
							i9 = (c3.bufferWidth / 2 - 1) + (c3.bufferHeight / 2 - 1) * c3.bufferWidth;
							sourceSkip = -(c3.bufferWidth / 2);
							j19 = 0;
							for(int k19 = 0; k19 < l17; k19++) {
								for(int j20 = 0; j20 < l16; j20++) {
									int triple = aint6[j19++];
									int u = (triple & 0xffff) >> c3.viewHeight;
									int v = ((triple >> 16) & 0xffff) >> c3.viewHeight;
									int k26 = c3.rotation - v - 1;
									int l26 = c3.zoomDelta - u - 1;
									pixels[i9--] = source[k26 * c3.zoomDelta + l26];
								}
								i9 += sourceSkip;
							}

							if(c3.pendingZoom > 0 && TimingStats.isEnabledByDefault()) {
								appState1.listener.notifyDone();
							}
							image = c3.fixedVector.createImage(c3.outputBuffer, c3.bufferWidth, c3.bufferHeight, false);
							timer.stop();
							// Records the frame's parameters for the skip check above. flipped
							// keeps whether this frame had partial coverage.
							c3.loadedMapName = appState1.name;
							c3.viewX = c3.zoomOffset;
							c3.lastDetail = c3.pendingZoom;
							c3.lastWidth = c3.bufferWidth;
							c3.viewWidth = c3.bufferHeight;
							c3.flipped = c3.mapReady;
						}
						// running stays false until resumeIfStopped, so no further frames or key steps are
						// processed until then.
						running = false;
						needsRedraw = false;
						menuPanel.setBackground(image);
					}
					catch(OutOfMemoryError ex) {
						if(!tryUpdate()) {
							return;
						}
					}
				}
			}
		}
		catch(LoginException c) {
			return;
		}
		catch(Throwable throwable) {
			EventLogger.logError("SVC-RT", throwable);
			menuPanel.showError(throwable.getMessage());
		}
	}
	
	/**
	 * Stops the worker only when it is alive and tryUpdate reports degraded stats. stopWorker runs
	 * outside the monitor block, as it requires.
	 */
	public final void stopWorkerIfIdle() {
		boolean flag;
		synchronized(monitor) {
			flag = workerThread != null && workerThread.isAlive();
		}
		if(flag && !tryUpdate()) {
			stopWorker();
		}
	}
	
	/**
	 * Connections that arrive during stopWorker are dropped.
	 */
	public final void handle(ServerConnection c) {
		if(stopRequested) return;
		synchronized(monitor) {
			connections.addElement(c);
			wake();
		}
	}
	
	/**
	 * Cancels pending listener work, then enters timing stats. If they are not degraded, it leaves
	 * flipped mode when nesting no longer allows it and returns true; otherwise it reports and
	 * returns false.
	 */
	private boolean tryUpdate() {
		synchronized(monitor) {
			if(currentState != null) {
				currentState.listener.cancelPending();
			}
			timingStats.enter(this);
			if(!timingStats.degraded) {
				if(!timingStats.isNotNested() && flipped) {
					notifyOffline();
					setFlipped(false);
				}
				return true;
			}
			reportError();
			return false;
		}
	}
	
	/**
	 * The primary button is checked first: option 3 zooms to next(), -2 consumes the event.
	 * Otherwise the secondary button is checked the same way with previous(). Returns false when
	 * neither button handled the event.
	 */
	public boolean handlePointer(InputEvent c, LocationReporter c1) {
		if(primaryButton == null || secondaryButton == null) {
			return false;
		}
		switch(primaryButton.findOptionAt(c)) {
		default:
			switch(secondaryButton.findOptionAt(c)) {
			case -2:
				return true;
			
			case 3:
				zoomToLevel(true, c1);
				return true;
			
			}
			return false;

		case -2:
			return true;
		
		case 3:
			zoomToLevel(false, c1);
			return true;
		
		}
	}
	
	public void updateWidgets(GraphicsCanvas c) {
		if(LocationReporter.hasSoftKeys()) {
			if(LocationReporter.hasSoftKeys()) {
				ZoomLevel c1;
				if(targetLevel != null) {
					c1 = targetLevel;
				}
				else {
					c1 = appState.getBaseLevel();
				}
				// Enables primary only under the same level limit that prepareLevel enforces, so
				// the button never offers a rejected level.
				if(c1.next() != null && c1.level < appState.getLevelFor(appState.getCenter())) {
					setPrimaryFlag(true);
				}
				else {
					setPrimaryFlag(false);
				}
				if(c1.previous() != null) {
					 setSecondaryFlag(true);
				}
				else {
					 setSecondaryFlag(false);
				}
			}
			primaryButton.paintAt(c, 0, 0);
			secondaryButton.paintAt(c, 0, 0);
		}
	}
	
	/**
	 * Draws the 64x64 tiles covering the given area (if g is set) and reports coverage:
	 * 0 if every tile is present, 1 if some are, 2 if none are.
	 */
	public static int renderMapTiles(GraphicsCanvas g, AppState appState, int rotX, int rotY, int bufWidth, int bufHeight, int detail, int zoomOffset, boolean fastMode) {
		int tileTotalCount = appState.getTileCount(detail);
		DataCallback tilesource = appState.listener;
		int cellCountX = appState.getTileCount(detail);
		// Because * binds before >>, this is count × (masked angle) >> 16; for example, count 1024
		// and masked angle 16384 give column 256, which is then wrapped.
		int baseX = wrapCoordinate(cellCountX * (zoomOffset - appState.screenHeight + 32768 & 0xffff) >> 16, cellCountX);
		int halfCellCountY = appState.getTileWidth(detail) >> 1;
		// Padding up to the next multiple of 64: a count of 1000 gives 64-39-1 = 24 and borderX
		// 1024, while a count of 1024 gives 0.
		int leftoverX = 64 - (tileTotalCount - 1) % 64 - 1;
		int borderX = (tileTotalCount + leftoverX);
		int cellCountYTotal = appState.getRowCount(detail);

		if(g != null) {
			g.setClip(0, 0, bufWidth, bufHeight);
			g.setGraphicsColor(0);
			g.fillRect(0, 0, bufWidth, bufHeight);
		}
		// A baseY of 100 starts the canvas at -36 on tile row 1. A negative baseY such as -40
		// starts drawing 40 pixels down from row 0.
		int baseY = halfCellCountY + rotY;
		int canvasY;
		if(baseY >= 0) {
			canvasY = -(baseY % 64);
		}
		else {
			canvasY = -baseY;
			baseY = 0;
		}

		int anyCollision = 1;
		int anyData = 0;

		int colOffset = wrapCoordinate(baseX + rotX, tileTotalCount);
		int colStart = -(colOffset % 64);
		// Fast tile fetching is requested only when actually drawing.
		boolean flag1 = g != null && fastMode;

		for(; canvasY < bufHeight; canvasY += 64) {
			int tileRow = baseY >> 6;
			if(tileRow >= cellCountYTotal) {
				break;
			}
			int canvasX = colStart;
			int ix = colOffset;

			while(canvasX < bufWidth) {
				int tileCol = ix >> 6;
				if(!tilesource.hasTile(detail, tileCol, tileRow, true)) {
					anyCollision &= 0;
				}
				else {
					anyData |= 1;
				}
				
				if(g != null) {
					GameImage tile = tilesource.getTileImage(detail, tileCol, tileRow, flag1);
					if(tile != null) {
						g.drawImage(tile, canvasX, canvasY);
					}
				}

				ix += 64;
				canvasX += 64;

				// wrap around horizontally
				if(ix >= borderX) {
					ix = 0;
					canvasX -= leftoverX;
				}
			}
			baseY += 64;
		}

		if(anyCollision == 0) {
			if(anyData != 0) return 1;
			return 2;
		}
		return 0;
	}
	
	/**
	 * Clamps to the edges, so bilinear neighbours past the right or bottom border reuse the border
	 * pixel.
	 */
	private static int sampleClamped(int[] pixels, int width, int height, int x, int y) {
		if(x < 0) {
			x = 0;
		}
		else if(x >= width) {
			x = width - 1;
		}
		if(y < 0) {
			y = 0;
		}
		else if(y >= height) {
			y = height - 1;
		}
		return pixels[x + y * width];
	}
	
	/**
	 * Nearest sampling that keeps the top-left pixel of each divisor block; leftover columns and
	 * rows are dropped. 120×80 by 2 gives 60×40. Returns null when a side would be zero, for
	 * example width 3 with divisor 4.
	 */
	private static int[] subsampleArray(int source[], int srcWidth, int srcHeight, int divisor) {
	    int destWidth = srcWidth / divisor;
	    int destHeight = srcHeight / divisor;
	    if(destWidth == 0 || destHeight == 0)
	        return null;
	    int[] pixelDest = new int[destWidth * destHeight];
	    int srcRow = 0;
	    int destRow = 0;
	    int row = 0;
	    do {
	        if(row >= destHeight)
	            return pixelDest;
	        int srcIdx = srcRow;
	        int destIdx = destRow;
	        int destCol = 0;
	        do {
	            if(destCol >= destWidth)
	                break;
	            pixelDest[destIdx] = source[srcIdx];
	            destCol++;
	            srcIdx += divisor;
	            destIdx++;
	        } while(true);
	        row++;
	        srcRow += divisor * srcWidth;
	        destRow += destWidth;
	    } while(true);
	}
	
	/**
	 * Draws a region of the image at double size, filling the new pixels
	 * with the average of their horizontal neighbours.
	 */
	public static boolean doubleImageSize(GameImage image, GraphicsCanvas g, int x, int y,
			int dstWidth, int dstHeight, int srcX, int srcY, int srcWidth, int srcHeight) {
		if(dstWidth != srcWidth * 2 && dstHeight != srcHeight * 2) {
			return false;
		}
		int[] source = new int[srcWidth * srcHeight];
		int[] dest = new int[dstWidth * dstHeight];
		image.readPixels(source, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
		for(int i = 0; i < srcHeight; i++) {
			int srcIdx = i * srcWidth;
			// The first interpolated pixel of each row averages the first source pixel with
			// itself.
			int y1 = source[srcIdx];
			int u1 = i * dstWidth * 2;
			for(int col = 0; col < srcWidth; col++, srcIdx++) {
				int col1 = y1;
				y1 = source[srcIdx];
				// Halves the XOR with each channel's low bit cleared, so bits cannot spill into
				// the next channel, then adds the shared bits. Per channel, 0x10 and 0x20 give
				// 0x18 = (16+32)/2.
				int c1 = (((y1 ^ col1) & ~0x10101) >> 1) + (y1 & col1);
				int d = col * 2 + u1;
				dest[d] = c1;
				dest[d + 1] = y1;
				// Each source row is written to two destination rows.
				dest[d + dstWidth] = c1;
				dest[d + dstWidth + 1] = y1;
			}
		}
		GameImage image1 = LocationReporter.getInstance().getDeviceStore().createImage(dest, dstWidth, dstHeight, false);
		g.drawImage(image1, x, y);
		return true;
	}
	
	/**
	 * Scales a region of the image. Bit 0 of flags selects bilinear filtering,
	 * bit 1 keeps the alpha channel.
	 */
	public static GameImage scaleImage(GameImage image, int srcX, int srcY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flags) {
		if(srcX == 0 && srcY == 0 && srcHeight == image.getHeight() && srcWidth == image.getWidth()) {
			// 2:1 box filter over each 2×2 block; the sums stay in place and are masked after >>2.
			// Per channel, 10, 20, 30 and 40 give 100>>2 = 25. No alpha bits are set in the
			// result.
			if(srcWidth == dstWidth * 2 && srcHeight == dstHeight * 2 && flags == 1) {
				int width = image.getWidth();
				int height = image.getHeight();
				int pixelData[] = new int[height * width];
				image.readPixels(pixelData, 0, width, 0, 0, width, height);

				int sourcePos = 0;
				int destPos = 0;
				int row = 0;
				int halfWidth = width >> 1;
				int halfHeight = height >> 1;

				int[] destPixels = new int[halfWidth * halfHeight];

				for(; row < halfHeight; row++) {

					for(int col = 0; col < halfWidth; col++) {
						int sourceIdx = sourcePos + (col << 1);
						int pixel00 = pixelData[sourceIdx];
						int pixel01 = pixelData[sourceIdx + 1];
						int pixel10 = pixelData[sourceIdx + width];
						int pixel11 = pixelData[sourceIdx + width + 1];

						int redAvg = (pixel00 & 0x00FF0000) + (pixel01 & 0x00FF0000) + (pixel10 & 0x00FF0000) + (pixel11 & 0x00FF0000);
						int greenAvg = (pixel00 & 0x0000FF00) + (pixel01 & 0x0000FF00) + (pixel10 & 0x0000FF00) + (pixel11 & 0x0000FF00);
						int blueAvg = (pixel00 & 0x000000FF) + (pixel01 & 0x000000FF) + (pixel10 & 0x000000FF) + (pixel11 & 0x000000FF);

						int finalPixel = (redAvg >> 2) & 0x00FF0000 | (greenAvg >> 2) & 0x0000FF00 | (blueAvg >> 2);

						destPixels[destPos + col] = finalPixel;
					}
					sourcePos += width << 1;
					destPos += halfWidth;
				}

				return LocationReporter.getInstance().getDeviceStore().createImage(destPixels, halfWidth, halfHeight, false);
			}
		
			if(srcWidth * 2 == dstWidth && srcHeight * 2 == dstHeight && flags == 0) {
				int width = image.getWidth();
				int j7 = width << 1;
				int height = image.getHeight();
				int j14 = height << 1;
				int l20 = 0;
				
				int pixelData[] = new int[(width << 1) * (height << 1)];
				// each source row lands at the start of every second doubled row
				image.readPixels(pixelData, 0, width << 2, 0, 0, width, height);
				
				for(int j24 = 0; j24 < j14; j24 += 2) {
					// Expands right to left in place, so each source pixel is read before being
					// overwritten; width 3 reads 2, 1, 0 into pairs 5/4, 3/2, 1/0.
					for(int l25 = j7 - 1; l25 >= 0; l25 -= 2) {
						int l21 = pixelData[l20 + (l25 >> 1)];
						pixelData[l20 + l25] = l21;
						pixelData[l20 + l25 - 1] = l21;
					}
					// Duplicates the widened row into the following row.
					System.arraycopy(pixelData, l20, pixelData, l20 + j7, j7);
					l20 += j7 << 1;
				}
				
				return LocationReporter.getInstance().getDeviceStore().createImage(pixelData, j7, j14, false);
			}
		}
		
		int y = 0;
		int pixelData[] = new int[dstWidth * dstHeight];
		int tempData[] = new int[srcWidth * srcHeight];
		image.readPixels(tempData, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
		// Steps in 16.16 fixed point; for example, 100 to 50 gives 131072, which is 2.0 source
		// pixels per output pixel.
		int h1 = (srcWidth << 16) / dstWidth;
		int h2 = (srcHeight << 16) / dstHeight;
		for(int destRow = 0; destRow < dstHeight; destRow++) {
			int rowOffset = destRow * dstWidth;
			int pixelXPos = 0;
			boolean useAlpha = (flags & 2) != 0;

			if((flags & 1) != 0) {
				// One more horizontal sample than the integer step, spread evenly; vertically
				// there is only one sample.
				int samplesX = 1 + (h1 >> 16);
				int samplesY = 1;
				int samples = samplesX * samplesY;
				int stepX = h1 / samplesX;
				for(int destColumn = dstWidth; destColumn > 0; destColumn--) {
					int blue = 0;
					int red = 0;
					int green = 0;
					int sampleY = y;
					int alpha = 0;
					for(int i46 = 0; i46 < samplesY; i46++) {
						int sampleX = pixelXPos;
						for(int j47 = 0; j47 < samplesX; j47++) {
							int pixelX = sampleX >> 16;
							int fracY = (sampleY & 0xffff) >> 8;
							int pixelY = sampleY >> 16;
							int i50 = sampleClamped(tempData, srcWidth, srcHeight, pixelX, pixelY);
							int j50 = sampleClamped(tempData, srcWidth, srcHeight, pixelX + 1, pixelY);
							int k50 = sampleClamped(tempData, srcWidth, srcHeight, pixelX, pixelY + 1);
							int fracX = (sampleX & 0xffff) >> 8;
							// The four weights always sum to 65536; for example, fracX 64 and
							// fracY 0 give 192×256 and 64×256.
							int j51 = (256 - fracX) * (256 - fracY);
							int k51 = (256 - fracX) * fracY;
							int l51 = fracX * (256 - fracY);
							int i52 = fracX * fracY;
							int j52 = sampleClamped(tempData, srcWidth, srcHeight, pixelX + 1, pixelY + 1);
							blue += (i50 & 0xff) * j51 + (k50 & 0xff) * k51 + (j50 & 0xff) * l51 + (j52 & 0xff) * i52;
							green += (i50 >> 8 & 0xff) * j51 + (k50 >> 8 & 0xff) * k51 + (j50 >> 8 & 0xff) * l51 + (j52 >> 8 & 0xff) * i52;
							red += (i50 >> 16 & 0xff) * j51 + (k50 >> 16 & 0xff) * k51 + (j50 >> 16 & 0xff) * l51 + (j52 >> 16 & 0xff) * i52;
							if(useAlpha) {
								alpha += (i50 >> 24 & 0xff) * j51 + (k50 >> 24 & 0xff) * k51 + (j50 >> 24 & 0xff) * l51 + (j52 >> 24 & 0xff) * i52;
							}
							sampleX += stepX;
						}
					}

					// Weighting scales each channel by 65536, so red already sits at bits 16..23,
					// green needs >>8 and blue >>16.
					int rgb = red / samples & 0xff0000 | green / samples >> 8 & 0xff00 | blue / samples >> 16 & 0xff;
					// Alpha × 65536 shifted left by 8 sits at bits 24..31; without the alpha flag
					// the pixel is made opaque.
					int j1 = useAlpha ? alpha / samples << 8 & ~0xffffff : 0xff000000;
					pixelData[rowOffset++] = j1 | rgb;
					pixelXPos += h1;
				}

			}
			else {
				for(int destColumn = dstWidth; destColumn > 0; destColumn--) {
					// Nearest neighbour at the integer part of the fixed-point position.
					int pixelX = pixelXPos >> 16;
					int pixelY = y >> 16;
					if(pixelX >= 0 && pixelY >= 0 && pixelX < srcWidth && pixelY < srcHeight) {
						pixelData[rowOffset++] = tempData[pixelX + pixelY * srcWidth];
					}
					pixelXPos += h1;
				}

			}
			y += h2;
		}

		FixedVector device = LocationReporter.getInstance().getDeviceStore();
		boolean flag1 = (flags & 2) != 0;
		return device.createImage(pixelData, dstWidth, dstHeight, flag1);
	}
	
	/**
	 * Writes a 54-byte header, then rows bottom-up with three bytes per pixel in blue, green, red
	 * order, each row padded to a multiple of four bytes. Alpha is discarded.
	 */
	public static byte[] encodeBmp(GameImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int imageData[] = new int[width * height];
		image.readPixels(imageData, 0, width, 0, 0, width, height);
		// BMP rows are stored bottom-up
		int[] imageData2 = new int[width * height];
		for(int j = 0; j < height; j++) {
			for(int k = 0; k < width; k++) {
				imageData2[(height - 1 - j) * width + k] = imageData[j * width + k];
			}
		}
		byte bmpHeader[] = new byte[54];
		bmpHeader[0] = 66;
		bmpHeader[1] = 77;
		bmpHeader[2] = 0;
		bmpHeader[3] = 0;
		bmpHeader[4] = 0;
		bmpHeader[5] = 0;
		bmpHeader[6] = 0;
		bmpHeader[7] = 0;
		bmpHeader[8] = 0;
		bmpHeader[9] = 0;
		bmpHeader[10] = 54;
		bmpHeader[11] = 0;
		bmpHeader[12] = 0;
		bmpHeader[13] = 0;
		bmpHeader[14] = 40;
		bmpHeader[15] = 0;
		bmpHeader[16] = 0;
		bmpHeader[17] = 0;
		bmpHeader[18] = 0;
		bmpHeader[19] = 0;
		bmpHeader[20] = 0;
		bmpHeader[21] = 0;
		bmpHeader[22] = 0;
		bmpHeader[23] = 0;
		bmpHeader[24] = 0;
		bmpHeader[25] = 0;
		bmpHeader[26] = 1;
		bmpHeader[27] = 0;
		bmpHeader[28] = 24;
		bmpHeader[29] = 0;
		bmpHeader[30] = 0;
		bmpHeader[31] = 0;
		bmpHeader[32] = 0;
		bmpHeader[33] = 0;
		bmpHeader[34] = 0;
		bmpHeader[35] = 0;
		bmpHeader[36] = 0;
		bmpHeader[37] = 0;
		bmpHeader[38] = 0;
		bmpHeader[39] = 0;
		bmpHeader[40] = 0;
		bmpHeader[41] = 0;
		bmpHeader[42] = 0;
		bmpHeader[43] = 0;
		bmpHeader[44] = 0;
		bmpHeader[45] = 0;
		bmpHeader[46] = 0;
		bmpHeader[47] = 0;
		bmpHeader[48] = 0;
		bmpHeader[49] = 0;
		bmpHeader[50] = 0;
		bmpHeader[51] = 0;
		bmpHeader[52] = 0;
		bmpHeader[53] = 0;
		// Width and height are written little-endian at offsets 18 and 22; the file size goes at
		// offset 2.
		bmpHeader[21] = (byte) (width >> 24 & 0xff);
		bmpHeader[20] = (byte) (width >> 16 & 0xff);
		bmpHeader[19] = (byte) (width >> 8 & 0xff);
		bmpHeader[18] = (byte) (width & 0xff);
		bmpHeader[25] = (byte) (height >> 24 & 0xff);
		bmpHeader[24] = (byte) (height >> 16 & 0xff);
		bmpHeader[23] = (byte) (height >> 8 & 0xff);
		bmpHeader[22] = (byte) (height & 0xff);
		// Width 5 gives 15 bytes per row, so one padding byte.
		int i1 = width * 3;
		int paddingPerRow = 0;
		if(i1 % 4 != 0)
			paddingPerRow = 4 - i1 % 4;
		// For 5×2 this is 54 + 30 + 2 = 86 bytes.
		int fileSize = bmpHeader.length + (width * 3) * height + paddingPerRow * height;
		bmpHeader[5] = (byte) (fileSize >> 24 & 0xff);
		bmpHeader[4] = (byte) (fileSize >> 16 & 0xff);
		bmpHeader[3] = (byte) (fileSize >> 8 & 0xff);
		bmpHeader[2] = (byte) (fileSize & 0xff);
		byte fileData[] = new byte[fileSize];
		int destPos = 0;
		int pixelsInRow = 0;
		System.arraycopy(bmpHeader, 0, fileData, 0, bmpHeader.length);
		destPos = bmpHeader.length;
		for(int pixelPos = 0; pixelPos < imageData2.length; pixelPos++) {
			byte red = (byte) (imageData2[pixelPos] >> 16 & 0xff);
			byte green = (byte) (imageData2[pixelPos] >> 8 & 0xff);
			byte blue = (byte) (imageData2[pixelPos] & 0xff);
			fileData[destPos++] = blue;
			fileData[destPos++] = green;
			fileData[destPos++] = red;
			pixelsInRow++;
			if(pixelsInRow == width) {
				pixelsInRow = 0;
				if(paddingPerRow != 0) {
					for(int paddingByte = 0; paddingByte < paddingPerRow; paddingByte++) {
						fileData[destPos] = 0;
						destPos++;
					}
				}
			}
		}
		return fileData;
	}
	
	/**
	 * Wraps coord into 0..tileCount-1 by repeated steps, so tileCount must be positive; for
	 * example, -10 with 1000 gives 990.
	 */
	private static int wrapCoordinate(int coord, int tileCount) {
		for(; coord < 0; coord += tileCount)
			;
		for(; coord >= tileCount; coord -= tileCount)
			;
		return coord;
	}
	
	/**
	 * Renders one screen quadrant on white by shifting the origin to it. It keeps the even pixels
	 * of even rows, writing them at half coordinates into dest, so a quadrant starting at x=i
	 * lands from column i/2.
	 */
	private void renderQuadrant(GameImage image, int scratch[], int dest[], int startX, int startY, int width, int height) {
		int row = 0;
		GraphicsCanvas g = image.createGraphics();
		g.setGraphicsColor(0xffffffff);
		g.fillRect(0, 0, width, height);
		g.translate(-startX, -startY);
		appState.drawMap(g, false, false, false, false);
		g.translate(startX, startY);
		image.readPixels(scratch, 0, width, 0, 0, width, height);
		for(; row < height / 2; row++) {
			
			int srcOffset = row * 2 * width;
			int dstOffset = (startY / 2 + row) * width + startX / 2;
			for(int col = 0; col < width / 2; col++) {
				dest[dstOffset + col] = scratch[srcOffset + col * 2];
			}
		}

	}

	/**
	 * buffer must hold width × height pixels; run passes pixelBuffer, which is sized to match
	 * mapImage.
	 */
	private static void copyPixels(GameImage image, int[] buffer) {
		int width = image.getWidth();
		image.readPixels(buffer, 0, width, 0, 0, width, image.getHeight());
	}
	
}
