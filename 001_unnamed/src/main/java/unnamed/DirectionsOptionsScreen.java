/*
 * Shows a directions options page: a title, an origin line and a destination line, and a closing
 * toggle. Each line is a selectable button only when the Directions object holds alternates for
 * that end. Picking an option sets the public state field and returns 1 so the caller can read
 * state and directions. The back key restores the places saved when the screen was opened with
 * openReset.
 */
package unnamed;

public final class DirectionsOptionsScreen extends UiComponent
{

    public final Mode getCursor()
    {
        return ConfigKeys.MODE_SELECT;
    }

    public final Mode getHoverCursor()
    {
        return ConfigKeys.MODE_HOVER;
    }

    private WrappedTextWidget buildOptionButton(String text, FontRenderer font)
    {
        return ItemListScreen.createTextInput(scrollPane, text, false, font, helper.iconLayers);
    }

    public DirectionsOptionsScreen(ScreenManager nav, GameCanvas canvas)
    {
        super(nav, canvas);
        state = 0;
    }

    public final void onShow()
    {
        buildPage();
    }

    public final void onHide()
    {
        page = null;
        scrollPane = null;
    }

    public final void render(GraphicsContext g)
    {
        page.render(g, 0, 0);
    }

    private static void logAction(String key)
    {
        EventLogger.recordEvent((short) 56, "ir", key);
    }

    public final void openWith(Directions d)
    {
        applyData(d);
        super.show();
    }

    public final void openReset(Directions d)
    {
        state = 0;
        d.savePlaces();
        applyData(d);
        super.show();
    }

    public final boolean update(boolean flag)
    {
        return updateModel(page);
    }

    public final int pollEvent(PointerEvent state)
    {
        switch(page.handleMouse(state))
        {
        case -3: 
            return handleEvent(KeyPress.createFromCode(7));

        case -2: 
            return 3;
        }
        return 4;
    }

    public final void onRefresh()
    {
        if(active)
        {
            // The selection is kept by position across the rebuild, so the same position is
            // reselected when the rebuilt list has the same layout.
            int selectedIndex = -1;
            if(scrollPane != null)
                selectedIndex = scrollPane.indexOf(scrollPane.getSelected());
            buildPage();
            if(selectedIndex != -1)
                scrollPane.selectAndReveal(scrollPane.getChild(selectedIndex));
        }
    }

    private void applyData(Directions d)
    {
        // hasOrigin and hasDestination decide both which lines become buttons and which option
        // index each button has in handleEvent.
        directions = d;
        hasOrigin = d.fromAlternates != null;
        hasDestination = d.toAlternates != null;
    }

    private void buildPage()
    {
        page = helper.createLayout(false, true);
        scrollPane = (ScrollPane)page.getFirstElement();
        FontRenderer headerFont = ColorFactory.createTitleStyle();
        FontRenderer clickableFont = ColorFactory.createBodyStyle(true);
        ColorFactory.createBodyStyle(true);
        TextLabel header = new TextLabel(0, 0, scrollPane.getItemWidth(), 0x7fffffff, headerFont, titleText);
        header.selectable = true;
        header.color = 0xff000000;
        scrollPane.add(header);
        ItemListScreen.addSpacer(scrollPane, 4);
        String originLabel = TextUtil.formatOneArg(originFormat, DirectionsWizard.placeLabel(directions.fromPlace));
        if(!hasOrigin)
            ItemListScreen.addTextBlock(scrollPane, originLabel, 0xff000000, clickableFont, true);
        else
            buildOptionButton(originLabel, clickableFont);
        String destinationLabel = TextUtil.formatOneArg(destinationFormat, DirectionsWizard.placeLabel(directions.toPlace));
        if(hasDestination)
            buildOptionButton(destinationLabel, clickableFont);
        else
            ItemListScreen.addTextBlock(scrollPane, destinationLabel, 0xff000000, clickableFont, true);
        ItemListScreen.addSpacer(scrollPane, 4);
        ItemListScreen.addToggle(scrollPane, toggleLabel);
        scrollPane.updateContentHeight();
        scrollPane.selectFirstMatch();
    }

    public final int handleEvent(KeyPress event)
    {
        // Key code 8 is back: saved places are restored, the directions are marked loaded, and
        // state becomes 4.
        if(event.targetCode != 8)
        {
            int result = page.findKeyHit(event);
            // Any page result other than -3 is handled by the page and keeps the screen open with
            // 3.
            if(result != -3)
                return 3;
            // The focused widget's option index is compared with the index each button would have:
            // origin is option 0 when present, destination is 0 without an origin and 1 with one,
            // and an absent button is compared against -1.
            int index = UIHelper.indexOfOption(scrollPane, scrollPane.getAttached());
            // the origin option comes first, if present; the destination option follows it
            if(index == (hasOrigin ? 0 : -1))
            {
                logAction("s");
                state = 1;
                return 1;
            }
            if(index == (hasDestination ? !hasOrigin ? 0 : 1 : -1))
            {
                logAction("s");
                state = 2;
                return 1;
            } else
            {
                // Any other activated widget, such as the final toggle, sets state 3 and is logged
                // with "c".
                logAction("c");
                state = 3;
                return 1;
            }
        } else
        {
            logAction("b");
            directions.restoreSavedPlaces();
            directions.markLoaded();
            state = 4;
            return 1;
        }
    }

    private static final String titleText = LocationReporter.getStringById(392);
    private static final String toggleLabel = LocationReporter.getStringById(560);
    private static final String originFormat = LocationReporter.getStringById(480);
    private static final String destinationFormat = LocationReporter.getStringById(91);
    private BorderedWidget page;
    private ScrollPane scrollPane;
    private boolean hasOrigin;
    private boolean hasDestination;
    /**
     * Read by the caller after handleEvent returns 1: 1 origin, 2 destination, 3 other option, 4
     * back; 0 after openReset.
     */
    public int state;
    public Directions directions;
}
