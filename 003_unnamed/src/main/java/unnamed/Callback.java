package unnamed;

/**
 * Callback with a single method, run2.
 */
public interface Callback {
	
	void run2();

}
