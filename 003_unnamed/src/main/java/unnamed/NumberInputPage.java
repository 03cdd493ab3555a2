/*
 * A screen asking for a phone-style number: it shows a heading, a text and one button, and
 * choosing the button opens an input dialog prefilled with "+1". When the dialog reports an edit
 * while that button is focused, onChange cleans the text, hands it to the listener set by
 * setCallback, then hides. The layout is rebuilt in onShow and dropped in onHide, so content and
 * scroll are valid only while shown.
 */
package unnamed;

public final class NumberInputPage extends Screen implements TagListener {

    private Listener listener;

    private final TextField input = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(143), StyleTable.tagEdit, StyleTable.tagBack);

    public final Tag getBaseStyle() {
        return StyleTable.tagBack;
    }

    private MultiLineLabel entry;
    private OutlinedText content;

    private ScrollPane scroll;

    public final void setCallback(Listener listener) {
        this.listener = listener;
        show();
    }

    public final void onShow() {
        loadEntries();
    }

    public final void onHide() {
        content = null;
        scroll = null;
        input.setText("");
    }

    public final Tag getOverlayStyle() {
        // Returns tagAdd only while the button is the focused top-level widget.
        if (scroll != null) {
            Widget w = scroll.asTopLevel();
            if (w != null) {
                if (w == entry) return StyleTable.tagAdd;
            }
        }
        return null;
    }

    public final int onEvent(InputEvent ev) {
        // A -3 hit from the layout becomes a key press with keyCode and keyType 7, reusing
        // handleKey's button path.
        if (content.findOptionAt(ev) == -3)
            return handleKey(KeyPress.ofKeyCode(7));
        else
            return 3;
    }

    public final boolean tick(boolean visible) {
        return recordElapsed(content);
    }

    public final void paint(GraphicsCanvas c) {
        content.paintAt(c, 0, 0);
    }

    public NumberInputPage(StateController c, MainCanvas p) {
        super(c, p);
        input.setConstraints(8);
    }

    private void loadEntries() {
        content = ui.createLayout(false, true);
        scroll = (ScrollPane) content.getContent();

        CanvasFont headingFont = StyleFactory.boldHeadingStyle();
        CanvasFont textFont = StyleFactory.blackStyle(false);

        FormScreen.addText(scroll, LocationReporter.getLocaleString(186), headingFont);
        FormScreen.addDivider(scroll, 4);
        FormScreen.addText(scroll, LocationReporter.getLocaleString(185), textFont);
        FormScreen.addDivider(scroll, 4);
        entry = FormScreen.addButton(scroll, LocationReporter.getLocaleString(183),
                false, 4, ui.glyphFont);
    }

    public final void relayout() {
        if (active) {
            // The active child's index is saved and restored after the rebuild, since loadEntries
            // creates new widgets.
            int p = -1;
            if (scroll != null) p = scroll.indexOfChild(scroll.getActiveChild());
            loadEntries();
            if (p != -1) scroll.tryScrollToChild(scroll.getChild(p));
        }
    }

    public final int handleKey(KeyPress key) {
        if ((scroll != null) && key.keyType == 7) {
            Widget w = scroll.asTopLevel();
            if (w != null) {
                if (w == entry) {
                    input.setText("+1");
                    input.show();
                    return 3;
                }
            }
        }

        // keyCode 5 or keyType 8 return 1; every other key is passed to the layout and returns 3.
        if (key.keyCode == 5 ||
                key.keyType == 8) {
            return 1;
        }

        content.handleEvent(key);
        return 3;
    }

    public final void onChange(Tag id, Object value) {
        // The local entry shadows the field; the edit counts only when the focused widget is the
        // button.
        MultiLineLabel entry = (MultiLineLabel) scroll.asTopLevel();
        if (id.equals(StyleTable.tagEdit) && entry == this.entry) {
            String n = input.getText().trim();
            StringBuffer b = new StringBuffer();

            // strip common phone number punctuation
            int l = n.length();
            for (int i = 0; i < l; i++) {
                char c = n.charAt(i);
                if (c != '-' && c != ')' && c != '(' && c != ' ')
                    b.append(c);
            }

            n = b.toString();

            // Example: "(12) 345-67" becomes "1234567" and then "+1234567"; empty text stays empty
            // and is still passed on.
            if (n.length() > 0 && !n.startsWith("+")) {
                n = "+" + n;
            }

            listener.onResult(n);

            hide();
        }
    }
}
