package unnamed;

import java.io.IOException;

/**
 * Sign-in screen with three views chosen by mode: 0 a message, 1 the login form, 2 the settings
 * view. status is 3 while there is no result, 1 after submit and 2 after leaving. step picks which
 * form row gets focus.
 */
public final class LoginScreen extends BaseScreen implements ActionHandler {
    private int mode;
    private int status;
    private int step;

    private MarkerFrame panel;
    private MenuList form;

    private final TextPainter brandFont;
    private final TextPainter labelFont;
    private final TextPainter textFont;
    private WrappedLabel cancelButton;
    private final TextEntryScreen userField;
    private ImageWrapper logoImage;

    private WrappedLabel codeWidget;
    private String code;
    private final TextEntryScreen codeField;
    private final TextEntryScreen passField;
    private String password;
    private WrappedLabel userWidget;
    private WrappedLabel submitButton;
    private WrappedLabel passWidget;
    private ButtonItem linkButton;
    private String userName;
    private final AuthSession authService;

    /**
     * The forward flag is not consulted; the answer rests only on the panel's input mode.
     */
    public final boolean canLeave(boolean forward) {
        return recordFrame(panel);
    }

    public final int handleKey(InputEvent ev) {
        int result = panel.hitTest(ev);
        // A -3 from the panel is handled as key code 7 through handleEvent; every other result
        // yields 4.
        return result == -3 ? handleEvent(KeyPress.ofCode(7)) : 4;
    }

    public final MenuCommand getBackCommand() {
        return !(AppConfig.hideBackCommand()) ? ServiceTable.EXIT : null;
    }

    public final MenuCommand getActionCommand() {
        return (ServiceTable.CANCEL);
    }

    /** The message, form or settings view, drawn over the map. */
    public final MarkerFrame frame() {
        return panel;
    }

    // The screen has a result once the form was submitted or left.
    public final boolean isFinished() {
        return status != 3;
    }

    private void buildMessageScreen() {
        this.panel = this.ui.createPanel(false, true);
        this.form = (MenuList) this.panel.getContent();
        WrappedText label = new WrappedText(4, 0, this.form.getViewHeight(), this.labelFont, AppConfig.getString(295));
        label.color = -16777216;
        this.form.addChild(label);
        this.form.fitHeightToContent();
    }

    private void buildSettingsScreen() {
        this.panel = this.ui.createPanel(false, true);
        this.form = (MenuList) this.panel.getContent();

        MapScreen.addLabel(this.form, AppConfig.getString(258), brandFont);
        MapScreen.addText(this.form, AppConfig.getString(255));
        this.linkButton = MapScreen.addButton(this.form, AppConfig.getString(260));
        this.linkButton.requestFocus();

        this.form.fitHeightToContent();
    }

    /**
     * Rebuilds the whole form from the stored values, so it can run again after each mode change
     * or view release. The code row exists only when logoImage is set.
     */
    private void buildLoginForm() {
        this.panel = this.ui.createPanel(false, true);
        this.form = (MenuList) this.panel.getContent();

        TextPainter f = this.textFont;
        int colWidth = LabelledField.measureMarker(f);
        GlyphMetrics icons = this.ui.icons;

        WrappedText title = new WrappedText(4, 0, this.form.getViewHeight(), this.brandFont, AppConfig.getString(463));
        title.color = -16777216;
        this.form.addChild(title);

        WidgetContainer container = this.form;
        TextPainter painter = this.textFont;

        FlowLayout logoRow = new FlowLayout(true, 4);
        try {
            // If the image cannot be loaded, the row gets a plain text label instead, so it never
            // lacks a brand item.
            ImageWrapper img = AppConfig.getInstance().getImageLoader().loadImage("/google_logo.png");
            ImageBox imgWidget = new ImageBox(0, 0, img);
            logoRow.addChild(imgWidget);
        } catch (IOException ignored) {
            WrappedText fallbackLabel = new WrappedText(4, 0, this.brandFont, "Google");
            fallbackLabel.color = -16777216;
            logoRow.addChild(fallbackLabel);
        }
        WrappedText tagline = new WrappedText(4, 0, painter, AppConfig.getString(460));
        tagline.color = -16777216;
        logoRow.addChild(tagline);
        logoRow.setWidth(this.form.getViewHeight());
        container.addChild(logoRow);

        WrappedText subtitle = new WrappedText(4, 0, this.form.getViewHeight(), this.labelFont, AppConfig.getString(462));
        subtitle.color = -16777216;
        this.form.addChild(subtitle);

        WidgetContainer fields = this.form;
        TextPainter fieldFont = this.textFont;
        // This local form shadows the field. Rows added here go into the bordered group, which is
        // then added to this.form.
        BorderedRenderer form = new BorderedRenderer(this, false, 0);

        String userValue = this.userName;
        if (userValue == null) {
            userValue = AppConfig.getString(97);
        }

        // A stored password is never shown. The row displays a fixed mask, or the prompt string
        // when no password is set.
        String passValue = "*******";
        this.userWidget = new WrappedLabel(0, 0, 0, colWidth, 0, fieldFont, userValue, false, icons);
        form.addChild(this.userWidget);

        if (this.password == null) {
            passValue = AppConfig.getString(96);
        }
        this.passWidget = new WrappedLabel(0, 0, 0, colWidth, 0, fieldFont, passValue, false, icons);
        form.addChild(this.passWidget);

        if (this.logoImage != null) {
            form.addChild(new ImageBox(0, 0, this.logoImage));
            this.codeWidget = new WrappedLabel(0, 0, 0, colWidth, 0, fieldFont, AppConfig.getString(27), false, icons);
            form.addChild(this.codeWidget);
        }

        this.submitButton = new WrappedLabel(0, 0, 0, colWidth, 0, fieldFont, AppConfig.getString(461), false, icons);
        // Submit stays inactive until both user name and password are non-empty.
        this.submitButton.active = this.isFormComplete();
        form.addChild(this.submitButton);

        this.cancelButton = new WrappedLabel(0, 0, 0, colWidth, 0, fieldFont, AppConfig.getString(252), false, icons);
        form.addChild(this.cancelButton);

        form.expanded = true;
        form.setWidth(this.form.getViewHeight());

        fields.addChild(form);
        // Focus is set only after the rows exist, since refreshMenu dereferences them by step.
        this.refreshMenu();
        this.form.fitHeightToContent();
    }

    public final void onActivate() {

        // Resume is signalled only when a local session already exists.
        if (AuthSession.hasLocalSession()) {
            AuthSession.notifyResume();
        }

        // Every entered value is dropped on entry, so a previous attempt never carries into a new
        // one.
        this.userName = null;
        this.password = null;
        this.code = null;
        this.logoImage = null;
        this.token = null;
        this.buildMessageScreen();
        this.mode = 0;
        // The screen starts on the message view in mode 0 while this task runs.
        EmptyTile.submit(new DateInputForm(this));
    }

    private String token;
    public final void onExit() {

        // Only a submitted form signs in. Leaving with back (status 2) or with no result does
        // nothing.
        if (status == 1) {
            authService.signIn(userName, password, code, token);
        }

        // The password is cleared after use; the user name is kept.
        this.password = null;
    }

    public final void onDeactivate() {
        this.panel = null;
        this.form = null;
        this.cancelButton = null;
        this.linkButton = null;
        this.userWidget = null;
        this.passWidget = null;
        this.submitButton = null;
        this.step = 0;
        this.userName = null;
        this.password = null;
        // Resetting status to 3 makes isFinished false again for the next use.
        status = 3;
        mode = 0;
    }

    private boolean isFormComplete() {
        return !TextUtil.isEmpty(this.userName) && !TextUtil.isEmpty(this.password);
    }

    private void refreshMenu() {

        // Step 2 needs codeWidget, which buildLoginForm creates only when logoImage is set.
        switch (this.step) {
            case 0:
                this.userWidget.requestFocus();
                this.form.revealItem(this.userWidget);
                break;
            case 1:
                this.passWidget.requestFocus();
                this.form.revealItem(this.passWidget);
                break;
            case 2:
                this.codeWidget.requestFocus();
                this.form.revealItem(this.codeWidget);
                break;
            case 3:
                this.submitButton.requestFocus();
                this.form.revealItem(this.submitButton);
                break;
        }

        this.form.syncScroll();
    }

    public final int handleEvent(KeyPress ev) {
        int result = this.form.findFirst(ev);
        if (result == -3) {
            Widget item = this.form.getActiveWidget();
            if (item == this.userWidget) {
                if (this.userName == null) {
                    this.userField.setText("");
                } else {
                    this.userField.setText(this.userName);
                }
                this.userField.show();
                return 3;
            }
            if (item == this.passWidget) {
                if (this.password == null) {
                    this.passField.setText("");
                } else {
                    this.passField.setText(this.password);
                }
                this.passField.show();
                return 3;
            }
            if (item == this.codeWidget) {
                if (this.code == null) {
                    this.codeField.setText("");
                } else {
                    this.codeField.setText(this.code);
                }
                // There is no return here, so the event falls through to the key check below. An
                // incomplete submit does the same.
                this.codeField.show();
            } else if (item == this.submitButton) {
                if (this.isFormComplete()) {
                    this.status = 1;
                    return 1;
                }
            } else if (item == this.cancelButton) {
                // Cancel opens the settings view; a back key from there returns to the form.
                this.mode = 2;
                this.buildSettingsScreen();
                return 3;
            } else if (item == this.linkButton) {
                this.mode = 1;
                this.buildLoginForm();
                return 3;
            }
        } else if (result == -2) {
            return 3;
        }

        // Key codes 8 and 5 act as back. From settings they reopen the form; otherwise the screen
        // ends with status 2.
        if (ev.code == 8 || ev.code == 5) {
            if (mode == 2) {
                mode = 1;
                this.buildLoginForm();
                return 3;
            }

            status = 2;
            return 2;
        }

        return 4;
    }

    public final void onRefresh() {
        switch (mode) {
            case 0:
                this.buildMessageScreen();
                break;
            case 1:
                this.buildLoginForm();
                break;
            case 2:
                this.buildSettingsScreen();
                break;
        }

    }

    public final void handleAction(MenuCommand cmd, Object arg1) {
        // The focused row is cast to WrappedLabel. Each OK stores the matching entry text and
        // moves step on to the next row.
        WrappedLabel item = (WrappedLabel) this.form.getActiveWidget();
        if (cmd.equals(ServiceTable.OK)) {
            if (item != this.userWidget) {
                if (item != this.passWidget) {
                    if (item == this.codeWidget) {
                        this.code = this.codeField.getText();
                        this.codeWidget.onTextChanged(this.code);
                        this.step = 3;
                    }
                } else {
                    this.password = this.passField.getText();
                    this.passWidget.onTextChanged("*******");

                    // Without logoImage there is no code row, so focus skips from password
                    // straight to submit.
                    if (this.logoImage != null) {
                        this.step = 2;
                    } else {
                        this.step = 3;
                    }
                }
            } else {
                this.userName = this.userField.getText();
                this.userWidget.onTextChanged(this.userName);
                this.step = 1;
            }

            this.submitButton.active = this.isFormComplete();
            this.refreshMenu();
        }
    }

    public LoginScreen(TaskDispatcher tc, AuthSession auth, MenuCanvas nm, AppConfig cfg) {
        super(tc, nm);
        this.step = 0;
        this.status = 3;
        this.authService = auth;

        this.userField = cfg.createTextEntry(this, AppConfig.getString(573), ServiceTable.OK, ServiceTable.CANCEL);
        this.userField.setConstraints(2);

        this.passField = cfg.createTextEntry(this, AppConfig.getString(355), ServiceTable.OK, ServiceTable.CANCEL);
        this.passField.setConstraints(65536);

        this.codeField = cfg.createTextEntry(this, AppConfig.getString(27), ServiceTable.OK, ServiceTable.CANCEL);
        this.labelFont = PaintFactory.blackPaint(false);
        this.brandFont = PaintFactory.smallBoldPaint();
        this.textFont = PaintFactory.smallPaint();
    }

    /**
     * These static helpers write private state from outside the class; each setter returns the
     * value it stored.
     */
    public static void showLoginForm(LoginScreen screen) {
        screen.buildLoginForm();
    }

    public static ImageWrapper setLogoImage(LoginScreen screen, ImageWrapper image) {
        screen.logoImage = image;
        return image;
    }

    public static String setToken(LoginScreen screen, String token) {
        screen.token = token;
        return token;
    }

    public static int setMode(LoginScreen screen, int mode) {
        screen.mode = mode;
        return mode;
    }
}
