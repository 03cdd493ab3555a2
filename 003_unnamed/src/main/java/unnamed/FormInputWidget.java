/*
 * Renders and drives one HTML form control: text, password, submit, reset, select, option, radio,
 * checkbox or textarea. The kind is chosen once in the constructor as an inputType code that every
 * later switch keys on. measure and layout size the box from the font ascent, the style insets and
 * attributes such as size, cols and rows, and drawDecorations paints the frame and content inside
 * those insets. handleEvent turns key presses into edits: text kinds open a dialog shared by all
 * instances, whose OK result comes back through onChange; selects step through their option
 * children; and a submit walks the enclosing form, builds a query and hands it to the pane's
 * listener. Edits are stored as attributes or text on the element, so collectFormData later reads
 * them from the tree.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class FormInputWidget extends HtmlBox implements TagListener {

	private static final Tag CANCEL_KEY;
	private static final Tag OK_KEY;
	private HtmlPane pane;
	/**
	 * Text the control shows: the field contents, the button label, or the current option of a
	 * select.
	 */
	private String value;
	/**
	 * Child index of the currently selected option; used only by selects.
	 */
	private int selectedIndex;
	/**
	 * Kind of control: 0 text, 1 password, 2 submit, 3 reset, 5 select, 6 radio, 7 checkbox, 8
	 * option, 9 textarea, as set in the constructor.
	 */
	private int inputType;
	/**
	 * One dialog field, created lazily and reused by every instance of this class.
	 */
	private static TextField inputField;

	static {
		CANCEL_KEY = Tag.create("Cancel", Tag.KIND_FOUR, 0);
		OK_KEY = Tag.create("Ok", Tag.KIND_FOUR, 0);
	}

	/**
	 * Walks up the parent chain to the nearest ancestor tagged form and returns null if there is
	 * none; the element itself is not tested.
	 */
	private HtmlElement findForm() {
		HtmlElement node;
		for (node = element.parent; node != null
				&& !"form".equals(node.tag); node = node.parent) {
			;
		}

		return node;
	}

	public final void drawOutline(GraphicsCanvas canvas, int x, int y) {
		int paneId = HtmlPane.globalState;
		if (null == this) {
			super.drawOutline(canvas, x, y);
		}

	}

	/**
	 * When inactive, fills with a gradient (only if raised) and draws a two-colour edge inset by
	 * one pixel; when active, it draws a sunken box for non-raised controls and a raised box
	 * otherwise.
	 */
	private static void drawButtonFrame(GraphicsCanvas canvas, int x,
			int y, int width, int height, boolean raised,
			boolean active) {
		if (!active) {
			if (raised) {
				HtmlBox.fillVerticalGradient(canvas, 16777215, -3618616, x + 2,
						y + 2, width - 4, height - 4);
			}

			int right = x + width - 2;
			int bottom = y + height - 2;
			canvas.setGraphicsColor(-8355712);
			canvas.drawLine(right, y + 1 + 1, right, bottom - 1);
			canvas.drawLine(x + 1 + 1, bottom, right - 1, bottom);
			canvas.setGraphicsColor(-5000269);
			canvas.drawLine(x + 1 + 1, y + 1, right - 1, y + 1);
			canvas.drawLine(x + 1, y + 1 + 1, x + 1, bottom - 1);
		} else if (!raised) {
			HtmlBox.drawSunkenBox(canvas, x, y, width, height);
		} else {
			HtmlBox.drawRaisedBox(canvas, x, y, width, height);
		}

	}

	/**
	 * Fills the interior inset by three pixels, then draws either the highlighted sunken frame
	 * when active or layered one-pixel edges in four colours when inactive.
	 */
	private static void drawTextFrame(GraphicsCanvas canvas, int x,
			int y, int width, int height, boolean active) {
		canvas.setGraphicsColor(-1);
		canvas.fillRect(x + 3, y + 3, width - 5, height - 5);
		if (active) {
			drawSunkenFrame(canvas, x, y, width, height, true);
		} else {
			canvas.setGraphicsColor(-5000269);
			int right = x + width - 2;
			int bottom = y + height - 2;
			canvas.drawLine(right, y + 1, right, bottom);
			canvas.drawLine(x + 1, bottom, right, bottom);
			canvas.setGraphicsColor(-8355712);
			canvas.drawLine(x + 1, y + 1, right, y + 1);
			canvas.drawLine(x + 1, y + 1, x + 1, bottom);
			canvas.setGraphicsColor(-1579033);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + width
					- 3, y + 1 + 1);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + 1 + 1,
					y + height - 3);
			canvas.setGraphicsColor(-2500135);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + 1 + 1,
					y + 1 + 1);
		}

	}

	/**
	 * Draws two nested rectangles, the inner one inset by one pixel; with highlight it adds lines
	 * along the top and left edges two pixels in.
	 */
	private static void drawSunkenFrame(GraphicsCanvas canvas, int x,
			int y, int width, int height, boolean highlight) {
		canvas.setGraphicsColor(-11103760);
		canvas.drawRect(x + 1, y + 1, width - 3, height - 3);
		canvas.setGraphicsColor(-3942408);
		canvas.drawRect(x, y, width - 1, height - 1);
		if (highlight) {
			canvas.setGraphicsColor(-2759427);
			canvas.drawLine(x + 2, y + 2, x + width - 3, y
					+ 2);
			canvas.drawLine(x + 2, y + 2, x + 2, y + height
					- 3);
			canvas.setGraphicsColor(-4270599);
			canvas.drawLine(x + 2, y + 2, x + 2, y + 2);
		}

	}

	/**
	 * Moves the selected attribute from the current option to the next child of type 1 in the
	 * direction of step, wrapping around. The wrap checks only for exactly -1 and childCount, so
	 * step is expected to be 1 or -1: with 4 children, index 3 and step 1 give 4, which wraps to
	 * 0. The loop ends only when it lands on a child of type 1.
	 */
	private void moveSelection(int step) {
		element.getChild(selectedIndex).setAttribute("selected", (String) null);

		do {
			selectedIndex += step;
			if (selectedIndex != -1) {
				if (selectedIndex == element.getChildCount()) {
					selectedIndex = 0;
				}
			} else {
				selectedIndex = element.getChildCount() - 1;
			}
		} while (element.getChildType(selectedIndex) != 1);

		value = element.getChild(selectedIndex).getTextContent();
		element.getChild(selectedIndex).setAttribute("selected", "true");
		cacheBounds();
	}

	/**
	 * Only OK_KEY is acted on, so a Cancel leaves value and the element unchanged.
	 */
	public final void onChange(Tag key, Object data) {
		if (key == OK_KEY) {
			value = inputField.getText();
			if (inputType != 9) {
				element.setAttribute("value", value);
			} else {
				// A textarea keeps its text as child content, so every child is removed, from the
				// end, before the new text is appended.
				for (; element.getChildCount() > 0; element
						.removeChild(element.getChildCount() - 1)) {
					;
				}

				element.appendText(value);
			}

			cacheBounds();
		}
	}

	/**
	 * Picks inputType from the tag name and, for input elements, from the type attribute; unknown
	 * or missing types count as plain text (0). Submit and reset get a default label when they
	 * have no value, and any remaining null value becomes empty so that drawing and measuring can
	 * use it directly.
	 */
	public FormInputWidget(HtmlElement node) {
		super(node, true);
		pane = node.page;
		String tagName = node.tag;
		if (tagName.equals("select")) {
			inputType = 5;
		} else if (tagName.equals("option")) {
			inputType = 8;
			value = node.getTextContent();
		} else if (tagName.equals("textarea")) {
			inputType = 9;
			value = node.getTextContent();
		} else {
			String type = node.getAttribute("type");
			value = node.getAttribute("value");
			if ("password".equals(type)) {
				inputType = 1;
			} else if ("submit".equals(type)) {
				inputType = 2;
				if (value == null) {
					value = "Submit";
				}
			} else if ("checkbox".equals(type)) {
				inputType = 7;
			} else if ("radio".equals(type)) {
				inputType = 6;
			} else if ("reset".equals(type)) {
				inputType = 3;
				if (value == null) {
					value = "Reset";
				}
			} else {
				inputType = 0;
			}
		}

		if (value == null) {
			value = "";
		}

	}

	/**
	 * Recursively removes checked from every element in the subtree, node included, whose name
	 * attribute equals name; a null name clears nothing, and only children of type 1 are descended
	 * into.
	 */
	private void clearCheckedRadios(HtmlElement node, String name) {
		if (name != null) {
			if (name.equals(node.getAttribute("name"))) {
				node.setAttribute("checked", (String) null);
			}

			for (int i = 0; i < node.getChildCount(); ++i) {
				if (node.getChildType(i) == 1) {
					clearCheckedRadios(node.getChild(i), name);
				}
			}
		}

	}

	/**
	 * Walks the subtree depth-first and puts name/value pairs into values, skipping fields that
	 * have no name. Submit and reset inputs are left out, radio and checkbox inputs count only
	 * when checked, and a missing value becomes empty. Because values is a Hashtable, a later
	 * field with the same name replaces an earlier one.
	 */
	private void collectFormData(HtmlElement node, Hashtable values) {
		String tagName = node.tag;
		String name;
		if ("input".equals(tagName)) {
			String type = node.getAttribute("type");
			if (!"submit".equals(type) && !"reset".equals(type)
					&& (!"radio".equals(type) && !"checkbox".equals(type) || node
							.isAttributeTrue("checked"))) {
				name = node.getAttribute("name");
				String fieldValue = node.getAttribute("value");
				if (name != null) {
					if (fieldValue == null) {
						fieldValue = "";
					}

					values.put(name, fieldValue);
				}
			}
		} else if (!"textarea".equals(tagName)) {
			if ("option".equals(tagName) && node.isAttributeTrue("selected")) {
				String optionValue = node.getAttribute("value");
				if (optionValue == null) {
					optionValue = node.getTextContent();
				}

				// The name comes from the enclosing select and the value from the option's value
				// attribute, or its text when that is missing.
				name = node.parent.getAttribute("name");
				if (name != null) {
					values.put(name, optionValue);
				}
			}
		} else {
			name = node.getAttribute("name");
			if (name != null) {
				values.put(name, node.getTextContent());
			}
		}

		for (int i = 0; i < node.getChildCount(); ++i) {
			if (node.getChildType(i) == 1) {
				collectFormData(node.getChild(i), values);
			}
		}

	}

	/**
	 * Key code 7 activates the control; for a select, code 3 steps backward and codes 4 and 7 step
	 * forward. Returns -2 when the key is consumed, and any other key goes to the superclass.
	 */
	public final int handleEvent(KeyPress event) {
		int keyCode = event.keyCode;
		String url;
		if (inputType != 5) {
			if (keyCode == 7) {
				HtmlElement form;
				String method;
				switch (inputType) {
					case 0:
					case 1:
					case 9:
						// The dialog is created with this widget as its first owner and then
						// reused; setListener below makes the most recent opener the one that
						// receives onChange.
						if (inputField == null) {
							inputField = LocationReporter.getInstance().getChild()
									.createDialog(this, "Input", OK_KEY,
											CANCEL_KEY);
						}

						if (inputType == 1) {
							inputField.setConstraints(65536);
						} else if (inputType == 9) {
							inputField.setConstraints(16777216);
						} else {
							inputField.setConstraints(0);
						}

						inputField.setText(value);
						inputField.show();
						inputField.setListener(this);
						return -2;
					case 2:
						form = findForm();
						// A submit outside any form does nothing but still consumes the key.
						if (form == null) {
							return -2;
						}
						Hashtable values = new Hashtable();
						this.collectFormData(form, values);
						StringBuffer query = new StringBuffer();
						Enumeration keys = values.keys();

						// Joins the collected pairs as urlEncoded key=value joined by '&', in the
						// Hashtable's enumeration order; for example, two fields give a=1&b=2.
						while (true) {
							if (!keys.hasMoreElements()) {
								url = pane.resolveUrl(form.getAttribute("action"));
								method = form.getAttribute("method");
								// Only a method of post, in any letter case, sends the query as
								// the request body; anything else, including a missing method,
								// appends it to the action URL after '?'.
								if (method != null
										&& method.toLowerCase().equals("post")) {
									pane.listener.onData(pane, 2, url, 1,
											query.toString().getBytes());
								} else {
									pane.listener.onData(pane, 1,
											url + "?" + query.toString(), 1,
											(byte[]) null);
								}

								return -2;
							}

							String key = (String) keys.nextElement();
							String fieldValue = (String) values.get(key);
							query.append(Place.urlEncode(key)).append('=')
									.append(Place.urlEncode(fieldValue));
							if (keys.hasMoreElements()) {
								query.append('&');
							}
						}
					case 3:
					case 4:
					default:
						return super.handleEvent(event);
					// A radio first unchecks every same-named element in its form, or only itself
					// when there is no form, then falls through to the checkbox toggle; because it
					// was just cleared, that toggle sets checked to true.
					case 6:
						form = findForm();
						this.clearCheckedRadios(form != null ? form : element, element.getAttribute("name"));
					case 7:
						element.setAttribute("checked", element.isAttributeTrue("checked")
								? "false" : "true");
						cacheBounds();
						return -2;
					// An option toggles selected by removing the attribute instead of setting it
					// to false, and still passes the key on to the superclass.
					case 8:
						element.setAttribute("selected", !element.isAttributeTrue("selected")
								? "true" : null);
						return super.handleEvent(event);
				}
			} else {
				return super.handleEvent(event);
			}
		} else {
			switch (keyCode) {
				case 3:
					this.moveSelection(-1);
					return -2;
				case 4:
				case 7:
					this.moveSelection(1);
					return -2;
				case 5:
				case 6:
				default:
					return super.handleEvent(event);
			}
		}
	}

	/**
	 * Paints inside the box that remains after subtracting the four style insets, resolved against
	 * availableWidth from the last layout and shifted by offsetX and offsetY.
	 */
	public final void drawDecorations(GraphicsCanvas canvas, int x, int y) {
		NodeStyle style = element.style;
		int insetTop = style.resolveLength(38, availableWidth);
		int insetRight = style.resolveLength(39, availableWidth);
		int insetBottom = style.resolveLength(40, availableWidth);
		int insetLeft = style.resolveLength(41, availableWidth);
		int innerWidth = outerWidth - insetLeft - insetRight;
		int innerHeight = outerHeight - insetBottom - insetTop;
		int boxX = x + insetLeft + offsetX;
		int boxY = y + insetTop + offsetY;
		CanvasFont font = style.getFont();
		int ascent = font.getAscent();
		String text;
		switch (inputType) {
			case 0:
			case 1:
				drawTextFrame(canvas, boxX, boxY, innerWidth, innerHeight, this
						.isActiveChild());
				canvas.setGraphicsColor(style.getColor(4));
				// A non-empty password always shows five asterisks, whatever its length.
				if (inputType == 1 && value.length() > 0) {
					text = "*****";
				} else {
					text = value;
				}

				font.drawString(canvas, HtmlBox.truncateText(text, font,
						innerWidth - 6, false), boxX + 3, boxY + 3);
				return;
			case 2:
			case 3:
			case 4:
				drawButtonFrame(canvas, boxX, boxY, innerWidth, innerHeight, true, this
						.isActiveChild());
				canvas.setGraphicsColor(style.getColor(4));
				font.drawString(canvas, HtmlBox.truncateText(value, font,
						innerWidth - 6, false), boxX + 3, boxY + 3);
				return;
			// The select label is shifted right by half the ascent and narrowed by one ascent to
			// leave room for the two arrow triangles, each ascent/4 wide and ascent/2 tall; with
			// ascent 12 they are 3 by 6 pixels and point outwards at both ends.
			case 5:
				drawButtonFrame(canvas, boxX, boxY, innerWidth, innerHeight, false, this
						.isActiveChild());
				canvas.setGraphicsColor(0);
				font.drawString(canvas, HtmlBox.truncateText(value, font,
						innerWidth - 6 - ascent, false), boxX + 3 + ascent / 2,
						boxY + 3);
				canvas.fillTriangle(boxX + 4, boxY + innerHeight / 2, boxX + 4
						+ ascent / 4, boxY + innerHeight / 2 - ascent / 4, boxX + 4
						+ ascent / 4, boxY + innerHeight / 2 + ascent / 4);
				canvas.fillTriangle(boxX + innerWidth - 4, boxY + innerHeight / 2, boxX
						+ innerWidth - 4 - ascent / 4, boxY + innerHeight / 2 - ascent / 4,
						boxX + innerWidth - 4 - ascent / 4, boxY + innerHeight / 2
								+ ascent / 4);
				return;
			default:
				break;
			case 6:
				drawButtonFrame(canvas, boxX, boxY, innerWidth, innerHeight, true, this
						.isActiveChild());
				if (element.isAttributeTrue("checked")) {
					canvas.setGraphicsColor(0);
					canvas.fillRoundRect(boxX + 3, boxY + 3, innerWidth - 7,
							innerHeight - 7, 4, 4);
				}
				break;
			case 7:
				HtmlBox.drawCheckbox(canvas, boxX + 1, boxY + 1, innerWidth - 3,
						element.isAttributeTrue("checked"), true);
				if (this.isActiveChild()) {
					drawSunkenFrame(canvas, boxX, boxY, innerWidth, innerHeight, false);
				}
				break;
			case 8:
				canvas.setGraphicsColor(style.getColor(4));
				font.drawString(canvas, HtmlBox.truncateText(value, font,
						innerWidth - ascent, false), boxX + ascent, boxY);
				HtmlBox.drawCheckbox(canvas, boxX + 2, boxY + 2, ascent
						- 5, element.isAttributeTrue("selected"), true);
				if (this.isActiveChild()) {
					drawSunkenFrame(canvas, boxX + 1, boxY + 1, ascent - 2,
							ascent - 2, false);
				}
				break;
			case 9:
				drawTextFrame(canvas, boxX, boxY, innerWidth, innerHeight, this
						.isActiveChild());
				canvas.setGraphicsColor(0);
				// With the default 3 rows and ascent 12, innerHeight is 42, so (42 - 6) / 12 gives
				// 3 lines; wrapped lines beyond that are not drawn.
				int maxLines = (innerHeight - 6) / ascent;
				text = value;
				String[] lines = TextUtil.wrapLines(font, text, innerWidth, maxLines,
						null, true);
				int lineCount = Math.min(maxLines, lines.length);

				for (int i = 0; i < lineCount; ++i) {
					font.drawString(canvas, lines[i], boxX + 3, boxY
							+ 3 + i * ascent);
				}

				return;
		}

	}

	/**
	 * Sets minWidth and maxWidth to a single width, so the control neither stretches nor shrinks.
	 * When style property 52 is not flagged, the width depends on the kind of control; otherwise
	 * it is that length plus the left and right insets.
	 */
	public final void measure(int width) {
		NodeStyle style = element.style;
		int ascent = style.getFont().getAscent();
		int insetRight = style.resolveLength(39, width);
		int insetLeft = style.resolveLength(41, width);
		int size;
		if (!style.hasFlag(52, false)) {
			String text;
			switch (inputType) {
				case 2:
				case 3:
					size = 6
							+ style.getFont().stringWidth(value)
							+ insetLeft + insetRight;
					break;
				// Measuring a select also chooses its current option and marks it selected, so
				// value and selectedIndex hold the option only after measure has run.
				case 5:
					int widest = 0;
					boolean adopted = false;

					for (int i = 0; i < element.getChildCount(); ++i) {
						if (element.getChildType(i) == 1) {
							HtmlElement option = element.getChild(i);
							text = option.getTextContent();
							// The first option is adopted, then options marked selected update
							// it and the last one wins.
							if (!adopted
									|| option.isAttributeTrue("selected")) {
								value = text;
								selectedIndex = i;
								adopted = true;
							}

							widest = Math.max(widest, style.getFont().stringWidth(text));
						}
					}

					if (adopted) {
						element.getChild(selectedIndex).setAttribute("selected", "true");
					}

					size = ascent + 6 + insetLeft + insetRight + widest;
					break;
				case 6:
				case 7:
					// Radio and checkbox are ascent - 2 wide, the same as the height set in
					// layout, so their box is square.
					size = ascent - 2 + insetLeft + insetRight;
					break;
				case 8:
					size = ascent + style.getFont().stringWidth(value);
					break;
				case 9:
					// A textarea uses cols, default 40, at half an ascent per column, and adds no
					// insets.
					size = element.getIntAttribute("cols", 40) * ascent / 2;
					break;
				default:
					// Text and password use the size attribute, default 20 columns; with ascent 12
					// that is 20 * 12 / 2 = 120 plus insets. A non-numeric size makes
					// Integer.parseInt throw NumberFormatException.
					text = element.getAttribute("size");
					int columns;
					if (text == null) {
						columns = 20;
					} else {
						columns = Integer.parseInt(text);
					}

					size = columns * ascent / 2 + insetLeft + insetRight;
			}
		} else {
			size = insetLeft + style.resolveLength(52, width) + insetRight;
		}

		maxWidth = size;
		minWidth = size;
	}

	public final void layout(int width, LineLayout charset, boolean force) {
		// Recomputes only when the available width changes or no layout has been done yet;
		// otherwise the previous outerWidth and outerHeight stand.
		if (availableWidth != width || !laidOut) {
			availableWidth = width;
			NodeStyle style = element.style;
			int insetTop = style.resolveLength(38, width);
			int insetBottom = style.resolveLength(40, width);
			int ascent = style.getFont().getAscent();
			int preferredWidth;
			if (style.hasFlag(52, true)) {
				preferredWidth = getExtraWidth(width);
			} else {
				preferredWidth = getMinWidth(width);
			}

			// The width is capped at the available width, so a control wider than its line is
			// narrowed to fit.
			outerWidth = Math.min(width, preferredWidth);
			switch (inputType) {
				case 6:
				case 7:
					outerHeight = ascent - 2 + insetTop + insetBottom;
					break;
				case 8:
					outerHeight = ascent + insetTop + insetBottom;
					break;
				case 9:
					// A textarea is rows lines tall, default 3, plus 6; drawDecorations subtracts
					// the same 6 before dividing by the ascent.
					String rowsText = element.getAttribute("rows");
					int rows;
					if (rowsText == null) {
						rows = 3;
					} else {
						rows = Integer.parseInt(rowsText);
					}

					outerHeight = rows * ascent + 6 + insetTop + insetBottom;
					break;
				default:
					outerHeight = ascent + 6 + insetTop + insetBottom;
			}

			setWidth(outerWidth);
			setHeight(outerHeight);
		}

	}
}
