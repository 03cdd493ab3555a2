/*
 * Renders and drives one HTML form control inside a page's widget tree. The constructor sorts the
 * element into an inputType code. computeSizes and doLayout size the box from that code and the
 * element's style, and paintContent draws it. findKeyHit reacts to keys by editing in the shared
 * text field, moving a select's option, toggling checked or selected attributes, or submitting the
 * enclosing form. Edits are written back into the element's attributes or text, so
 * collectFormFields sees current values when it walks the form at submit time.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class FormInputWidget extends BoxWidget implements Callback {
  private static final Mode cancelCommand = Mode.create("Cancel",
      Mode.OK, 0);

  private static final Mode okCommand = Mode.create("Ok", Mode.OK, 0);

  /**
   * Created on first edit and shared by every instance; findKeyHit resets its text, constraints
   * and handler before each use, so only the widget edited last receives onAction.
   */
  private static TextField textField;

  /**
   * Index into the element's child list of a select's chosen option; set by computeSizes and moved
   * by moveSelection.
   */
  private int selectedIndex;

  /**
   * Text shown and edited by the control: field value, button label, option or textarea text;
   * never null once the constructor finishes.
   */
  private String value;

  private HtmlPage page;

  /**
   * Control kind set by the constructor: 0 text or unknown type, 1 password, 2 submit, 3 reset, 5
   * select, 6 radio, 7 checkbox, 8 option, 9 textarea.
   */
  private int inputType;

  /**
   * Follows parent links upward and returns the nearest ancestor tagged form, or null when there
   * is none.
   */
  private HtmlElement findForm() {
    HtmlElement form;

    for (form = element.parent; form != null &&
        !"form".equals(form.tagName); form = form.parent) {
    }

    return form;
  }

  public final void paintFocusRing(GraphicsContext graphics, int x, int y) {
    int sharedCountValue = HtmlPage.sharedCount;

    if (this == null) {
      super.paintFocusRing(graphics, x, y);
    }
  }

  /**
   * With framed set, draws an outset border, or a framed box when shaded is also set. Otherwise
   * draws an optional gradient inset by 2 pixels and a hand-drawn two-colour edge.
   */
  private static void drawBevelFrame(GraphicsContext g, int x, int y, int w,
      int h, boolean shaded, boolean framed) {
    if (!framed) {
      if (shaded) {
        BoxWidget.drawVerticalGradient(g, 16777215, -3618616, x + 2, y + 2, w - 4,
            h - 4);
      }

      // From here w and h hold the right and bottom coordinates rather than sizes, and y moves
      // down one, so the lines below sit one pixel inside the box.
      w = x + w - 2;
      h = y + h - 2;
      g.setColor(-8355712);
      y++;
      g.drawLine(w, y + 1, w, h - 1);
      int nextX = x + 1;
      g.drawLine(x + 1 + 1, h, w - 1, h);
      x = nextX;
      g.setColor(-5000269);
      g.drawLine(x + 1, y, w - 1, y);
      g.drawLine(x, y + 1, x, h - 1);
    } else if (!shaded) {
      BoxWidget.drawOutsetBorder(g, x, y, w, h);
    } else {
      BoxWidget.drawFramedBox(g, x, y, w, h);
    }
  }

  /**
   * Fills the interior inset by 3 pixels. It then draws either the highlighted focus frame or a
   * sunken edge: darker top and left, lighter right and bottom, and an inner top-left line.
   */
  private static void drawFieldFrame(GraphicsContext g, int x, int y, int w,
      int h, boolean focused) {
    g.setColor(-1);
    g.fillRect(x + 3, y + 3, w - 5, h - 5);

    if (focused) {
      drawCheckFrame(g, x, y, w, h, true);
    } else {
      g.setColor(-5000269);

      int right = x + w - 2;
      int bottom = y + h - 2;
      int top = y + 1;

      g.drawLine(right, top, right, bottom);

      int innerTop = y + 2;
      int left = x + 1;

      g.drawLine(left, bottom, right, bottom);
      g.setColor(-8355712);
      g.drawLine(left, top, right, top);
      g.drawLine(left, top, left, bottom);
      g.setColor(-1579033);

      int innerLeft = x + 2;

      g.drawLine(x + 2, innerTop, x + w - 3, innerTop);
      right = innerLeft;
      g.drawLine(right, innerTop, right, y + h - 3);
      g.setColor(-2500135);
      g.drawLine(right, innerTop, right, innerTop);
    }
  }

  /**
   * Draws two nested rectangles, the inner one a pixel in; with checked set it adds a highlight
   * along the inner top and left edges.
   */
  private static void drawCheckFrame(GraphicsContext g, int x, int y, int w,
      int h, boolean checked) {
    g.setColor(-11103760);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
    g.setColor(-3942408);
    g.drawRect(x, y, w - 1, h - 1);

    if (checked) {
      g.setColor(-2759427);

      int innerTop = y + 2;
      int innerLeft = x + 2;

      g.drawLine(x + 2, innerTop, x + w - 3, innerTop);
      g.drawLine(innerLeft, innerTop, innerLeft, y + h - 3);
      g.setColor(-4270599);
      g.drawLine(innerLeft, innerTop, innerLeft, innerTop);
    }
  }

  /**
   * Clears selected on the current option and steps by delta, wrapping at both ends and skipping
   * children whose type is not 1. It then copies the new option's text into value and marks that
   * option selected. With three element children and selectedIndex 0, delta -1 gives -1, which
   * wraps to 2.
   */
  private void moveSelection(int delta) {
    element.getChildElement(selectedIndex).setAttribute("selected", null);

    do {
      selectedIndex += delta;

      if (selectedIndex != -1) {
        if (selectedIndex == element.getChildCount()) {
          selectedIndex = 0;
        }
      } else {
        selectedIndex = element.getChildCount() - 1;
      }
    } while (element.getChildType(selectedIndex) != 1);

    value = element.getChildElement(selectedIndex).getText();
    element.getChildElement(selectedIndex).setAttribute("selected", "true");
    setFullBounds();
  }

  /**
   * Only the ok command acts; cancel leaves value and element unchanged.
   */
  public final void onAction(Mode command, Object argument) {
    if (command == okCommand) {
      value = textField.getText();

      // A textarea keeps its content as child text, so every child is removed from the end and one
      // text node holding the new value is appended; other fields store it in the value attribute.
      if (inputType == 9) {
        while (element.getChildCount() > 0) {
          element.removeChild(element.getChildCount() - 1);
        }

        element.appendText(value);
      } else {
        element.setAttribute("value", value);
      }

      setFullBounds();
    }
  }

  /**
   * Classifies by tag, and for input by its type attribute. Submit and reset get default labels
   * when value is missing, while option and textarea take their text. A select keeps an empty
   * value until computeSizes picks an option.
   */
  public FormInputWidget(HtmlElement source) {
    super(source, true);
    page = source.page;

    String kind = source.tagName;

    if (!kind.equals("select")) {
      if (!kind.equals("option")) {
        if (!kind.equals("textarea")) {
          kind = source.getAttribute("type");
          value = source.getAttribute("value");

          if (!"password".equals(kind)) {
            if (!"submit".equals(kind)) {
              if (!"checkbox".equals(kind)) {
                if (!"radio".equals(kind)) {
                  if ("reset".equals(kind)) {
                    inputType = 3;

                    if (value == null) {
                      value = "Reset";
                    }
                  } else {
                    inputType = 0;
                  }
                } else {
                  inputType = 6;
                }
              } else {
                inputType = 7;
              }
            } else {
              inputType = 2;

              if (value == null) {
                value = "Submit";
              }
            }
          } else {
            inputType = 1;
          }
        } else {
          inputType = 9;
          value = source.getText();
        }
      } else {
        inputType = 8;
        value = source.getText();
      }
    } else {
      inputType = 5;
    }

    if (value == null) {
      value = "";
    }
  }

  /**
   * Recursively clears checked on group and on every descendant element whose name attribute
   * equals name; a null name does nothing.
   */
  private void uncheckRadioGroup(HtmlElement group, String name) {
    if (name != null) {
      if (name.equals(group.getAttribute("name"))) {
        group.setAttribute("checked", null);
      }

      for (int i = 0; i < group.getChildCount(); i++) {
        if (group.getChildType(i) == 1) {
          uncheckRadioGroup(group.getChildElement(i), name);
        }
      }

      return;
    }
  }

  /**
   * Recursively records name-to-value pairs for the subtree. Inputs count unless they are submit
   * or reset, and radios and checkboxes count only when checked; a missing value is sent as empty.
   * Textareas give their text, and selected options are filed under their parent's name, using the
   * option text when value is absent. Unnamed fields are skipped, and a later field with the same
   * name replaces an earlier one.
   */
  private void collectFormFields(HtmlElement node, Hashtable fields) {
    String kind = node.tagName;

    if ("input".equals(kind)) {
      kind = node.getAttribute("type");

      if (!"submit".equals(kind) && !"reset".equals(kind) &&
          (!"radio".equals(kind) && !"checkbox".equals(kind) ||
          node.getBooleanAttribute("checked"))) {
        String name = node.getAttribute("name");
        kind = node.getAttribute("value");

        if (name != null) {
          if (kind == null) {
            kind = "";
          }

          fields.put(name, kind);
        }
      }
    } else if (!"textarea".equals(kind)) {
      if ("option".equals(kind) &&
          node.getBooleanAttribute("selected")) {
        String optionValue = node.getAttribute("value");

        if (optionValue == null) {
          optionValue = node.getText();
        }

        kind = node.parent.getAttribute("name");

        if (kind != null) {
          fields.put(kind, optionValue);
        }
      }
    } else {
      kind = node.getAttribute("name");

      if (kind != null) {
        fields.put(kind, node.getText());
      }
    }

    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChildType(i) == 1) {
        collectFormFields(node.getChildElement(i), fields);
      }
    }
  }

  /**
   * Returns -2 when the key is consumed here and otherwise defers to the superclass. Only code 7
   * acts on controls that are not a select, while a select reacts to codes 3, 4 and 7.
   */
  public final int findKeyHit(KeyPress key) {
    int code = key.targetCode;

    if (inputType != 5) {
      if (code == 7) {
        switch (inputType) {
          case 0:
          case 1:
          case 9:
            if (textField == null) {
              textField = LocationReporter.getInstance().getSecondary().createListDisplayable(this,
                  "Input", okCommand, cancelCommand);
            }

            if (inputType != 1) {
              if (inputType != 9) {
                textField.setConstraints(0);
              } else {
                textField.setConstraints(16777216);
              }
            } else {
              textField.setConstraints(65536);
            }

            // The current value seeds the field and this widget becomes its handler, so onAction
            // writes the edit back to this control.
            textField.setText(value);
            textField.showTextBox();
            textField.setHandler(this);

            return -2;

          case 2:
            HtmlElement form = findForm();

            // A submit outside any form consumes the key and does nothing else.
            if (form == null) {
              return -2;
            }

            Hashtable fields = new Hashtable();

            collectFormFields(form, fields);

            // Builds a URL-encoded query: fields name=x and age=3 give name=x&age=3, with pair
            // order set by the Hashtable's enumeration rather than the document.
            StringBuffer buffer = new StringBuffer();
            Enumeration keys = fields.keys();

            while (keys.hasMoreElements()) {
              String fieldName = (String) keys.nextElement();
              String fieldValue = (String) fields.get(fieldName);

              buffer.append(
                  Place.urlEncode(fieldName));
              buffer.append('=');
              buffer.append(
                  Place.urlEncode(fieldValue));

              if (keys.hasMoreElements()) {
                buffer.append('&');
              }
            }

            String url = page.resolveUrl(form.getAttribute("action"));
            String method = form.getAttribute("method");

            // The method is compared without case. Post sends the query bytes in the platform's
            // default charset as the body, with action 2. Anything else, including a missing
            // method, appends ? and the query to the URL, with action 1.
            if (method != null &&
                method.toLowerCase().equals("post")) {
              page.actionHandler.applyAction(page, 2, url, 1,
                  buffer.toString()
                  .getBytes());
            } else {
              page.actionHandler.applyAction(page, 1,
                  new StringBuffer(String.valueOf(url))
                  .append('?')
                  .append(buffer
                  .toString())
                  .toString(), 1, null);
            }

            return -2;

          // Radio: clears every same-named control in the form, or only this element when there is
          // no form, then falls through to the toggle below.
          case 6:
            uncheckRadioGroup(findForm() != null ? findForm() : element,
                element.getAttribute("name"));

          case 7:
            HtmlElement node = element;
            String state;

            // Toggles checked; for a named radio the group was just cleared, so this sets it to
            // true.
            if (element.getBooleanAttribute("checked")) {
              state = "false";
            } else {
              state = "true";
            }

            node.setAttribute("checked", state);
            setFullBounds();

            return -2;

          // An option toggles selected by removing the attribute rather than writing false, and
          // still passes the key on to the superclass.
          case 8:
            node = element;

            if (!element.getBooleanAttribute("selected")) {
              state = "true";
            } else {
              state = null;
            }

            node.setAttribute("selected", state);

            return super.findKeyHit(key);
        } }

    } else {
      // A select moves back on code 3 and forward on codes 4 and 7; other codes reach the
      // superclass.
      switch (code) {
        case 3:
          moveSelection(-1);

          return -2;

        case 4:
        case 7:
          moveSelection(1);

          return -2;
      }
    }

    return super.findKeyHit(key);
  }

  /**
   * Shrinks the outer box by the four scaled paddings and shifts it by the offsets, then draws by
   * inputType; isRoot decides whether frames show focus.
   */
  public final void paintContent(GraphicsContext graphics, int x, int y) {
    Style style = element.style;
    int padTop = style.getScaled(38, availableWidth);
    int padRight = style.getScaled(39, availableWidth);
    int padBottom = style.getScaled(40, availableWidth);
    int padLeft = style.getScaled(41, availableWidth);
    int width = outerWidth - padLeft - padRight;
    int height = outerHeight - padBottom - padTop;

    x += padLeft + offsetX;
    y += padTop + offsetY;

    FontRenderer font = style.getFont();
    int lineHeight = font.getFontHeight();

    switch (inputType) {
      case 0:
      case 1:
        drawFieldFrame(graphics, x, y, width, height, isRoot());
        graphics.setColor(style.getColor(4));

        String shown;

        // A non-empty password always shows five asterisks, hiding its length.
        if (inputType == 1 && value.length() > 0) {
          shown = "*****";
        } else {
          shown = value;
        }

        // Text is clipped to the width less 6 and drawn 3 pixels in, matching the frame's inset.
        font.drawStringTo(graphics,
            BoxWidget.truncate(shown, font, width - 6, false), x + 3, y +
            3);

        break;

      case 2:
      case 3:
      case 4:
        drawBevelFrame(graphics, x, y, width, height, true, isRoot());
        graphics.setColor(style.getColor(4));
        font.drawStringTo(graphics,
            BoxWidget.truncate(value, font, width - 6, false), x + 3, y + 3);

        break;

      case 5:
        drawBevelFrame(graphics, x, y, width, height, false, isRoot());
        graphics.setColor(0);
        // Text loses one line height of width and moves half a line right, leaving room for an
        // arrow at each end.
        font.drawStringTo(graphics,
            BoxWidget.truncate(value, font, width - 6 - lineHeight, false),
            x + 3 + lineHeight / 2, y + 3);
        // Left-pointing triangle with its tip 4 pixels from the left edge, a quarter line height
        // wide and half a line tall, centred vertically; the next one mirrors it at the right
        // edge.
        graphics.fillTriangle(x + 4, y + height / 2, x + 4 + lineHeight /
            4, y + height / 2 - lineHeight / 4, x + 4 + lineHeight /
            4, y + height / 2 + lineHeight / 4);

        graphics.fillTriangle(x + width - 4, y + height / 2, x + width -
            4 - lineHeight / 4, y + height / 2 - lineHeight / 4, x + width -
            4 - lineHeight / 4, y + height / 2 + lineHeight / 4);

        break;

      case 6:
        drawBevelFrame(graphics, x, y, width, height, true, isRoot());

        if (element.getBooleanAttribute("checked")) {
          graphics.setColor(0);
          graphics.fillRoundRect(x + 3, y + 3, width - 7, height - 7, 4,
              4);
        }

        break;

      case 7:
        BoxWidget.drawShadedCircle(graphics, x + 1, y + 1, width - 3,
            element.getBooleanAttribute("checked"),
            true);

        if (isRoot()) {
          drawCheckFrame(graphics, x, y, width, height, false);
        }

        break;

      case 8:
        graphics.setColor(style.getColor(4));
        font.drawStringTo(graphics,
            BoxWidget.truncate(value, font, width - lineHeight, false),
            x + lineHeight, y);
        BoxWidget.drawShadedCircle(graphics, x + 2, y + 2, lineHeight - 5,
            element.getBooleanAttribute("selected"),
            true);

        if (isRoot()) {
          drawCheckFrame(graphics, x + 1, y + 1, lineHeight - 2,
              lineHeight - 2, false);
        }

        break;

      case 9:
        drawFieldFrame(graphics, x, y, width, height, isRoot());
        graphics.setColor(0);

        // Rows fitting inside the 6 pixels of frame: height 54 with 16-pixel lines gives 3, and at
        // most that many wrapped lines are drawn.
        int rowCount = (height - 6) / lineHeight;
        String[] lines = TextLayout.wrapTextImpl(font, value, width, rowCount, null,
            true);
        int visibleRows = Math.min(rowCount, lines.length);

        for (int i = 0; i < visibleRows; i++) {
          font.drawStringTo(graphics, lines[i], x + 3, y + 3 + i *
              lineHeight);
        }
    }
  }

  /**
   * Sets minWidth and maxWidth to one value. That value is the style width (property 52) plus
   * padding when set, or else a per-type intrinsic width; the available parameter is reused to
   * hold it.
   */
  public final void computeSizes(int available) {
    Style style = element.style;

    int lineHeight = style.getFont().getFontHeight();
    int padRight = style.getScaled(39, available);
    int padLeft = style.getScaled(41, available);

    if (!style.isSet(52, false)) {
      int maxTextWidth;

      switch (inputType) {
        case 2:
        case 3:
          // Buttons fit their label: its width plus 6 for the frame plus padding.
          available = 6 + style.getFont().getStringWidth(value) +
              padLeft + padRight;

          break;

        case 5:
          // Also picks the shown option: the first element child, replaced by any later child
          // marked selected, so the last selected wins. Width fits the widest option plus one line
          // height for the arrows.
          maxTextWidth = 0;
          boolean chosen = false;

          for (available = 0; available < element.getChildCount(); available++) {
            if (element.getChildType(available) == 1) {
              HtmlElement child = element.getChildElement(available);
              String childText = child.getText();

              if (!chosen ||
                  child.getBooleanAttribute("selected")) {
                value = childText;
                selectedIndex = available;
                chosen = true;
              }

              maxTextWidth = Math.max(maxTextWidth,
                  style.getFont()
                  .getStringWidth(childText));
            }
          }

          available = maxTextWidth + lineHeight + 6 + padLeft +
              padRight;

          break;

        case 6:
        case 7:
          // Radio and checkbox boxes are one line height less 2 wide, plus padding, matching the
          // height doLayout gives them.
          available = lineHeight - 2 + padLeft + padRight;

          break;

        case 8:
          available = lineHeight + style.getFont().getStringWidth(value);

          break;

        case 9:
          // cols defaults to 40 at half a line height each, with no padding added: 40 cols at
          // 12-pixel lines give 240.
          available = element.getIntAttribute("cols", 40) * lineHeight / 2;

          break;

        default:
          // Text fields use size, default 20, at half a line height per character: 20 at 12-pixel
          // lines gives 120 plus padding. A non-numeric size makes parseInt throw.
          String size = element.getAttribute("size");

          if (size == null) {
            available = 20;
          } else {
            available = Integer.parseInt(size);
          }

          available = available * lineHeight / 2 + padLeft + padRight;
      }
    } else {
      available = style.getScaled(52, available) + padLeft + padRight;
    }

    maxWidth = available;
    minWidth = available;
  }

  /**
   * Recomputes only when the available width changes or the box is not yet laid out. Width is
   * capped at available, and height comes from line height, type and vertical padding.
   */
  public final void doLayout(int available, LineLayout lineLayout,
      boolean force) {
    if (availableWidth != available || !laidOut) {
      availableWidth = available;

      Style style = element.style;
      int padTop = style.getScaled(38, available);
      int padBottom = style.getScaled(40, available);
      int lineHeight = style.getFont().getFontHeight();
      int widthLimit;

      if (!style.isSet(52, true)) {
        widthLimit = getMinWidth(available);
      } else {
        widthLimit = getExtraSpace(available);
      }

      outerWidth = Math.min(available, widthLimit);

      int rowCount;

      switch (inputType) {
        case 6:
        case 7:
          outerHeight = lineHeight - 2 + padTop + padBottom;

          break;

        case 8:
          outerHeight = lineHeight + padTop + padBottom;

          break;

        case 9:
          // rows defaults to 3; 3 rows at 12-pixel lines give 36 + 6 + padding.
          String rows = element.getAttribute("rows");

          if (rows == null) {
            rowCount = 3;
          } else {
            rowCount = Integer.parseInt(rows);
          }

          outerHeight = rowCount * lineHeight + 6 + padTop + padBottom;

          break;

        default:
          outerHeight = lineHeight + 6 + padTop + padBottom;
      }

      setWidth(outerWidth);
      setHeight(outerHeight);
    }
  }
}
