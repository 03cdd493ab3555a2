package unnamed;

/**
 * Shows the waiting message while the tasks refresh their data; select or back closes it.
 */
public final class RefreshWaitScreen extends MenuListScreen {

    public RefreshWaitScreen(TaskDispatcher dispatcher) {
        super(dispatcher);
        this.title = AppConfig.getString(578);
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, this.title, this.bodyStyle);
    }

    public final int handleEvent(KeyPress key) {
        if (key.code == 7 || key.code == 8) {
            this.exit();
        }
        return 3;
    }
}
