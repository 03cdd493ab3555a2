/*
 * Collects a user name and a password through two text fields. Each value is shown as a row in a
 * scroll pane, above an action row. Once both values are set, selecting the action row starts a
 * NoopThread and logs event 7. The step field picks the row to focus, and the state field is what
 * handleEvent returns and isLocked reads. onShow and onRefresh rebuild the rows from the stored
 * strings, and onHide drops the layout.
 */
package unnamed;

public final class LoginPanel extends UiComponent implements Callback
{
    private final TextField userField;
    private final TextField passwordField;
    private final FontRenderer bodyFont;
    private final FontRenderer titleFont;
    private WrappedTextWidget userRow;
    private WrappedTextWidget passRow;
    private WrappedTextWidget actionRow;
    private String userName;
    private String password;
    private String displayText;
    /**
     * Selects the row that showActiveRow focuses: 1 is the user row, 2 the password row, 3 the
     * action row. Any other value focuses none.
     */
    private int step;
    /**
     * Value 3 means unlocked and is set by the constructor and by onHide. handleEvent sets 1 when
     * it starts the thread and 2 on key code 8.
     */
    private int state;
    private ScrollPane scrollPane;
    private ChoiceGroup content;
    
    public final boolean isLocked() {
        return this.state != 3;
    }
    
    public final Mode getHoverCursor() {
        return (!LocationReporter.isAllowed()) ? ConfigKeys.MODE_HOVER : null;
    }
    
    /**
     * The scroll pane has to be taken from the new layout before getContainerWidth runs, because
     * that method reads it. When no password is set, the password row shows a prompt string
     * instead.
     */
    private void buildUi() {
        content = helper.createLayout(false, true);
        scrollPane = (ScrollPane)content.getFirstElement();
        TextLabel titleLabel = new TextLabel(4, 0, getContainerWidth(), titleFont, LocationReporter.getStringById(468));
        titleLabel.color = -16777216;
        scrollPane.add(titleLabel);
        final int measureHeight = LinkLabel.getLinkIndent(bodyFont);
        final Alignment alignment = helper.iconLayers;
        userRow = new WrappedTextWidget(0, 0, scrollPane.getItemWidth(), measureHeight, 0, bodyFont, displayText, true, alignment);
        userRow.onTextChanged(displayText);
        scrollPane.add(userRow);
        String passText;
        if (TextUtil.isEmpty(password)) {
            passText = LocationReporter.getStringById(448);
        }
        else {
            passText = password;
        }
        passRow = new WrappedTextWidget(0, 0, scrollPane.getItemWidth(), measureHeight, 0, bodyFont, passText, true, alignment);
        scrollPane.add(passRow);
        actionRow = new WrappedTextWidget(0, 0, scrollPane.getItemWidth(), measureHeight, 0, bodyFont, LocationReporter.getStringById(449), false, alignment);
        actionRow.enabled = hasCredentials();
        scrollPane.add(actionRow);
        // Content height is recomputed after every row is added and before the active row is
        // scrolled into view.
        scrollPane.updateContentHeight();
        showActiveRow();
    }
    
    /**
     * Only MODE_ACTION events are handled, and the event source decides which field is read back.
     * A committed user name moves to step 2. A non-empty password moves to step 3, while an empty
     * one restores the prompt and leaves step unchanged. The action row is re-enabled or disabled
     * after either field.
     */
    public final void onEvent(final Mode mode, final Object o) {
        if (mode.equals(ConfigKeys.MODE_ACTION)) {
            if (!o.equals(userField)) {
                if (o.equals(passwordField)) {
                    password = passwordField.getText();
                    if (TextUtil.isEmpty(password)) {
                        passRow.onTextChanged(LocationReporter.getStringById(448));
                    }
                    else {
                        passRow.onTextChanged(password);
                        step = 3;
                    }
                }
            }
            else {
                userName = userField.getText();
                userRow.onTextChanged(userName);
                // displayText follows the typed name, so a later rebuild shows it rather than the
                // bracketed label from setCredentials.
                displayText = userName;
                step = 2;
            }
            actionRow.enabled = hasCredentials();
            showActiveRow();
        }
    }
    
    public final int handleEvent(final KeyPress keyPress) {
        // The pane sees every key before the code-8 check, so it can react even when the panel
        // then returns 2.
        final int onKeyPress = scrollPane.findKeyHit(keyPress);
        if (keyPress.targetCode == 8) {
            state = 2;
            return state;
        }
        // Codes -3 and -4 both select the attached row. A field row opens its text box, prefilled
        // with the current value. The action row acts only when both values are set; otherwise the
        // call falls through to return 4.
        if (onKeyPress == -3 || onKeyPress == -4) {
            final WrappedTextWidget wrappedTextWidget = (WrappedTextWidget)scrollPane.getAttached();
            if (wrappedTextWidget == userRow) {
                if (!TextUtil.isEmpty(userName)) {
                    userField.setText(userName);
                }
                userField.showTextBox();
            }
            else if (wrappedTextWidget == passRow) {
                if (!TextUtil.isEmpty(password)) {
                    passwordField.setText(password);
                }
                passwordField.showTextBox();
            }
            else if (!TextUtil.isEmpty(password) && !TextUtil.isEmpty(userName)) {
                new NoopThread(this).start();
                EventLogger.logEvent((short)7);
                state = 1;
                return state;
            }
        }
        else if (onKeyPress == -2) {
            return 3;
        }
        return 4;
    }
    
    /**
     * Splits a string of the form name[label]. Code 91 is '[' and 93 is ']'. For "ann[Ann B]",
     * userName becomes "ann" and displayText becomes "Ann B". Without a ']' after the first '[',
     * as in "ann[" or "]a[b", both fields take the whole string. The password is always cleared.
     */
    public final void setCredentials(final String str) {
        final int index = str.indexOf(91);
        final int index2 = str.indexOf(93);
        if (index >= 0 && index2 > index) {
            userName = str.substring(0, index);
            displayText = str.substring(index + 1, index2);
        }
        else {
            userName = str;
            displayText = str;
        }
        password = null;
    }
    
    /**
     * Calls tryRemove on the row for the current step, which acts only when that row reports
     * itself active, and then scrolls the row into view. The scroll position is synced for every
     * step value.
     */
    private void showActiveRow() {
        switch (step) {
            case 1: {
                userRow.tryRemove();
                scrollPane.scrollToItem(userRow);
                break;
            }
            case 2: {
                passRow.tryRemove();
                scrollPane.scrollToItem(passRow);
                break;
            }
            case 3: {
                actionRow.tryRemove();
                scrollPane.scrollToItem(actionRow);
                break;
            }
        }
        scrollPane.syncScrollPosition();
    }
    
    /**
     * Resets state to 3, so isLocked reports false. The password field's text is emptied, but the
     * panel's own password string stays until onShow or setCredentials clears it.
     */
    public final void onHide() {
        content = null;
        scrollPane = null;
        actionRow = null;
        state = 3;
        passwordField.setText("");
    }
    
    /**
     * Starts at step 1 with state 3. The fields and fonts are created once here and reused by
     * every buildUi.
     */
    public LoginPanel(final ScreenManager screenManager, final GameCanvas gameCanvas, final LocationReporter locationReporter) {
        super(screenManager, gameCanvas);
        step = 1;
        state = 3;
        userField = locationReporter.createListDisplayable(this, LocationReporter.getStringById(470), ConfigKeys.MODE_ACTION, ConfigKeys.MODE_DEFAULT);
        userField.setConstraints(8);
        passwordField = locationReporter.createListDisplayable(this, LocationReporter.getStringById(466), ConfigKeys.MODE_ACTION, ConfigKeys.MODE_DEFAULT);
        passwordField.setConstraints(16777216);
        passwordField.setMaxLength(140);
        bodyFont = ColorFactory.createBodyStyle(false);
        titleFont = ColorFactory.createTitleStyle();
    }
    
    /**
     * A pointer result of -3 is replayed as a key press built from code 7, so it follows the key
     * path. Every other result returns 4.
     */
    public final int pollEvent(final PointerEvent pointerEvent) {
        if (content.handleMouse(pointerEvent) == -3) {
            return handleEvent(KeyPress.createFromCode(7));
        }
        return 4;
    }
    
    /** The number the message goes to. */
    String getNumber() {
        return userName;
    }

    /** The message text. */
    String getText() {
        return password;
    }

    private boolean hasCredentials() {
        return !TextUtil.isEmpty(userName) && !TextUtil.isEmpty(password);
    }
    
    private int getContainerWidth() {
        return scrollPane.getItemWidth();
    }
    
    public final boolean update(final boolean b) {
        return updateModel(content);
    }
    
    public final void render(final GraphicsContext graphicsContext) {
        content.render(graphicsContext, 0, 0);
    }
    
    /**
     * Forgets any previous password and focuses the password row. A user name set by
     * setCredentials is kept.
     */
    public final void onShow() {
        password = null;
        step = 2;
        buildUi();
    }
    
    /**
     * Rebuilds the rows from the stored values without resetting step or password.
     */
    public final void onRefresh() {
        buildUi();
    }
    
    public final Mode getCursor() {
        return ConfigKeys.MODE_DEFAULT;
    }

    public final void onAction(Mode mode, Object source) {
        onEvent(mode, source);
    }
}
