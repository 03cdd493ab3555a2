package unnamed;

/**
 * The list a panel shows (search results, route steps, saved places): its items, the selected
 * one, the display mode and the load state.
 */
public interface ItemList {

    int getItemCount();

    Column getItemAt(int index);

    /** Number of items shown, which may be less than getItemCount while pages load. */
    int getCount();

    Column getItem(int index);

    /** The index last selected: the item a panel's callout describes. */
    int getLastIndex();

    int getSelectedIndex();

    void setSelectedIndex(int index);

    Column getSelectedItem();

    /** Position of an item in display order. */
    int getSortedIndex(int index);

    byte getKind();

    int getMode();

    void setMode(byte mode);

    int getState();

    void setState(byte state);
}
