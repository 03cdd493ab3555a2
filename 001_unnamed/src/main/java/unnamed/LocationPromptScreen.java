package unnamed;

/**
 * The terms of location sharing, shown before the friends list opens for the first time. Accept
 * stores the terms as accepted and opens the friends list; decline closes the screen.
 */
public final class LocationPromptScreen extends UiComponent {

    private final AuthState authState;
    private final LocationReporter reporter;
    private BorderedWidget borderedWidget;
    private ScrollPane scrollPane;
    private WrappedTextWidget acceptField;
    private WrappedTextWidget declineField;

    /** True once accept was chosen. */
    private boolean accepted;

    public LocationPromptScreen(NavController2 navController2, AuthState authState, GameCanvas canvas,
            LocationReporter reporter) {
        super(navController2, canvas);
        this.authState = authState;
        this.reporter = reporter;
    }

    public final boolean update(boolean flag) {
        return updateModel(borderedWidget);
    }

    public final void onShow() {
        accepted = false;
        buildScreen();
    }

    private void buildScreen() {
        borderedWidget = helper.createLayout(false, true);
        scrollPane = (ScrollPane) borderedWidget.getFirstElement();
        ItemListScreen.addLabel(scrollPane, Legal.TERMS_TEXT, ColorFactory.createBodyStyle(true));
        ItemListScreen.addLabel(scrollPane, Legal.PRIVACY_TEXT, ColorFactory.createBodyStyle(false));
        acceptField = ItemListScreen.createTextField(scrollPane, LocationReporter.getStringById(571), false,
                helper.textStyle);
        declineField = ItemListScreen.createTextField(scrollPane, LocationReporter.getStringById(43), false,
                helper.textStyle);
        scrollPane.syncScrollPosition();
    }

    public final void onRefresh() {
        buildScreen();
    }

    public final void onHide() {
        borderedWidget = null;
    }

    /** Applies the choice: after accept the terms are stored and the friends list is opened. */
    public final void submit() {
        if (accepted) {
            NavigationController.acceptTerms();
            EventLogger.recordEvent((short) 61, "a", "t");
            navController.handleEvent(ActionBar.termsOption, null);
        } else {
            reporter.setTargetUrl(LocationReporter.getStringById(43), 0);
        }
    }

    public final int pollEvent(FlashState flashState) {
        int event = borderedWidget.handleMouse(flashState);
        if (event == -3) {
            return handleEvent(KeyPress.createFromCode(7));
        }
        return 3;
    }

    public final int handleEvent(KeyPress keyPress) {
        int hit = scrollPane.findKeyHit(keyPress);
        if (hit == -3) {
            Object field = borderedWidget.getAttached();
            if (field == acceptField) {
                accepted = true;
                return 1;
            }
            if (field == declineField) {
                accepted = false;
                return 1;
            }
            return 3;
        }
        if (keyPress.sourceCode == 6 || keyPress.sourceCode == 8) {
            accepted = false;
            return 1;
        }
        return 3;
    }

    public final void render(GraphicsContext g) {
        borderedWidget.render(g, 0, 0);
    }
}
