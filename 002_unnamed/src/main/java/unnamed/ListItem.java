package unnamed;

/**
 * A place in a page of search results: a Checker (which has the row accessors the results list
 * uses) that keeps where it was found and the image of its row.
 */
public class ListItem extends Checker {

    /** Where the place is, as the page's selection uses it. */
    public final Anchored anchor;
    /** The image drawn in the row of an expanded item, or null. */
    public ImageWrapper icon;

    /** A result built on the phone (e.g. from a link): place, name, address, snippet, phone. */
    public ListItem(Anchored geometry, String label, String description, String address, String phone, byte kind) {
        super(geometry, label, description, address, phone, kind);
        this.anchor = geometry;
    }

    /** A result as the server sent it. */
    public ListItem(DataRecord record) {
        super(record);
        this.anchor = this.geometry;
        this.icon = this.zone;
    }
}
