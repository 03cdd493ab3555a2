/*
 * Declares a cursor, a byte mode and indexed access to Locatable items.
 */
package unnamed;

public interface ItemHost {
    void setCursor(final int index);

    int getCursor();

    int size();

    byte getMode();

    Locatable getItem();

    Locatable getItemAt(final int index);

    void setMode(final byte mode);
}
