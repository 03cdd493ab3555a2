package unnamed;

/**
 * The soft-key commands of the street-view screen (GameScreen), told apart by identity. Like the
 * screen commands in ConfigKeys they borrow the labels of ConfigKeys commands of the same kind.
 */
public final class QrScannerScreen {

    /** Back key outside full screen: leaves the street view. */
    public static final Mode MODE_IDLE = Mode.create(ConfigKeys.MODE_LABEL_13.name, Mode.BACK, 1);

    /** Back key in full screen: returns to the framed view. */
    public static final Mode MODE_ACTIVE = Mode.create(ConfigKeys.MODE_LABEL_13.name, Mode.BACK, 2);

    /** Select key while the view can go full screen. */
    public static final Mode MODE_ALT = Mode.create(ConfigKeys.MODE_LABEL_443.name, Mode.OK, 1);

    /** Select key otherwise. */
    public static final Mode MODE_DEFAULT = Mode.create(ConfigKeys.MODE_LABEL_443.name, Mode.OK, 2);

    private QrScannerScreen() {
    }
}
