package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Draws and drives one HTML form control. inputType picks the behaviour: 0 text, 1 password, 2
 * submit, 3 reset, 5 select, 6 radio, 7 checkbox, 8 option, 9 textarea.
 */
public final class FormControl extends FormBox implements ActionHandler {

	private static final MenuCommand CANCEL_KEY;
	private static final MenuCommand OK_KEY;
	private HtmlPage pane;
	private String value;
	private int selectedIndex;
	private int inputType;
	/**
	 * One dialog is shared by every instance and created on first use. Each opening rebinds its
	 * navigator to the widget that opened it.
	 */
	private static TextEntryScreen inputField;

	static {
		CANCEL_KEY = MenuCommand.create("Cancel", MenuCommand.OK, 0);
		OK_KEY = MenuCommand.create("Ok", MenuCommand.OK, 0);
	}

	/**
	 * Returns the nearest form ancestor, or null when the control has none.
	 */
	private Element findForm() {
		Element node;
		for (node = element.parent; node != null
				&& !"form".equals(node.tagName); node = node.parent) {
			;
		}

		return node;
	}

	public final void paintOutline(Painter canvas, int x, int y) {
		int paneId = HtmlPage.pageCounter;
		if (null == this) {
			super.paintOutline(canvas, x, y);
		}

	}

	private static void drawButtonFrame(Painter canvas, int x,
			int y, int width, int height, boolean raised,
			boolean active) {
		if (!active) {
			if (raised) {
				FormBox.fillGradientV(canvas, 16777215, -3618616, x + 2,
						y + 2, width - 4, height - 4);
			}

			int right = x + width - 2;
			int bottom = y + height - 2;
			canvas.setColor(-8355712);
			canvas.drawLine(right, y + 1 + 1, right, bottom - 1);
			canvas.drawLine(x + 1 + 1, bottom, right - 1, bottom);
			canvas.setColor(-5000269);
			canvas.drawLine(x + 1 + 1, y + 1, right - 1, y + 1);
			canvas.drawLine(x + 1, y + 1 + 1, x + 1, bottom - 1);
		} else if (!raised) {
			FormBox.drawInsetLines(canvas, x, y, width, height);
		} else {
			FormBox.drawInsetBorder(canvas, x, y, width, height);
		}

	}

	private static void drawTextFrame(Painter canvas, int x,
			int y, int width, int height, boolean active) {
		canvas.setColor(-1);
		canvas.fillRect(x + 3, y + 3, width - 5, height - 5);
		if (active) {
			drawSunkenFrame(canvas, x, y, width, height, true);
		} else {
			canvas.setColor(-5000269);
			int right = x + width - 2;
			int bottom = y + height - 2;
			canvas.drawLine(right, y + 1, right, bottom);
			canvas.drawLine(x + 1, bottom, right, bottom);
			canvas.setColor(-8355712);
			canvas.drawLine(x + 1, y + 1, right, y + 1);
			canvas.drawLine(x + 1, y + 1, x + 1, bottom);
			canvas.setColor(-1579033);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + width
					- 3, y + 1 + 1);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + 1 + 1,
					y + height - 3);
			canvas.setColor(-2500135);
			canvas.drawLine(x + 1 + 1, y + 1 + 1, x + 1 + 1,
					y + 1 + 1);
		}

	}

	private static void drawSunkenFrame(Painter canvas, int x,
			int y, int width, int height, boolean highlight) {
		canvas.setColor(-11103760);
		canvas.drawRect(x + 1, y + 1, width - 3, height - 3);
		canvas.setColor(-3942408);
		canvas.drawRect(x, y, width - 1, height - 1);
		if (highlight) {
			canvas.setColor(-2759427);
			canvas.drawLine(x + 2, y + 2, x + width - 3, y
					+ 2);
			canvas.drawLine(x + 2, y + 2, x + 2, y + height
					- 3);
			canvas.setColor(-4270599);
			canvas.drawLine(x + 2, y + 2, x + 2, y + 2);
		}

	}

	/**
	 * Handles a step of 1 or -1 only, wrapping at both ends: with 4 children at index 0, a step of
	 * -1 gives 3. Non-element children are skipped, so at least one element child is required or
	 * the loop never ends.
	 */
	private void moveSelection(int step) {
		element.childAt(selectedIndex).setAttribute("selected", (String) null);

		do {
			selectedIndex += step;
			if (selectedIndex != -1) {
				if (selectedIndex == element.childCount()) {
					selectedIndex = 0;
				}
			} else {
				selectedIndex = element.childCount() - 1;
			}
		} while (element.nodeType(selectedIndex) != 1);

		value = element.childAt(selectedIndex).getTextContent();
		element.childAt(selectedIndex).setAttribute("selected", "true");
		invalidate();
	}

	/**
	 * Only OK stores the text; any other key leaves value untouched.
	 */
	public final void handleAction(MenuCommand key, Object data) {
		if (key == OK_KEY) {
			value = inputField.getText();
			if (inputType != 9) {
				element.setAttribute("value", value);
			} else {
				// A textarea keeps its text as children, so all children are removed before the
				// new text is appended.
				for (; element.childCount() > 0; element
						.removeChild(element.childCount() - 1)) {
					;
				}

				element.appendText(value);
			}

			invalidate();
		}
	}

	/**
	 * Submit and reset fall back to the labels "Submit" and "Reset". Every other type ends with ""
	 * rather than null.
	 */
	public FormControl(Element node) {
		super(node, true);
		pane = node.page;
		String tagName = node.tagName;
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
	 * Clears checked on every element in the subtree whose name matches, not only on radios. A
	 * null name does nothing.
	 */
	private void clearCheckedRadios(Element node, String name) {
		if (name != null) {
			if (name.equals(node.getAttribute("name"))) {
				node.setAttribute("checked", (String) null);
			}

			for (int i = 0; i < node.childCount(); ++i) {
				if (node.nodeType(i) == 1) {
					clearCheckedRadios(node.childAt(i), name);
				}
			}
		}

	}

	/**
	 * Skips submit and reset, and any radio or checkbox that is not checked; a missing value
	 * becomes "". A name seen twice keeps only the last value put.
	 */
	private void collectFormData(Element node, Hashtable values) {
		String tagName = node.tagName;
		String name;
		if ("input".equals(tagName)) {
			String type = node.getAttribute("type");
			if (!"submit".equals(type) && !"reset".equals(type)
					&& (!"radio".equals(type) && !"checkbox".equals(type) || node
							.hasAttribute("checked"))) {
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
			if ("option".equals(tagName) && node.hasAttribute("selected")) {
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

		for (int i = 0; i < node.childCount(); ++i) {
			if (node.nodeType(i) == 1) {
				collectFormData(node.childAt(i), values);
			}
		}

	}

	/**
	 * A return of -2 means the key was consumed. A select reacts to keys 3, 4 and 7; other
	 * controls react only to 7.
	 */
	public final int findFirst(KeyPress event) {
		int keyCode = event.code;
		String url;
		if (inputType != 5) {
			if (keyCode == 7) {
				Element form;
				String method;
				switch (inputType) {
					case 0:
					case 1:
					case 9:
						if (inputField == null) {
							inputField = AppConfig.getInstance().getScreenFactory()
									.createTextEntry(this, "Input", OK_KEY,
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
						inputField.setNavigator(this);
						return -2;
					case 2:
						form = findForm();
						if (form == null) {
							return -2;
						}
						Hashtable values = new Hashtable();
						this.collectFormData(form, values);
						// Hashtable enumeration sets the pair order, not document order. Pairs are
						// joined with '&' with no trailing separator, e.g. "a=1&b=2".
						StringBuffer query = new StringBuffer();
						Enumeration keys = values.keys();

						while (true) {
							if (!keys.hasMoreElements()) {
								url = pane.resolveUrl(form.getAttribute("action"));
								method = form.getAttribute("method");
								// Only "post", in any case, sends the query as the body. Anything
								// else, including a missing method, appends it after "?".
								if (method != null
										&& method.toLowerCase().equals("post")) {
									pane.navigator.onPacket(pane, 2, url, 1,
											query.toString().getBytes());
								} else {
									pane.navigator.onPacket(pane, 1,
											url + "?" + query.toString(), 1,
											(byte[]) null);
								}

								return -2;
							}

							String key = (String) keys.nextElement();
							String fieldValue = (String) values.get(key);
							query.append(Checker.encodeUrl(key)).append('=')
									.append(Checker.encodeUrl(fieldValue));
							if (keys.hasMoreElements()) {
								query.append('&');
							}
						}
					case 3:
					case 4:
					default:
						return super.findFirst(event);
					case 6:
						// Falls through to case 7. Once the group is cleared, checked reads false,
						// so the toggle always leaves a radio checked.
						form = findForm();
						this.clearCheckedRadios(form != null ? form : element, element.getAttribute("name"));
					case 7:
						// A checkbox toggles between "true" and "false".
						element.setAttribute("checked", element.hasAttribute("checked")
								? "false" : "true");
						invalidate();
						return -2;
					case 8:
						// An option toggles between "true" and a removed attribute, then the base
						// class handles the key too.
						element.setAttribute("selected", !element.hasAttribute("selected")
								? "true" : null);
						return super.findFirst(event);
				}
			} else {
				return super.findFirst(event);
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
					return super.findFirst(event);
			}
		}
	}

	public final void paintBody(Painter canvas, int x, int y) {
		Style style = element.style;
		// Style lengths 38 to 41 are the top, right, bottom and left insets, resolved against
		// availWidth.
		int insetTop = style.getIntScaled(38, availWidth);
		int insetRight = style.getIntScaled(39, availWidth);
		int insetBottom = style.getIntScaled(40, availWidth);
		int insetLeft = style.getIntScaled(41, availWidth);
		int innerWidth = outerWidth - insetLeft - insetRight;
		int innerHeight = outerHeight - insetBottom - insetTop;
		int boxX = x + insetLeft + offsetX;
		int boxY = y + insetTop + offsetY;
		TextPainter font = style.getFont();
		int ascent = font.getFontHeight();
		String text;
		switch (inputType) {
			case 0:
			case 1:
				drawTextFrame(canvas, boxX, boxY, innerWidth, innerHeight, this
						.isCurrent());
				canvas.setColor(style.getColor(4));
				// A password shows five asterisks whatever its length, so the shown text does not
				// track the length; an empty value stays empty.
				if (inputType == 1 && value.length() > 0) {
					text = "*****";
				} else {
					text = value;
				}

				font.drawStringTo(canvas, FormBox.truncateText(text, font,
						innerWidth - 6, false), boxX + 3, boxY + 3);
				return;
			case 2:
			case 3:
			case 4:
				drawButtonFrame(canvas, boxX, boxY, innerWidth, innerHeight, true, this
						.isCurrent());
				canvas.setColor(style.getColor(4));
				font.drawStringTo(canvas, FormBox.truncateText(value, font,
						innerWidth - 6, false), boxX + 3, boxY + 3);
				return;
			case 5:
				drawButtonFrame(canvas, boxX, boxY, innerWidth, innerHeight, false, this
						.isCurrent());
				canvas.setColor(0);
				// The text is shifted right by half an ascent to clear the left arrow. Both arrows
				// are triangles a quarter ascent deep, set 4 pixels in from the edges.
				font.drawStringTo(canvas, FormBox.truncateText(value, font,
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
						.isCurrent());
				if (element.hasAttribute("checked")) {
					canvas.setColor(0);
					canvas.fillRoundRect(boxX + 3, boxY + 3, innerWidth - 7,
							innerHeight - 7, 4, 4);
				}
				break;
			case 7:
				FormBox.drawDropShadow(canvas, boxX + 1, boxY + 1, innerWidth - 3,
						element.hasAttribute("checked"), true);
				if (this.isCurrent()) {
					drawSunkenFrame(canvas, boxX, boxY, innerWidth, innerHeight, false);
				}
				break;
			case 8:
				canvas.setColor(style.getColor(4));
				font.drawStringTo(canvas, FormBox.truncateText(value, font,
						innerWidth - ascent, false), boxX + ascent, boxY);
				FormBox.drawDropShadow(canvas, boxX + 2, boxY + 2, ascent
						- 5, element.hasAttribute("selected"), true);
				if (this.isCurrent()) {
					drawSunkenFrame(canvas, boxX + 1, boxY + 1, ascent - 2,
							ascent - 2, false);
				}
				break;
			case 9:
				drawTextFrame(canvas, boxX, boxY, innerWidth, innerHeight, this
						.isCurrent());
				canvas.setColor(0);
				// Layout makes innerHeight equal to rows * ascent + 6. With rows 3 and ascent 12,
				// innerHeight is 42 and (42 - 6) / 12 = 3 lines fit.
				int maxLines = (innerHeight - 6) / ascent;
				text = value;
				String[] lines = TextWrapper.wrapText(font, text, innerWidth, maxLines,
						null, true);
				int lineCount = Math.min(maxLines, lines.length);

				for (int i = 0; i < lineCount; ++i) {
					font.drawStringTo(canvas, lines[i], boxX + 3, boxY
							+ 3 + i * ascent);
				}

				return;
		}

	}

	/**
	 * Minimum and maximum width are always equal. Property 52 gives an explicit width, plus
	 * insets.
	 */
	public final void computeSize(int width) {
		Style style = element.style;
		int ascent = style.getFont().getFontHeight();
		int insetRight = style.getIntScaled(39, width);
		int insetLeft = style.getIntScaled(41, width);
		int size;
		if (!style.getFlag(52, false)) {
			String text;
			switch (inputType) {
				case 2:
				case 3:
					size = 6
							+ style.getFont().stringWidth(value)
							+ insetLeft + insetRight;
					break;
				case 5:
					int widest = 0;
					boolean adopted = false;

					for (int i = 0; i < element.childCount(); ++i) {
						if (element.nodeType(i) == 1) {
							Element option = element.childAt(i);
							text = option.getTextContent();
							// The first option is adopted, then options marked selected update
							// it and the last one wins.
							if (!adopted
									|| option.hasAttribute("selected")) {
								value = text;
								selectedIndex = i;
								adopted = true;
							}

							widest = Math.max(widest, style.getFont().stringWidth(text));
						}
					}

					size = ascent + 6 + insetLeft + insetRight + widest;
					break;
				case 6:
				case 7:
					size = ascent - 2 + insetLeft + insetRight;
					break;
				case 8:
					size = ascent + style.getFont().stringWidth(value);
					break;
				case 9:
					// Textarea width is cols times half an ascent, defaulting to 40 columns, with
					// no insets added.
					size = element.getIntAttribute("cols", 40) * ascent / 2;
					break;
				default:
					text = element.getAttribute("size");
					int columns;
					if (text == null) {
						columns = 20;
					} else {
						// A non-numeric size throws NumberFormatException.
						columns = Integer.parseInt(text);
					}

					// The default 20 columns at ascent 12 gives 20 * 12 / 2 = 120 pixels, plus
					// insets.
					size = columns * ascent / 2 + insetLeft + insetRight;
			}
		} else {
			size = insetLeft + style.getIntScaled(52, width) + insetRight;
		}

		minHeight = size;
		minWidth = size;
	}

	public final void layoutBox(int width, LayoutListener charset, boolean force) {
		// Recomputes only when the width changes or the cached layoutBox is invalid.
		if (availWidth != width || !laidOut) {
			availWidth = width;
			Style style = element.style;
			int insetTop = style.getIntScaled(38, width);
			int insetBottom = style.getIntScaled(40, width);
			int ascent = style.getFont().getFontHeight();
			int preferredWidth;
			if (style.getFlag(52, true)) {
				preferredWidth = getStyledWidth(width);
			} else {
				preferredWidth = getMinWidth(width);
			}

			// Never wider than the space offered.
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
					String rowsText = element.getAttribute("rows");
					int rows;
					if (rowsText == null) {
						rows = 3;
					} else {
						// A missing rows means 3; a non-numeric rows throws NumberFormatException.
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
