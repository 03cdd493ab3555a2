/*
 * Wraps an lcdui Graphics so widgets can draw shapes, images and text, and the same class also
 * serves as the font that text is drawn with. Drawing text involves two instances: drawText on the
 * Graphics-role canvas passes itself to currentFont, a font-role instance. That font takes the
 * canvas's Graphics, applies its own Font and, if colored, its own color, then draws anchored at
 * the top-left. createFont builds such font instances from style flags. Record-role instances
 * serialize to length-prefixed protocol messages and handle replies in readFrom, while task-role
 * instances either start text input or accept terms for a MapScreen.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One type in several roles, chosen by the constructor: a Graphics wrapper (graphics), a CanvasFont
 * over an lcdui Font (font), a stored record (color, recordId), or a task (mapScreen,
 * stateController). Each role sets only its own fields, so methods of another role reach null
 * fields.
 */
public class GraphicsCanvas implements FontFactory, CanvasFont, Storable, Callback, Runnable
{
	public Graphics graphics;
	private CanvasFont currentFont;
	private MainCanvas mainCanvas;
	private Font font;
	private String text;
	public GlyphFont glyphFont;
	private boolean colored;
	private CheckBox checkBox;
	private TextField textField;
	private Callback callback;
	private MapScreen mapScreen;
	private StateController stateController;
	private int color;
	private int recordId;
	private boolean extended;
	public Widget widget;

	@Override
	public int getKind()
	{
		return 51;
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public boolean isVisible()
	{
		return false;
	}

	public int getClipX()
	{
		return graphics.getClipX();
	}

	public int getClipY()
	{
		return graphics.getClipY();
	}

	public int getColor()
	{
		return graphics.getColor();
	}

	public int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public int getTextWidth()
	{
		// Measures the text given to the (Widget, String, CanvasFont) constructor with that
		// constructor's font; no other constructor sets text.
		return currentFont.stringWidth(text);
	}

	public int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	@Override
	public int getDescent()
	{
		return font.getBaselinePosition();
	}

	@Override
	public int getAscent()
	{
		return font.getHeight();
	}

	public int getLineHeight()
	{
		return color;
	}

	public static MainCanvas getTaskQueue(GraphicsCanvas gfx)
	{
		return gfx.mainCanvas;
	}

	public CanvasFont getCurrentFont()
	{
		return currentFont;
	}

	public static MapScreen getUpdater(GraphicsCanvas gfx)
	{
		return gfx.mapScreen;
	}

	@Override
	public void runCallback()
	{
		// Terms are accepted only while MapScreen reports active; otherwise the callback does
		// nothing.
		if (MapScreen .isActive2())
		{
			MapScreen.acceptTermsFor(mapScreen);
		}
	}

	@Override
	public void run()
	{
		// Without colored, a new MapScreen built around this instance is handed to the state
		// controller to start text input; with colored, terms are accepted for the stored map
		// screen instead.
		if (!colored)
		{
			stateController.startTextInput(new MapScreen(this));
		}
		else
		{
			MapScreen.acceptTermsFor(mapScreen);
		}
	}

	@Override
	public void writeTo(DataOutput output) throws IOException
	{
		// Field 1 always carries color; fields 2 and 3 are added only when extended is true, and
		// only the five-argument constructor sets it.
		ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1190);
		message.setInt(1, color);

		if (extended)
		{
			message.setBool(2, colored);
			message.setInt(3, recordId);
		}

		ProtoMessage envelope = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1196);
		envelope.setMessage(1, message);
		// The serialized size is written as an int before the envelope bytes so a reader can frame
		// the message; the cast requires the DataOutput to also be an OutputStream.
		output.writeInt(envelope.getSerializedSize());
		envelope.writeTo((OutputStream) output);
	}

	public ProtoMessage toMessage()
	{
		ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1179);
		message.setInt(1, recordId);
		int state;

		// Here color holds the control kind set by forCheckBox (0) or forTextField (1), not a
		// color. A checked box gives state 1 and an unchecked box 0, a text field gives its
		// selected index, and any other kind gives -1.
		if (color == 0)
		{
			if (!checkBox.checked)
			{
				state = 0;
			}
			else
			{
				state = 1;
			}
		}
		else if (color == 1)
		{
			state = textField.getSelectedIndex();
		}
		else
		{
			state = -1;
		}

		message.setInt(2, state);
		return message;
	}

	public CanvasFont createFont(int style, boolean bold, boolean underlined, int fontColor, boolean useColor)
	{
		int textStyle;

		// MIDP style bits: 1 is bold and 4 is underlined, so bold plus underlined gives 5.
		if (bold)
		{
			textStyle = 1;
		}
		else
		{
			textStyle = 0;
		}

		if (underlined)
		{
			textStyle |= 4;
		}

		// The style argument is remapped to an lcdui size: 1 becomes large (8), 2 medium (0) and 3
		// small (16); any other value passes through unchanged as the size.
		switch (style)
		{
			case 1:
			{
				style = 8;
				break;
			}

			case 2:
			{
				style = 0;
				break;
			}

			case 3:
			{
				style = 16;
				break;
			}}

		// Face 0 is the system face. For example createFont(3, true, false, ...) asks for a small
		// bold system font.
		Font f = Font.getFont(0, textStyle, style);
		CanvasFont f2;

		// With useColor the font applies fontColor when drawing; otherwise it leaves the Graphics
		// color as it is.
		if (useColor)
		{
			f2 = new GraphicsCanvas(f, fontColor);
		}
		else
		{
			f2 = new GraphicsCanvas(f, false);
		}

		// When this canvas has a glyph font, the new font is wrapped in a VectorShape with it
		// before the locale wrapping that every result gets.
		if (glyphFont != null)
		{
			f2 = new VectorShape(f2, glyphFont);
		}

		return LocationConnection.wrapForLocale(f2);
	}

	@Override
	public boolean readFrom(DataInput input)
	{
		ProtoMessage envelope = Place.readNode(MessageDescriptors.DESCRIPTOR_1197, input);
		// -1 is passed as the default for both the reply type and the nested status.
		int type = Place.getIntOrDefault(envelope, 1, -1);
		ProtoMessage result = envelope.getMessage( 2);
		int status = Place.getIntOrDefault(result, 1, -1);

		// Type 0 runs the callback when one is set and returns without reporting status, and type
		// 0 with no callback does neither. Every other type reports the status to the main canvas.
		// Each path returns true.
		switch (type)
		{
			case 0:
			{
				if (callback != null)
				{
					callback.runCallback();
					return true;
				}

				break;
			}

			default:
			{
				SessionManager.sendStatus(status, mainCanvas);
				break;
			}
		}

		return true;
	}

	private void applyColorAndFont(Graphics g)
	{
		// Without colored, text keeps the color the Graphics already has, for example from
		// setGraphicsColor.
		if (colored)
		{
			g.setColor(color);
		}

		g.setFont(font);
	}

	public void drawImage(GameImage gameImage, int x, int y)
	{
		Image image = gameImage.image;

		if (image != null)
		{
			// Anchor 20 is TOP | LEFT, so (x, y) is the image's top-left corner. A GameImage with
			// no loaded image draws nothing.
			graphics.drawImage(image, x, y, 20);
		}
	}

	public void setClipRect(int x, int y, int width, int height)
	{
		// Intersects the requested rectangle with the current clip. For example, a clip of (0, 0,
		// 100, 50) and a request of (80, 40, 50, 50) give (80, 40, 20, 10). A width or height that
		// comes out negative is clamped to 0.
		int clipRight1 = getClipX();
		int clipBottom1 = getClipY();
		int clipRight2 = clipRight1 + getClipWidth();
		int clipBottom2 = clipBottom1 + getClipHeight();
		int clipX = Math.max(clipRight1, x);
		int clipY = Math.max(clipBottom1, y);
		int clipWidth = Math.min(clipRight2, x + width) - clipX;
		int clipHeight = Math.min(clipBottom2, y + height) - clipY;
		graphics.clipRect(clipX, clipY, Math.max(clipWidth, 0), Math.max(clipHeight, 0));
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// The outline is drawn as three separate lines, one per edge.
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x1, y1, x3, y3);
		graphics.drawLine(x3, y3, x2, y2);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public GraphicsCanvas(boolean flag)
	{
	}

	public GraphicsCanvas(StateController stateController, MainCanvas mainCanvas, MapScreen mapScreen, boolean colored)
	{
		this.stateController = stateController;
		this.mainCanvas = mainCanvas;
		this.mapScreen = mapScreen;
		this.colored = colored;
	}

	public GraphicsCanvas(boolean colored, int recordId, int color, MainCanvas mainCanvas, Callback callback)
	{
		this.colored = colored;
		this.recordId = recordId;
		this.color = color;
		this.mainCanvas = mainCanvas;
		this.callback = callback;

		extended = true;
	}

	public GraphicsCanvas(int color, MainCanvas mainCanvas, Callback callback)
	{
		this.color = color;
		this.mainCanvas = mainCanvas;
		this.callback = callback;
	}

	public GraphicsCanvas(Font font, int color)
	{
		this.colored = true;
		this.font = font;
		this.color = color;
	}

	public GraphicsCanvas(Font font, boolean colored)
	{
		this.colored = true;
		this.font = font;
		this.colored = colored;
	}

	public GraphicsCanvas(Font font)
	{
		this.colored = true;
		this.font = font;
	}

	private GraphicsCanvas(int recordId, int color)
	{
		this.recordId = recordId;
		this.color = color;
	}

	public GraphicsCanvas(MapScreen mapScreen)
	{
		this.mapScreen = mapScreen;
	}

	public GraphicsCanvas(Widget widget)
	{
		this.widget = widget;
	}

	public GraphicsCanvas(Graphics graphics)
	{
		this.graphics = graphics;
		// The initial font wraps the Graphics' current lcdui Font, passed through the same locale
		// wrapper that createFont uses. That font instance has colored set and color 0, so text
		// drawn with it is set to color 0 unless setColor is called on that font.
		this.currentFont = LocationConnection.wrapForLocale(new GraphicsCanvas(graphics.getFont()));
	}

	public static GraphicsCanvas forCheckBox(int recordId, CheckBox checkBox)
	{
		// Color 0 marks the record as a checkbox for toMessage.
		GraphicsCanvas canvas = new GraphicsCanvas(recordId, 0);
		canvas.checkBox = checkBox;
		return canvas;
	}

	public static GraphicsCanvas forTextField(int recordId, TextField textField)
	{
		// Color 1 marks the record as a text field for toMessage.
		GraphicsCanvas canvas = new GraphicsCanvas(recordId, 1);
		canvas.textField = textField;
		return canvas;
	}

	public void setFont(CanvasFont font)
	{
		currentFont = font;
	}

	/**
	 * Stores the color this font applies when drawing. setGraphicsColor changes the Graphics color at
	 * once instead.
	 */
	public void setColor(int color)
	{
		this.color = color;
	}

	public void setGraphicsColor(int color)
	{
		graphics.setColor(color);
	}

	public int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	@Override
	public int measureWrapped(String text, int offset, int length)
	{
		return font.substringWidth(text, offset, length);
	}

	public void copyTextTo(GraphicsCanvas target, int x, int y)
	{
		// The target's current font is replaced by this one and is not restored afterwards.
		target.currentFont = this.currentFont;
		target.drawText(text, x, y);
	}

	public void drawText(String text, int x, int y)
	{
		// The font draws on this canvas's Graphics, using its own Font and color.
		currentFont.drawString(this, text, x, y);
	}

	public void drawTextSubstring(String text, int offset, int length, int x, int y)
	{
		currentFont.drawStringAligned(this, text, offset, length, x, y);
	}

	@Override
	public void drawStringAligned(GraphicsCanvas canvas, String text, int offset, int length, int x, int y)
	{
		Graphics g = getGraphics(canvas);
		applyColorAndFont(g);
		// canvas is the drawing target, and this instance supplies only the font and color. Anchor
		// 20 places (x, y) at the top-left of the text.
		g.drawSubstring(text, offset, length, x, y, 20);
	}

	@Override
	public void drawString(GraphicsCanvas canvas, String text, int x, int y)
	{
		Graphics g = getGraphics(canvas);
		applyColorAndFont(g);
		g.drawString(text, x, y, 20);
	}

	public boolean drawScaledImage(GameImage image, int dstX, int dstY, int dstW, int dstH, int srcY, int srcW, int srcH, int srcX)
	{
		return MapTileLoader.doubleImageSize(image, this, dstX, dstY, dstW, dstH, srcY, srcW, srcH, srcX);
	}

	public boolean applyColorNoOp(int color)
	{
		// Always returns false after setting the Graphics color.
		setGraphicsColor(color);
		return false;
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	private static Graphics getGraphics(GraphicsCanvas canvas)
	{
		return canvas.graphics;
	}

	public GraphicsCanvas()
	{
		this(false);
	}

	public GraphicsCanvas(Widget owner, String text, CanvasFont font)
	{
		// Delegates to the Widget constructor, so only widget, text and currentFont are set.
		this(owner);
		this.text = text;
		this.currentFont = font;
	}
}
