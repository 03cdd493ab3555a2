/*
 * Single-method callback that receives a ServerConnection as its sender.
 */
package unnamed;

public interface ClickListener {
	void handle(ServerConnection sender);
}
