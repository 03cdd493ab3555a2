package unnamed;

/** skeleton */
public class Controller {
}
