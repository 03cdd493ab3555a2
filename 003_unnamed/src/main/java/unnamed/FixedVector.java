package unnamed;

/** skeleton */
public class FixedVector {
}
