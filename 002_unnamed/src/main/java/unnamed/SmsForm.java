/*
 * Composes and sends a text message on one scrolling panel with three rows: the recipient, the
 * message, and a send row that is active only once both are set. Selecting the first two rows
 * opens the itemOptions or historyList entry screens; their confirm command, dnsSpec, returns to
 * handleAction, which stores the text and advances mode so refreshCommands moves focus to the next
 * row. Selecting the send row starts an SmsSender, which reads getNumber and getText. buildScreen
 * rebuilds each row from the stored strings on every activation and refresh.
 */
package unnamed;

public final class SmsForm extends BaseScreen implements ActionHandler {
    private final TextEntryScreen itemOptions;
    private final TextEntryScreen historyList;
    private final TextPainter fieldBackground;
    private final TextPainter fieldEdge;
    private WrappedLabel primaryField;
    private WrappedLabel secondaryField;
    private WrappedLabel tertiaryField;
    private String addressText;
    private String pendingText;
    private String displayedText;
    /**
     * Row to focus: 1 recipient, 2 message, 3 send.
     */
    private int mode = 1;
    /**
     * 3 is the resting state; 1 after a send starts, 2 after key code 8. isModal is true for any
     * other value.
     */
    private int state = 3;
    private MenuList screen;
    private MarkerFrame form;

    public final boolean isModal() {
        if (this.state != 3) return true;
        return false;
    }

    public final MenuCommand getBackCommand() {
        // A back command is offered only while offline.
        return !AppConfig.isOnline() ? ServiceTable.secureSpec : null;
    }

    private void buildScreen() {
        this.form = this.ui.createPanel(false, true);
        this.screen = (MenuList) this.form.getContent();
        // getContentHeight reads this.screen, so screen must be assigned before the header is
        // made.
        WrappedText header = new WrappedText(4, 0, this.getContentHeight(), this.fieldEdge, AppConfig.getString(468));
        header.color = -16777216;
        this.screen.addChild(header);
        int markerWidth = LabelledField.measureMarker(this.fieldBackground);
        GlyphMetrics metrics = this.ui.icons;
        this.primaryField = new WrappedLabel(0, 0, this.screen.getViewHeight(), markerWidth, 0, this.fieldBackground, this.displayedText, true, metrics);
        this.primaryField.onTextChanged(this.displayedText);
        this.screen.addChild(this.primaryField);
        String secondaryText = this.pendingText;
        // An empty message shows string 448 instead, while pendingText stays empty.
        if (TextUtil.isEmpty(this.pendingText)) {
            secondaryText = AppConfig.getString(448);
        }

        this.secondaryField = new WrappedLabel(0, 0, this.screen.getViewHeight(), markerWidth, 0, this.fieldBackground, secondaryText, true, metrics);
        this.screen.addChild(this.secondaryField);
        this.tertiaryField = new WrappedLabel(0, 0, this.screen.getViewHeight(), markerWidth, 0, this.fieldBackground, AppConfig.getString(449), false, metrics);
        this.tertiaryField.active = this.hasValidInput();
        this.screen.addChild(this.tertiaryField);
        this.screen.fitHeightToContent();
        this.refreshCommands();
    }

    public final void handleAction(MenuCommand command, Object source) {
        if (command.equals(ServiceTable.dnsSpec)) {
            if (!source.equals(this.itemOptions)) {
                if (source.equals(this.historyList)) {
                    // An empty message restores the placeholder and leaves mode as it was, so
                    // focus stays put; any text moves focus to the send row.
                    this.pendingText = this.historyList.getText();
                    if (TextUtil.isEmpty(this.pendingText)) {
                        this.secondaryField.onTextChanged(AppConfig.getString(448));
                    } else {
                        this.secondaryField.onTextChanged(this.pendingText);
                        this.mode = 3;
                    }
                }
            } else {
                // The typed number replaces both the number and the shown label, so a label split
                // off by setAddressValue is lost.
                this.addressText = this.itemOptions.getText();
                this.primaryField.onTextChanged(this.addressText);
                this.displayedText = this.addressText;
                this.mode = 2;
            }

            this.tertiaryField.active = this.hasValidInput();
            this.refreshCommands();
        }
    }

    public final int handleEvent(KeyPress key) {
        // findFirst runs before the key check, so the panel also sees key code 8.
        int result = this.screen.findFirst(key);
        if (key.code == 8) {
            this.state = 2;
            return this.state;
        } else {
            if (result == -3 || result == -4) {
                WrappedLabel focused = (WrappedLabel) this.screen.getActiveChild();
                if (focused == this.primaryField) {
                    if (!TextUtil.isEmpty(this.addressText)) {
                        this.itemOptions.setText(this.addressText);
                    }

                    this.itemOptions.show();
                } else if (focused == this.secondaryField) {
                    if (!TextUtil.isEmpty(this.pendingText)) {
                        this.historyList.setText(this.pendingText);
                    }

                    this.historyList.show();
                } else if (!TextUtil.isEmpty(this.pendingText) && !TextUtil.isEmpty(this.addressText)) {
                    (new SmsSender(this)).start();
                    EventLog.logEvent((short) 7);
                    this.state = 1;
                    return this.state;
                }

                return 4;
            } else return result == -2 ? 3 : 4;
        }
    }

    public final void setAddressValue(String value) {
        // Splits "number[label]": "0123[Home]" gives number "0123" and label "Home". Without a '['
        // followed later by ']' the whole value serves as both. Any pending message is cleared.
        int open = value.indexOf('[');
        int close = value.indexOf(']');
        if (open >= 0 && close > open) {
            this.addressText = value.substring(0, open);
            this.displayedText = value.substring(open + 1, close);
        } else {
            this.addressText = value;
            this.displayedText = value;
        }

        this.pendingText = null;
    }

    private void refreshCommands() {
        switch (this.mode) {
            case 1:
                this.primaryField.requestFocus();
                this.screen.revealItem(this.primaryField);
                break;
            case 2:
                this.secondaryField.requestFocus();
                this.screen.revealItem(this.secondaryField);
                break;
            case 3:
                this.tertiaryField.requestFocus();
                this.screen.revealItem(this.tertiaryField);
        }

        this.screen.syncScroll();
    }

    /**
     * The number is kept across visits, while the message entry screen is cleared.
     */
    public final void onDeactivate() {
        this.form = null;
        this.screen = null;
        this.tertiaryField = null;
        this.state = 3;
        this.historyList.setText("");
    }

    public SmsForm(TaskDispatcher dispatcher, MenuCanvas iface, AppConfig config) {
        super(dispatcher, iface);
        this.itemOptions = config.createEntry(this, AppConfig.getString(470), ServiceTable.dnsSpec, ServiceTable.primaryPort);
        this.itemOptions.setConstraints(8);
        this.historyList = config.createEntry(this, AppConfig.getString(466), ServiceTable.dnsSpec, ServiceTable.primaryPort);
        this.historyList.setConstraints(16777216);
        // Message entry holds at most 140 characters.
        this.historyList.setMaxLength(140);
        this.fieldBackground = PaintFactory.blackPaint(false);
        this.fieldEdge = PaintFactory.smallBoldPaint();
    }

    public final int handleKey(InputEvent ev) {
        // A pointer hit that the panel answers with -3 is handled like key code 7; other hits
        // return 4.
        return this.form.hitTest(ev) == -3 ? this.handleEvent(KeyPress.ofCode(7)) : 4;
    }

    /** The number the message goes to. */
    String getNumber() {
        return this.addressText;
    }

    /** The message text. */
    String getText() {
        return this.pendingText;
    }

    private boolean hasValidInput() {
        if (!TextUtil.isEmpty(this.addressText) && !TextUtil.isEmpty(this.pendingText)) return true;
        return false;
    }

    private int getContentHeight() {
        return this.screen.getViewHeight();
    }

    public final boolean canLeave(boolean force) {
        return this.recordFrame(this.form);
    }

    public final void onActivate() {
        this.pendingText = null;
        // Focus starts on the message row.
        this.mode = 2;
        this.buildScreen();
    }

    public final void onRefresh() {
        this.buildScreen();
    }

    public final MenuCommand getActionCommand() {
        return ServiceTable.primaryPort;
    }
}
