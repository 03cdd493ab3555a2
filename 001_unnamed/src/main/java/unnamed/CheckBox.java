package unnamed;

///
/// CheckBox
/// 
/// A CheckBox widget, including only the checkbox with a label
///
public class CheckBox extends WidgetGroup {
    //
    // Properties
    //
    
    // The label
    private final TextLabel label;

    // The checked state and enabled state
    public boolean checked = false;
    public boolean enabled = true;

    // The color
    private int color;

    //
    // Methods
    //
    
    /**
     * Set the color of the widget
     * @param newColor the new color
     */
    public final void setColor(int newColor) {
        color = newColor;

        // Both setters call setFullBounds after changing what paint draws.
        setFullBounds();
    }
    
    /**
     * Set the checked status of the widget
     * @param newChecked true if the checkbox should be checked
     */
    public final void setChecked(boolean newChecked) {
        checked = newChecked;

        setFullBounds();
    }
    
    /**
     * Paint the CheckBox at the given position
     */
    public final void paint(GraphicsContext g, int xOffset,
                                   int yOffset) {
        int checkSize = getBoxSize();
        int margin = 4;
        int checkLeft = xOffset + margin;
        int checkTop = yOffset + margin;

        // Draw the box in its checked and enabled state
        BoxWidget.drawShadedCircle(g, checkLeft, checkTop,
                                      checkSize, checked, enabled);
        if (isRoot()) {
            BoxWidget.drawShadowFrame(g, checkLeft, checkTop,
                                         checkSize, checkSize);
        }

        // Choose the color for enabled or disabled
        int newColor = (enabled ? (!isRoot() ? color : 0xff5691f0) : 0xff8c8c8c);
        label.color = newColor;
        
        // The label color is set before super.paint so the child label draws with it.
        super.paint(g, xOffset, yOffset);
    }
    
    // Toggle the checked state of the widget
    private void toggle() {
        setChecked(!checked);
    }
    
    /**
     * Handle a key event
     * @param keyPress the key event
     * @return -2 for handled key events
     */
    public final int findKeyHit(KeyPress keyPress) {
        // Toggle the check for this item
        if (enabled && keyPress.targetCode == 7) {
            toggle();
            return -2;
        }

        return super.findKeyHit(keyPress);
    }

    public final int childHit(PointerEvent state, int x, int y) {
        // Touches toggle only in an active state (1 or 2). Any other touch returns -1 without
        // reaching the superclass.
        if (enabled && state.isActiveState()) {
            toggle();
            return -2;
        }

        return -1;
    }

    public final int getWidth() {
        // The box and the label side by side, with a margin of 4 before, between and after them
        int newWidth = Integer.MAX_VALUE;
        int requestWidth = label.getWidth();
        // An unbounded label width stays Integer.MAX_VALUE instead of overflowing when 12 is added.
        if (requestWidth != Integer.MAX_VALUE) {
            newWidth = getBoxSize() + requestWidth + 12;
        }
        return newWidth;
    }

    public final int getHeight() {
        // The box and the label with a margin of 4 before, between and
        // after them
        int newHeight = Integer.MAX_VALUE;
        int requestHeight = label.getHeight();
        if (requestHeight != Integer.MAX_VALUE) {
            // For example, a box of 16 and a label of 20 give 48.
            newHeight = getBoxSize() + 4 + requestHeight + 8;
        }
        return newHeight;
    }

    /// Resize the label string to a new width
    private void resizeLabel(int newWidth) {
        // Position the label four pixels from the right of the box
        int margin = 4;
        // For example, a font 20 high gives a box of 16 and labelX 24, which leaves 172 for the
        // label at width 200. Math.max keeps narrow widths from going negative.
        int labelX = margin + getBoxSize() + 4;
        int labelWidth = Math.max(0, newWidth - margin - labelX);
        label.setPosition(labelX, margin);
        label.setWidth(labelWidth);

        // Update this widget's size to fit the box and the label
        setSize(newWidth, Math.max(getBoxSize(), label.height) + 8);
    }
    
    /**
     * Construct a check box and its label
     * @param newFont the font of the label
     * @param newText the text of the label
     */
    public CheckBox(FontRenderer newFont, String newText) {
        super();

        label = new TextLabel(newFont, newText);
        add(label);
        color = 0xff000000;
    }
    
    // Return the size of the box when drawn
    public final int getBoxSize() {
        // The box size follows the label font, so changing the font resizes the box.
        return label.font.getFontHeight() - 4;
    }

    /**
     * @return whether this item can be selected
     */
    public final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Handle a resize event by repositioning the label
     */
    public final void onHorizontalChange(int deltaHeight, int deltaWidth) {
        resizeLabel(width);
    }

    public final void onVerticalChange(int newWidth, int newHeight) {
        resizeLabel(newWidth);
    }
}
