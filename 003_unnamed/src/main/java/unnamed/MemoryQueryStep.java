/*
 * Lets the user type or pick a remembered string, backed by a RecentStrings list. onRefresh builds
 * a scroll pane with an optional description, a heading, a primary entry and the recent items.
 * Input arrives through key and pointer events, whose option codes handleState turns into a saved
 * value, or through a confirm tag in onChange. Either path stores the accepted text in savedValue,
 * updates the recent list and sets state to 1. The state value drives isActive and isComplete, and
 * finished makes every later key return 3 until the screen is refreshed or reopened.
 */
package unnamed;

public final class MemoryQueryStep extends BaseScreen
    implements TagListener
{
	/**
	 * Recent list obtained by the key passed to the nine-argument constructor; "queryMemory" for
	 * the three-argument one.
	 */
	private RecentStrings recentStrings;
	public static final String DESCRIPTION = LocationReporter.getLocaleString(430);
	public static final String HEADING = LocationReporter.getLocaleString(425);
	/**
	 * Set to 3 by the eight-argument constructor and by each onShow, and to 1 once input is
	 * accepted. isActive accepts 1, 2 or 9; isComplete only 2.
	 */
	public int state;
	/**
	 * While true, handleKey returns 3 for every key. It is set by handleState and cleared by
	 * onRefresh and the reopen tag.
	 */
	private boolean finished;
	public String marker;
	private String savedValue;
	/** Where the search was opened from ("m" menu, "o" nearby, "c" map point); sent and logged
	 * with the search. */
	public String text;

    static
    {
        int limits[] = {
            1, 2, 5, 10, 20, 50, 100, 1000
        };
    }

	public final int getPriority()
    {
        return -1;
    }

    public final boolean isItemEnabled(int i)
    {
        return true;
    }

    /**
     * Adds s to the recent strings and returns addString's result.
     */
    public final boolean containsKey(String s)
    {
        return recentStrings.addString(s);
    }

    /**
     * Removes s from the recent strings.
     */
    public final void saveValue(String s)
    {
        recentStrings.removeString(s);
    }

    /**
     * On confirm with non-empty trimmed text, the text is added and the selected name is removed
     * when it differs. For example, selected "cafe" with typed "cafes" adds "cafes" and removes
     * "cafe". With empty text, the selected name is removed unless the primary row is selected,
     * and the screen is rebuilt.
     */
    public final void onChange(Tag tag, Object obj)
    {
        if(tag.equals(StyleTable.TAG_CONFIRM))
        {
            String s = textField.getText().trim();
            if(s.length() != 0)
            {
                containsKey(s);
                String s1 = FormScreen.getSelectedName(scrollPane);
                if(!s.equals(s1))
                    saveValue(s1);
                savedValue = s;
                state = 1;
            } else
            {
                if(!matchesPrimary(scrollPane))
                    saveValue(FormScreen.getSelectedName(scrollPane));
                refreshAll();
            }
        } else
        if(tag.equals(StyleTable.TAG_REOPEN))
            finished = false;
    }

    /**
     * Code -3 picks an item: a non-primary selection becomes savedValue, is added again, sets
     * state 1 and logs "s". The primary row instead finishes and commits the text field. Code -4
     * copies the selection into the text field, commits and logs "e". Other codes leave state as
     * it is.
     */
    private int handleState(int i)
    {
        switch(i)
        {
            default:
                break;

            case -3:
                if(!matchesPrimary(scrollPane))
                {
                    savedValue = FormScreen.getSelectedName(scrollPane);
                    containsKey(savedValue);
                    state = 1;
                    EventLogger.appendEvent((short)17, "s", savedValue);
                } else
                {
                    finished = true;
                    textField.commit();
                }
                break;

            case -4:
                textField.setText(FormScreen.getSelectedName(scrollPane));
                finished = true;
                textField.commit();
                EventLogger.appendEvent((short)17, "e", FormScreen.getSelectedName(scrollPane));
                break;
        }
        return state;
    }

    /**
     * Content order is description, heading, primary entry, items. The pane is expanded to its
     * content before it scrolls to the primary widget.
     */
    public final void onRefresh()
    {
        content = uiHelper.createLayout(false, true);
        scrollPane = (ScrollPane)content.getContent();
        String s = DESCRIPTION;
        if(s != null && s.length() > 0)
        {
            CanvasFont font = StyleFactory.boldHeadingStyle();
            FormScreen.addText(scrollPane, s, font);
        }
        FormScreen.addHeading(scrollPane, HEADING);
        Widget widget = openPrimaryCursor(scrollPane);
        openItems(scrollPane);
        finished = false;
        scrollPane.expandToContent();
        scrollPane.tryScrollToChild(widget);
    }

    /**
     * Key code 8 returns 2 without reaching the pane; other keys are handled by the pane and its
     * result goes to handleState.
     */
    public final int handleKey(KeyPress keypress)
    {
        if(finished)
            return 3;
        if(keypress.keyCode != 8)
            return handleState(scrollPane.handleEvent(keypress));
        else
            return 2;
    }

    /**
     * A pointer event becomes an option code through findOptionAt and follows the same handleState
     * path as keys.
     */
    public final int onEvent(InputEvent inputevent)
    {
        return handleState(content.findOptionAt(inputevent));
    }


    public MemoryQueryStep(StateController statecontroller, MainCanvas maincanvas, String s, String s1, 
            String s2, String s3, String s4, ItemListMenu itemlistmenu)
    {
        this(statecontroller, maincanvas, s, s1, s2, s3, s4, itemlistmenu, false);
        state = 3;
        marker = "o";
    }

    public MemoryQueryStep(StateController statecontroller, MainCanvas maincanvas, String s, String s1, 
            String s2, String s3, String s4, ItemListMenu itemlistmenu, boolean flag)
    {
        super(statecontroller, maincanvas, s, s1, s2, s3, itemlistmenu);
        recentStrings = RecentStrings.obtain(s4);
    }

    public MemoryQueryStep(StateController statecontroller, MainCanvas maincanvas, ItemListMenu itemlistmenu)
    {
        // Title and labels are locale strings; the recent list key is "queryMemory".
        this(statecontroller, maincanvas, LocationReporter.getLocaleString(95), (new StringBuffer()).append(LocationReporter.getLocaleString(426)).append(LocationReporter.getLocaleString(425)).toString(), LocationReporter.getLocaleString(0x184), LocationReporter.getLocaleString(0x183), "queryMemory", itemlistmenu);
        savedValue = "";
        finished = false;
    }

    public final void onHide()
    {
        super.onHide();
    }

    public final RecentList getItemList()
    {
        return recentStrings;
    }

    public final String getInput()
    {
        return savedValue;
    }

    public final Tag getOverlayStyle()
    {
        // The overlay style is used only on devices without soft keys.
        if(!LocationReporter.hasSoftKeys())
            return StyleTable.TAG_OVERLAY;
        else
            return null;
    }

    public final boolean isComplete()
    {
        return state == 2;
    }

    public final boolean isActive()
    {
        return state == 1 || state == 2 || state == 9;
    }

    public final void onShow()
    {
        super.onShow();
        // Rebuilds the content, then resets state to 3 so an earlier accepted value no longer
        // counts as active.
        refreshAll();
        state = 3;
    }

    public final Tag getStyle()
    {
        return StyleTable.TAG_REOPEN;
    }

}
