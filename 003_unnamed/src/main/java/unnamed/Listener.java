package unnamed;

/** skeleton */
public class Listener {
}
