/*
 * Drives the "show my position" hint on the map from a LocationReporter. When a precise fix
 * exists, showHint zooms until the accuracy area fits the screen and points the controller at the
 * position. It then posts a rounded accuracy message to targetReporter. shouldShowHint runs that
 * flow on the first check and opens a one-time popup, remembered in PersistentStore. advanceState
 * moves the private state through 0, 1, 2 and 3 and posts follow-up messages. The draw methods
 * render the accuracy area, the position icon with a direction triangle, the popup and, with soft
 * keys, an on-screen button that handleClick and handleKey route back into showHint.
 */
package unnamed;

public final class HintController extends SessionTask {
	
	 
	/**
	 * Vertical position of the on-screen button: UiHelper's selectedIndex minus the bar height and
	 * the touch icon space.
	 */
	private static int computeCenterY() {
		UiHelper ui = UiHelper.getInstance();
		return ui.selectedIndex - (ui.barHeight + ui.getTouchIconSpace());
	}
	
	
	/**
	 * Horizontal position of the on-screen button: the screen width minus one item height.
	 */
	private static int computeCenterX() {
		final UiHelper ui = UiHelper.getInstance();
		return ui.width - ui.getItemHeight();
	}
	
	
	/**
	 * Set after the first shouldShowHint pass with a precise fix; advanceState does nothing until
	 * then.
	 */
	private boolean checked;
	
	
	private final Controller controller;
	private final AppState appState;
	private boolean pendingHint;
	private final LocationReporter locationReporter;
	private final LocationReporter targetReporter;
	/**
	 * The two steps after 0 and 1 in the hint sequence; showHint sets stateShown and advanceState
	 * moves it to stateFinished.
	 */
	private static int stateShown = 2;
	private static int stateFinished = 3;
	
	public boolean requested;
	
	
	/**
	 * Reported accuracy converted to pixels at the current zoom; showHint uses it to decide how
	 * far to zoom out.
	 */
	private int getTargetDistance() {
		return appState.getZoom().toPixels(locationReporter.getAccuracy());
	}
	
	
	private Coordinate getTargetPosition() {
		// While navigation is active and high contrast is off, the raw location is passed through
		// the shared FixedVector's correctLocation.
		if (isGpsEnabled()) {
			return FixedVector.getSharedInstance().correctLocation(locationReporter.getLocation());
		} else {
			return locationReporter.getLocation();
		}
		
	}
	
	
	public final Coordinate getLink() {
		return getTargetPosition();
	}
	
	
	private int state;
	private OnScreenButton button;
	
	
	private static final String NAME_KEY;
	
	static {
		NAME_KEY = "GPS_FIX"; 
	}
	
	
	private boolean hasDialog() {
		return dialog != null;
	}
	
	
	/**
	 * Returns s unchanged unless settings are enabled and a direct source with a non-empty status
	 * exists; then that status is appended after a space.
	 */
	private String appendTargetName(String s) {
		if (FixedVector.getSettings().isEnabled()) {
			GpsTracker source = locationReporter.getDirectSource();
			if (source != null) {
				if (StringUtil.isNullOrEmpty(source.status)) {
					return s;
				} else {
					return new StringBuffer().append(s).append(" ").append(source.status).toString();
				}
			}
		}
		
		return s;
	}

	
	private boolean isGpsEnabled() {
		if (FixedVector.isNavigationActive() && !appState.isHighContrast()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	
	public final boolean isActive3() {
		// True only with a cell and either a final fix, or a source without a precise fix.
		if (!locationReporter.hasAnyCell() ||  (!locationReporter.hasFinalFix() && (locationReporter.hasPreciseFix() || !locationReporter.hasSource()))) {
			return false;
		}
		return true;
	}
	
	
	private boolean isTargetInRange() {
		// The area is drawn only for a precise fix whose accuracy exceeds 30 and spans more than 8
		// pixels at the current zoom.
		if (locationReporter.hasPreciseFix() && locationReporter.getAccuracy() > 30 && getTargetDistance() > (8)) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	public final boolean isVisibleNow() {
		if (locationReporter.hasSource() && locationReporter.hasPreciseFix()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	
	/**
	 * Changes whenever the target position or its accuracy changes, and is 0 whenever the area is
	 * not drawn.
	 */
	public final int computeKey() {
		if (isTargetInRange()) {
			return getTargetPosition().hashCode() * 29 + locationReporter.getAccuracy();
		} else {
			return 0;
		}
		
	}

	
	/**
	 * Twice the accuracy, i.e. the full diameter, e.g. 50 gives 100; getMinLevel returns the same,
	 * so the drawn area is round.
	 */
	public final int getMaxLevel() {
		if (locationReporter.hasPreciseFix()) {
			return locationReporter.getAccuracy() * 2;
		} else {
			return 0;
		}
		
	}
	
	
	public final int getMinLevel() {
		if (locationReporter.hasPreciseFix()) {
			return locationReporter.getAccuracy() * 2;
		} else {
			return 0;
		}
		
	}
	
	
	/**
	 * The high-contrast setting picks the alternative value; outside range both masks return
	 * 0xffffffff.
	 */
	public final int getTintMask() {
		if (isTargetInRange()) {
			if (appState.isHighContrast()) {
				return 0x180000ff;
			}
			return 0x100000ff;
		}
		return 0xffffffff;
	}
	
	
	public final int getHighlightMask() {
		if (isTargetInRange()) {
			if (appState.isHighContrast()) {
				return 0x400000ff;
			}
			return 0x200000ff;
		} else {
			return 0xffffffff;
		}
		
	}
	
	
	public final void drawHint(GraphicsCanvas canvas) {
		// The button exists only with soft keys and is drawn only while a source exists and no
		// location has been set in HelpController.
		if (button != null && locationReporter.hasSource() && HelpController.isLocationUnset()) {
			button.paintAt(canvas, 0, 0);
		}
		
	}
	
	
	// Draws the accuracy area around the target position.
	public final void drawAccuracy(GraphicsCanvas canvas) {
		if (isTargetInRange() && !FixedVector.isSimpleMode()) {
			ZoomLevel zoom = appState.getZoom();
			Point p = appState.toScreenPoint(getTargetPosition());
			int width = zoom.toPixels(getMinLevel());
			int height = zoom.toPixels(getMaxLevel());
			// Shifting by half the size turns the centre point into the arc's top-left corner.
			p.x -= width / 2;
			p.y -= height / 2;
			UiHelper.getInstance();
			UiHelper.drawArcMarker(canvas, p, width, height, getHighlightMask(), getTintMask());
		}
	}
	
	
	public final void drawIndicator(GraphicsCanvas canvas, int n) {
		if (isVisibleNow()) {
			UiHelper.getInstance();
			if (!UiHelper.isLocationReady()) return;
			
			Point screenPos = appState.toScreenPoint(getTargetPosition());
			int x = screenPos.x;
			int y = screenPos.y;
			
			// n picks the icon frame modulo the number of icons, so any non-negative n is valid.
			GameImage image = UiHelper.locationIcons[n % UiHelper.locationIcons.length];
			int size = image.getHeight();
			canvas.drawImage(image, x - size / 2, y - size / 2);
			
			final int mnc;
			if ((mnc = locationReporter.getCellMnc()) >= 1) {
				// direction arrow around the marker
				int angle = 90 - locationReporter.getCellLac();
				if (angle < 0) {
					angle += 360;
				}
				// Offsets are four thirds of the icon height times sine and cosine, then passed to
				// clampRange with a limit of 250.
				int cdx = -size * AppState.sinOf(angle) * 4 / 3;
				int cdy = size * AppState.cosOf(angle) * 4 / 3;
				cdx = AppState.clampRange(cdx, 250);
				cdy = AppState.clampRange(cdy, 250);
				
				int index =  AppState.clampRange(cdy * 3, 8);
				int n7 =  AppState.clampRange(cdx * 3, 8);
				int x2 = index + -cdx / 4;
				int y2 = n7 + cdy / 4;
				int x3 = index + cdx / 4;
				int y3 = n7 + -cdy / 4;
				
				canvas.setGraphicsColor(0x6baf);
				// The tip uses cdy for x and cdx for y; the fill is drawn first and the outline
				// after it, so the outline stays visible.
				canvas.fillTriangle(x + cdy, y + cdx, x + x2, y + y2, x + x3, y + y3);
				canvas.setGraphicsColor(0x9cff);
				canvas.drawTriangle(x + cdy, y + cdx, x + x2, y + y2, x + x3, y + y3);
			}
			
			
		} else {
			// Dropping the popup while no precise fix is visible keeps it from being painted
			// below.
			dialog = null;
		}
		
		if (hasDialog()) {
			Point c = appState.toScreenPoint(getTargetPosition());
			// The popup marks a point just up and to the right of the target and is centred across
			// the inner width at the top.
			dialog.setMark(c.x + 3, c.y - 3);
			UiHelper ui = UiHelper.getInstance();
			dialog.paintAt(canvas, (ui.getInnerWidth() - dialog.width) / 2, 0);
		}
		
	}
	
	
	private void showHint(boolean loadAsync) {
		if (locationReporter.hasPreciseFix()) {
			requested = true;
			final MapScreen active = controller.navigation.getActivePanel();
			if (active != null) {
				active.resetModel();
			}
			
			// With loadAsync the zoom first resets to level 15, then to 19 if the location is on
			// screen, before the fit loop runs.
			if (loadAsync) {
				appState.setZoom(ZoomLevel.ofLevel(15));
				if (AppState.isOnScreen(locationReporter.getLocation())) {
					appState.setZoom(ZoomLevel.ofLevel(19));
				}
				
			}
			
			// zoom out until the accuracy area fits on screen
			int zoom = getTargetDistance();
			UiHelper ui = UiHelper.getInstance();
			// Each pass calls next() and remeasures; the loop ends once the accuracy in pixels is
			// at most half of both selectedIndex and width.
			while (zoom > ui.selectedIndex / 2 || zoom > ui.width / 2) {
				appState.setZoom(appState.getZoom().next());
				zoom = getTargetDistance();
			}
			
			
			Coordinate t = getTargetPosition();
			controller.setTarget(t, true);
			
			// With the state values this class assigns (0 to 3), the condition holds in every
			// case, so the message is posted and state becomes stateShown.
			if (state == 0 || state == 1 || state == stateShown || locationReporter.hasFinalFix() || state == stateFinished && !locationReporter.hasFinalFix()) {
				int accuracy = locationReporter.getAccuracy();
				if (accuracy >= 0) {
					if (isGpsEnabled()) {
						if (!FixedVector.getSharedInstance().containsLocation(t)) {
							accuracy += FixedVector.accuracyPenalty;
						}
					}
					
					// Rounds down to tens between 11 and 100, e.g. 47 gives 40; to hundreds above
					// 100, e.g. 345 gives 300; 10 or less stays as is.
					if (accuracy <= 100) {
						if (accuracy > 10) {
							accuracy -= accuracy % 10;
						}
					} else {
						accuracy -= accuracy % 100;
					}
					
					String s = StringUtil.formatMessage(LocationReporter.getLocaleString(262), String.valueOf(accuracy));
					if (FixedVector.getSettings().isEnabled()) {
						s = appendTargetName(s);
					}
					targetReporter.setSource(s, 2);
				}
				
				state = stateShown;
			}
			
			controller.updateControls();
		} else if (locationReporter.hasSource()) {
			if (!locationReporter.hasFinalFix()) {
				String s = LocationReporter.getLocaleString(558);
				if (FixedVector.getSettings().isEnabled()) {
					s = appendTargetName(s);
				}
				targetReporter.setSource(s, 2);
			} else {
				requested = true;
				MapScreen active = controller.navigation.getActivePanel();
				if (active != null) {
					active.resetModel();
				}
				
			}
		}
		
	}
	

	private FramedPanel dialog;
	
	
	private void showDialog() {
		// The popup's first line uses the second font and the other lines the first; the text
		// depends on whether soft keys exist.
		FontFactory factory = LocationReporter.getInstance().getPlatform();
		CanvasFont f = factory.createFont(1, false, false, 0xff000000, false);
		CanvasFont f21 = factory.createFont(1, true, false, 0xff000000, false);
		final String text = (LocationReporter.hasSoftKeys()) ? LocationReporter.getLocaleString(543) : LocationReporter.getLocaleString(264);
		String[] lines = StringUtil.split(text, '\n');
		UiHelper ui = UiHelper.getInstance();
		dialog = ui.createPopupMenu(lines, new CanvasFont[] {f21, f, f}, ui.width / 2, ui.selectedIndex / 2);
		pendingHint = true;
		// Persisting NAME_KEY makes later shouldShowHint runs treat the hint as already shown.
		PersistentStore.putBoolean(NAME_KEY, true);
	}
	
	
	private static final int OPTIONAL_MODE_DOES_NOTHING = -2;
	private static final int OPTIONAL_MODE_SEMAPHORE2 = 3;
	
	
	/**
	 * force only marks a pending hint when a precise fix exists; the hint itself is always
	 * attempted.
	 */
	public final void requestHint(boolean force) {
		if (force && locationReporter.hasPreciseFix()) {
			pendingHint = true;
		}
		showHint(false);
	}
	
	
	public final boolean handleClick(InputEvent event) {
		if (button != null) {
			// Option -2 is consumed without action, option 3 shows the hint, and any other result
			// is passed on.
			switch (button.findOptionAt(event)) {
				case OPTIONAL_MODE_DOES_NOTHING:
					break;
				case OPTIONAL_MODE_SEMAPHORE2:
					showHint(false);
					break;
				default:
					return false;
			}
			return true;
		} else return false;
		
	}
	
	
	public final boolean handleKey(KeyPress key) {
		// While connected with the popup open, any key closes it and is consumed; key code 7 also
		// shows a message.
		if (controller.isConnected() && hasDialog()) {
			if (key.keyCode == 7) {
				controller.showMessage(LocationReporter.getLocaleString(312));
			}
			
			dialog = null;
			return true;
		} else if (key.getChar() == '0') {
			requestHint(false);
			return true;
		} else {
			return false;
		}
		
	}

	
	
	/**
	 * Rebuilds an open popup and moves the button so both follow the current screen size.
	 */
	public final void refresh() {
		if (hasDialog()) {
			showDialog();
		}
		
		if (button != null) {
			UiHelper ui = UiHelper.getInstance();
			button.setBounds(
					computeCenterX(), computeCenterY(), ui.getItemHeight(),
					ui.getTouchIconSpace());
		}
	}

	
	public final void updateCompass() {
		if (LocationReporter.hasSoftKeys()) {
			// The button is created only when soft keys exist, so this check also keeps the call
			// away from a null button.
			button.clearHover();
		}
	}
	
	
	public HintController(LocationReporter locationReporter, Controller controller, AppState appState, LocationReporter targetReporter) {
		this.locationReporter = locationReporter;
		this.controller = controller;
		this.appState = appState;
		this.targetReporter = targetReporter;
		
		if (LocationReporter.hasSoftKeys()) {
			button = new OnScreenButton(computeCenterX(), computeCenterY(), '\ued39', '\ued3a');
		}
	}
	
	
	public final void reset() {
		requested = false;
		dialog = null;
		// The pending message is posted at most once per pending flag, and only while connected
		// without soft keys.
		if (pendingHint && controller.isConnected() && !LocationReporter.hasSoftKeys()) {
			targetReporter.setSource(LocationReporter.getLocaleString(261), 2);
			pendingHint = false;
		}
	}

	
	/**
	 * Returns true only when it posts a message and changes state: 0 to 1, or stateShown to
	 * stateFinished once the fix is final and the target reporter has no source name.
	 */
	public final boolean advanceState() {
		if (locationReporter.hasPreciseFix()) {
			if (checked) {
				if (state == 0 && !requested && controller.isConnected() && !LocationReporter.hasSoftKeys() ) {
					targetReporter.setSource(LocationReporter.getLocaleString(261), 2);
					state = 1;
					return true;
				} else if (state == stateShown && locationReporter.hasFinalFix() && !targetReporter.hasSourceName() && controller.isConnected()) {
					state = stateFinished;
					if (!LocationReporter.hasSoftKeys()) {
						targetReporter.setSource(LocationReporter.getLocaleString(256), 2);
					}
					return true;
				} else return false;
			}
		}
		return false;
	}
	
	
	public final boolean shouldShowHint() {
		if (locationReporter.hasPreciseFix()) {
			Coordinate current = getTargetPosition();
			if (!checked && controller.isAvailable()) {
				boolean alreadyShown = PersistentStore.getBoolean(NAME_KEY, false);
				boolean showHint = true;
				if (alreadyShown) {
					// once the hint was shown, only jump to a fresh fix after a long pause
					long lastFixTime = controller.lastFixTime;
					// A fix counts as recent within 8000 ms; the pause counts as long when the
					// last sync precedes the last fix by more than three hours (10,800,000 ms).
					int recentFix = lastFixTime + 8000L > System.currentTimeMillis() ? 1 : 0;
					int longPause = controller.lastSyncTime + 3 * 60 * 60 * 1000L >= lastFixTime ? 0 : 1;
					showHint = longPause != 0 && recentFix != 0;
				} 
				
				if (showHint) {
					showHint(true);
					if (!alreadyShown) {
						showDialog();
					}
				}
			}	
			
			// Set even when the controller is unavailable, so the first-time logic runs at most
			// once.
			checked = true;
			// Moves the target only for a requested hint whose position differs from the last one;
			// an MNC above 5 also enters the controller's mode.
			if (requested && !current.equals(appState.getLastLocation())) {
				controller.setTarget(current, true);
				if (locationReporter.getCellMnc() > 5) controller.enterMode();
				return true;
			}
		}
		return false;
	}
	
}
