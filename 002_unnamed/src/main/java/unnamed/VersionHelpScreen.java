package unnamed;

/**
 * The help page shown once after startup for each new version of the app, when the map would
 * otherwise be the first screen. Select or back closes it.
 */
public final class VersionHelpScreen extends MenuListScreen {
    private static final String SHOWN_KEY = "IdleTaskVersion";

    public VersionHelpScreen(TaskDispatcher dispatcher) {
        super(dispatcher);
        this.title = AppConfig.getString(592);
    }

    /** True until the page has been shown for the running version. */
    public static boolean shouldShow() {
        String version = AppConfig.getInstance().getVersion();
        return version != null && !version.equals(Registry.getString(SHOWN_KEY));
    }

    public final void onActivate() {
        super.onActivate();
        String version = AppConfig.getInstance().getVersion();
        if (version != null) {
            Registry.setString(SHOWN_KEY, version);
        }
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        MapScreen.addLabel(this.widget, this.title, this.titleStyle);
    }

    public final int handleEvent(KeyPress key) {
        if (key.code == 7 || key.code == 8) {
            return 1;
        }
        this.widget.findFirst(key);
        return 3;
    }
}
