/*
 * Per-character kerning, width, break test and drawing for text layout.
 */
package unnamed;

public interface GlyphMetrics {

	int glyphKerning(char ch);
	int glyphWidth(char ch);
	boolean isBreakable(char ch);
	boolean drawGlyph(char ch, Painter gfx, int x, int y);
}
