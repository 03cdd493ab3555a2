package unnamed;

/**
 * The soft-key commands of the map screen: the blank keys shown while the option menu is open,
 * the default left key that opens it, and the touch buttons A to F, which MapScreen.onKeyPressed
 * turns into key codes. Their labels are drawn as icons, so the text is empty.
 */
public final class SoftKeys {

    public static final Mode MODE_LEFT_BLANK = Mode.create("", Mode.KIND_4, 1);

    public static final Mode MODE_RIGHT_BLANK = Mode.create("", Mode.KIND_4, 1);

    public static final Mode MODE_DEFAULT_LEFT = Mode.create("", Mode.KIND_4, 2);

    public static final Mode MODE_ITEM_A = Mode.create("", Mode.KIND_8, 1);

    public static final Mode MODE_ITEM_B = Mode.create("", Mode.KIND_8, 2);

    public static final Mode MODE_ITEM_C = Mode.create("", Mode.KIND_8, 3);

    public static final Mode MODE_ITEM_D = Mode.create("", Mode.KIND_8, 4);

    public static final Mode MODE_ITEM_E = Mode.create("", Mode.KIND_8, 5);

    public static final Mode MODE_ITEM_F = Mode.create("", Mode.KIND_8, 6);
}
