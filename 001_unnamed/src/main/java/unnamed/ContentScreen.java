/*
 * Base for screens whose content a subclass builds in buildContent, which must set page and
 * scrollPane; the page is built on show, rebuilt on refresh only while active, and dropped on
 * hide. Mouse results from the page are mapped to screen results, with activation routed through
 * the subclass's handleEvent.
 */
package unnamed;

public abstract class ContentScreen extends UiComponent
{

    public Mode getCursor()
    {
        return ConfigKeys.MODE_SELECT;
    }

    public final WrappedTextWidget addTextButton(String label, int color)
    {
        // Needs scrollPane, so it is only valid after buildContent has run.
        return ItemListScreen.createColoredTextInput(scrollPane, label, false, color, helper.iconLayers);
    }

    public boolean update(boolean flag)
    {
        return updateModel(page);
    }

    public void render(GraphicsContext g)
    {
        page.render(g, 0, 0);
    }

    public int pollEvent(PointerEvent state)
    {
        // Page results -4 and -3 become a synthetic key code 7 for handleEvent, -2 gives 3 and
        // anything else 4.
        switch(page.handleMouse(state))
        {
        case -4: 
        case -3: 
            return handleEvent(KeyPress.createFromCode(7));

        case -2: 
            return 3;
        }
        return 4;
    }

    public ContentScreen(ScreenManager nav)
    {
        super(nav, null);
        titleFont = ColorFactory.createTitleStyle();
        bodyFont = ColorFactory.createBodyStyle(true);
        boldFont = ColorFactory.createBoldBlackStyle(true);
        stage = 0;
    }

    public abstract void buildContent();

    public void onHide()
    {
        page = null;
        scrollPane = null;
    }

    public void onShow()
    {
        buildContent();
    }

    public void onRefresh()
    {
        if(active)
            buildContent();
    }

    public Mode getHoverCursor()
    {
        return !LocationReporter.isAllowed() ? ConfigKeys.MODE_HOVER : null;
    }

    public final FontRenderer titleFont;

    public final FontRenderer boldFont;

    public ChoiceGroup page;

    public ScrollPane scrollPane;

    public final FontRenderer bodyFont;

    public String title;

    public int stage;
}
