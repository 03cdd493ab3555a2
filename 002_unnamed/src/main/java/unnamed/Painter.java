/*
 * Wraps a MIDP Graphics and Font for drawing, and also serves as a font factory, a privacy-setting
 * server request, a control-state provider and a consent task. Each constructor sets only the
 * fields one of these roles needs, so the methods of a role work only on instances built for it:
 * drawing needs Painter(Graphics), text metrics need a font constructor. Text drawing is
 * double-dispatched: a surface Painter passes itself to its delegate, which applies its own font
 * and color to the surface's Graphics. write/read send the setting and handle its reply, and run()
 * either starts the consent lookup or begins the session.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter implements ServerRequest, StateProvider,
		Lifecycled, TextPainter, FontFactory, Runnable {
	/**
	 * Values of kind read by buildState.
	 */
	private static final int TYPE_OPTION_LIST = 1;
	private static final int TYPE_CHECKBOX = 0;

	public Widget item;
	private String text;
	private TextPainter delegate;
	private boolean colorEnabled;
	/**
	 * Reused per role: privacy mode in write, control type in buildState, draw color in applyFont
	 * (when colorEnabled), and char width in Painter(Font, int).
	 */
	private int kind;
	private Font font;

	public GlyphMetrics filter;
	private boolean enabled;

	private Lifecycled parent;
	private NavigationHandler task;
	private TaskDispatcher context;
	private MenuCanvas display;

	private ToggleControl stateSource;
	private TextEntryScreen selector;
	private int styleCode;
	public Graphics graphics;

	public boolean isReady() {
		return true;
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public int getColor() {
		return graphics.getColor();
	}

	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public int getBaseline() {
		return font.getBaselinePosition();
	}

	public int getFontHeight() {
		return font.getHeight();
	}

	public int getKind() {
		return kind;
	}

	public static MenuCanvas getHost(Painter g) {
		return g.display;
	}

	public TextPainter getDelegate() {
		return delegate;
	}

	public static NavigationHandler getListener(Painter g) {
		return g.task;
	}

	/**
	 * The first branch needs context, which only the four-argument constructor sets.
	 */
	public void run() {
		if (!colorEnabled) {
			context.startLookup(new NavigationHandler(this));
		} else {
			NavigationHandler.beginSessionFor(task);
		}
	}

	/**
	 * Field 1 is the style code. Field 2 is 1 or 0 for a checkbox, the selected index for an
	 * option list, and -1 for anything else. TYPE_CHECKBOX is 0, so only instances from ofSource
	 * or ofSelector should be asked.
	 */
	public DataRecord buildState() {
		DataRecord state = new DataRecord(MessageKind.CONTROL_STATE);
		state.setInt(1, styleCode);

		int selected;
		if (kind == TYPE_CHECKBOX) {
			selected = !stateSource.checked ? 0 : 1;
		} else if (kind == TYPE_OPTION_LIST) {
			selected = selector.indexOfSelected();
		} else {
			selected = -1;
		}

		state.setInt(2, selected);
		return state;
	}

	public TextPainter createFont(int face, boolean small, boolean medium,
			int charWidth, boolean bold) {

		// A MIDP style value: 0x1 is Font.STYLE_BOLD and 0x4 is Font.STYLE_UNDERLINED, so small
		// and medium together give 5.
		int f = 0;
		if (small) {
			f += 0x1;
		}
		if (medium) {
			f += 0x4;
		}
		// Map the size index 1..3 to the MIDP font size.
		if (face == 1) {
			face = Font.SIZE_SMALL;
		} else if (face == 2) {
			face = Font.SIZE_MEDIUM;
		} else if (face == 3) {
			face = Font.SIZE_LARGE;
		}
		Font font = Font.getFont(
				Font.FACE_SYSTEM,
				f,
				face);
		TextPainter g2d;

		if (bold) {
			g2d = new Painter(font, charWidth);
		} else {
			g2d = new Painter(font, false);
		}
		// The filter wrap is applied before localizing, so the localized painter wraps the
		// filtered one.
		if (filter != null) {
			g2d = new VectorPath(g2d, filter);
		}
		return CellLocationRequest.localize(g2d);
	}

	/**
	 * Called on the font painter with the surface's Graphics; the color is set only when
	 * colorEnabled.
	 */
	private void applyFont(Graphics g) {
		if (colorEnabled) {
			g.setColor(kind);
		}
		g.setFont(font);
	}

	public void drawImage(ImageWrapper icon, int x, int y) {
		Image b = icon.image;
		if (b != null) {
			graphics.drawImage(b, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Intersects the request with the current clip and clamps to zero size. Clip (0,0,100,100)
	 * with a request of (50,80,100,50) gives x=50, y=80, w=min(100,150)-50=50,
	 * h=min(100,130)-80=20.
	 */
	public void setClipRect(int x, int y, int w, int h) {
		int w1 = getClipX();
		int h1 = getClipY();
		int w2 = w1 + getClipWidth();
		int h2 = h1 + getClipHeight();

		w1 = Math.max(w1, x);
		h1 = Math.max(h1, y);
		w2 = Math.min(w2, x + w);
		h2 = Math.min(h2, y + h);
		w2 -= w1;
		h2 -= h1;
		w2 = Math.max(w2, 0);
		h2 = Math.max(h2, 0);

		graphics.clipRect(w1, h1, w2, h2);
	}

	public void drawRoundRect(int x, int y, int w, int h,
			int cornerW, int cornerH) {
		graphics.drawRoundRect(x, y, w, h, cornerW, cornerH);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void fillRoundRect(int x, int y, int w, int h,
			int cornerW, int cornerH) {
		graphics.fillRoundRect(x, y, w, h, cornerW, cornerH);
	}

	public void drawArc(int x, int y, int w, int h,
			int startAngle, int arcAngle) {
		graphics.drawArc(x, y, w, h, startAngle, arcAngle);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	/**
	 * Only this constructor sets enabled, so only its requests carry fields 2 and 3.
	 */
	public Painter(boolean maximum, int padMask, int kind, MenuCanvas canvas,
			Lifecycled lc) {
		this.colorEnabled = maximum;
		this.styleCode = padMask;
		this.kind = kind;
		this.display = canvas;
		this.parent = lc;
		this.enabled = true;
	}

	public Painter(int showVotes, MenuCanvas canvas, Lifecycled lc) {
		this.kind = showVotes;
		this.display = canvas;
		this.parent = lc;
	}

	public Painter(Font font, int charWidth) {
		this.colorEnabled = true;
		this.font = font;
		this.kind = charWidth;
	}

	public Painter(Font f, boolean bold) {
		colorEnabled = true;
		font = f;
		colorEnabled = bold;
	}

	public Painter(Font font) {
		this.colorEnabled = true;
		this.font = font;
	}

	private Painter(int padMask, int showVotes) {
		this.styleCode = padMask;
		this.kind = showVotes;
	}

	/** The reply task of the sharing-setting request (type 51): it records the consent of c. */
	public Painter(NavigationHandler c) {
		this.task = c;
		this.colorEnabled = true;
	}

	/**
	 * The task the sharing-state reply (type 52) leaves: with accepted the consent of task is
	 * recorded, without it the consent screen opens for it.
	 */
	public Painter(TaskDispatcher context, MenuCanvas canvas, NavigationHandler task,
			boolean accepted) {
		this.context = context;
		this.display = canvas;
		this.task = task;
		this.colorEnabled = accepted;
	}

	public Painter(Widget item) {
		this.item = item;
	}

	public Painter(Graphics g2d) {
		graphics = g2d;
		// The delegate comes from the Graphics' current font, so drawString works straight away.
		delegate = CellLocationRequest
				.localize(new Painter(g2d.getFont()));
	}

	public static Painter ofSource(int i, ToggleControl l) {
		Painter g = new Painter(i, TYPE_CHECKBOX);
		g.stateSource = l;
		return g;
	}

	public static Painter ofSelector(int i, TextEntryScreen b) {
		Painter g = new Painter(i, TYPE_OPTION_LIST);
		g.selector = b;
		return g;
	}

	public void setDelegate(TextPainter bg) {
		delegate = bg;
	}

	public void setStyle(int kind) {
		this.kind = kind;
	}

	public void setColor(int c) {
		graphics.setColor(c);
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	public int stringWidth(String subject) {
		return font.stringWidth(subject);
	}

	public int substringWidth(String label, int offset, int length) {
		return font.substringWidth(label, offset, length);
	}

	/**
	 * Replaces the target's delegate for good, not just for this one draw.
	 */
	public void copyTo(Painter target, int x, int y) {
		target.delegate = delegate;
		target.drawString(text, x, y);
	}

	public void drawString(String label, int x, int y) {
		this.delegate.drawStringTo(this, label, x, y);
	}

	public void drawSubstring(String str, int offset, int len, int x, int y) {
		delegate.drawSubstringTo(this, str, offset, len, x, y);
	}

	/**
	 * Here this is the font painter and g is the surface whose Graphics receives the text.
	 */
	public void drawSubstringTo(Painter g, String s, int offset, int len, int x, int y) {
		Graphics g2d = getGraphics(g);
		applyFont(g2d);
		g2d.drawSubstring(s, offset, len, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawStringTo(Painter g, String subject, int x, int y) {
		Graphics g2d = getGraphics(g);
		applyFont(g2d);
		g2d.drawString(subject, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Writes the privacy mode (kind) as field 1; the five-argument constructor also sends the
	 * color flag (2) and the style code (3). The message sits in an envelope at field 1, after
	 * the envelope's 4-byte length.
	 */
	public void write(DataOutput out) throws IOException {
		DataRecord message = new DataRecord(MessageKind.PRIVACY_SETTING);
		message.setInt(1, kind);
		if (enabled) {
			message.put(2, colorEnabled);
			message.setInt(3, styleCode);
		}
		DataRecord envelope = new DataRecord(MessageKind.PRIVACY_ENVELOPE);
		envelope.setRecord(1, message);
		// The length prefix counts only the envelope's encoded bytes, not itself.
		out.writeInt(envelope.encodedLength());
		envelope.writeTo((OutputStream) out);
	}

	/**
	 * Reply: field 1 is the result type, field 2 a record whose field 1 is the status. Type 0
	 * runs the owner; otherwise a failed status restarts the signed-in listeners.
	 */
	public void read(DataInput in) throws IOException {
		DataRecord reply = Checker.readBag(MessageKind.PRIVACY_ENVELOPE, in);
		// A missing type gives -1, and a missing record or status gives -1, which counts as
		// failed.
		int type = reply.has(1) ? reply.getInt(1) : -1;
		DataRecord result = reply.getRecord(2);
		int status = result != null && result.has(1) ? result.getInt(1) : -1;
		if (type == 0 && parent != null) {
			parent.run();
		} else if (status != 0) {
			AuthSession.notifyStart();
		}
	}

	public int getOrder() {
		return 51;
	}

	/**
	 * Needs text and delegate, which only Painter(Widget, String, TextPainter) sets.
	 */
	public int getTextWidth() {
		return delegate.stringWidth(text);
	}

	public Painter() {
		this(false);
	}

	public Painter(boolean b) {
	}

	public Painter(Widget item, String string, TextPainter bg) {
		this(item);
		text = string;
		delegate = bg;
	}

	public void translate(int x, int y) {
		graphics.translate(x, y);

	}

	private static Graphics getGraphics(Painter painter) {
		return painter.graphics;
	}
}
