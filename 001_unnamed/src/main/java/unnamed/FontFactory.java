package unnamed;

/**
 * A font factory: makes text renderers by size code (1 small, 2 medium, 3 large), style flags and
 * colour. With colored false the renderer keeps the target's current colour.
 */
public interface FontFactory {

    FontRenderer createFontRenderer(int size, boolean bold, boolean underlined, int color, boolean colored);
}
