package unnamed;

/**
 * The street-level photo screen: the panorama at a map point, of a panorama id, or of the steps of a
 * route one after the other. The panorama is asked from the server (request type 40) and drawn
 * by a PreviewController; up and down step to the neighbouring panorama ahead or behind, held
 * left and right turn the view (on a route they go to the previous or next step), a drag turns
 * it and a tap steps ahead; back closes. With no panorama at the place the screen closes.
 */
public final class StreetViewScreen extends MenuListScreen {
    private final PreviewController preview;
    private PanoramaStep[] steps;
    private int stepIndex;

    public StreetViewScreen(TaskDispatcher host, MenuCanvas canvas, TileMapController camera, AppConfig config, Engine engine) {
        super(host);
        // The street-level session side of the controller, which tells config its messages.
        this.preview = new PreviewController(config, 0);
    }

    /** The picture shown, the heading it was shown at, and the picture scaled twice side by side. */
    private ImageWrapper shownPicture;
    private int shownHeading = -1;
    private javax.microedition.lcdui.Image strip;
    private int stripWidth;
    private int dragStart;
    private boolean dragged;

    /** Follows the panorama's worker: its picture, a held arrow's turning, or no panorama. */
    public final boolean update(boolean timeReached) {
        if (!this.active) {
            return false;
        }
        if (this.preview.failed) {
            this.preview.failed = false;
            this.exit();
            return true;
        }
        this.preview.turnTick();
        ServerSession session = this.preview.session;
        if (this.preview.picture != this.shownPicture && this.steps == null && session != null && session.getPoint() != null) {
            // Stepped on: the title tells where the panorama stands.
            this.title = session.getPoint().toString();
        }
        if (this.preview.picture != this.shownPicture || (this.shownPicture != null && this.preview.mode != this.shownHeading)) {
            this.onRefresh();
            return true;
        }
        return super.update(timeReached);
    }

    /** The part of the panorama the view looks at (heading), as wide as the screen. */
    private ImageBox panoramaView(int viewWidth) {
        ImageWrapper picture = this.preview.picture;
        this.shownPicture = picture;
        this.shownHeading = this.preview.mode;
        if (picture == null) {
            return null;
        }
        int width = Math.max(1, viewWidth);
        int height = Math.max(1, Math.min(width * 3 / 4, PageFactory.screenHeight / 2));
        if (this.strip == null || this.strip.getHeight() != height || picture != this.stripPicture) {
            this.stripWidth = Math.max(1, picture.getImageWidth() * height / picture.getImageHeight());
            ImageWrapper scaled = picture.scale(this.stripWidth, height);
            this.strip = javax.microedition.lcdui.Image.createImage(this.stripWidth * 2, height);
            this.strip.getGraphics().drawImage(scaled.image, 0, 0, 20);
            this.strip.getGraphics().drawImage(scaled.image, this.stripWidth, 0, 20);
            this.stripPicture = picture;
        }
        javax.microedition.lcdui.Image window = javax.microedition.lcdui.Image.createImage(Math.min(width, this.stripWidth), height);
        window.getGraphics().drawImage(this.strip, -(this.shownHeading * this.stripWidth / 65536), 0, 20);
        return new ImageBox(0, 0, new ImageWrapper(window));
    }

    private ImageWrapper stripPicture;

    /** A drag turns the view with the finger; a tap steps on to the panorama it looks at. */
    public final int handleKey(InputEvent event) {
        if (event.isTypeNone()) {
            this.dragStart = this.preview.mode;
            this.dragged = false;
        } else if (event.isTypeMouse() && event.payload != null) {
            this.dragged = true;
            this.preview.mode = (this.dragStart + event.payload.x * 65536 / Math.max(1, this.stripWidth)) & 0xffff;
        } else if (event.isTypeNav() && !this.dragged) {
            this.preview.startLabelTask(true);
        }
        return 3;
    }

    /** The panorama nearest to point. */
    public final void restoreAt(Item point) {
        this.steps = null;
        this.title = point.toString();
        this.enter();
        this.preview.startTaskWithMode(point, 0);
    }

    /** The panorama with the id, located at point. */
    public final void restoreTitled(String panoramaId, Item point) {
        this.steps = null;
        this.title = point != null ? point.toString() : panoramaId;
        this.enter();
        this.preview.startTask(panoramaId, point);
    }

    /** The panoramas of the steps, starting at step index; steps without one are skipped over by the keys. */
    public final void restoreItems(int index, PanoramaStep[] steps) {
        this.steps = steps;
        this.enter();
        this.showStep(index);
    }

    private void showStep(int index) {
        if (index < 0 || index >= this.steps.length || this.steps[index] == null) {
            return;
        }
        this.stepIndex = index;
        PanoramaStep step = this.steps[index];
        this.title = step.label;
        this.onRefresh();
        if (step.panoramaId != null) {
            this.preview.startTask(step.panoramaId, step.point);
        } else if (step.point != null) {
            this.preview.startTaskWithMode(step.point, 0);
        }
    }

    /** The screen may be left once no panorama is being fetched. */
    public final boolean isDismissable() {
        return !this.preview.hasTask();
    }

    /** Stops the turning started by a held arrow key. */
    public final void releaseArrows() {
        this.preview.setScrollDirection(0);
    }

    /** Built on locals: the engine's timer thread refreshes the screen while keys may close it. */
    public final void rebuild() {
        MarkerFrame frame = this.ui.createPanel(false, true);
        MenuList list = (MenuList) frame.getContent();
        MapScreen.addLabel(list, TextUtil.encode(this.title), this.titleStyle);
        if (this.steps != null) {
            MapScreen.addLabel(list, new StringBuffer().append(this.stepIndex + 1).append('/').append(this.steps.length).toString(), this.bodyStyle);
        }
        ImageBox view = this.panoramaView(list.getViewHeight());
        if (view != null) {
            list.addChild(view);
        }
        this.view = frame;
        this.widget = list;
    }

    public final int handleEvent(KeyPress key) {
        switch (key.code) {
            case 3:
            case 4: {
                boolean forward = key.code == 4;
                if (this.steps != null) {
                    int next = this.stepIndex;
                    do {
                        next += forward ? 1 : -1;
                    } while (next >= 0 && next < this.steps.length && this.steps[next] == null);
                    this.showStep(next);
                } else {
                    this.preview.setScrollDirection(forward ? 1 : -1);
                }
                return 3;
            }
            case 1:
            case 2:
                this.preview.startLabelTask(key.code == 1);
                return 3;
            case 8:
                return 1;
            default:
                return 3;
        }
    }

    public final void onDeactivate() {
        this.preview.stopWorker();
        super.onDeactivate();
    }
}
