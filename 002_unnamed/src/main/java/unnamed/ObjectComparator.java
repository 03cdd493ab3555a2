package unnamed;

/** Compares two objects. */
public interface ObjectComparator {
	/**
	 * Both arguments are plain Objects, so implementations have to cast them to the type they
	 * expect.
	 */
	int compare(Object o1, Object o2);
}
