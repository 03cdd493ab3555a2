package unnamed;

/**
 * The street-level photo screen: the panorama at a map point, of a panorama id, or of the steps of a
 * route one after the other. The panorama is asked from the server (request type 40) and drawn
 * by a PreviewController; left and right go to the neighbouring panorama or step, back closes.
 */
public final class TransitTask extends MenuScreen2 {
    private final PreviewController preview;
    private MenuItem[] steps;
    private int stepIndex;

    public TransitTask(TaskDispatcher host, MenuCanvas canvas, TileMapController camera, AppConfig config, Engine engine) {
        super(host);
        this.preview = new PreviewController(camera);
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
    public final void restoreItems(int index, MenuItem[] steps) {
        this.steps = steps;
        this.enter();
        this.showStep(index);
    }

    private void showStep(int index) {
        if (index < 0 || index >= this.steps.length || this.steps[index] == null) {
            return;
        }
        this.stepIndex = index;
        MenuItem step = this.steps[index];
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
        this.preview.stopZoom();
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, TextUtil.encode(this.title), this.titleStyle);
        if (this.steps != null) {
            MapScreen.addLabel(this.widget, new StringBuffer().append(this.stepIndex + 1).append('/').append(this.steps.length).toString(), this.bodyStyle);
        }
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
                    this.preview.startLabelTask(forward);
                }
                return 3;
            }
            case 8:
                return 1;
            default:
                return 3;
        }
    }

    public final void onStop2() {
        this.preview.stopWorker();
        super.onStop2();
    }
}
