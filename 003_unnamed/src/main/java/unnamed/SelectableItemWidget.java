package unnamed;

public class SelectableItemWidget extends MultiLineLabel {

    public final void refresh(boolean active) {
        updateHeight(active);
        super.refresh(active);
    }

    public SelectableItemWidget(int x, int y, int widthFormat, int heightFormat, int exp, CanvasFont font, String text, GlyphFont glyphs, int lineLen1, int lineLen2, CanvasFont[] lineFonts, GameImage scrollBar) {
        super(x, y, widthFormat, heightFormat, exp, font, text, false, glyphs, lineLen1, lineLen2, lineFonts, scrollBar);
        // Sized for the active state at construction.
        updateHeight(true);
    }

    public SelectableItemWidget(int x, int y, int widthFormat, int heightFormat, int exp, CanvasFont font, String text, GlyphFont glyphs, int lineLen, CanvasFont[] lineFonts, GameImage scrollBar) {
        this(x, y, widthFormat, heightFormat, exp, font, text, glyphs, lineLen, lineLen, lineFonts, scrollBar);
    }

    /**
     * When active, each line uses lineFonts by index and the default font past its end; when inactive,
     * indexes above spacing give null.
     */
    public final CanvasFont getLineFont(int pages, boolean active) {
        if (active) {
            if (pages < lineFonts.length) {
                return lineFonts[pages];
            }
            return font;
        }
        if (pages <= spacing) {
            return super.getLineFont(pages, active);
        }
        return null;
    }

    /**
     * Height is twice the default padding plus one ascent per line when active, or (spacing + 1)
     * default ascents otherwise.
     */
    public final void updateHeight(boolean active) {
        int padding = defaultPadding() * 2;
        if (active) {
            for (int i = 0; i < lines.length; i++) {
                CanvasFont font = getLineFont(i, active);
                padding += font.getAscent();
            }
        } else {
            padding += font.getAscent() * (spacing + 1);
        }
        setHeight(padding);
    }
}
