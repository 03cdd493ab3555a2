/*
 * Shows a panel with a bold heading, a text line and one dial row; activating the dial row opens a
 * text entry prefilled with "+1", and OK sends the cleaned number to the session stored by
 * setListener and then leaves the screen. The panel is rebuilt on activate and on refresh, so
 * dialItem is the row of the current panel, which getBackCommand, handleEvent and handleAction
 * compare by identity. setListener must run before OK, since handleAction calls that session.
 */
package unnamed;

public final class DialerScreen extends BaseScreen implements ActionHandler {
    /**
     * Built once per screen and reused on every visit; onDeactivate clears its text and
     * handleEvent refills it before showing it.
     */
    private final TextEntryScreen input = AppConfig.getInstance().getDialogs().createTextEntry(this, AppConfig.getString(143), ServiceTable.OK, ServiceTable.BACK);
    private WrappedLabel dialItem;
    private OutlinedPanel screen;
    private MenuList form;
    private SyncSession callback;

    public final MenuCommand getActionCommand() {
        return ServiceTable.BACK;
    }

    public final void setListener(SyncSession session) {
        this.callback = session;
        enter();
    }

    public final void onActivate() {
        buildForm();
    }

    public final void onDeactivate() {
        // Dropping the panel and form makes the next activation build fresh ones, and clearing the
        // text keeps an unsent number from showing next time.
        screen = null;
        form = null;
        input.setText("");
    }

    public final MenuCommand getBackCommand() {
        // SELECT is offered only while the dial row has focus; any other row, or no form, gives no
        // command.
        if (this.form != null) {
            Widget selectedItem = this.form.getActiveChild();
            if (selectedItem != null && selectedItem == dialItem) {
                return ServiceTable.SELECT;
            }
        }
        return null;
    }

    public final int handleKey(InputEvent event) {
        // A hit-test result of -3 becomes a key press with code 7, the same code handleEvent
        // reacts to on the dial row; every other result returns 3.
        return this.screen.hitTest(event) == -3 ? handleEvent(KeyPress.ofCode(7)) : 3;
    }

    /** The invite panel with its dial row, drawn over the map. */
    public final MarkerFrame frame() {
        return (MarkerFrame) this.screen;
    }

    public final boolean canLeave(boolean flag) {
        return recordFrame(this.screen);
    }

    public DialerScreen(TaskDispatcher context, MenuCanvas canvas) {
        super(context, canvas);
        this.input.setConstraints(8);
    }

    private void buildForm() {
        this.screen = this.ui.createPanel(false, true);
        this.form = (MenuList) this.screen.getContent();
        TextPainter boldFont = PaintFactory.smallBoldPaint();
        TextPainter plainFont = PaintFactory.blackPaint(false);
        MapScreen.addLabel(this.form, AppConfig.getString(186), boldFont);
        MapScreen.addSpacer(this.form, 4);
        MapScreen.addLabel(this.form, AppConfig.getString(185), plainFont);
        MapScreen.addSpacer(this.form, 4);
        this.dialItem = MapScreen.addTextLine(this.form, AppConfig.getString(183), false, 4, this.ui.icons);
    }

    public final void onRefresh() {
        if (this.active) {
            // Only while active: the focused index is kept across the rebuild and the child at
            // that index is focused again in the new form.
            int n = -1;
            if (this.form != null) {
                n = this.form.getSelectedIndex();
            }
            buildForm();
            if (n != -1) {
                this.form.focusItem(this.form.childAt(n));
            }
        }
    }

    public final int handleEvent(KeyPress key) {
        if (this.form != null && key.code == 7) {
            Widget selectedItem = this.form.getActiveChild();
            if (selectedItem != null && selectedItem == dialItem) {
                this.input.setText("+1");
                this.input.show();
                return 3;
            }
        }
        if (key.action == 5 || key.code == 8) {
            return 1;
        }
        this.screen.findFirst(key);
        return 3;
    }

    public final void handleAction(MenuCommand command, Object obj) {
        WrappedLabel label = (WrappedLabel) this.form.getActiveChild();
        if (command.equals(ServiceTable.OK) && label == dialItem) {
            String trim = this.input.getText().trim();
            // strip common phone number formatting characters
            StringBuffer stringBuffer = new StringBuffer();
            int length = trim.length();
            for (int i = 0; i < length; i++) {
                char charAt = trim.charAt(i);
                if (!(charAt == '-' || charAt == ')' || charAt == '(' || charAt == ' ')) {
                    stringBuffer.append(charAt);
                }
            }

            // Example: "1 (234) 567-89" becomes "123456789" above and "+123456789" below; an input
            // made only of the stripped characters ends up empty, gets no "+", and is still sent.
            String stringBuffer2 = stringBuffer.toString();
            if (stringBuffer2.length() > 0 && !stringBuffer2.startsWith("+")) {
                stringBuffer2 = new StringBuffer("+").append(stringBuffer2).toString();
            }
            callback.sendStatus(stringBuffer2);
            exit();
        }
    }
}
