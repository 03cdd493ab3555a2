package unnamed;

/**
 * The soft-key commands of the map screen: the blank keys shown while the option menu is open,
 * the default left key that opens it, and the touch buttons A to F, which MapScreen.onKeyPressed
 * turns into key codes. Their labels are drawn as icons, so the text is empty.
 */
public final class SoftKeys {

    public static final Mode MODE_LEFT_BLANK = Mode.create("", Mode.OK, 1);

    public static final Mode MODE_RIGHT_BLANK = Mode.create("", Mode.OK, 1);

    public static final Mode MODE_DEFAULT_LEFT = Mode.create("", Mode.OK, 2);

    public static final Mode MODE_ITEM_A = Mode.create("", Mode.ITEM, 1);

    public static final Mode MODE_ITEM_B = Mode.create("", Mode.ITEM, 2);

    public static final Mode MODE_ITEM_C = Mode.create("", Mode.ITEM, 3);

    public static final Mode MODE_ITEM_D = Mode.create("", Mode.ITEM, 4);

    public static final Mode MODE_ITEM_E = Mode.create("", Mode.ITEM, 5);

    public static final Mode MODE_ITEM_F = Mode.create("", Mode.ITEM, 6);
}
