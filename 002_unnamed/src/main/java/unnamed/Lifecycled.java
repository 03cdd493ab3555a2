package unnamed;

/**
 * A part that a screen control keeps as its owner and that lives as long as that screen; it runs
 * the owner's work when asked.
 */
public interface Lifecycled extends Runnable {
}
