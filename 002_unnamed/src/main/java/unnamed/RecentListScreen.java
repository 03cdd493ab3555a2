/*
 * An abstract screen that shows a RecentItemStore's strings in a MenuList: a heading, then one
 * text line per entry, masked when its Waypoint is active. Subclasses supply layout, and onRefresh
 * reruns it while keeping the selected row. Entry lookups pass through indexFromEnd, and rowOffset
 * maps menu rows back to entries. The text entry box exists only while the screen is active.
 */
package unnamed;

public abstract class RecentListScreen
    extends BaseScreen
    implements ActionHandler
{

    /**
     * Label of the list's own widget and the title matchesPrefix compares. It stays null until the
     * labelled constructor or configure sets it.
     */
    private String prefix;
    /**
     * Title of the text entry built in onActivate.
     */
    private String suffix;
    /**
     * Passed to the heading when the store is empty; fontName is passed instead when it holds
     * items.
     */
    public String colorName;
    public String fontName;
    private RecentItemStore policy;
    public MenuList cursor;
    public OutlinedPanel style;
    public TextEntryScreen timer;

    /**
     * Number of children the list had before the heading was added; findRowIndex relies on it.
     */
    public int rowOffset;
    private AppConfig connection;
    public TextPainter fontFace;
    

    public abstract void layout();
    
    public final void relayout()
    {
        layout();
    }

    /** Shows the form again for new data: rebuilt when already shown, entered otherwise. */
    /** Shows the form again from its start, open or not: its state begins anew. */
    public final void reload()
    {
        enter();
    }

    /** Clears the text typed into the entry box. */
    public void reset()
    {
        if(timer != null)
            timer.setText("");
    }
    
    public final boolean matchesPrefix(MenuList widget)
    {
        // A null prefix makes this throw NullPointerException.
        return prefix.equals(MapScreen.getTitle(widget));
    }

    public static boolean matchesDefault(MenuList widget)
    {
        return DEFAULT_KEY.equals(MapScreen.getTitle(widget));
    }
    
    
    public static boolean isActiveEntry(Waypoint item)
    {
        return item.isSourceZero();
    }

    public final WrappedLabel buildWidget(MenuList widget, String text, boolean masked)
    {
        // Each line is inset by the width LabelledField measures for the marker in fontFace.
        return buildWidgetAt(widget, text, masked, LabelledField.measureMarker(fontFace));
    }
    
    public final WrappedLabel buildWidgetAt(MenuList widget, String text, boolean masked, int xOffset)
    {
        return MapScreen.addTextLine(widget, text, masked, xOffset, ui.icons);
    }
    
    public static int rowCountOf(MenuList widget)
    {
        return widget.getViewHeight();
    }
    
    public Waypoint getEntry(int index)
    {
        // The row index goes through indexFromEnd before lookup; isEntryActive uses the same
        // mapping.
        return policy.getItemAt(policy.indexFromEnd(index));
    }
    
    public boolean isEntryActive(int index)
    {
        Waypoint item = policy.getItemAt(policy.indexFromEnd(index));
        return item.isSourceZero();
    }
    
    public boolean canLeave(boolean saving)
    {
        // The result comes from recordFrame on style, which is null once onDeactivate has run.
        return recordFrame(style);
    }

    public RecentItemStore getPolicy()
    {
        return policy;
    }

    public void setPolicy(String id)
    {
        policy = RecentItemStore.get(id);
    }

    public void addEntry(Waypoint item)
    {
		    policy.remove(item);
    }

    public boolean canAccept(Waypoint item)
    {
        // Only points that DirectionsWizard accepts reach the store; the result is the store's add
        // result, and false for rejected points.
        return DirectionsWizard.isValidPoint(item) ? policy.add(item) : false;
    }

    public final int findRowIndex(MenuList widget)
    {
        // Example: with rowOffset 2 the heading is row 2 and the first entry row 3, which gives 0.
        // The heading and the rows above it give -1.
        int index = widget.getSelectedIndex() - rowOffset - 1;
        return index >= 0 ? index : -1;
    }

	public void onRefresh()
	{
		// Only an active screen rebuilds. The selection is read before layout replaces the
		// children and is restored by the same index afterwards.
		if(active)
		{
				int node = -1;
				if(cursor != null)
						node = cursor.getSelectedIndex();
				layout();
				if(node != -1)
						cursor.focusItem(cursor.childAt(node));
		}
	}


    public final Widget buildContent(MenuList menuList)
    {
            // Recorded before the heading is added, so it counts only the rows above it.
            rowOffset = menuList.childCount();
						RecentItemStore store = getPolicy();
            String items[] = store.getAllStrings();
            String colorRole;
            if(store.size() == 0)
                colorRole = colorName;
            else
                colorRole = fontName;
            MapScreen.addHeading(menuList, colorRole);
            WrappedLabel label = null;
            for(int i = 0; i < items.length; i++)
                label = buildWidget(menuList, items[i], isEntryActive(i));
                
            // The last line built, or null when the store is empty.
            return label;
    }

    public final void configure(String prefix, String suffix, String colorRole, String fontRole)
    {
    		
        this.prefix = prefix;
        this.suffix = suffix;
        colorName = colorRole;
        fontName = fontRole;
        // Rebuilds right away if the screen is active.
        onRefresh();
        
    }

    public void onActivate()
    {
        // timer exists only between onActivate and onDeactivate.
        timer = connection.createTextEntry(this, suffix, ServiceTable.dnsSpec, ServiceTable.primaryPort);
        // Typed text is capped at 200 characters.
        timer.setMaxLength(200);
    }
    
    public void onDeactivate()
    {
        timer = null;
        cursor = null;
        style = null;
    }
    
    public RecentListScreen(TaskDispatcher scm, MenuCanvas framework, ToolBar tbr, boolean flag)
    {
    		this(scm, framework, tbr);
    }
    /**
     * This form leaves prefix, suffix and both heading strings null until configure, and policy
     * null until setPolicy.
     */
    public RecentListScreen(TaskDispatcher scm, MenuCanvas framework, ToolBar tbr)
    {
        super(scm, framework);
        AppConfig m = AppConfig.getInstance();
        fontFace = PaintFactory.blackPaint(true);
        connection = m.getFallback();
    }
    
    public RecentListScreen(TaskDispatcher scm, MenuCanvas framework, String prefix, String suffix, String s2, String s3, String policy, ToolBar tbr)
    {
    		this(scm, framework, prefix, suffix, s2, s3, tbr);
    		// The store is looked up by id after the shared setup.
    		this.policy = RecentItemStore.get(policy);
    }

    public RecentListScreen(TaskDispatcher scm, MenuCanvas framework, String prefix, String suffix, String s2, String s3, ToolBar tbr)
    {
        super(scm, framework);
        this.prefix = prefix;
        this.suffix = suffix;
        colorName = s2;
        fontName = s3;
        AppConfig m = AppConfig.getInstance();
        fontFace = PaintFactory.blackPaint(true);
        connection = m.getFallback();
    }


	private static final String DEFAULT_KEY;
	static {
		// String 441 serves as the title matchesDefault checks and as the label of the masked
		// widget.
		DEFAULT_KEY = AppConfig.getString(441);
        
	}
	public final Widget createWidget(MenuList widget)
    {
        return buildWidget(widget, prefix, false);
    }
    
    public final Widget createMaskedWidget(MenuList widget)
    {
        WrappedLabel label = buildWidget(widget, DEFAULT_KEY, false);
        label.setMnemonic('*', true);
        return label;
    }


}
