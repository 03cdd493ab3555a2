package unnamed;

/**
 * A control (drop-down, check box) that rides on a text row: the row is its delegate, takes its
 * width as extra room, draws it over the text and passes it each key first.
 */
public interface Container {

    int getAvailableWidth();

    void setDelegate(Widget host);

    void render(GraphicsContext g, int x, int y);

    void refresh();

    int findKeyHit(KeyPress key);
}
