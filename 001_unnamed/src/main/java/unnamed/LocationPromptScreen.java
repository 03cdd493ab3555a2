package unnamed;

/**
 * The sign-in page, shown from the sign-in item while no sharing session is open. The account and
 * the password are typed in native text dialogs; the submit item starts the login through the
 * AuthState, and the sharing consent follows once it has signed in. When the service asks for a
 * captcha, the page shows again with its image and an item for the answer above the fields; the
 * answer goes with the next login, with the captcha's token.
 */
public final class LocationPromptScreen extends UiComponent implements Callback {

    private static final String SIGN_IN_LABEL = LocationReporter.getStringById(461);

    private final AuthState authState;
    private final TextField userField;
    private final TextField passwordField;
    private final TextField captchaField;
    private String user = "";
    private String password = "";
    private String captcha = "";
    private ImageWrapper captchaImage;
    /** The token of the captcha shown (the fetch hands it as the name). */
    private String captchaToken;
    /** 1 while the captcha is shown. */
    private int viewState;
    private WrappedTextWidget captchaItem;
    private BorderedWidget borderedWidget;
    private ScrollPane scrollPane;
    private WrappedTextWidget userItem;
    private WrappedTextWidget passwordItem;
    private WrappedTextWidget submitItem;
    /** The focused item: -1 the captcha's answer, 0 the user, 1 the password, 2 submit (only with a user). */
    private int focus;
    /** True once the submit item was chosen; submit then starts the login. */
    private boolean submitted;

    public LocationPromptScreen(ScreenManager screenManager, AuthState authState, GameCanvas canvas,
            LocationReporter reporter) {
        super(screenManager, canvas);
        this.authState = authState;
        this.userField = reporter.createListDisplayable(this, SIGN_IN_LABEL, ConfigKeys.okCommand,
                ConfigKeys.backCommand);
        this.passwordField = reporter.createListDisplayable(this, SIGN_IN_LABEL, ConfigKeys.okCommand,
                ConfigKeys.backCommand);
        // The password box masks what is typed (the MIDP PASSWORD modifier).
        this.passwordField.setConstraints(65536);
        this.captchaField = reporter.createListDisplayable(this, SIGN_IN_LABEL, ConfigKeys.okCommand,
                ConfigKeys.backCommand);
        authState.loginPage = this;
    }

    public static void setImage(LocationPromptScreen page, ImageWrapper image) {
        page.captchaImage = image;
    }

    public static void setName(LocationPromptScreen page, String name) {
        page.captchaToken = name;
    }

    public static void setState(LocationPromptScreen page, int state) {
        page.viewState = state;
    }

    /** Shows the page again, closed since its submit, with the captcha. */
    public static void notifyReady(LocationPromptScreen page) {
        if (page.active) {
            page.buildScreen();
        } else {
            page.show();
        }
    }

    public final boolean update(boolean flag) {
        return updateModel(borderedWidget);
    }

    public final void onShow() {
        submitted = false;
        focus = viewState == 1 ? -1 : 0;
        buildScreen();
    }

    /** The password is shown as one '*' per character. */
    private String maskedPassword() {
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < password.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /** Rebuilds every widget, so onRefresh replaces the items that handleEvent compares against. */
    private void buildScreen() {
        borderedWidget = helper.createLayout(false, true);
        scrollPane = (ScrollPane) borderedWidget.getFirstElement();
        ItemListScreen.addLabel(scrollPane, SIGN_IN_LABEL, ColorFactory.createTitleStyle());
        captchaItem = null;
        if (viewState == 1) {
            if (captchaImage != null) {
                ItemListScreen.addComponent(scrollPane, new ModelWidget(0, 0, captchaImage));
            }
            captchaItem = ItemListScreen.createTextField(scrollPane, captcha, false, helper.textStyle);
        }
        userItem = ItemListScreen.createTextField(scrollPane, user, false, helper.textStyle);
        passwordItem = ItemListScreen.createTextField(scrollPane, maskedPassword(), false,
                helper.textStyle);
        submitItem = ItemListScreen.createTextField(scrollPane, SIGN_IN_LABEL, false, helper.textStyle);
        submitItem.enabled = user.length() > 0;
        if (focus > 1 && !submitItem.enabled) {
            focus = 1;
        }
        scrollPane.syncScrollPosition();
    }

    public final void onRefresh() {
        buildScreen();
    }

    public final void onHide() {
        borderedWidget = null;
    }

    public final int pollEvent(PointerEvent pointerEvent) {
        int event = borderedWidget.handleMouse(pointerEvent);
        if (event == -3) {
            // The item tapped is the one the scroll pane has selected: the select acts on it.
            Widget tapped = scrollPane.getSelected();
            focus = tapped == captchaItem ? -1 : tapped == userItem ? 0 : tapped == passwordItem ? 1
                    : tapped == submitItem ? 2 : focus;
            return handleEvent(KeyPress.createFromCode(7));
        }
        return 3;
    }

    /**
     * Selecting the user or the password item opens its dialog; the submit item closes the page (1)
     * and submit then starts the login. Back (source codes 6 and 8) closes it; other keys stay (3).
     */
    public final int handleEvent(KeyPress keyPress) {
        // Up and down (1, 2) move the focus over the enabled items; select (7) acts on it.
        if (keyPress.targetCode == 1 || keyPress.targetCode == 2) {
            int next = focus + (keyPress.targetCode == 2 ? 1 : -1);
            if (next >= (captchaItem != null ? -1 : 0) && next <= 2 && (next < 2 || submitItem.enabled)) {
                focus = next;
            }
            return 3;
        }
        if (keyPress.targetCode == 7) {
            Object field = getFocused();
            if (field == captchaItem) {
                captchaField.setText(captcha);
                captchaField.showTextBox();
            } else if (field == userItem) {
                userField.setText(user);
                userField.showTextBox();
            } else if (field == passwordItem) {
                passwordField.setText(password);
                passwordField.showTextBox();
            } else if (field == submitItem && user.length() > 0) {
                submitted = true;
                return 1;
            }
            return 3;
        }
        if (keyPress.sourceCode == 6 || keyPress.sourceCode == 8) {
            submitted = false;
            return 1;
        }
        return 3;
    }

    /** The item that has the focus. */
    public final WrappedTextWidget getFocused() {
        return focus < 0 ? captchaItem : focus == 0 ? userItem : focus == 1 ? passwordItem : submitItem;
    }

    /** Run as the page closes: after the submit item the login of the user starts. */
    public final void submit() {
        if (submitted) {
            submitted = false;
            authState.startHostedLogin(user, password, viewState == 1 ? captcha : null,
                    viewState == 1 ? captchaToken : null);
            viewState = 0;
            captcha = "";
        }
    }

    /** A confirmed dialog stores its text (the user trimmed) and rebuilds the page. */
    public final void onAction(Mode mode, Object source) {
        if (mode == ConfigKeys.okCommand) {
            if (source == userField) {
                user = userField.getText().trim();
            } else if (source == passwordField) {
                password = passwordField.getText();
            } else if (source == captchaField) {
                captcha = captchaField.getText().trim();
            }
            if (active) {
                buildScreen();
            }
        }
    }

    public final void render(GraphicsContext g) {
        borderedWidget.render(g, 0, 0);
    }
}
