package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared helper of several small roles, each with its own constructor: a text painter that
 * wraps another one (a named font with extra letter spacing, see CaptchaLoader), a list of menu
 * rows (label and font), a set of flags, and the static switches for optional features (travel
 * modes, directions, reviews, street-level tracking).
 */
public class MathUtil implements TextPainter, IconFont {

	// ---------------------------------------------------------------- feature switches

	private static MathUtil current;
	private boolean tracking;
	/** Points of the route shown with the places; empty when none. */
	public Item[] layers = new Item[0];

	/**
	 * The travel modes the directions form offers, app property TravelModes: a bit mask, 1, 2
	 * and 4 for the three optional modes; all by default.
	 */
	private static int travelModes() {
		AppConfig config = AppConfig.getInstance();
		return (config == null) ? 7 : config.getIntProperty("TravelModes", 7);
	}

	public static boolean supportsOptionOne() {
		return (travelModes() & 1) != 0;
	}

	public static boolean supportsOptionTwo() {
		return (travelModes() & 2) != 0;
	}

	public static boolean supportsOptionFour() {
		return (travelModes() & 4) != 0;
	}

	public static boolean isDirectionsEnabled() {
		return EmptyTile.hasDrivingDirections();
	}

	/** Place reviews are offered outside China mode. */
	public static boolean isReviewsEnabled() {
		return !AppConfig.isChinaMode();
	}

	/** The location features are on. */
	public static boolean isSupported() {
		return LocationFeatures.isEnabled();
	}

	/** Logs that street-level imagery was opened for a place of the type (event 40). */
	public static void trackType(int type) {
		EventLog.appendEvent((short) 40, "v", String.valueOf(type));
		current().tracking = true;
	}

	/** The shared switches. */
	public static synchronized MathUtil current() {
		if (current == null) {
			current = new MathUtil(0);
		}
		return current;
	}

	public static MathUtil getTracker() {
		return current();
	}

	public void stopTracking() {
		tracking = false;
	}

	public boolean isTracking() {
		return tracking;
	}

	// ---------------------------------------------------------------- menu rows

	private Vector labels;
	private Vector fonts;

	/** A list of menu rows with room for capacity rows. */
	public MathUtil(int capacity) {
		labels = new Vector(capacity);
		fonts = new Vector(capacity);
	}

	public void addItem(String label, TextPainter font) {
		labels.addElement(label);
		fonts.addElement(font);
	}

	public int size() {
		return labels.size();
	}

	public String labelAt(int index) {
		return (String) labels.elementAt(index);
	}

	public TextPainter fontAt(int index) {
		return (TextPainter) fonts.elementAt(index);
	}

	// ---------------------------------------------------------------- flags

	private boolean[] flags;

	public MathUtil(boolean f0, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
			boolean f6, boolean f7, boolean f8, boolean f9, boolean f10, boolean f11, boolean f12,
			boolean f13, boolean f14) {
		flags = new boolean[] { f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14 };
	}

	public boolean getFlag(int index) {
		return flags != null && index < flags.length && flags[index];
	}

	// ---------------------------------------------------------------- text painter wrapper

	private TextPainter delegate;
	/** Name of the font (its cache key), or null. */
	public String key;
	/** Face or size the font was made for. */
	public int fontType;
	/** Pixels added after every character. */
	private int spacing;
	/** Icons drawn from this font, by character. */
	private Hashtable cache;
	/** Characters this font draws as icons. */
	private String prefix;

	/**
	 * Wraps a painter: the same text, with spacing - 1 extra pixels after each character.
	 * Icons made by createIcon are kept in cache when one is given.
	 */
	public MathUtil(TextPainter delegate, String key, int fontType, int spacing, Hashtable cache,
			String prefix) {
		this.delegate = delegate;
		this.key = key;
		this.fontType = fontType;
		this.spacing = Math.max(0, spacing - 1);
		this.cache = cache;
		this.prefix = prefix;
	}

	public int charWidth(char ch) {
		return delegate.charWidth(ch) + spacing;
	}

	public void setStyle(int style) {
		delegate.setStyle(style);
	}

	public void drawStringTo(Painter painter, String text, int x, int y) {
		if (spacing == 0) {
			delegate.drawStringTo(painter, text, x, y);
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			delegate.drawSubstringTo(painter, text, i, 1, x, y);
			x += charWidth(text.charAt(i));
		}
	}

	public void drawSubstringTo(Painter painter, String text, int start, int length, int x, int y) {
		drawStringTo(painter, text.substring(start, start + length), x, y);
	}

	public int stringWidth(String text) {
		return delegate.stringWidth(text) + spacing * text.length();
	}

	public int substringWidth(String text, int start, int length) {
		return delegate.substringWidth(text, start, length) + spacing * length;
	}

	public int getFontHeight() {
		return delegate.getFontHeight();
	}

	public int getKind() {
		return delegate.getKind();
	}

	public int getBaseline() {
		return delegate.getBaseline();
	}

	/** True when the character is one of the icon characters of this font. */
	public boolean isIcon(char ch) {
		return prefix != null && prefix.indexOf(ch) >= 0;
	}

	/** The character drawn on an image of its own size, made once per character. */
	public ImageWrapper createIcon(char ch) {
		Character k = new Character(ch);
		if (cache != null && cache.get(k) instanceof ImageWrapper) {
			return (ImageWrapper) cache.get(k);
		}
		int w = Math.max(1, charWidth(ch));
		int h = Math.max(1, getFontHeight());
		ImageWrapper icon = AppConfig.getInstance().getImageFactory().createImage(w, h);
		Painter g = icon.createGraphics();
		drawStringTo(g, String.valueOf(ch), 0, 0);
		if (cache != null) {
			cache.put(k, icon);
		}
		return icon;
	}

	// ---------------------------------------------------------------- point and transform

	/** A point, in 1/256 pixels (VectorPath's scratch point). */
	public int x;
	public int y;
	/** An affine transform in 16.16 fixed point: x' = a*x + c*y + tx, y' = b*x + d*y + ty. */
	private int a;
	private int b;
	private int c;
	private int d;
	private int tx;
	private int ty;

	public MathUtil(int a, int b, int c, int d, int tx, int ty) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.tx = tx;
		this.ty = ty;
	}

	/** Maps the point through this transform, in place. */
	public void apply(MathUtil point) {
		int px = point.x;
		int py = point.y;
		point.x = (int) (((long) a * px + (long) c * py) >> 16) + tx;
		point.y = (int) (((long) b * px + (long) d * py) >> 16) + ty;
	}
}
