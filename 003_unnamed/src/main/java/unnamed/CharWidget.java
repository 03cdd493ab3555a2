/*
 * A container wrapping one child and a single glyph. It sizes itself to the larger of the child
 * and the glyph plus 8 pixels each way, keeping its position. It draws the glyph 4 pixels in from
 * its top-right corner, after the child.
 */
package unnamed;

public final class CharWidget extends ContainerWidget
{
    private final GlyphFont glyphFont;
    private char character;

    public CharWidget(GlyphFont glyphFont, char character, Widget child) {
        this.glyphFont = glyphFont;
        this.character = character;
        appendChild(child);
        updateSize();
    }

    public final void onChildAdded(Widget child) {
        updateSize();
    }

    public final void onLayoutChange(int width, int height) {
        Widget child = getChild(0);
        // A child flagged clampWidth is stretched to this widget's width; its position and height
        // stay.
        if (child.clampWidth) {
            child.setBounds(child.xPos, child.yPos, this.width, child.height);
        }
    }

    private void updateSize() {
        Widget child = getChild(0);
        // Example: a glyph width of 10 and an advance of 12 give at least 18 by 20.
        int width = glyphFont.getGlyphWidth(character) + 8;
        int height = glyphFont.getGlyphAdvance(character) + 8;
        setBounds(xPos, yPos, Math.max(child.width, width), Math.max(child.height, height));
    }

    public final void draw(GraphicsCanvas canvas, int xPos, int yPos) {
        super.draw(canvas, xPos, yPos);
        int glyphX = xPos + width;
        glyphX -= glyphFont.getGlyphWidth(character) + 4;
        glyphFont.paintGlyph(character, canvas, glyphX, yPos + 4);
    }
}
