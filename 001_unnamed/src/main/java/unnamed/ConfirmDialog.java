/*
 * Shows a yes/no prompt built from an optional title and body plus two choice entries in a scroll
 * pane. setup stores the texts and session, then calls show, which runs onShow and so build;
 * onRefresh rebuilds the same way. Key and pointer input set selection to 1 for yes and 0 for no
 * or a cancel key, and once a choice is made handleEvent returns 1. onHide then calls removeOwner
 * on the session only when yes was chosen.
 */
package unnamed;

public final class ConfirmDialog extends UiComponent {

    private ChoiceGroup borderedWidget;
    private ScrollPane scrollPane;
    private String titleText;
    private String bodyText;
    private String confirmLabel;
    private String cancelLabel;
    private PlayerSession session;
    private WrappedTextWidget yesWidget;
    private WrappedTextWidget noWidget;
    private int selection = 0;

    public ConfirmDialog(ScreenManager navController, GameCanvas canvas) {
        super(navController, canvas);
    }

    /**
     * Creates every widget anew on each call, and the two spacers appear only when there is a
     * title or body; yesWidget and noWidget must be reassigned here because handleEvent matches
     * the focused widget by identity.
     */
    private void build() {
        this.borderedWidget = this.helper.createLayout(false, true);
        this.scrollPane = (ScrollPane) this.borderedWidget.getFirstElement();
        FontRenderer titleFont = ColorFactory.createTitleStyle();
        FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
        if (this.titleText != null) {
            ItemListScreen.addLabel(this.scrollPane, this.titleText, titleFont);
        }

        if (this.bodyText != null) {
            ItemListScreen.addLabel(this.scrollPane, this.bodyText, bodyFont);
        }

        if (this.bodyText != null || this.titleText != null) {
            ItemListScreen.addSpacer(this.scrollPane, 4);
            ItemListScreen.addSpacer(this.scrollPane, 4);
        }

        this.yesWidget = ItemListScreen.addTextInput(this.scrollPane, this.confirmLabel, false, 4, this.helper.iconLayers);
        this.noWidget = ItemListScreen.addTextInput(this.scrollPane, this.cancelLabel, false, 4, this.helper.iconLayers);
    }

    /**
     * If the activating key arrives while a choice entry has focus, that entry sets selection and
     * the method returns 1; codes 5 and 8 cancel with selection 0; any other key goes to the
     * layout and the method returns 3.
     */
    @Override
    public final int handleEvent(KeyPress keyEvent) {
        if (this.scrollPane != null && keyEvent.sourceCode == 6 || keyEvent.targetCode == 7) {
            Widget focused = this.scrollPane.getAttached();
            if (focused != null) {
                if (focused == this.yesWidget) {
                    this.selection = 1;
                    return 1;
                }

                if (focused == this.noWidget) {
                    this.selection = 0;
                    return 1;
                }
            }
        }

        int code = keyEvent.sourceCode;
        if (code != 5 && code != 8) {
            this.borderedWidget.findKeyHit(keyEvent);
            return 3;
        } else {
            this.selection = 0;
            return 1;
        }
    }

    @Override
    public final void onHide() {
        // The session is cleared whether or not yes was chosen, so each later prompt needs a new
        // setup call.
        if (this.selection == 1) {
            this.session.removeOwner();
        }

        this.session = null;
    }

    @Override
    public final int pollEvent(PointerEvent pointerEvent) {
        int result = this.borderedWidget.handleMouse(pointerEvent);
        // A mouse result of -3 becomes a synthetic key press with code 7, so clicks take the same
        // yes/no path as the keyboard.
        return result == -3 ? this.handleEvent(KeyPress.createFromCode(7)) : 3;
    }

    @Override
    public final boolean update(boolean flag) {
        return this.updateModel(this.borderedWidget);
    }

    @Override
    public final void render(GraphicsContext graphics) {
        this.borderedWidget.render(graphics, 0, 0);
    }

    public final void setup(String title, String body, String confirm, String cancel, PlayerSession session) {
        this.titleText = title;
        this.bodyText = body;
        // The two button labels come from the string table.
        this.confirmLabel = LocationReporter.getStringById(345);
        this.cancelLabel = LocationReporter.getStringById(23);
        this.session = session;
        // The fields must be set before show, because build reads them.
        this.show();
    }

    @Override
    public final void onShow() {
        this.build();
    }

    @Override
    public final void onRefresh() {
        this.build();
    }

    @Override
    public final Mode getHoverCursor() {
        return ConfigKeys.hoverMode;
    }

    @Override
    public final Mode getCursor() {
        return ConfigKeys.normalMode;
    }
}
