package unnamed;

/**
 * Called by a TimerThread each time its delay has passed.
 */
public interface Callback {
	void tick();
}
