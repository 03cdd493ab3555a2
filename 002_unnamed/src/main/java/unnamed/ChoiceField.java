/*
 * Builds a pick-one menu for a target page and records which row the user activates. rebuild fills
 * the list with a title, two fixed choice rows, the target's own options under a heading, a toggle
 * row and, unless the app is restricted, an extra row. handleEvent turns the activated row into
 * the public fields mode and toggled and the private value, which callers then read along with
 * getValue. rebuild must run before handleEvent, since it sets up widget and the row references
 * that handleEvent compares against.
 */
package unnamed;

public final class ChoiceField
    extends MenuListScreen {

    /**
     * Row texts are looked up once, when the class loads, and are shared by all instances.
     */
    private static final String firstChoiceKey = AppConfig.getString(422);
    private static final String secondChoiceKey = AppConfig.getString(423);
    private static final String toggleKey = AppConfig.getString(95);
    private static final String altKey = AppConfig.getString(288);

    private String value;
    /**
     * Held only so handleEvent can tell rows apart by identity; option rows get no field.
     */
    private WrappedLabel firstRow, secondRow, toggleRow, altRow;
    public PageFactory target;

    /**
     * Result of the last choice: 2 from the constructor until a row is chosen, then 1 (first row),
     * 0 (second row), 4 (extra row) or 8 (a target option).
     */
    public int mode;
    public boolean toggled;
    public byte kind;

    /**
     * value is set only when an option row was chosen; otherwise the target's label stands in.
     */
    public final String getValue() {
        if (value == null) {
            return target.label;
        } else {
            return value;
        }
    }

    public final MenuCommand getActionCommand() {
        // Kinds 2 and 3 use the alternate command; every other kind, including the default 0, uses
        // the standard one.
        return (kind == 3 || kind == 2) ? ServiceTable.alternate : ServiceTable.standard;
    }

    public final void rebuild() {
        view = this.ui.createPanel(true, true);
        widget = (MenuList) view.getContent();
        MapScreen.addLabel(widget, AppConfig.getString(308), titleStyle);
        MapScreen.addLabel(widget, TextUtil.format(AppConfig.getString(433), target.label), footerStyle);

        firstRow = createText(firstChoiceKey, 4);
        secondRow = createText(secondChoiceKey, 4);

        if (target.hasOptions()) {
            MapScreen.addLabel(widget, AppConfig.getString(28), footerStyle);
            String[] choices = target.options;
            for (int index = 0; index < choices.length; index++) {
                createText(choices[index], 4);
            }
        }
        MapScreen.addLabel(widget, AppConfig.getString(349), footerStyle);

        toggleRow = createText(toggleKey, 4);

        if (!AppConfig.isRestricted()) {
            // When restricted, altRow stays null, so the row == altRow test below never matches.
            altRow = createText(altKey, 4);
        }
        widget.selectFirstSelectable();
        widget.fitHeightToContent();
    }

    public final int handleEvent(KeyPress event) {
        switch (event.code) {
            // Key code 8 is answered with 2 before the list sees the event.
            case 8: {
                return 2;
            }
            default: {
                break;
            }
        }
        // Only the -3 result from findFirst counts as activating a row; every other result returns
        // 3.
        switch (widget.findFirst(event)) {
            case -3: {
                WrappedLabel row = (WrappedLabel) widget.getActiveChild();
                title = row.getText();
                // Cleared on each choice so that a toggle or option from an earlier pick does not
                // carry over.
                toggled = false;
                value = null;
                if (row == firstRow) {
                    mode = 1;
                    return 1;
                }
                if (row == secondRow) {
                    mode = 0;
                    return 1;
                }
                // The toggle row leaves mode unchanged and only sets toggled.
                if (row == toggleRow) {
                    toggled = true;
                    return 1;
                }
                if (row == altRow) {
                    mode = 4;
                    return 1;
                }
                // Any other row is a target option, reported with mode 8.
                value = title;
                mode = 8;
                return 1;
            }
            default: {
                return 3;
            }
        }
    }

    public ChoiceField(TaskDispatcher context, PageFactory target) {
        super(context);
        mode = 2;
        toggled = false;
        kind = 0;
        this.target = target;
    }
}
