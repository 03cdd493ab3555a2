/*
 * Builds its list whenever it is activated or refreshed, using the strings that setup stores.
 * handleEvent records the choice in selectionState. onDeactivate calls removeSelf on the stored
 * SyncSession only when that state is 1, and then drops the reference, so a later deactivation
 * does nothing until setup runs again. Pointer input goes through the panel, and a hit reported as
 * -3 is handled as a confirm key.
 */
package unnamed;

/**
 * Screen with two selectable options below optional titles. Choosing the
 * first option runs the callback when the screen stops; the second option
 * and back navigation close it without doing so.
 */
public final class SettingsScreen extends BaseScreen {

    private OutlinedPanel panel;
    private MenuList list;

    private String firstTitle;
    private String secondTitle;
    private String firstLabel;
    private String secondLabel;

    private SyncSession callback;
    private WrappedLabel firstItem;
    private WrappedLabel secondItem;
    private int selectionState = 0;

    public SettingsScreen(TaskDispatcher dispatcher, MenuCanvas nav) {
        super(dispatcher, nav);
    }

    private void buildList() {
        // The list is rebuilt from scratch each time, so the item fields always point at the rows
        // now on screen.
        this.panel = this.ui.createPanel(false, true);
        this.list = (MenuList) this.panel.getContent();

        TextPainter titleFont = PaintFactory.smallBoldPaint();
        TextPainter secondaryFont = PaintFactory.blackPaint(false);

        boolean hasTitle = false;
        if (this.firstTitle != null) {
            MapScreen.addLabel(this.list, this.firstTitle, titleFont);
            hasTitle = true;
        }

        if (this.secondTitle != null) {
            MapScreen.addLabel(this.list, this.secondTitle, secondaryFont);
            hasTitle = true;
        }

        // Two 4 px spacers separate any title from the options; without titles the options start
        // at the top.
        if (hasTitle) {
            MapScreen.addSpacer(this.list, 4);
            MapScreen.addSpacer(this.list, 4);
        }

        this.firstItem = MapScreen.addTextLine(this.list, this.firstLabel, false, 4, this.ui.icons);
        this.secondItem = MapScreen.addTextLine(this.list, this.secondLabel, false, 4, this.ui.icons);
    }

    @Override
    public final int handleEvent(KeyPress name) {
        // && binds before ||, so key code 7 enters here whatever the list, while action 6 needs a
        // list.
        if (this.list != null && name.action == 6 || name.code == 7) {
            Widget selected = this.list.getActiveWidget();
            if (selected != null) {
                if (selected == this.firstItem) {
                    // State 1 makes onDeactivate run the callback.
                    this.selectionState = 1;
                    return 1;
                }

                if (selected == this.secondItem) {
                    this.selectionState = 0;
                    return 1;
                }
            }
        }

        // Actions 5 and 8 close the screen with state 0, and so does a confirm that hit neither
        // item. Every other action goes to the panel and returns 3.
        int action = name.action;
        if (action != 5 && action != 8) {
            this.panel.findFirst(name);
            return 3;
        }

        this.selectionState = 0;
        return 1;
    }

    @Override
    public final void onDeactivate() {
        if (this.selectionState == 1) {
            this.callback.removeSelf();
        }

        this.callback = null;
    }

    @Override
    public final int handleKey(InputEvent event) {
        // A panel hit of -3 is replayed as key code 7, so a tap on an item behaves like confirming
        // it.
        return this.panel.hitTest(event) == -3 ? this.handleEvent(KeyPress.ofCode(7)) : 3;
    }

    @Override
    public final boolean canLeave(boolean status) {
        return this.recordFrame(this.panel);
    }

    @Override
    public final MenuCommand getBackCommand() {
        return ServiceTable.secureSpec;
    }

    @Override
    public final MenuCommand getActionCommand() {
        return ServiceTable.primaryPort;
    }

    public final void onRefresh() {
        this.buildList();
    }

    public final void setup(String firstTitle, String secondTitle, String firstHint, String secondHint, SyncSession callback) {
        this.firstTitle = firstTitle;
        this.secondTitle = secondTitle;
        // Labels come from fixed AppConfig string ids rather than from the hint arguments.
        this.firstLabel = AppConfig.getString(345);
        this.secondLabel = AppConfig.getString(23);
        this.callback = callback;
        // Fields are stored before enter so that buildList in onActivate sees them.
        this.enter();
    }

    @Override
    public final void onActivate() {
        this.buildList();
    }
}
