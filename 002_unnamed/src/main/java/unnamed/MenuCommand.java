package unnamed;

/**
 * A soft-key or menu command: a label, an LCDUI command type and a priority. MenuCanvas turns it
 * into a javax.microedition.lcdui.Command with the same three values.
 */
public final class MenuCommand {
    /** LCDUI command types (the values of javax.microedition.lcdui.Command). */
    public static final int SCREEN = 1;
    public static final int BACK = 2;
    public static final int CANCEL = 3;
    public static final int OK = 4;
    public static final int HELP = 5;
    public static final int STOP = 6;
    public static final int EXIT = 7;
    public static final int ITEM = 8;

    /** Types the options menu gives its entries. */
    public static final int TYPE_DEFAULT = ITEM;
    public static final int TYPE_ALTERNATE = BACK;
    public static final int TYPE_MENU = HELP;
    public static final int TYPE_SECONDARY = EXIT;

    public final String label;
    public final int type;
    public final int priority;

    public static MenuCommand create(final String label, final int type, final int priority) {
        return new MenuCommand(label, type, priority);
    }

    private MenuCommand(final String label, final int type, final int priority) {
        this.label = label;
        this.type = type;
        this.priority = priority;
    }

    public final String toString() {
        return this.label;
    }
}
