/*
 * Callback that is told when a Tag takes a new value.
 */
package unnamed;

public interface TagListener {

	void onChange(Tag tag, Object newValue);
}
