package unnamed;

/**
 * The icons of one friend on the map, under the friend's id: a large one for high-density
 * screens, a normal one and a selected one.
 */
public final class IconEntry {
    /** Space kept around a friend's icon, fixed when the class loads. */
    public static final int offset = PageFactory.highDensity ? 10 : 6;

    private final ImageWrapper largeIcon;
    public final Long id;
    public final ImageWrapper icon;
    public final ImageWrapper selectedIcon;
    public boolean active;
    /** Set while a list update finds the marker's entry still there. */
    public boolean seen;

    public IconEntry(final ImageWrapper largeIcon, final ImageWrapper icon, final ImageWrapper selectedIcon, final Long id) {
        this.largeIcon = largeIcon;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.id = id;
        this.active = true;
    }

    /** The icon drawn on the map: the large one on high-density screens. */
    public final ImageWrapper getIcon() {
        return PageFactory.highDensity ? this.largeIcon : this.icon;
    }

    /** Decodes the three icon images sent for a friend; the large one may be absent. */
    public static IconEntry fromRecord(final long id, final byte[] large, final byte[] icon, final byte[] selectedIcon) {
        return new IconEntry(decode(large), decode(icon), decode(selectedIcon), new Long(id));
    }

    private static ImageWrapper decode(final byte[] data) {
        return data == null ? null : AppConfig.getInstance().getImageLoader().decodeImage(data, 0, data.length);
    }
}
