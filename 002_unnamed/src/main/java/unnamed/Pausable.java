/*
 * Callbacks for a component that is hidden and then shown again.
 */
package unnamed;

public interface Pausable {

	void onHide();
	void onShow();
}
