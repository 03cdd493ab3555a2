/*
 * Wraps one child widget in a container whose height is the child's height plus eight, with the
 * child placed four pixels in from the top and left. While the button is the active child, it
 * draws a frame around itself and reports -3 for activation events and for key code 7.
 */
package unnamed;

public final class ActionButton extends ContainerWidget {
  public final int defaultOption(InputEvent inputevent) {
    return inputevent.isActivation() ? -3 : -1;
  }

  public final void draw(GraphicsCanvas graphicscanvas, int i, int j) {
    if (isActiveChild())
      HtmlBox.drawWidgetFrame(graphicscanvas, i, j, this);
    super.draw(graphicscanvas, i, j);
  }

  public final int handleEvent(KeyPress keypress) {
    int i = super.handleEvent(keypress);
    // -1 from the superclass means the key was not handled. Only then, and only while this button
    // is the active child, does key code 7 become -3.
    if (i == -1) {
      if (isActiveChild())
        switch (keypress.keyCode) {
          case 7:
            return -3;
        }
      return -1;
    } else {
      return i;
    }
  }

  public final boolean isReady() {
    return true;
  }

  public ActionButton(int i, int j, int k, Widget widget) {
    super(i, j, k, widget.height + 8);
    widget.setX(4);
    widget.setY(4);
    appendChild(widget);
  }
}
