package unnamed;

/**
 * Shows the caption and subtitle of an entry of the friends layer; select or back closes it.
 */
public final class EntryCaptionScreen extends MenuListScreen {
    private SyncSession session;

    public EntryCaptionScreen(TaskDispatcher dispatcher) {
        super(dispatcher);
    }

    /** Shows the entry. */
    public final void start(SyncSession session) {
        this.session = session;
        this.title = session.getCaption();
        this.enter();
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, this.title, this.titleStyle);
        MapScreen.addLabel(this.widget, this.session.getSubtitle(), this.bodyStyle);
    }

    public final int handleEvent(KeyPress key) {
        if (key.code == 7 || key.code == 8) {
            return 1;
        }
        this.widget.findFirst(key);
        return 3;
    }
}
