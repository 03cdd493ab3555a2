/*
 * Screen listing choices in a scroll pane: two fixed entries, any tags from helper, a third entry
 * and, unless this is a trial build, a fourth. Choosing one records the result in state,
 * thirdSelected or customTitle, which callers read after handleKey returns 1. The title shows
 * helper.caption unless a tag was chosen.
 */
package unnamed;

public final class ServerListScreen extends ContentScreen {
    /**
     * The four labels are looked up once at class load and matched by equals in handleKey, so a
     * tag with the same text as one of them acts as that entry.
     */
    private static final String firstLabel =
            LocationReporter.getLocaleString(422);
    private static final String secondLabel =
            LocationReporter.getLocaleString(423);
    private static final String thirdLabel =
            LocationReporter.getLocaleString(95);
    private static final String fourthLabel =
            LocationReporter.getLocaleString(288);
    private String customTitle;
    /** Label of the entry chosen last. */
    private String selectedLabel;
    public UiHelper helper;
    /**
     * Result of the last choice: 1 for the first label, 0 for the second, 4 for the fourth, 8 for
     * a tag; the third label keeps the old value and sets thirdSelected instead.
     */
    public int state = 2;
    public boolean thirdSelected = false;
    public byte mode = 0;

    public ServerListScreen(StateController base, UiHelper helper) {
        super(base);
        this.helper = helper;
    }

    public String getTitle() {
        if (customTitle == null) {
            return helper.caption;
        }
        return customTitle;
    }

    public Tag getStyle() {
        // Modes 2 and 3 use the alternate style, every other mode the default.
        if (mode != 3 && mode != 2){
            return StyleTable.defaultStyle;
        }
        return StyleTable.alternateStyle;
    }

    public void buildContent() {
        panel = uiHelper.createLayout(true, true);
        scrollPane = (ScrollPane) panel.getContent();
        FormScreen.addText(scrollPane, LocationReporter.getLocaleString(308), headingFont);
        String title = helper.caption;
        String subtitle = StringUtil.formatMessage(LocationReporter.getLocaleString(433), title);
        FormScreen.addText(scrollPane, subtitle, bodyFont);
        addLabel(firstLabel, 4);
        addLabel(secondLabel, 4);
        if (helper.hasTags()) {
            FormScreen.addText(scrollPane, LocationReporter.getLocaleString(28), bodyFont);
            String[] extraLabels = helper.tags;
            for (int i = 0; i < extraLabels.length; ++i) {
                addLabel(extraLabels[i], 4);
            }
        }
        FormScreen.addText(scrollPane, LocationReporter.getLocaleString(349), bodyFont);
        addLabel(thirdLabel, 4);
        // On trial builds the fourth entry is never added, so state 4 cannot be reached.
        if (!LocationReporter.isTrialBuild()) {
            addLabel(fourthLabel, 4);
        }
        scrollPane.selectFirstClickable();
        scrollPane.expandToContent();
    }
    

    public int handleKey(KeyPress keyPress) {
        // Key 8 returns 2 without reaching the scrollPane. All other keys go to the scrollPane, and any
        // result besides -3 returns 3.
        switch (keyPress.keyCode) {
            default: {
                switch (scrollPane.handleEvent(keyPress)) {
                    // -3 means an entry was activated; the top-level item is taken as a
                    // MultiLineLabel to read its text.
                    case -3: {
                        selectedLabel = ((MultiLineLabel) scrollPane.asTopLevel()).getLabel();
                        // Cleared before matching so an earlier pick does not carry over;
                        // customTitle is set again only for a tag.
                        thirdSelected = false;
                        customTitle = null;
                        if (selectedLabel.equals(firstLabel)) {
                            state = 1;
                            return 1;
                        }
                        if (selectedLabel.equals(secondLabel)) {
                            state = 0;
                            return 1;
                        }
                        if (selectedLabel.equals(thirdLabel)) {
                            thirdSelected = true;
                            return 1;
                        }
                        if (selectedLabel.equals(fourthLabel)) {
                            state = 4;
                            return 1;
                        }
                        // Any label other than the fixed four is a tag: it becomes the title, with
                        // state 8.
                        customTitle = selectedLabel;
                        state = 8;
                        return 1;
                    }
                }
                return 3;
            }
            case 8: {
                return 2;
            }
        }
    }
}
