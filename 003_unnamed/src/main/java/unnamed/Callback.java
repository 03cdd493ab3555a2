package unnamed;

/**
 * Callback with a single method, runCallback.
 */
public interface Callback {
	
	void runCallback();

}
