/*
 * Contract for a font that reports, measures and paints single characters onto a GraphicsCanvas.
 */
package unnamed;

public interface GlyphFont {
	public abstract String getFontName();

	public abstract boolean hasGlyph(char c);
	
	public abstract int getGlyphWidth(char c);
	
	public abstract int getGlyphAdvance(char c);
	
	public abstract boolean paintGlyph(char c, GraphicsCanvas graphics, int x, int y);

}
