/*
 * Shows a sign-in prompt with a centered title, body text and three activatable entries: sign in,
 * cancel and privacy. The chosen entry is kept in state, and onHide reports it to the listener set
 * through setListener, then drops the listener. setListener must come first, since it shows the
 * screen, which builds the layout through onShow.
 */
package unnamed;

public final class SignInScreen extends UiComponent {

    private NavigationController navigationController;
    private BorderedWidget borderedWidget;
    private ScrollPane scrollPane;
    private WrappedTextWidget signInField;
    private WrappedTextWidget cancelField;
    private WrappedTextWidget privacyField;
    /**
     * 1 means sign-in was chosen; any other value, including the default when the screen closes
     * with no choice, makes onHide report failure.
     */
    private int state = 0;

    @Override
    public final boolean update(boolean flag) {
        return updateModel(borderedWidget);
    }

    public SignInScreen(ScreenManager screenManager,
                        final GameCanvas canvas) {
        super(screenManager, canvas);
    }

    @Override
    public final Mode getCursor() {
        return ConfigKeys.signInCursor;
    }

    @Override
    public final Mode getHoverCursor() {
        return ConfigKeys.signInHoverCursor;
    }

    @Override
    public final void onShow() {
        initScreen();
    }

    private void initScreen() {
        borderedWidget = helper.createLayout(false, true);
        scrollPane = (ScrollPane) borderedWidget.getFirstElement();
        TextLabel title = ItemListScreen.addLabel(
                scrollPane, LocationReporter.getStringById(202),
                ColorFactory.createTitleStyle());
        title.alignment = 1;
        title.color = 0xFF000000;
        ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(200),
                ColorFactory.createBodyStyle(true));
        signInField =
                ItemListScreen.createTextField(scrollPane, LocationReporter
                        .getStringById(199), false, helper.textStyle);
        cancelField =
                ItemListScreen.createTextField(scrollPane, LocationReporter
                        .getStringById(140), false, helper.textStyle);
        privacyField =
                ItemListScreen.createTextField(scrollPane, LocationReporter
                        .getStringById(201), false,
                        helper.textStyle);
        // Index 2 is the third item added to the pane here, so focus starts past the title and
        // body label.
        scrollPane.scrollToPosition(2);
        scrollPane.syncScrollPosition();
    }

    @Override
    public final void onRefresh() {
        initScreen();
    }

    @Override
    public final void onHide() {
        if (state != 1) {
            navigationController.onTermsFailed();
        } else {
            navigationController.requestDirections();
        }
        navigationController = null;
    }

    /**
     * Must be called before the screen hides, since onHide calls the listener without a null
     * check.
     */
    public final void setListener(final NavigationController navigationController) {
        this.navigationController = navigationController;
        show();
    }

    @Override
    public final int pollEvent(PointerEvent pointerEvent) {
        // A pointer activation (-3) is replayed as key code 7 so it takes the same path as a key
        // press. Other pointer events return 3.
        int event = borderedWidget.handleMouse(pointerEvent);
        if (event == -3) {
            return handleEvent(KeyPress.createFromCode(7));
        } else {
            return 3;
        }
    }

    @Override
    public final int handleEvent(KeyPress keyPress) {
        int eventResult = scrollPane.findKeyHit(keyPress);
        final int sourceCode = keyPress.sourceCode;
        // -3: the focused entry was activated
        if (eventResult == -3) {
            WrappedTextWidget field = (WrappedTextWidget) borderedWidget.getAttached();
            if (field == signInField) {
                state = 1;
            } else if (field == cancelField) {
                state = 0;
            } else if (field == privacyField) {
                // The privacy link returns 3 so the screen stays open; sign-in and cancel return 1
                // after recording the choice.
                navController.handleUrlAction("http://m.google.com/privacy");
                return 3;
            }
            return 1;
        }
        // Source codes 6 and 8 also return 1, but they always record cancel.
        if (sourceCode == 6 || sourceCode == 8) {
            state = 0;
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    public final void render(GraphicsContext g) {
        borderedWidget.render(g, 0, 0);
    }
}
