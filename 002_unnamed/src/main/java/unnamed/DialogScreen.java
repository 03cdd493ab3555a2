package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A two-answer question drawn by the app: the text wrapped on white, the answers over the left
 * and right soft keys (select picks the first). Answering returns to the screen shown before and
 * tells the listener.
 */
public class DialogScreen extends Canvas {
	private final Display display;
	private final DialogListener listener;
	private final String text;
	private final DialogAction first;
	private final DialogAction second;
	private Displayable previous;

	public DialogScreen(Display display, DialogListener listener, String text, DialogAction first,
			DialogAction second) {
		this.display = display;
		this.listener = listener;
		this.text = text;
		this.first = first;
		this.second = second;
		setFullScreenMode(true);
	}

	public void show() {
		previous = display.getCurrent();
		display.setCurrent(this);
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Font font = Font.getDefaultFont();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0x000000);
		g.setFont(font);
		int y = 4;
		int start = 0;
		while (start < text.length()) {
			int end = start + 1;
			int lastBreak = -1;
			while (end <= text.length() && font.substringWidth(text, start, end - start) <= w - 8) {
				if (end < text.length() && text.charAt(end) == ' ') {
					lastBreak = end;
				}
				end++;
			}
			end--;
			if (end < text.length() && lastBreak > start) {
				end = lastBreak;
			}
			if (end <= start) {
				end = start + 1;
			}
			g.drawSubstring(text, start, end - start, 4, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
			start = end;
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		int bar = font.getHeight() + 4;
		g.setColor(0xDDDDDD);
		g.fillRect(0, h - bar, w, bar);
		g.setColor(0x000000);
		g.drawString(first.label, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (second != null) {
			g.drawString(second.label, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == AppConfig.leftSoftKey || getGameActionSafe(keyCode) == FIRE) {
			answer(first);
		} else if (keyCode == AppConfig.rightSoftKey && second != null) {
			answer(second);
		}
	}

	protected void pointerPressed(int x, int y) {
		if (y >= getHeight() - Font.getDefaultFont().getHeight() - 4) {
			answer((x < getWidth() / 2 || second == null) ? first : second);
		}
	}

	private int getGameActionSafe(int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private void answer(DialogAction action) {
		if (previous != null) {
			display.setCurrent(previous);
		}
		listener.onDialogAction(action);
	}
}
