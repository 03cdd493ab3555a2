/*
 * Wraps a MIDP Graphics for drawing, clipping and text measurement, and also acts as a font
 * renderer built around a MIDP Font, as a wire message with write and read, and as a Runnable and
 * Cancellable tied to navigation. Which role works depends on the constructor used, since each
 * fills only its own fields: Graphics-based instances draw, Font-based ones render text, and the
 * rest carry colour, style flags and handlers for messaging. Text takes a two-object path:
 * drawText on the drawing context passes itself to its textRenderer, whose drawStringTo takes the
 * target's Graphics, applies its own font and colour, and draws. The color field does several
 * jobs: text colour, serialized value, and buildMessage's source selector.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsContext
        implements FontFactory, FontRenderer, Persistable, Cancellable, Runnable {

    public boolean isReady() {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isCacheable() {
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

    public int getFontAscent() {
        return font.getBaselinePosition();
    }

    public int getFontDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    public int getFontHeight() {
        return font.getHeight();
    }

    public int getStoredColor() {
        return color;
    }

    public static GameCanvas getListener(GraphicsContext graphicscontext) {
        return graphicscontext.gameCanvas;
    }

    public FontRenderer getTextRenderer() {
        return textRenderer;
    }

    public static NavigationController getTask(
            GraphicsContext graphicscontext) {
        return graphicscontext.navigation;
    }

    /**
     * Does nothing unless NavigationController reports itself active.
     */
    public void cancel() {
        if (NavigationController.isActive()) {
            NavigationController.shutdown(navigation);
        }
    }

    /**
     * colorSet here holds the navigation constructor's flag: false starts sign-in through the
     * screen manager with a new controller wrapping this object, true shuts down the stored
     * navigation.
     */
    public void run() {
        if (!colorSet) {
            navController.startSignIn(new NavigationController(this));
        } else {
            NavigationController.shutdown(navigation);
        }
    }

    /**
     * Field 1 carries color; colorSet and styleFlags are added only when extended, which only the
     * five-argument constructor sets.
     */
    public void write(DataOutput dataoutput) throws IOException {
        WireMessage message = new WireMessage(Protocol.graphicsDescriptor);
        message.setInt(1, color);
        if (extended) {
            message.setBool(2, colorSet);
            message.setInt(3, styleFlags);
        }
        WireMessage envelope = new WireMessage(Protocol.envelopeDescriptor);
        envelope.setMessage(1, message);
        // The size goes first so a reader can frame the message; dataoutput must also be an
        // OutputStream or the cast throws ClassCastException.
        dataoutput.writeInt(envelope.computeSize());
        envelope.writeTo((OutputStream) dataoutput);
    }

    public WireMessage buildMessage() {
        WireMessage wiremessage = new WireMessage(Protocol.messageDescriptor);
        wiremessage.setInt(1, styleFlags);
        int i;
        // Color 0 is set by ofStateSource and gives 1 or 0 from the check box; color 1 is set by
        // ofValueSource and gives the text field's selected index; any other value gives -1.
        if (color == 0) {
            i = checkBox.checked ? 1 : 0;
        } else if (color == 1) {
            i = textField.getSelectedIndex();
        } else {
            i = -1;
        }
        wiremessage.setInt(2, i);
        return wiremessage;
    }

    /**
     * bold adds MIDP bold (1) and underlined adds underlined (4). Size codes 1, 2 and 3 map to MIDP
     * small, medium and large. Other values go to Font.getFont unchanged.
     */
    public FontRenderer createFontRenderer(int size, boolean bold, boolean underlined, int color,
                                    boolean colored) {
        int style = 0;
        if (bold) {
            style |= 1;
        }
        if (underlined) {
            style |= 4;
        }
        switch (size) {
            case 1:
                size = 8;
                break;
            case 2:
                size = 0;
                break;
            case 3:
                size = 16;
                break;
        }
        // Face 0 is the MIDP system face; size values other than 1 to 3 pass through unchanged, so
        // raw MIDP size constants also work.
        Font font = Font.getFont(0, style, size);
        Object obj;
        // The colour constructor sets colorSet, so this renderer forces its colour on every draw;
        // the other clears it, leaving the target's current colour in effect.
        if (colored) {
            obj = new GraphicsContext(font, color);
        } else {
            obj = new GraphicsContext(font, false);
        }
        // Alignment wrapping is optional, but the language wrapper is applied to every renderer
        // returned.
        if (alignment != null) {
            obj = new VectorPath(((FontRenderer) (obj)), alignment);
        }
        obj = LocationRequest.wrapForLanguage(((FontRenderer) (obj)));
        return ((FontRenderer) (obj));
    }

    /**
     * Field 1 is a result code and field 1 of the nested field-2 message is a sub-code, each -1
     * when absent.
     */
    public boolean read(DataInput datainput) throws IOException {
        WireMessage wiremessage = Place.readMessage(Protocol.actionDescriptor,
                datainput);
        int i = Place.getIntOrDefault(wiremessage, 1, -1);
        int j = Place.getIntOrDefault(wiremessage.getMessage(2), 1, -1);
        // With code 0 and no handler, control breaks out without auth handling; any other code,
        // including a missing one, sends the sub-code to AuthState. True is returned in every
        // case.
        switch (i) {
            case 0:
                if (actionHandler != null) {
                    actionHandler.cancel();
                    return true;
                }
                break;
            default:
                AuthState.handleAuthResult(j, gameCanvas);
                break;
        }
        return true;
    }

    /**
     * Colour is set only when colorSet is true, so an uncoloured renderer uses whatever colour the
     * caller last set; the font is always applied.
     */
    private void applyTextStyle(Graphics g) {
        if (colorSet) {
            g.setColor(color);
        }
        g.setFont(font);
    }

    public void drawImage(ImageWrapper ImageWrapper, int i, int j) {
        Image image = ImageWrapper.image;
        if (image != null) {
            // Anchor 20 is MIDP TOP|LEFT, so (i, j) is the image's top-left corner.
            graphics.drawImage(image, i, j, 20);
        }
    }

    /**
     * Narrows the current clip to its intersection with (i, j, k, l). With clip (0,0,100,100) and
     * request (50,50,100,100): left 50, top 50, width min(100,150)-50 = 50, height 50. Disjoint
     * rectangles give negative sizes, clamped to 0.
     */
    public void setClipRect(int i, int j, int k, int l) {
        int l1 = getClipX();
        int i1 = getClipY();
        int j1 = l1 + getClipWidth();
        int k1 = i1 + getClipHeight();
        l1 = Math.max(l1, i);
        i1 = Math.max(i1, j);
        j1 = Math.min(j1, i + k) - l1;
        k1 = Math.min(k1, j + l) - i1;
        graphics.clipRect(l1, i1, Math.max(j1, 0), Math.max(k1, 0));
    }

    public void drawRoundRect(int i, int j, int k, int l, int i1, int j1) {
        graphics.drawRoundRect(i, j, k, l, i1, j1);
    }

    public void fillTriangle(int i, int j, int k, int l, int i1, int j1) {
        graphics.fillTriangle(i, j, k, l, i1, j1);
    }

    public void fillArc(int i, int j, int k, int l, int i1, int j1) {
        graphics.fillArc(i, j, k, l, i1, j1);
    }

    public void fillRoundRect(int i, int j, int k, int l, int i1, int j1) {
        graphics.fillRoundRect(i, j, k, l, i1, j1);
    }

    public void drawArc(int i, int j, int k, int l, int i1, int j1) {
        graphics.drawArc(i, j, k, l, i1, j1);
    }

    /**
     * MIDP Graphics offers no triangle outline, so the three edges are drawn as lines.
     */
    public void drawTriangle(int i, int j, int k, int l, int i1, int j1) {
        graphics.drawLine(i, j, k, l);
        graphics.drawLine(i, j, i1, j1);
        graphics.drawLine(i1, j1, k, l);
    }

    public void drawLine(int i, int j, int k, int l) {
        graphics.drawLine(i, j, k, l);
    }

    public void setClip(int i, int j, int k, int l) {
        graphics.setClip(i, j, k, l);
    }

    public void fillRect(int i, int j, int k, int l) {
        graphics.fillRect(i, j, k, l);
    }

    public void drawRect(int i, int j, int k, int l) {
        graphics.drawRect(i, j, k, l);
    }

    public GraphicsContext(ScreenManager screenManager,
                           GameCanvas profilemanager, NavigationController navigationcontroller, boolean flag) {
        navController = screenManager;
        gameCanvas = profilemanager;
        navigation = navigationcontroller;
        colorSet = flag;
    }

    public GraphicsContext(boolean flag, int i, int j, GameCanvas profilemanager,
                           Cancellable actionhandler) {
        colorSet = flag;
        styleFlags = i;
        color = j;
        gameCanvas = profilemanager;
        actionHandler = actionhandler;
        extended = true;
    }

    public GraphicsContext(int i, GameCanvas profilemanager,
                           Cancellable actionhandler) {
        color = i;
        gameCanvas = profilemanager;
        actionHandler = actionhandler;
    }

    public GraphicsContext(Font font, int i) {
        colorSet = true;
        this.font = font;
        color = i;
    }

    public GraphicsContext(Font font, boolean flag) {
        colorSet = true;
        this.font = font;
        colorSet = flag;
    }

    public GraphicsContext(Font font) {
        colorSet = true;
        this.font = font;
    }

    /**
     * Used only by the two factories below; j becomes buildMessage's source selector.
     */
    private GraphicsContext(int i, int j) {
        styleFlags = i;
        color = j;
    }

    public GraphicsContext(NavigationController navigationcontroller) {
        navigation = navigationcontroller;
    }

    public GraphicsContext(Widget widget) {
        this.widget = widget;
    }

    /**
     * The default renderer is a Font-based instance using the Graphics' current font, which has
     * colorSet true and a stored color of 0.
     */
    public GraphicsContext(Graphics g) {
        graphics = g;
        textRenderer = LocationRequest
                .wrapForLanguage(new GraphicsContext(g.getFont()));
    }

    public static GraphicsContext ofStateSource(int i, CheckBox checkbox) {
        GraphicsContext graphicscontext = new GraphicsContext(i, 0);
        graphicscontext.checkBox = checkbox;
        return graphicscontext;
    }

    public static GraphicsContext ofValueSource(int i, TextField textfield) {
        GraphicsContext graphicscontext = new GraphicsContext(i, 1);
        graphicscontext.textField = textfield;
        return graphicscontext;
    }

    public void setTextRenderer(FontRenderer renderer) {
        textRenderer = renderer;
    }

    public void setStoredColor(int i) {
        color = i;
    }

    public void setColor(int i) {
        graphics.setColor(i);
    }

    public int getCharWidth(char c) {
        return font.charWidth(c);
    }

    public int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    public int getSubstringWidth(String s, int i, int j) {
        return font.substringWidth(s, i, j);
    }

    /**
     * The target keeps this object's renderer afterwards, so its later drawText calls use it too.
     */
    public void copyTo(GraphicsContext generalgraphics, int i, int j) {
        generalgraphics.textRenderer = textRenderer;
        generalgraphics.drawText(text, i, j);
    }

    /**
     * Requires textRenderer to be set, as by the Graphics constructor, setTextRenderer or the
     * three-argument constructor.
     */
    public void drawText(String s, int i, int j) {
        textRenderer.drawStringTo(this, s, i, j);
    }

    public void drawTextSubstring(String s, int i, int j, int k, int l) {
        textRenderer.drawSubstringTo(this, s, i, j, k, l);
    }

    /**
     * Runs on the renderer instance: font and colour come from this object, the Graphics from the
     * target, which must have been built from a Graphics.
     */
    public void drawSubstringTo(GraphicsContext generalgraphics, String s,
                                int i, int j, int k, int l) {
        Graphics g = getGraphicsOf(generalgraphics);
        applyTextStyle(g);
        g.drawSubstring(s, i, j, k, l, 20);
    }

    public void drawStringTo(GraphicsContext generalgraphics, String s, int i,
                             int j) {
        Graphics g = getGraphicsOf(generalgraphics);
        applyTextStyle(g);
        g.drawString(s, i, j, 20);
    }

    public boolean drawBitmap(ImageWrapper ImageWrapper, int i, int j, int k,
                              int l, int i1, int j1, int k1, int l1) {
        return ImageLoader.drawBlended(ImageWrapper, this, i, j, k, l, i1, j1, k1, l1);
    }

    public int getTypeId() {
        return 51;
    }

    public int getTextWidth() {
        return textRenderer.getStringWidth(text);
    }

    public GraphicsContext() {
        this(false);
    }

    public GraphicsContext(boolean flag) {
    }

    public GraphicsContext(Widget widget, String s, FontRenderer renderer) {
        this(widget);
        text = s;
        textRenderer = renderer;
    }

    public boolean setColorFlag(int i) {
        setColor(i);
        return false;
    }

    public void translate(int i, int j)
    {
        graphics.translate(i, j);
    }

    private static Graphics getGraphicsOf(GraphicsContext generalgraphics) {
        return generalgraphics.graphics;
    }

    public Widget widget;
    private int styleFlags;
    private String text;
    private boolean colorSet;
    private int color;
    public Graphics graphics;
    private Font font;
    private boolean extended;
    private FontRenderer textRenderer;
    private GameCanvas gameCanvas;
    private ScreenManager navController;
    private NavigationController navigation;
    private Cancellable actionHandler;
    private CheckBox checkBox;
    private TextField textField;
    public Alignment alignment;



    /**
     * These flags delegate to the fixed answers above: enabled is true, exclusive and persistent
     * are false.
     */
    public boolean isEnabled() {
        return isCacheable();
    }

    public boolean isExclusive() {
        return isReady();
    }

    public boolean isPersistent() {
        return isDirty();
    }

    public void writeTo(java.io.DataOutput out) throws java.io.IOException {
        write(out);
    }

    public boolean readFrom(java.io.DataInput in) throws java.io.IOException {
        return read(in);
    }
}
