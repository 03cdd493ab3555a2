package unnamed;

public final class TruncatedLabel extends Widget {
    public final String label;
    public final String target;
    private final CanvasFont font;
    private final int padding;
    private final String suffix;
    private NavigationView overflowView;

    public boolean isReady() {
        return true;
    }

    private boolean isOverflowing() {
        return isActiveChild() && overflowView != null;
    }

    public void draw(GraphicsCanvas canvas, int x, int y) {
        int textWidth = getTextWidth();

        if (!isActiveChild()) {
            if (overflowView != null) {
                overflowView.clearDeadline();
            }
        }
        else {
            HtmlBox.drawWidgetFrame(canvas, x, y, this);
        }

        font.setColor(0xff2a4568);
        if (!isOverflowing()) {
            int available = textWidth - font.stringWidth(suffix);
            String text;
            if (font.stringWidth(label) > available) {
                text = label + suffix;
                int ellipsisLimit = available - font.stringWidth("...");
                for (int end = 2; end < label.length(); end++) {
                    if (font.measureWrapped(label, 0, end) > ellipsisLimit) {
                        text = label.substring(0, end - 1) + "..." + suffix;
                        break;
                    }
                }
            } else {
                text = label + suffix;
            }
            font.drawString(canvas, text, x + padding, y + LabeledItem.defaultPadding());
        }
        else {
            overflowView.paintVersionScroll(canvas, x + padding, y + LabeledItem.defaultPadding());
        }
        font.setColor(0xff000000);
    }

    private void updateOverflow() {
        int textWidth = getTextWidth();
        if (font.stringWidth(label) > textWidth - font.stringWidth(suffix)) {
            String updatedLabel = label + suffix;
            int color = 0xff2a4568;
            overflowView = new NavigationView(font, updatedLabel, getTextWidth(), color);
        }
        else {
            overflowView = null;
        }
    }

    public TruncatedLabel(int x, int y, int width, CanvasFont font, String label, String target, int padding) {
        super(x, y, width, font.getAscent() + LabeledItem.defaultPadding() * 2);
        this.font = font;
        this.label = label;
        this.padding = padding;
        if (target.startsWith("/")) {
            String baseAddress =  FixedVector.getStore().getServerUrl();
            String subString = baseAddress.substring(4);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("gmm");
            stringBuffer.append(subString);
            stringBuffer.append(target);
            target = stringBuffer.toString();
        }
        this.target = target;
        this.suffix = this.target.startsWith("gmm:") ? "" : " \u0001\ued09";
        updateOverflow();
    }

    public int handleEvent(KeyPress keyPress) {
        if (!isActiveChild()) {
            return super.handleEvent(keyPress);
        }
        switch (keyPress.keyCode) {
            case 7: {
                return -3;
            }
        }
        return super.handleEvent(keyPress);
    }

    public int defaultOption(InputEvent event) {
        if (event.isActivation() && isActiveChild()) {
            return -3;
        }
        return -1;
    }

    public void onSelect(int index) {
        if (isOverflowing()) {
            cacheBounds();
        }
    }

    public void onLayoutChange(int newX, int newY) {
        if (newY != width) {
            updateOverflow();
        }
    }

    private int getTextWidth() {
        return width - padding - 2;
    }

    public static int measureHint(CanvasFont font) {
        return font.stringWidth("XX");
    }
}
