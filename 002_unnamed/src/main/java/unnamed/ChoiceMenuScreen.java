package unnamed;

/**
 * A list of numbered choices under a title. Choosing line n (counted from 1) sets code to n and
 * closes the screen; back closes it with code 0. The dispatcher turns the code into an action.
 */
public final class ChoiceMenuScreen extends MenuListScreen {
    private final String[] choices;
    private WrappedLabel[] lines;
    public int code;

    public ChoiceMenuScreen(TaskDispatcher dispatcher, String title, String[] choices) {
        super(dispatcher);
        this.title = title;
        this.choices = choices;
    }

    private WrappedText titleLine;

    /** The reverse lookup of the point the choices are about; its answer becomes the title. */
    public VectorPath lookup;

    /** The lookup's answer came: the title shows it. */
    public final boolean update(boolean timeReached) {
        if (this.lookup != null && this.lookup.hasText() && !this.lookup.text.equals(this.title)) {
            // Only the title line changes: the line the user moved to stays chosen.
            this.title = this.lookup.text;
            WrappedText line = this.titleLine;
            if (line != null) {
                line.setText(this.title);
            }
            return true;
        }
        return super.update(timeReached);
    }

    public final void rebuild() {
        this.view = this.ui.createPanel(false, true);
        this.widget = (MenuList) this.view.getContent();
        this.titleLine = MapScreen.addLabel(this.widget, this.title, this.titleStyle);
        this.lines = new WrappedLabel[this.choices.length];
        for (int i = 0; i < this.choices.length; i++) {
            this.lines[i] = this.createText(this.choices[i], 4);
        }
        this.widget.selectFirstSelectable();
    }

    public final int handleEvent(KeyPress key) {
        if (key.code == 8) {
            this.code = 0;
            return 1;
        }
        if (key.code == 7) {
            Widget selected = this.widget.getActiveWidget();
            for (int i = 0; i < this.lines.length; i++) {
                if (selected == this.lines[i]) {
                    this.code = i + 1;
                    return 1;
                }
            }
        }
        this.widget.findFirst(key);
        return 3;
    }
}
