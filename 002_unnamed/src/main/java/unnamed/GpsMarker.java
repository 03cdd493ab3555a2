/*
 * Tracks the device position on the map: it decides when the map follows the position, zooms so
 * the accuracy area fits, and shows staged status messages. On each tick the engine calls update,
 * which runs checkFix and then checkAnnounce. checkFix centers and announces on the first tracking
 * pass, and checkAnnounce moves stage from 0 to 1 and from stageOne to stageTwo. The state shared
 * between the calls is waiting (the map follows), stage, checked and hintShown, and setFollowing,
 * setActive and clearState restart or reset it. The dot is painted here, while the accuracy area's
 * size, colors and change signature reach the tile layer through the DataLoader accessors.
 */
package unnamed;

public final class GpsMarker extends DataLoader {
    /**
     * Source of position, accuracy, signal, fix and tracking state.
     */
    private AppConfig cursor;
    /**
     * Map view controller: current scale, zoom, center and busy state.
     */
    private TileMapController tracker;
    private Engine route;
    /**
     * Shows the staged messages; its busy state holds back the stageTwo message.
     */
    private AppConfig display;
    /**
     * Created only when AppConfig.isEmulated() is true, and null otherwise, so handleKey and
     * layoutOverlay skip it.
     */
    private IconButton overlay;
    /**
     * stageOne and stageTwo are set to 2 and 3 in the static block, after the values 0 and 1 that
     * checkAnnounce uses first.
     */
    private static int stageOne;
    private static int stageTwo;
    /**
     * Set by the first checkFix pass while tracking; checkAnnounce does nothing until then.
     */
    private boolean checked;
    private MarkerFrame hint;
    private int stage;
    /**
     * While true, clearState shows string 261 once and then clears this flag.
     */
    private boolean hintShown;
    /**
     * True while the map follows the position.
     */
    public boolean waiting;

    public final Item getResult() {
        return this.currentPoint();
    }

    /**
     * Page width minus the left and right insets; for example, width 240 with insets 10 and 20
     * gives 210.
     */
    private static int getAvailableWidth() {
        PageFactory pageFactory = PageFactory.getInstance();
        return pageFactory.width - (pageFactory.leftInset + pageFactory.rightInset());
    }

    /**
     * Only the bottom inset is subtracted from the height.
     */
    private static int getAvailableHeight() {
        PageFactory pageFactory = PageFactory.getInstance();
        return pageFactory.height - pageFactory.bottomInset();
    }

    /**
     * Accuracy converted to pixels at the current map scale; announce uses it as the radius to fit
     * on screen.
     */
    public int getOrder() {
        return this.tracker.currentScale().scale(this.cursor.getAccuracy());
    }

    /**
     * Snaps to a road only when snapping is on and the tracker is idle, so the drawn point matches
     * usesSnap.
     */
    private Item currentPoint() {
        return this.usesSnap() ? EmptyTile.getSnapper().snap(this.cursor.getPosition()) : this.cursor.getPosition();
    }

    /**
     * Appends a space and the GPS status text, but only when the settings are enabled and that
     * text is non-empty; otherwise the text is returned unchanged.
     */
    private String decorate(String text) {
        if (EmptyTile.getSettings().isEnabled()) {
            GpsLocator gps = this.cursor.getGps();
            if (gps != null && !TextUtil.isEmpty(gps.statusText)) {
                return new StringBuffer(String.valueOf(text)).append(" ").append(gps.statusText).toString();
            }
        }
        return text;
    }

    public final void releaseOverlay() {
        if (AppConfig.isEmulated()) {
            this.overlay.release();
        }
    }

    private boolean hasHint() {
        return this.hint != null;
    }

    private boolean usesSnap() {
        return EmptyTile.isSnapEnabled() && !this.tracker.isBusy();
    }

    /**
     * && binds before ||, so this is true when there is a signal and either a fix, or no tracking
     * while moving.
     */
    public final boolean isPending() {
        return this.cursor.hasSignal() && (this.cursor.hasFix() || !this.cursor.isTracking() && this.cursor.isMoving());
    }

    public final boolean isLocked() {
        return this.cursor.isMoving() && this.cursor.isTracking();
    }

    /**
     * The accuracy area is drawn only while tracking, with accuracy above 30 and a radius of more
     * than 8 pixels.
     */
    private boolean isNearby() {
        return this.cursor.isTracking() && this.cursor.getAccuracy() > 30 && this.getOrder() > 8;
    }

    /**
     * Mixes the point's hash with the accuracy so that the layer hash changes when either one
     * changes; it is 0 when no area is drawn.
     */
    public final int getSignature() {
        return this.isNearby() ? this.currentPoint().hashCode() * 29 + this.cursor.getAccuracy() : 0;
    }

    /**
     * The marker's extent is twice the accuracy, which drawRoute scales to pixels; it is 0 while
     * not tracking.
     */
    public final int getMaxValue() {
        return this.cursor.isTracking() ? (this.cursor.getAccuracy() * 2) : 0;
    }

    public final int getMinValue() {
        return this.cursor.isTracking() ? (this.cursor.getAccuracy() * 2) : 0;
    }

    /**
     * Activating while tracking marks hintShown, so that a later clearState shows its message; the
     * current zoom is kept as the start for fitting.
     */
    public final void setActive(final boolean flag) {
        if (flag && this.cursor.isTracking()) {
            this.hintShown = true;
        }
        this.announce(false);
    }

    /**
     * A hit result of -2 is consumed with no action, 3 re-centers, and any other result is left to
     * other handlers.
     */
    public final boolean handleKey(final InputEvent event) {
        if (this.overlay != null) {
            switch (this.overlay.hitTest(event)) {
                case -2: {
                    break;
                }
                case 3: {
                    this.announce(false);
                    break;
                }
                default: {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The hint is rebuilt so that it stays centered after the page size changes; the overlay
     * bounds take the same height-then-width order as the constructor.
     */
    public final void layoutOverlay() {
        if (this.hasHint()) {
            this.showHint();
        }
        if (this.overlay != null) {
            final PageFactory instance = PageFactory.getInstance();
            this.overlay.setBounds(getAvailableHeight(), getAvailableWidth(), instance.bottomInset(), instance.rightInset());
        }
    }

    public GpsMarker(final AppConfig cursor, final Engine route, final TileMapController tracker, final AppConfig display) {
        this.cursor = cursor;
        this.route = route;
        this.tracker = tracker;
        this.display = display;
        if (AppConfig.isEmulated()) {
            this.overlay = new IconButton(getAvailableHeight(), getAvailableWidth(), '\ued39', '\ued3a');
        }
    }

    /**
     * Stops following and drops the hint frame.
     */
    public final void clearState() {
        this.waiting = false;
        this.hint = null;
        if (this.hintShown && this.route.isRunning() && !AppConfig.isEmulated()) {
            this.display.showMessage(AppConfig.getString(261), 2);
            this.hintShown = false;
        }
    }

    /**
     * Stage 0 becomes 1 with string 261 while not following. Stage stageOne becomes stageTwo once
     * a fix exists and the display is idle. True when the stage advanced.
     */
    public final boolean checkAnnounce() {
        if (this.cursor.isTracking() && this.checked) {
            if (this.stage == 0 && !this.waiting && this.route.isRunning() && !AppConfig.isEmulated()) {
                this.display.showMessage(AppConfig.getString(261), 2);
                this.stage = 1;
                return true;
            }
            if (this.stage == GpsMarker.stageOne && this.cursor.hasFix() && !this.display.isBusy() && this.route.isRunning()) {
                this.stage = GpsMarker.stageTwo;
                if (!AppConfig.isEmulated()) {
                    this.display.showMessage(AppConfig.getString(256), 2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The first text line gets the bold font and the next two get the regular font; the frame is
     * centered at half the page height and width.
     */
    private void showHint() {
        final FontFactory instance = AppConfig.getInstance().getFontFactory();
        final TextPainter regularFont = instance.createFont(1, false, false, -16777216, false);
        final TextPainter boldFont = instance.createFont(1, true, false, -16777216, false);
        final String text;
        if (AppConfig.isEmulated()) {
            text = AppConfig.getString(543);
        } else {
            text = AppConfig.getString(264);
        }
        final String[] array = TextUtil.split(text, '\n');
        final PageFactory pageFactory = PageFactory.getInstance();
        this.hint = pageFactory.createMarkerFrame(array, new TextPainter[]{ boldFont, regularFont, regularFont }, pageFactory.height / 2, pageFactory.width / 2);
        this.hintShown = true;
        // The persistent GPS_FIX flag makes later checkFix passes announce only after a long
        // pause.
        Registry.setFlag("GPS_FIX", true);
    }

    /**
     * Without tracking: when moving with no fix, string 558 is shown; when moving with a fix, the
     * map follows and navigation restarts; otherwise nothing happens. With tracking: the map
     * follows, the zoom is fitted, the route is centered, and the accuracy message is shown.
     */
    private void announce(final boolean flag) {
        if (!this.cursor.isTracking()) {
            if (this.cursor.isMoving()) {
                if (!this.cursor.hasFix()) {
                    String text = AppConfig.getString(558);
                    if (EmptyTile.getSettings().isEnabled()) {text = this.decorate(text);}
                    this.display.showMessage(text, 2);
                }
                else {
                    // Returns right after restarting navigation, so this branch neither re-centers
                    // nor changes stage.
                    this.waiting = true;
                    final NavigationHandler navigation = this.route.mapCanvas.getActiveLayer();
                    if (navigation != null) {
                        navigation.restartState();
                        return;
                    }
                }
            }
            return;
        }
        this.waiting = true;
        final NavigationHandler navigation = this.route.mapCanvas.getActiveLayer();
        if (navigation != null) {
            navigation.restartState();
        }
        // A true flag resets the zoom to 15, or to 19 for pinned positions, before the fit loop;
        // false starts from the current zoom.
        if (flag) {
            this.tracker.setZoom(ZoomLevel.of(15));
            if (TileMapController.isPinned(this.cursor.getPosition())) {
                this.tracker.setZoom(ZoomLevel.of(19));
            }
        }
        // Zoom out until the accuracy circle fits into half the screen.
        while (true) {
            // The radius is recomputed on each pass because getOrder reads the scale after each
            // setZoom.
            final int radius = this.getOrder();
            if (radius <= PageFactory.getInstance().width / 2) {
                if (radius <= PageFactory.getInstance().height / 2) {
                    break;
                }
            }
            this.tracker.setZoom(this.tracker.currentScale().getNextLevel());
        }
        final Item currentPoint = this.currentPoint();
        this.route.update(currentPoint, true);
        // For each stage value this class sets (0, 1, stageOne, stageTwo) the message shows, with
        // or without a fix.
        if (this.stage == 0 || this.stage == 1 || this.stage == GpsMarker.stageOne || this.cursor.hasFix() || this.stage == GpsMarker.stageTwo && !this.cursor.hasFix()) {
            final int accuracy = this.cursor.getAccuracy();
            // A negative accuracy skips the message, but stage still becomes stageOne.
            if (accuracy >= 0) {
                int n = accuracy;
                // A snapped point that is off the road adds EmptyTile.correction to the reported
                // figure.
                if (this.usesSnap() && !EmptyTile.getSnapper().isOnRoad(currentPoint)) {
                    n += EmptyTile.correction;
                }
                int n2;
                // Values up to 10 stay as they are, values up to 100 round down to tens, and
                // larger ones round down to hundreds: 7 stays 7, 47 becomes 40, 100 stays 100, 347
                // becomes 300.
                if (n <= 100) {
                    n2 = ((n > 10) ? (n - n % 10) : n);
                }
                else {
                    n2 = n - n % 100;
                }
                String text = TextUtil.format(AppConfig.getString(262), String.valueOf(n2));
                if (EmptyTile.getSettings().isEnabled()) {text = this.decorate(text);}
                this.display.showMessage(text, 2);
            }
            this.stage = GpsMarker.stageOne;
        }
        this.route.repaint();
    }

    /**
     * While tracking, the first pass with a route may announce, and later passes keep the map
     * centered while following. True when the map was moved.
     */
    public final boolean checkFix() {
        if (this.cursor.isTracking()) {
            final Item currentPoint = this.currentPoint();
            if (!this.checked && this.route.hasRoute()) {
                final boolean flag = Registry.getFlag("GPS_FIX", false);
                boolean set = true;
                // Once the hint was shown, only a fresh fix after a long pause announces again.
                if (flag) {
                    // recent means the fix is under 8 seconds old; longPause means the fix came
                    // more than 3 hours (10800000 ms) after the last session. For example, a fix 2
                    // s ago, 4 h after the session, announces again.
                    final boolean recent = this.route.fixTime + 8000L > System.currentTimeMillis();
                    final boolean longPause = this.route.lastSessionTime + 10800000L < this.route.fixTime;
                    set = longPause && recent;
                }
                if (set) {
                    this.announce(true);
                    // The hint frame is built only the first time, before GPS_FIX is stored.
                    if (!flag) {
                        this.showHint();
                    }
                }
            }
            this.checked = true;
            // Re-centers only when the position differs from the current map center, so an
            // unchanged position causes no update.
            if (this.waiting && !currentPoint.equals(this.tracker.currentCenter())) {
                this.route.update(currentPoint, true);
                if (this.cursor.getFixAge() > 5L) {
                    this.route.recalculate();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * -1 when no area is drawn; drawRoute skips a marker only when both colors are -1. A different
     * value is used while the tracker is busy.
     */
    public final int getBorderColor() {
        if (this.isNearby()) {
            if (this.tracker.isBusy()) {
                return 402653439;
            }
            return 268435711;
        } else {
            return -1;
        }
    }

    public final int getFillColor() {
        if (this.isNearby()) {
            if (this.tracker.isBusy()) {
                return 1073742079;
            }
            return 536871167;
        } else {
            return -1;
        }
    }

    static {
        GpsMarker.stageOne = 2;
        GpsMarker.stageTwo = 3;
    }

    // The names the engine uses.

    /** A tick or a new fix: the map follows the marker, and the hints advance. True when the map moved or a hint was shown. */
    public final boolean update() {
        // checkFix runs first so that checked is set before checkAnnounce on the same tick; both
        // always run.
        boolean moved = this.checkFix();
        return this.checkAnnounce() | moved;
    }

    /** The position dot over the map, while a fix is known (the accuracy circle is on the tiles). */
    public final void paintDot(final Painter g) {
        // A 9-pixel filled dot with an 11-pixel ring; the offsets 4 and 5 center both on the
        // screen point.
        if (this.cursor.isTracking()) {
            final Offset at = this.tracker.toScreen(this.currentPoint());
            g.setColor(0x1E5AFF);
            g.fillRoundRect(at.x - 4, at.y - 4, 9, 9, 9, 9);
            g.setColor(0xFFFFFF);
            g.drawRoundRect(at.x - 5, at.y - 5, 11, 11, 11, 11);
        }
    }

    /** The layer's change hash takes the marker's signature, so the tiles redraw when it moves. */
    public final int getHeight() {
        return this.getSignature();
    }

    /** True while the marker waits for its first usable fix, so it is drawn blinking. */
    public final boolean isBlinking() {
        return this.isPending();
    }

    /** True while the map follows the marker. */
    public final boolean isMoving() {
        return this.waiting;
    }

    /** Following on centers and zooms the map on the location; off leaves the map where it is. */
    public final void setFollowing(boolean follow) {
        // Turning following on goes through announce with a zoom reset, so it can also show the
        // accuracy message and move stage.
        if (follow) {
            this.announce(true);
        } else {
            this.waiting = false;
        }
    }

    public final void stopFollowing() {
        this.setFollowing(false);
    }

    /**
     * Pointer events use the same overlay hit test as keys.
     */
    public final boolean handlePointer(InputEvent event) {
        return this.handleKey(event);
    }

    /** A touch anywhere releases the pressed location button. */
    public final void onTouch() {
        this.releaseOverlay();
    }

    public final void layout() {
        this.layoutOverlay();
    }

    public final void reset() {
        this.clearState();
    }
}
