/*
 * Holds the main menu commands. They are shown either in a ListBox popup drawn over the map or,
 * with AppConfig.useNativeMenus, as commands added to and removed from the MenuCanvas. The static
 * block reads the labels and creates the shared MenuCommand objects with their priorities. It also
 * fills codeTable, which maps a label to the id showTip logs, and colorTable, which maps a command
 * to its shortcut char. The constructor fixes the item list, and buildPopup turns it into a
 * ListBox. Three command pairs follow engine state through addPair. Keys and pointer events reach
 * handleKey and handleEvent, which dispatch the chosen command to the Engine and hide the popup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the command list, split into groups by sizeMarks, and shows it as a ListBox popup or, when
 * AppConfig.useNativeMenus is set, as separate commands on the MenuCanvas.
 */
public final class ToolBar {
    /**
     * Label text to the id that showTip logs; keyStringK and keyStringQ both map to 25, so they
     * log the same id.
     */
    private static final Hashtable codeTable;
    /**
     * Command to the char passed with it to ListBox.insertItem; filled only on non-touch builds,
     * so touch builds pass null for every item.
     */
    private static final Hashtable colorTable;
    private static final int defaultCode;
    /**
     * Commands in popup order, fixed by the constructor; for each of the three pairs only
     * copyAction, trafficAction or satelliteAction is stored, and addPair swaps in the partner.
     */
    private final Vector items = new Vector();
    private final Vector selectedItems = new Vector(1);
    /**
     * Item counts at which a new group starts, each kept once by recordSize.
     */
    private final Vector sizeMarks = new Vector();
    private final int columnCount;
    private final Engine host;
    private final MenuCanvas listener;
    private final AppConfig config;
    /**
     * Null with native menus and until buildPopup first runs; addPair and refreshPopup use it
     * without a null check when native menus are off, so buildPopup must come first.
     */
    private ListBox popup;

    private static final String searchLabel;
    private static final String directionsLabel;
    private static final String satelliteLabel;
    private static final String mapViewLabel;
    private static final String clearMapLabel;
    private static final String trafficLabel;
    private static final String hideTrafficLabel;
    private static final String favoritesLabel;
    private static final String helpLabel;
    private static final String keyStringK;
    private static final String keyStringQ;
    private static final String keyStringR;
    private static final String keyStringS;
    private static final String aboutLabel;
    private static final String keyStringU;
    private static final String keyStringV;
    private static final String keyStringW;
    private static final String myLocationLabel;

    public static final MenuCommand undoAction;
    public static final MenuCommand searchAction;
    public static final MenuCommand directionsAction;
    public static final MenuCommand copyAction;
    public static final MenuCommand pasteAction;
    public static final MenuCommand trafficAction;
    public static final MenuCommand hideTrafficAction;
    public static final MenuCommand satelliteAction;
    public static final MenuCommand mapViewAction;
    public static final MenuCommand clearMapAction;
    public static final MenuCommand favoritesAction;
    public static final MenuCommand helpAction;
    public static final MenuCommand exitAction;
    public static final MenuCommand aboutAction;
    public static final MenuCommand settingsAction;

    public static MenuCommand myLocationAction;

    /** The menu commands by what they do, as the engine handles them. */
    public static final MenuCommand SEARCH;
    public static final MenuCommand DIRECTIONS;
    public static final MenuCommand MY_LOCATION;
    public static final MenuCommand SATELLITE;
    public static final MenuCommand MAP_VIEW;
    public static final MenuCommand TRAFFIC;
    public static final MenuCommand HIDE_TRAFFIC;
    public static final MenuCommand CLEAR_MAP;
    public static final MenuCommand FAVORITES;
    public static final MenuCommand HELP;
    public static final MenuCommand EXIT;
    public static final MenuCommand ABOUT;

    static {
        searchLabel = AppConfig.getString(424);
        directionsLabel = AppConfig.getString(254);
        satelliteLabel = AppConfig.getString(417);
        mapViewLabel = AppConfig.getString(302);
        clearMapLabel = AppConfig.getString(37);
        trafficLabel = AppConfig.getString(458);
        hideTrafficLabel = AppConfig.getString(272);
        favoritesLabel = AppConfig.getString(103);
        helpLabel = AppConfig.getString(592);
        keyStringK = AppConfig.getString(135);
        keyStringQ = AppConfig.getString(134);
        keyStringR = AppConfig.getString(353);
        keyStringS = AppConfig.getString(268);
        aboutLabel = AppConfig.getString(18);
        keyStringU = AppConfig.getString(461);
        keyStringV = AppConfig.getString(464);
        keyStringW = AppConfig.getString(102);
        // The my-location label gets the icon text suffix only for the popup; native menus get the
        // bare label, and codeTable is keyed by whichever was built.
        String prefix = AppConfig.getString(120);
        String suffix;
        if(!AppConfig.useNativeMenus)
            suffix = PageFactory.iconText('L');
        else
            suffix = "";
        myLocationLabel = TextUtil.join(prefix, suffix);
        codeTable = new Hashtable();
        codeTable.put(searchLabel, new Integer(1));
        codeTable.put(directionsLabel, new Integer(2));
        codeTable.put(satelliteLabel, new Integer(3));
        codeTable.put(mapViewLabel, new Integer(27));
        codeTable.put(trafficLabel, new Integer(28));
        codeTable.put(hideTrafficLabel, new Integer(29));
        codeTable.put(clearMapLabel, new Integer(5));
        codeTable.put(favoritesLabel, new Integer(14));
        codeTable.put(myLocationLabel, new Integer(17));
        codeTable.put(keyStringS, new Integer(19));
        codeTable.put(helpLabel, new Integer(20));
        codeTable.put(keyStringR, new Integer(21));
        codeTable.put(keyStringW, new Integer(22));
        codeTable.put(keyStringU, new Integer(23));
        codeTable.put(keyStringV, new Integer(24));
        codeTable.put(keyStringK, new Integer(25));
        codeTable.put(keyStringQ, new Integer(25));
        codeTable.put(aboutLabel, new Integer(26));

        defaultCode = MenuCommand.TYPE_DEFAULT;

        searchAction = MenuCommand.create(searchLabel, !AppConfig.isTouch()? MenuCommand.TYPE_ALTERNATE: MenuCommand.TYPE_DEFAULT, 3);
        directionsAction = MenuCommand.create(directionsLabel, defaultCode, 5);
        myLocationAction = MenuCommand.create(myLocationLabel, defaultCode, 7);
        // Copy and paste share priority 8, traffic and hide-traffic share 9, and satellite and map view
        // share 10, because addPair shows only one command of each pair in a slot.
        copyAction = MenuCommand.create(keyStringK, defaultCode, 8);
        pasteAction = MenuCommand.create(keyStringQ, defaultCode, 8);
        trafficAction = MenuCommand.create(trafficLabel, defaultCode, 9);
        hideTrafficAction = MenuCommand.create(hideTrafficLabel, defaultCode, 9);
        satelliteAction = MenuCommand.create(satelliteLabel, defaultCode, 10);
        mapViewAction = MenuCommand.create(mapViewLabel, defaultCode, 10);
        clearMapAction = MenuCommand.create(clearMapLabel, defaultCode, 11);
        favoritesAction = MenuCommand.create(favoritesLabel, defaultCode, 20);
        helpAction = MenuCommand.create(helpLabel, defaultCode, 25);
        undoAction = MenuCommand.create(keyStringR, defaultCode, 30);
        exitAction = MenuCommand.create(keyStringS, MenuCommand.TYPE_MENU, 35);
        aboutAction = MenuCommand.create(aboutLabel, defaultCode, 40);
        MenuCommand.create("Debug", defaultCode, 45);
        MenuCommand.create(keyStringU, defaultCode, 48);
        MenuCommand.create(keyStringV, defaultCode, 49);
        settingsAction = MenuCommand.create(keyStringW, MenuCommand.TYPE_SECONDARY, 50);
        SEARCH = searchAction;
        DIRECTIONS = directionsAction;
        MY_LOCATION = myLocationAction;
        SATELLITE = satelliteAction;
        MAP_VIEW = mapViewAction;
        TRAFFIC = trafficAction;
        HIDE_TRAFFIC = hideTrafficAction;
        CLEAR_MAP = clearMapAction;
        FAVORITES = favoritesAction;
        HELP = helpAction;
        EXIT = settingsAction;
        ABOUT = aboutAction;
        colorTable = new Hashtable();
        if (!AppConfig.isTouch())
        {
            colorTable.put(satelliteAction, new Character('2'));
            colorTable.put(myLocationAction, new Character('0'));
            colorTable.put(favoritesAction, new Character('*'));
            colorTable.put(trafficAction, new Character('7'));
        }
    }
    
    /**
     * Returns a new Vector, so callers can change it without affecting selectedItems.
     */
    public final Vector getItems()
    {
        Vector vector = new Vector();
        for(int i = 0; i < selectedItems.size(); i++)
            vector.addElement(selectedItems.elementAt(i));

        return vector;
    }

    public static void showTip(MenuCommand command)
    {
        // Looked up by label, so a command whose label has no entry logs nothing. E.g. search logs
        // fields "a=s" and "i=1" as event 16.
        Object code = codeTable.get(command.label);
        if(code != null)
            EventLog.appendEvent((short)16, "m", EventLog.joinFields(new String[] {
                "a=s", "i=".concat(String.valueOf(code))
            }));
    }

    /** A menu command was chosen: its use is logged. */
    public static void select(MenuCommand command)
    {
        showTip(command);
    }

    public final boolean handlePointer(InputEvent event)
    {
        return handleEvent(event);
    }

    public final boolean isMenuOpen()
    {
        return isPopupShowing();
    }

    /** The satellite / map pair follows the view. */
    public final void updateMode()
    {
        updateCut();
    }

    /** The traffic on / off pair follows the traffic layer. */
    public final void updateTraffic()
    {
        updatePaste();
    }

    public final void updateState()
    {
        updateCut();
        updatePaste();
        updateUndo();
    }

    /** Brings the menu up to date; the popup is built the first time. */
    public final void refresh()
    {
        // The first call with no popup builds it, which also syncs the pairs; later calls, and
        // every native-menu call, only resync them. refreshPopup runs in both cases.
        if(popup == null && !AppConfig.useNativeMenus)
            buildPopup();
        else
            updateState();
        refreshPopup();
    }

    /** The screen size changed: the popup is laid out again. */
    public final void layout()
    {
        buildPopup();
    }

    /** Builds the menu: the popup, or the commands themselves with native menus. */
    public final void init()
    {
        buildPopup();
        // With native menus the commands are then handed to the listener through updateItem's
        // carrierSpec path.
        if(AppConfig.useNativeMenus)
            updateItem(ServiceTable.carrierSpec);
    }

    public final void addCommand(MenuCommand command)
    {
        listener.addMenuCommand(command);
    }

    public final void removeCommand(MenuCommand command)
    {
        listener.removeMenuCommand(command);
    }

    private MenuCommand itemAt(int i)
    {
        return (MenuCommand)items.elementAt(i);
    }

    /**
     * Shows pasteAction while NavigationHandler.isTermsAccepted() holds, else copyAction;
     * updateCut shows mapViewAction while host.isEditing(), and updatePaste shows
     * hideTrafficAction while host.hasSelection().
     */
    public final void updateUndo()
    {
        addPair(NavigationHandler.isTermsAccepted(), pasteAction, copyAction);
    }

    public final void updateCut()
    {
        addPair(host.isEditing(), mapViewAction, satelliteAction);
    }

    public final void updatePaste()
    {
        addPair(host.hasSelection(), hideTrafficAction, trafficAction);
    }

    public final void hidePopup()
    {
        if(popup != null)
        {
            popup.visible = false;
            popup.setCursor(0);
        }
    }

    public final boolean isPopupShowing()
    {
        return popup != null && popup.visible;
    }

    public final boolean handleEvent(InputEvent event)
    {
        if(popup != null && popup.visible)
        {
            // -1 means the list ignored the event, and a press outside its bounds (tested in popup
            // coordinates) closes it. -3 means an item was chosen; it is dispatched before the
            // popup hides. Every event is consumed while visible.
            int hit = popup.hitTest(event);
            if(hit == -1)
            {
                if(event.isPointerDown() && !popup.contains(event.xPos - popup.x, event.yPos - popup.y))
                    hidePopup();
            } 
            else
            if(hit == -3)
            {
                MenuCommand command = popup.getSelectedItem();
                host.dispatch(command);
                hidePopup();
                return true;
            }
            return true;
        } else
        {
            return false;
        }
    }

    // Remembers the current item count as a group boundary.
    private void recordSize()
    {
        // Duplicate counts are skipped, so two calls with no item added in between mark one
        // boundary.
        Integer mark = new Integer(items.size());
        if(!sizeMarks.contains(mark))
            sizeMarks.addElement(mark);
    }

    public final void showPopup()
    {
        if(!AppConfig.useNativeMenus)
        {
            // Rebuilt on each show so layout, pairs and enabled state match the current screen and
            // engine; nothing happens with native menus.
            buildPopup();
            popup.visible = true;
        }
    }

    /**
     * Keys while the popup is open: up and down move, select or an item's shortcut key runs the
     * item (as a tap does in handleEvent), back and the left soft key close it. False when the
     * popup is not open.
     */
    public final boolean handleKey(KeyPress key)
    {
        if(!isPopupShowing())
            return false;
        // Codes 8, 22 and 5 close the popup. Every key is consumed while it is open, even one the
        // list ignores.
        if(key.code == 8 || key.code == 22 || key.code == 5)
        {
            hidePopup();
        } else
        if(popup.findFirst(key) == -3)
        {
            MenuCommand command = popup.getSelectedItem();
            host.dispatch(command);
            hidePopup();
        }
        return true;
    }

    /** Draws the popup over the map while it is open. */
    public final void paint(Painter painter)
    {
        if(isPopupShowing())
            popup.paint(painter, popup.x, popup.y);
    }

    public final void refreshPopup()
    {
        if(!AppConfig.useNativeMenus)
        {
            // clearMapAction is enabled only while host.canPrint() is true.
            if(host.canPrint())
                popup.enableItem(clearMapAction);
            else
                popup.disableItem(clearMapAction);
        }
    }

    private void addPair(boolean useFirst, MenuCommand first, MenuCommand second)
    {
        // With native menus both commands are removed and only the chosen one is added back; in
        // the popup the other one is replaced in place, so the chosen one keeps the pair's slot.
        MenuCommand chosen = !useFirst ? second : first;
        if(AppConfig.useNativeMenus)
        {
            listener.removeMenuCommand(first);
            listener.removeMenuCommand(second);
            listener.addMenuCommand(chosen);
        } else
        if(useFirst)
            popup.replaceItem(second, first);
        else
            popup.replaceItem(first, second);
    }

    public ToolBar(Engine engine, MenuCanvas menuCanvas, boolean withDelete, AppConfig appConfig)
    {
        host = engine;
        listener = menuCanvas;
        config = appConfig;
        // The order here is the popup order; recordSize marks boundaries after the first group
        // (search, directions, my location) and after the second (copy, traffic, satellite),
        // whichever of them are present.
        items.addElement(searchAction);
        if (EmptyTile.supportsClipboard())
            items.addElement(directionsAction);
        if (appConfig.supportsSave() && !AppConfig.isTouch())
            items.addElement(myLocationAction);
        columnCount = 1;
        recordSize();
        items.addElement(copyAction);
        if(withDelete)
            items.addElement(trafficAction);
        if(EmptyTile.supportsFind())
            items.addElement(satelliteAction);
        recordSize();
        items.addElement(clearMapAction);
        items.addElement(favoritesAction);
        if(!AppConfig.isTouch())
            items.addElement(helpAction);
        items.addElement(exitAction);
        if(AppConfig.hasAbout())
            items.addElement(aboutAction);
        items.addElement(settingsAction);
    }

    public final void buildPopup()
    {
        if(AppConfig.useNativeMenus)
        {
            popup = null;
            return;
        }
        FontFactory fonts = AppConfig.getRuntime().getFontFactory();
        PageFactory page = PageFactory.getInstance();
        int flags;
        // Always 0x20, plus 4 or 1 chosen by reverseSoftkeys, with the choice reversed on touch
        // builds.
        if(!AppConfig.isTouch())
            flags = 0x20 | (!AppConfig.reverseSoftkeys ? 4 : 1);
        else
            flags = 0x20 | (!AppConfig.reverseSoftkeys ? 1 : 4);
        // Height left for the list after the page's reserved part.
        int height = page.height - page.reserved;
        TextPainter font = fonts.createFont(1, false, false, 0, false);
        int spacing = 4;
        if(AppConfig.isTouch())
        {
            TextPainter candidates[] = {
                fonts.createFont(3, false, false, 0, false), fonts.createFont(2, false, false, 0, false), fonts.createFont(1, false, false, 0, false)
            };
            if(AppConfig.isWide())
                spacing = 13;
            // Take the largest font whose rows still fit.
            for(int index = 0; index < candidates.length; index++)
            {
                font = candidates[index];
                // Stops at the first font whose rows plus 8 fit; e.g. height 330, 10 items,
                // spacing 13 and heights 22/18 give 358 then 318, so the second font is kept. If
                // none fits, the last candidate stays.
                if((font.getFontHeight() + spacing) * items.size() + 8 < height)
                    break;
            }

        }
        // Row gap is the height left after all rows and two spacings, shared per item and clamped
        // to 0..spacing. E.g. height 300, font 20, 10 items, spacing 4: (300 - 208) / 10 = 9, so
        // gap 4.
        int gap = Math.min(spacing, Math.max((height - (font.getFontHeight() * items.size() + spacing * 2)) / items.size(), 0));
        boolean wasActive = false;
        int cursor = 0;
        // The old popup's visibility and cursor carry over, so a rebuild while open, as from
        // layout or showPopup, keeps it open at the same position.
        if(popup != null)
        {
            wasActive = popup.visible;
            cursor = popup.cursorIndex;
        }
        int iconWidth = page.icons.glyphWidth('\uED3E') + 4;
        // page.offset is used in exactly the cases that pick flag 4 above, else 0.
        int offset = !AppConfig.isTouch() ? !AppConfig.reverseSoftkeys ? page.offset : 0 : !AppConfig.reverseSoftkeys ? 0 : page.offset;
        popup = new ListBox(null, null, font, height, offset, flags, gap, iconWidth);
        for(int index = 0; index < items.size(); index++)
        {
            MenuCommand command = itemAt(index);
            Character key = (Character)colorTable.get(command);
            popup.insertItem(command, key, index);
        }
        popup.visible = wasActive;
        popup.setCursor(cursor);
        popup.focusColor = -14006936;
        // insertItem adds the stored member of each pair, so the pairs are synced afterwards to
        // show the partner where state asks for it.
        updateCut();
        updatePaste();
        updateUndo();
        refreshPopup();
    }

    public final void updateItem(MenuCommand command)
    {
        // carrierSpec means a full rebuild: every item goes to the listener again, with each
        // pair's current member chosen through addPair instead of the stored one.
        if(command == ServiceTable.carrierSpec)
        {
            for(int i = 0; i < selectedItems.size(); i++)
                listener.removeMenuCommand((MenuCommand)selectedItems.elementAt(i));

            selectedItems.removeAllElements();
            for(int i = 0; i < items.size(); i++)
            {
                MenuCommand item = itemAt(i);
                if(item.equals(satelliteAction))
                    updateCut();
                else
                if(item.equals(trafficAction))
                    updatePaste();
                else
                if(item.equals(copyAction))
                    updateUndo();
                else
                    listener.addMenuCommand(item);
            }

            Enumeration enumeration = sizeMarks.elements();
            while(enumeration.hasMoreElements())
                enumeration.nextElement();
            return;
        }
        listener.addMenuCommand(command);
    }

    public final void enableItem(MenuCommand command)
    {
        // carrierSpec removes every item plus the three partner commands from the listener; any
        // other command removes only itself.
        if(command == ServiceTable.carrierSpec)
        {
            for(int i = 0; i < items.size(); i++)
                listener.removeMenuCommand(itemAt(i));

            listener.removeMenuCommand(mapViewAction);
            listener.removeMenuCommand(hideTrafficAction);
            listener.removeMenuCommand(pasteAction);
        } else
        {
            listener.removeMenuCommand(command);
        }
    }
}
