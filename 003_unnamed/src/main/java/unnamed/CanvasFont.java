/*
 * Font operations for measuring text (line height, ascent, descent, character and string widths,
 * wrapped size) and drawing it, optionally aligned, in a set colour on a GraphicsCanvas.
 */
package unnamed;

public interface CanvasFont {
	int getLineHeight();
	
	int getAscent();
	
	int getDescent();
	
	int charWidth(char c);
	
	int stringWidth(String s);
	
	int measureWrapped(String s, int i, int i2);
	
	void drawStringAligned(GraphicsCanvas canvas, String s, int i, int i2, int i4, int i5);
	
	void drawString(GraphicsCanvas canvas, String s, int i, int i2);
	
	void setColor(int i);

}
