/*
 * Asks the user for a phone number and hands the cleaned result to a PlayerSession. setListener
 * stores the session and shows the screen; onShow builds a title, a hint and one input row, and
 * onHide drops that layout and empties the text field. Activating the input row opens the shared
 * text box prefilled with "+1". Confirming it strips separators, ensures a leading '+', and passes
 * the text to sendName before hiding.
 */
package unnamed;

public final class PhoneNumberInput extends UiComponent implements Callback {
    private final TextField numberField = LocationReporter.getInstance().getSecondary().createListDisplayable(this,
            LocationReporter.getStringById(143), ConfigKeys.confirmMode, ConfigKeys.cancelMode);
    private PlayerSession listener;
    private WrappedTextWidget numberWidget;
    private BorderedWidget container;
    private ScrollPane scrollPane;

    public final Mode getCursor() {
        return ConfigKeys.cancelMode;
    }

    public final void setListener(PlayerSession session) {
        listener = session;
        show();
    }

    public final void onShow() {
        loadEntries();
    }

    public final void onHide() {
        container = null;
        scrollPane = null;
        numberField.setText("");
    }

    public final Mode getHoverCursor() {
        if (scrollPane != null) {
            Widget attached = scrollPane.getAttached();
            if (attached != null && attached == numberWidget) {
                return ConfigKeys.clearMode;
            }
        }
        return null;
    }

    public final int pollEvent(PointerEvent event) {
        // A pointer hit that the layout reports as -3 is replayed as a code-7 key, the same path
        // as activating the row by key.
        return container.handleMouse(event) == -3 ? handleEvent(KeyPress.createFromCode(7)) : 3;
    }

    public final boolean update(boolean force) {
        return updateModel(container);
    }

    public final void render(GraphicsContext graphics) {
        container.render(graphics, 0, 0);
    }

    public PhoneNumberInput(ScreenManager navController, GameCanvas canvas) {
        super(navController, canvas);
        numberField.setConstraints(8);
    }

    private void loadEntries() {
        container = helper.createLayout(false, true);
        scrollPane = (ScrollPane) container.getFirstElement();
        FontRenderer titleStyle = ColorFactory.createTitleStyle();
        FontRenderer bodyStyle = ColorFactory.createBodyStyle(false);
        ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(186), titleStyle);
        ItemListScreen.addSpacer(scrollPane, 4);
        ItemListScreen.addLabel(scrollPane, LocationReporter.getStringById(185), bodyStyle);
        ItemListScreen.addSpacer(scrollPane, 4);
        numberWidget = ItemListScreen.addTextInput(scrollPane, LocationReporter.getStringById(183), false, 4, helper.iconLayers);
    }

    public final void onRefresh() {
        // Rebuilding replaces every child, so the selected index is remembered and the child at
        // that index is reselected among the new rows.
        if (active) {
            int index = -1;
            if (scrollPane != null) {
                index = scrollPane.indexOf(scrollPane.getSelected());
            }
            loadEntries();
            if (index != -1) {
                scrollPane.selectAndReveal(scrollPane.getChild(index));
            }
        }
    }

    public final int handleEvent(KeyPress event) {
        // Code 7 on the number row opens the text box and is handled here; on any other row it
        // falls through to the checks below.
        if (scrollPane != null && event.targetCode == 7) {
            Widget attached = scrollPane.getAttached();
            if (attached != null && attached == numberWidget) {
                numberField.setText("+1");
                numberField.showTextBox();
                return 3;
            }
        }
        // Source code 5 or target code 8 is not passed to the layout and returns 1; every other
        // key goes to findKeyHit and returns 3.
        if (event.sourceCode != 5 && event.targetCode != 8) {
            container.findKeyHit(event);
            return 3;
        }
        return 1;
    }

    public final void onAction(Mode action, Object data) {
        WrappedTextWidget widget = (WrappedTextWidget) scrollPane.getAttached();
        // Other actions, or a confirm while another row is attached, are ignored.
        if (action.equals(ConfigKeys.confirmMode) && widget == numberWidget) {
            String text = numberField.getText().trim();
            StringBuffer sb = new StringBuffer();
            int length = text.length();
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                // Example: "+1 (234) 567-89" becomes "+123456789"; an empty entry stays empty and
                // is still sent.
                if (c != '-' && c != ')' && c != '(' && c != ' ') {
                    sb.append(c);
                }
            }
            text = sb.toString();
            if (text.length() > 0 && !text.startsWith("+")) {
                text = new StringBuffer("+").append(text).toString();
            }
            listener.sendName(text);
            hide();
            return;
        }
    }
}
