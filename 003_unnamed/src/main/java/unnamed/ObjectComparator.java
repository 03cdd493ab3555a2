package unnamed;

/**
 * Pluggable ordering of arbitrary objects, with the sign convention set by implementations.
 */
public interface ObjectComparator
{
	// Compares two objects.
	public abstract int compare(Object o1, Object o2);
}
