package unnamed;

/**
 * Takes the zoom steps of the touch zoom buttons: one level in or out.
 */
public interface ZoomListener {
	boolean stepZoom(boolean forward, AppConfig config);
}
