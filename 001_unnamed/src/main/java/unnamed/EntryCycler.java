/*
 * Steps through an array of NavController entries one place forward or back, adding a title,
 * caption and heading arrow to the image loading inherited from ImageLoader. setEntries installs
 * the array and starts a ServerEntry task for the start entry, and startLoad then moves to a
 * neighbour. Each move is staged in pendingIndex and committed by refreshView, which also derives
 * the shown text and angles, under the inherited lock.
 */
package unnamed;

public final class EntryCycler extends ImageLoader {
    private int angleOffset;
    private NavController[] entries;
    private int currentIndex;
    /**
     * Set back to -1 once refreshView copies it into currentIndex.
     */
    private int pendingIndex;
    private String title;
    private String caption;
    private boolean hasAnchor;

    public EntryCycler(GameScreen g, int cannotDraw) {
        super(g, cannotDraw);
    }

    public final String getSourcePath(boolean delta) {
        NavController nav = getEntry(delta);
        if (nav == null || !nav.hasName()) {
            return null;
        }
        return nav.startName;
    }

    public final boolean startLoad(boolean delta) {
        synchronized (this.lock) {
            NavController nav = getEntry(delta);
            // A neighbour without a name blocks the step with message 506; a missing neighbour at
            // either end passes this check.
            if (nav != null && !nav.hasName()) {
                this.screen.showText(LocationReporter.getStringById(506));
                return false;
            }
            int index = this.currentIndex;
            byte step = !delta ? (byte) -1 : (byte) 1;
            int newCurrentIndex = index + step;
            // If the neighbour's startName matches the current source path, nothing needs
            // reloading, so the view switches now. Otherwise the superclass loads, and
            // pendingIndex is kept only if that load started. This includes the case with no
            // neighbour, where getSourcePath gives null.
            if (!this.tileSource.path.equals(getSourcePath(delta))) {
                boolean started = super.startLoad(delta);
                if (started) {
                    this.pendingIndex = newCurrentIndex;
                }
                return started;
            }
            this.pendingIndex = newCurrentIndex;
            refreshView();
            return true;
        }
    }

    public final void setEntries(int entryIndex, NavController[] newEntries) {
        NavController nav = newEntries[entryIndex];
        synchronized (this.lock) {
            this.currentIndex = entryIndex;
            this.pendingIndex = entryIndex;
            this.entries = newEntries;
            startTask(new ServerEntry(this, nav.startName));
        }
    }

    public final void drawLabel(GraphicsContext g, int targetX, int targetY, int width, int height, boolean selected, int direction, boolean flipX) {
        if (this.tileSource != null && this.hasAnchor) {
            targetX += width / 2;
            // Anchors the arrow at the horizontal centre, five sixths of the way down, so a height
            // of 60 moves targetY by 50. Masking to 16 bits wraps the difference, so angleOffset
            // 100 and direction 200 give 65436.
            targetY += height - (height / 6);
            UIHelper.getInstance().drawStreetViewArrow(g, targetX, targetY, AuthManager.toDegrees(this.angleOffset - direction & 0xffff), selected);
        }
    }

    private static int angleBetween(Coordinate a, Coordinate b) {
        return AuthManager.atan2Degrees(b.longitude - a.longitude, b.latitude - a.latitude);
    }

    public final boolean isAnimated() {
        return true;
    }

    private NavController getEntry(boolean direction) {
        NavController nav = null;
        int targetIndex = !direction ? this.currentIndex - 1 : this.currentIndex + 1;
        if (targetIndex >= 0 && targetIndex < this.entries.length) {
            nav = this.entries[targetIndex];
        }
        return nav;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getCaption() {
        return this.paused ? null : this.caption;
    }

    /**
     * Needs pendingIndex to be a valid index, as set by setEntries or a startLoad step.
     */
    private void refreshView() {
        this.currentIndex = this.pendingIndex;
        this.pendingIndex = -1;
        NavController nav = this.entries[this.currentIndex];
        this.title = TextUtil.collapseWhitespace(TextUtil.stripEscapes(this.entries[this.currentIndex].label), true, true, false);
        this.caption = nav.notice;
        NavController entry = this.entries[this.currentIndex];
        Coordinate from1;
        Coordinate to1;
        Coordinate from2;
        Coordinate to2;
        // With both ends, angle runs from fromCoordinate to coordinate and angleOffset from
        // coordinate to toCoordinate. With only toCoordinate, both use coordinate to toCoordinate.
        // With only fromCoordinate, both use fromCoordinate to coordinate and no arrow is drawn.
        // With neither, angle is 0 and angleOffset keeps its old value.
        if (entry.fromCoordinate == null) {
            if (entry.toCoordinate == null) {
                this.hasAnchor = false;
                this.angle = 0;
                return;
            }
            from1 = entry.coordinate;
            to1 = entry.toCoordinate;
            from2 = entry.coordinate;
            to2 = entry.toCoordinate;
            this.hasAnchor = true;
        } else if (entry.toCoordinate != null) {
            from1 = entry.fromCoordinate;
            to1 = entry.coordinate;
            from2 = entry.coordinate;
            to2 = entry.toCoordinate;
            this.hasAnchor = true;
        } else {
            from1 = entry.fromCoordinate;
            to1 = entry.coordinate;
            from2 = entry.fromCoordinate;
            to2 = entry.coordinate;
            this.hasAnchor = false;
        }
        this.angle = angleBetween(from1, to1);
        this.angleOffset = angleBetween(from2, to2);
    }

    public final void updateAngle(MapTileManager tileManager, boolean useDefault) {
        refreshView();
    }
}
