/*
 * Sizes and flags a row of items reached by index: count, widths, spacing and the item at each
 * index.
 */
package unnamed;

public interface Sizable {

	void setSpacing(int spacing);

	int getCount();

	int getWidth();

	byte getFlags();

	int getItemWidth(int index);

	Locatable getFirstItem();

	Locatable getItem(int index);

	void setFlags(byte flags);
}
