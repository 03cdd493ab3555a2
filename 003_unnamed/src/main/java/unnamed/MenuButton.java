/*
 * Shows one localized message in a scroll pane built by buildContent, gives every key the same
 * result and supplies no overlay or screen style.
 */
package unnamed;

/**
 * Screen that shows a single localized text message in a scroll pane.
 */
public final class MenuButton extends ContentScreen {
    public final void buildContent() {
        this.panel = this.uiHelper.createLayout(false, true);
        this.scrollPane = (ScrollPane)this.panel.getContent();
        // Locale string 398 is added with color 1; expandToContent then sizes the pane to fit that
        // text.
        FormScreen.addText(this.scrollPane, LocationReporter.getLocaleString(398), this.bodyFont).color = 1;
        this.scrollPane.expandToContent();
    }
    
    public MenuButton(StateController stateController) {
        super(stateController);
    }
    
    public final int handleKey(KeyPress key) {
        // Returns 4 whichever key is pressed.
        return 4;
    }
    
    public final Tag getOverlayStyle() {
        return null;
    }
    
    public final Tag getStyle() {
        return null;
    }
}
