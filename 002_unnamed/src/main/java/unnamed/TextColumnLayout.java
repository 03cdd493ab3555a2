package unnamed;

import java.util.Vector;

/**
 * Text set as columns on one line, each column in its own font (a "key: " column and its value);
 * a column that does not fit the width goes on over the next lines.
 */
public class TextColumnLayout extends Widget {
	private final TextPainter[] fonts;
	private final String[] texts;
	/** The laid out pieces: text, font, and position in the widget. */
	private String[] pieceText;
	private TextPainter[] pieceFont;
	private int[] pieceX;
	private int[] pieceY;

	public TextColumnLayout(int x, int y, int width, TextPainter[] fonts, String[] texts) {
		super(x, y, width, 0);
		this.fonts = fonts;
		this.texts = texts;
		layout();
	}

	public void onSizeChanged(int oldX, int oldWidth) {
		if (oldWidth != width) {
			layout();
		}
	}

	/** Wraps every column against the width; all lines share the height of the tallest font. */
	private void layout() {
		int lineHeight = 0;
		for (int i = 0; i < fonts.length; i++) {
			lineHeight = Math.max(lineHeight, fonts[i].getFontHeight());
		}
		String[][] lines = new String[texts.length][];
		int count = 0;
		int x = 0;
		int y = 0;
		Vector text = new Vector();
		Vector font = new Vector();
		Vector xs = new Vector();
		Vector ys = new Vector();
		for (int i = 0; i < texts.length; i++) {
			TextPainter f = fonts[Math.min(i, fonts.length - 1)];
			lines[i] = FormBox.wrapWords(width, Integer.MAX_VALUE, f, texts[i], x, true);
			int nextX = x;
			for (int ln = 0; ln < lines[i].length; ln++) {
				int lineX = (ln == 0) ? x : 0;
				text.addElement(lines[i][ln]);
				font.addElement(f);
				xs.addElement(new Integer(lineX));
				ys.addElement(new Integer(y + ln * lineHeight));
				nextX = lineX + f.stringWidth(lines[i][ln]) + 4;
				count++;
			}
			y += (lines[i].length - 1) * lineHeight;
			x = nextX;
		}
		pieceText = new String[count];
		pieceFont = new TextPainter[count];
		pieceX = new int[count];
		pieceY = new int[count];
		for (int i = 0; i < count; i++) {
			pieceText[i] = (String) text.elementAt(i);
			pieceFont[i] = (TextPainter) font.elementAt(i);
			pieceX[i] = ((Integer) xs.elementAt(i)).intValue();
			pieceY[i] = ((Integer) ys.elementAt(i)).intValue();
		}
		setHeight(texts.length == 0 ? 0 : y + lineHeight);
	}

	public void paint(Painter g, int offsetX, int offsetY) {
		for (int i = 0; i < pieceText.length; i++) {
			pieceFont[i].drawStringTo(g, pieceText[i], offsetX + pieceX[i], offsetY + pieceY[i]);
		}
	}
}
