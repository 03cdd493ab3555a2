/*
 * Shows the device's location fix on the map and drives the messages and first-fix dialog around
 * it. The primary LocationReporter supplies the fix, an age value and permission state. This class
 * turns them into a ring, a direction icon with an optional heading triangle, an on-screen button,
 * and text posted to the secondary reporter. showMessage centres and zooms the map on the fix and
 * sets suppressed, which makes refreshGps keep recentring on later fixes until reset or
 * stopFollowing clears it. A state number from 0 to STATE_DONE records which messages have been
 * posted, and advanceState and showMessage change it.
 */
package unnamed;

public final class GpsArrow extends PayloadTask {
    /**
     * Created only when LocationReporter.isAllowed() holds at construction, so it can be null.
     */
    private TextButton button;
    /**
     * Non-null while the first-fix dialog is up. It is dismissed by a key press, by reset, or when
     * no fix is nearby.
     */
    private ChoiceGroup dialog;
    private static int STATE_NEAR = 2;
    private static int STATE_DONE = 3;
    private boolean queried;
    private int state;

    private MapScreen mapScreen;
    private MapTileManager tileManager;
    private LocationReporter reporter;
    /**
     * Set by showGpsDialog and by forced updates, and cleared by reset once it can post message
     * 261.
     */
    private boolean pendingDialog;
    private LocationReporter secondaryReporter;
    public boolean suppressed;

    public final Coordinate getChild() {
        return getTargetLocation();
    }

    private static int getTopSpace() {
        UIHelper h = UIHelper.getInstance();
        return h.height - (h.footerHeight + h.getTouchIconHeight());
    }

    private static int getLeftSpace() {
        UIHelper h = UIHelper.getInstance();
        return h.width - h.getIconSize();
    }

    /**
     * Pixel size, at the current zoom, of the reporter's age value read as meters. shouldShowArrow
     * and the zoom-out loop in showMessage use it.
     */
    public int getOpcode() {
        return this.tileManager.getLevel().metersToPixels(this.reporter.getCurrentAge());
    }

    private Coordinate getTargetLocation() {
        // While location is enabled and the map is not frozen, the raw location is mapped through
        // the route helper's toLocalPoint.
        return isGpsAvailable() ? AuthManager.getRouteHelper().toLocalPoint(this.reporter.getCurrentLocation()) : this.reporter.getCurrentLocation();
    }

    private String appendPlayerName(String message) {
        if (!AuthManager.getSettings().isEnabled()) {
            return message;
        }
        LocationProviderHandler player = this.reporter.findCellProvider();
        if (player == null || TextUtil.isEmpty(player.status)) {
            return message;
        }
        // For message A and status B the result is A B, joined by one space.
        return new StringBuffer(String.valueOf(message)).append(" ").append(player.status).toString();
    }

    public final void drawArrow(GraphicsContext g) {
        if (this.button != null && this.reporter.hasCurrentSource() && HelpView.shouldShowLocationPrompt()) {
            this.button.render(g, 0, 0);
        }
    }

    public final void updateArrow() {
        if (LocationReporter.isAllowed()) {
            this.button.reset();
        }
    }

    private boolean hasDialog() {
        return this.dialog != null;
    }

    private boolean isGpsAvailable() {
        return AuthManager.isLocationEnabled() && !this.tileManager.isFrozen();
    }

    public final boolean isVisible2() {
        return this.reporter.canReport() && (this.reporter.isPermitted() || (!this.reporter.hasCurrentFix() && this.reporter.hasCurrentSource()));
    }

    public final boolean isNearby() {
        return this.reporter.hasCurrentSource() && this.reporter.hasCurrentFix();
    }

    private boolean shouldShowArrow() {
        // The ring shows only with a fix, an age above 30 and a pixel radius above 8.
        return this.reporter.hasCurrentFix() && this.reporter.getCurrentAge() > 30 && getOpcode() > 8;
    }

    public final int getMaxHeight() {
        return !shouldShowArrow() ? 0 : (getTargetLocation().hashCode() * 29) + this.reporter.getCurrentAge();
    }

    public final int getMinHeight() {
        // Twice the age, used by drawTargetIcon as the ring's diameter before metersToPixels.
        return !this.reporter.hasCurrentFix() ? 0 : this.reporter.getCurrentAge() * 2;
    }

    public final int getMinWidth() {
        return !this.reporter.hasCurrentFix() ? 0 : this.reporter.getCurrentAge() * 2;
    }

    public final void update(boolean forceUpdate) {
        // A forced update with a fix leaves a message pending for reset; then showMessage runs
        // without the first-fix zoom.
        if (forceUpdate && this.reporter.hasCurrentFix()) {
            this.pendingDialog = true;
        }
        showMessage(false);
    }

    public final boolean handleInput(PointerEvent event) {
        boolean handled = false;
        if (this.button == null) {
            return false;
        }
        // A result of -2 means consumed with no action, and 3 means recentre through showMessage.
        // Any other result leaves the event unhandled.
        switch (this.button.handleMouse(event)) {
            case -2:
                handled = true;
                break;
            case 3:
                handled = true;
                showMessage(false);
                break;
        }
        return handled;
    }

    public final boolean handleEvent(KeyPress event) {
        // While the dialog is up, every key closes it and is consumed, and target code 7 also
        // opens page 312. Otherwise only '0' is consumed, running update(false).
        if (this.mapScreen.isMapReady() && hasDialog()) {
            if (event.targetCode == 7) {
                this.mapScreen.showPage(LocationReporter.getStringById(312));
            }
            this.dialog = null;
            return true;
        } else if (event.getChar() != '0') {
            return false;
        } else {
            update(false);
            return true;
        }
    }

    public final void refreshDisplay() {
        // Rebuilt so the dialog follows the current screen size. This also sets pendingDialog and
        // the stored GPS_FIX again.
        if (hasDialog()) {
            showGpsDialog();
        }
        if (this.button != null) {
            UIHelper h = UIHelper.getInstance();
            // Places the button one icon width from the right edge and one touch icon height above
            // the footer.
            this.button.setBounds(getLeftSpace(), getTopSpace(), h.getIconSize(), h.getTouchIconHeight());
        }
    }

    public GpsArrow(LocationReporter reporter, MapScreen mapScreen, MapTileManager tileManager, LocationReporter secondaryReporter) {
        this.reporter = reporter;
        this.mapScreen = mapScreen;
        this.tileManager = tileManager;
        this.secondaryReporter = secondaryReporter;
        if (LocationReporter.isAllowed()) {
            this.button = new TextButton(getLeftSpace(), getTopSpace(), '\ued39', '\ued3a');
        }
    }

    public final void reset() {
        this.suppressed = false;
        this.dialog = null;
        // The pending message is posted as 261 only once the map is ready and location is not
        // allowed; otherwise it stays pending.
        if (this.pendingDialog && this.mapScreen.isMapReady() && !LocationReporter.isAllowed()) {
            this.secondaryReporter.setTargetUrl(LocationReporter.getStringById(261), 2);
            this.pendingDialog = false;
        }
    }

    public final boolean advanceState() {
        boolean refresh = false;
        // Runs only after refreshGps has seen a fix. State 0 goes to 1, posting 261. STATE_NEAR
        // goes to STATE_DONE once permitted and the secondary reporter holds no target URL,
        // posting 256 unless location is allowed. Returns true when the state changed.
        if (this.reporter.hasCurrentFix() && this.queried) {
            if (this.state == 0 && !this.suppressed && this.mapScreen.isMapReady() && !LocationReporter.isAllowed()) {
                this.secondaryReporter.setTargetUrl(LocationReporter.getStringById(261), 2);
                this.state = 1;
                refresh = true;
            } else if (this.state == STATE_NEAR && this.reporter.isPermitted() && !this.secondaryReporter.hasTargetUrl() && this.mapScreen.isMapReady()) {
                this.state = STATE_DONE;
                if (!LocationReporter.isAllowed()) {
                    this.secondaryReporter.setTargetUrl(LocationReporter.getStringById(256), 2);
                }
                refresh = true;
            }
        }
        return refresh;
    }

    private void showGpsDialog() {
        String finalText;
        FontFactory d = LocationReporter.getInstance().getFontFactory();
        FontRenderer base = d.createFontRenderer(1, false, false, -16777216, false);
        FontRenderer title = d.createFontRenderer(1, true, false, -16777216, false);
        // Text 543 or 264 is split at newlines. The first line uses the bold title font and the
        // next two use the base font.
        if (LocationReporter.isAllowed()) {
            finalText = LocationReporter.getStringById(543);
        } else {
            finalText = LocationReporter.getStringById(264);
        }
        String[] parts = TextUtil.split(finalText, '\n');
        UIHelper h = UIHelper.getInstance();
        this.dialog = h.createLabeledLayout(parts, new FontRenderer[]{title, base, base}, h.width / 2, h.height / 2);
        this.pendingDialog = true;
        // Storing GPS_FIX makes refreshGps skip this dialog on later first fixes.
        PreferenceStore.putBoolean("GPS_FIX", true);
    }

    public final void drawTargetIcon(GraphicsContext g) {
        if (shouldShowArrow() && !AuthManager.isHidden()) {
            ZoomLevel z = this.tileManager.getLevel();
            Point halo = this.tileManager.getOffsetTo(getTargetLocation());
            // The diameter is converted to pixels, then the halo point is moved back by half of it
            // so the ring is centred on the target. For example, a width of 80 pixels moves the
            // point 40 to the left.
            int width = z.metersToPixels(getMinWidth());
            int height = z.metersToPixels(getMinHeight());
            halo.xCoord -= width / 2;
            halo.yCoord -= height / 2;
            UIHelper.getInstance().drawRingSegment(g, halo, width, height, getMaxWidth(), getBorder());
        }
    }

    public final void drawDirectionArrow(GraphicsContext g, int direction) {
        Point p;
        if (isNearby()) {
            UIHelper.getInstance();
            if (!UIHelper.areLocationIconsLoaded()) {
                return;
            }
            p = this.tileManager.getOffsetTo(getTargetLocation());
            // The direction indexes the icon set modulo its length, so any non-negative direction
            // picks an existing icon.
            ImageWrapper icon = UIHelper.locationIcons[direction % UIHelper.locationIcons.length];
            int size = UIHelper.locationIcons[direction % UIHelper.locationIcons.length].getHeight();
            g.drawImage(icon, p.xCoord - (size / 2), p.yCoord - (size / 2));
            if (this.reporter.getPrecision() >= 1) {
                // The parameter is reused as the heading, 90 minus accuracy, and a negative result
                // gets 360 added once. Accuracy 30 gives 60; accuracy 120 gives -30, which becomes
                // 330.
                direction = 90 - this.reporter.getAccuracy();
                if (direction < 0) {
                    direction += 360;
                }
                // heading triangle: tip offset, then two base corners beside the 3/8 point
                int tipY = -size * MapTileManager.sin(direction) * 4 / 3;
                int tipX = size * MapTileManager.cos(direction) * 4 / 3;
                // Y was negated because screen y grows downward. Both offsets are scaled down
                // through MapTileManager.divide by 250 before the base corners are taken.
                tipY = MapTileManager.divide(tipY, 250);
                tipX = MapTileManager.divide(tipX, 250);
                int rightX = MapTileManager.divide(tipX * 3, 8);
                int rightY = MapTileManager.divide(tipY * 3, 8);
                // Each base corner lies a quarter of the tip vector to one side, perpendicular to
                // it: offsets (-tipY/4, tipX/4) and (tipY/4, -tipX/4).
                int leftX = -tipY / 4 + rightX;
                int leftY = tipX / 4 + rightY;
                rightX += tipY / 4;
                rightY += -tipX / 4;
                g.setColor(27567);
                g.fillTriangle(p.xCoord + tipX, p.yCoord + tipY, p.xCoord + leftX, p.yCoord + leftY, p.xCoord + rightX, p.yCoord + rightY);
                g.setColor(40191);
                g.drawTriangle(p.xCoord + tipX, p.yCoord + tipY, p.xCoord + leftX, p.yCoord + leftY, p.xCoord + rightX, p.yCoord + rightY);
            }
        } else {
            // Without a nearby fix the dialog is dropped, so the block below does not draw it.
            this.dialog = null;
        }
        if (hasDialog()) {
            p = this.tileManager.getOffsetTo(getTargetLocation());
            // Anchored 3 pixels right of and above the target, then rendered centred across the
            // inner width.
            this.dialog.setPosition(p.xCoord + 3, p.yCoord - 3);
            this.dialog.render(g, (UIHelper.getInstance().getInnerWidth() - this.dialog.width) / 2, 0);
        }
    }

    private void showMessage(boolean centerOnTarget) {
        if (this.reporter.hasCurrentFix()) {
            // Following starts here, and refreshGps keeps the map on later fixes while this stays
            // true.
            this.suppressed = true;
            NavigationController n = this.mapScreen.mainController.activePanel();
            if (n != null) {
                n.onReset();
            }
            // The first-fix zoom is level 15, or level 19 when the location lies in the valid
            // region.
            if (centerOnTarget) {
                this.tileManager.moveToLevel(ZoomLevel.ofLevel(15));
                if (MapTileManager.isInValidRegion(this.reporter.getCurrentLocation())) {
                    this.tileManager.moveToLevel(ZoomLevel.ofLevel(19));
                }
            }
            int radius = getOpcode();
            // Zooms out one level at a time until the age radius fits within half the screen both
            // ways. On a 240 by 320 screen this stops once the radius is at most 120 pixels.
            while (radius > UIHelper.getInstance().height / 2 || radius > UIHelper.getInstance().width / 2) {
                this.tileManager.moveToLevel(this.tileManager.getLevel().previousLevel());
                radius = getOpcode();
            }
            Coordinate center = getTargetLocation();
            this.mapScreen.centerOn(center, true);
            if (this.state == 0 || this.state == 1 || this.state == STATE_NEAR || this.reporter.isPermitted()
                    || (this.state == STATE_DONE && !this.reporter.isPermitted())) {
                int age = this.reporter.getCurrentAge();
                if (age >= 0) {
                    // When location is enabled and the target is off the route, the age is
                    // increased by AuthManager.penaltyOffset before display.
                    if (isGpsAvailable() && !AuthManager.getRouteHelper().isOnRoute(center)) {
                        age += AuthManager.penaltyOffset;
                    }
                    // Values up to 10 stay unchanged, values up to 100 round down to tens, and
                    // values above 100 round down to hundreds. So 47 shows as 40, 100 as 100 and
                    // 356 as 300.
                    if (age <= 100) {
                        if (age > 10) {
                            age -= age % 10;
                        }
                    } else {
                        age -= age % 100;
                    }
                    String buildAgeLabel = TextUtil.formatOneArg(LocationReporter.getStringById(262), String.valueOf(age));
                    if (AuthManager.getSettings().isEnabled()) {
                        buildAgeLabel = appendPlayerName(buildAgeLabel);
                    }
                    this.secondaryReporter.setTargetUrl(buildAgeLabel, 2);
                }
                // Reaching STATE_NEAR is what lets advanceState later move on to STATE_DONE.
                this.state = STATE_NEAR;
            }
            this.mapScreen.refreshDisplay();
        } else if (this.reporter.hasCurrentSource()) {
            if (this.reporter.isPermitted()) {
                this.suppressed = true;
                NavigationController cc2 = this.mapScreen.mainController.activePanel();
                if (cc2 != null) {
                    cc2.onReset();
                }
            } else {
                // With a source but no fix and no permission, message 558 is posted instead of
                // moving the map.
                String finalText = LocationReporter.getStringById(558);
                if (AuthManager.getSettings().isEnabled()) {
                    finalText = appendPlayerName(finalText);
                }
                this.secondaryReporter.setTargetUrl(finalText, 2);
            }
        }
    }

    public final boolean refreshGps() {
        if (this.reporter.hasCurrentFix()) {
            Coordinate center = getTargetLocation();
            // The first-fix block runs at most once. queried becomes true after any fix, even when
            // the map was not idle and nothing was shown.
            if (!this.queried && this.mapScreen.isIdle()) {
                boolean showDialog = true;
                boolean isNewFix = PreferenceStore.getBoolean("GPS_FIX", false);
                if (isNewFix) {
                    long fixTime = this.mapScreen.lastFixTime;
                    boolean recentFix = fixTime + 8000L > System.currentTimeMillis();
                    // After an earlier dialog, the first fix is shown again only under two
                    // conditions. It must be under 8000 ms old, and the last settings time must
                    // lie more than 10800000 ms (three hours) before it.
                    boolean staleSettings = this.mapScreen.lastSettingsTime + 10800000L < fixTime;
                    showDialog = staleSettings && recentFix;
                }
                if (showDialog) {
                    showMessage(true);
                    if (!isNewFix) {
                        showGpsDialog();
                    }
                }
            }
            this.queried = true;
            // While following, each fix that moves the target off the map centre recentres the map
            // and returns true. A precision above 5 also touches the clock.
            if (this.suppressed && !center.equals(this.tileManager.getCenter())) {
                this.mapScreen.centerOn(center, true);
                if (this.reporter.getPrecision() > 5L) {
                    this.mapScreen.touchClock();
                }
                return true;
            }
        }
        return false;
    }

    public final int getBorder() {
        // drawTargetIcon passes this value and getMaxWidth to drawRingSegment. Both return -1 when
        // no ring is shown; otherwise the constant depends on whether the map is frozen.
        if (!shouldShowArrow()) {
            return -1;
        }
        return this.tileManager.isFrozen() ? 402653439 : 268435711;
    }

    public final int getMaxWidth() {
        if (!shouldShowArrow()) {
            return -1;
        }
        return this.tileManager.isFrozen() ? 1073742079 : 536871167;
    }

    /** The map no longer follows the location fix. */
    public final void stopFollowing() {
        this.suppressed = false;
    }
}
