package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemListScreen extends UiComponent implements Callback, ScreenListener {
    
    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------
    
    private static final int STATE_NONE       = -1;
    private static final int STATE_LOADING    = 0;
    private static final int STATE_ITEM_LIST  = 1;
    private static final int STATE_CUE_LOADING = 2;
    private static final int STATE_CUE_LIST   = 3;
    private static final int STATE_CONFIRM    = 4;
    
    private static final int TRANS_LOAD_INDEX = 250;
    private static final int TRANS_LOAD_CUE   = 250;
    private static final int TRANS_CLEAR_ALL  = 20;
    private static final int TRANS_CREATE_NEW = 100;
    private static final int TRANS_UPDATE     = 100;
    private static final int TRANS_DELETE     = 100;
    
    private static final int FONT_BODY = 0;
    
    private static final int BUTTON_ROW_HEIGHT = 4;
    
    // -----------------------------------------------------------------------
    // Input fields and fonts
    // -----------------------------------------------------------------------
    
    private final TextField searchField;
    private final TextField nameField;
    private final FontRenderer[] fonts;
    
    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------
    
    private final Vector newEntries = new Vector();
    private final Hashtable entryItems = new Hashtable();
    private final Hashtable indexMap = new Hashtable();
    private final Vector searchEntries = new Vector();
    
    private boolean dirty;
    private PlayerSession session;
    
    private WireMessage currentData;
    private long lastDataTime;
    private WireMessage pendingData;
    private long pendingTime;
    
    // -----------------------------------------------------------------------
    // UI widgets
    // -----------------------------------------------------------------------
    
    private BorderedWidget root;
    private ScrollPane scrollPane;
    
    // -----------------------------------------------------------------------
    // Screen state
    // -----------------------------------------------------------------------
    
    private int state = STATE_NONE;
    private int selectedIndex;
    private WrappedTextWidget searchBox;
    private ThemedLabel actionLabel;
    private WrappedTextWidget primaryButton;
    private WrappedTextWidget secondaryButton;
    
    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------
    
    public ItemListScreen(ScreenManager navController, GameCanvas canvas) {
        super(navController, canvas);
        this.searchField = LocationReporter.getInstance().getSecondary().createListDisplayable(
                this, LocationReporter.getStringById(147), ConfigKeys.modeConfirm, ConfigKeys.modeCancel);
        this.searchField.setConstraints(2);
        this.nameField = LocationReporter.getInstance().getSecondary().createListDisplayable(
                this, LocationReporter.getStringById(148), ConfigKeys.modeConfirm, ConfigKeys.modeCancel);
        this.nameField.setConstraints(8);
        this.fonts = new FontRenderer[] {
            ColorFactory.createBodyStyle(false),
            ColorFactory.createDarkStyle(false)
        };
    }
    
    // -----------------------------------------------------------------------
    // Screen lifecycle
    // -----------------------------------------------------------------------
    
    public final void onShow() {
        dirty = false;
        
        long now = System.currentTimeMillis();
        if (now - lastDataTime > 60000L) {
            currentData = null;
        }
        if (now - pendingTime > 60000L) {
            pendingData = null;
        }
        
        if (currentData != null) {
            state = STATE_ITEM_LIST;
            buildIndexView();
        } else {
            ensureLoaded();
            state = STATE_LOADING;
            buildLoadingView();
        }
    }
    
    public final void onHide() {
        state = STATE_NONE;
        root = null;
        scrollPane = null;
        
        if (dirty) {
            dirty = false;
            currentData = null;
            pendingData = null;
            MapTileManager.getInstance().submit(new CommandTask(canvas, this));
        }
        
        clearCaches();
    }
    
    public final void onAttach() {}
    public final void onDetach() {}
    public final void onStart() {}
    public final void onStop() {}
    
    public final void setListener(PlayerSession session) {
        this.session = session;
        show();
    }
    
    public final Mode getCursor() {
        return ConfigKeys.modeCancel;
    }
    
    public final Mode getHoverCursor() {
        switch (state) {
            case STATE_ITEM_LIST:
                return ConfigKeys.modeDefault;
            case STATE_CUE_LIST:
                return hasAnyItem() ? ConfigKeys.modeConfirm : null;
            case STATE_CONFIRM:
                return ConfigKeys.modeDone;
            case STATE_LOADING:
            case STATE_CUE_LOADING:
            case STATE_NONE:
                return null;
            default:
                return ConfigKeys.modeDefault;
        }
    }
    
    // -----------------------------------------------------------------------
    // Rendering and input
    // -----------------------------------------------------------------------
    
    public final void render(GraphicsContext g) {
        root.render(g, 0, 0);
    }
    
    public final boolean update(boolean force) {
        return updateModel(root);
    }
    
    public final int pollEvent(PointerEvent ss) {
        return root.handleMouse(ss) == -3 ? handleEvent(KeyPress.createFromCode(7)) : 3;
    }
    
    public final int handleEvent(KeyPress event) {
        // Let scroll pane handle navigation keys first
        if (scrollPane != null && ChatListPanel.handleNavigationKey(event, scrollPane)) {
            return 3;
        }
        
        // Activation of the selected list item
        if (event.targetCode == 7 && scrollPane != null) {
            Widget selected = scrollPane.getAttached();
            if (selected != null) {
                Integer index = (Integer) indexMap.get(selected);
                if (index != null) {
                    selectedIndex = index.intValue();
                    if (pendingData != null) {
                        state = STATE_CUE_LIST;
                        buildItemView();
                    } else {
                        state = STATE_CUE_LOADING;
                        buildLoadingView();
                        
                        // Build list of items to transmit
                        Vector items = new Vector();
                        LongList values = new LongList();
                        collectByState(0, TRANS_LOAD_INDEX, items, values);
                        collectByState(1, TRANS_LOAD_CUE, items, values);
                        collectByState(2, TRANS_CLEAR_ALL, items, values);
                        collectByState(3, TRANS_CREATE_NEW, items, values);
                        collectByState(4, TRANS_UPDATE, items, values);
                        collectByState(5, TRANS_DELETE, items, values);
                        
                        // Also include all items without a state
                        for (int i = 0; i < currentData.getCount(3); i++) {
                            WireMessage obj = currentData.getMessageAt(3, i).getMessage(4);
                            if (!obj.has(1)) {
                                items.addElement(obj);
                                values.add(100L);
                            }
                        }
                        
                        MapTileManager.getInstance().submit(
                                new StateSerializer(canvas, this, items, values));
                    }
                    return 3;
                }
                
                // Other selectable widgets
                if (selected == null) {
                    state = STATE_ITEM_LIST;
                    buildIndexView();
                    return 3;
                } else if (selected == searchBox) {
                    searchField.setText("");
                    searchField.showTextBox();
                    return 3;
                } else if (selected == null) {
                    nameField.showTextBox();
                    return 3;
                } else if (selected == null) {
                    return 3;
                } else if (selected == actionLabel) {
                    if (hasAnyItem()) {
                        state = STATE_CONFIRM;
                        buildEntryPanel();
                    }
                    return 3;
                } else if (selected == primaryButton) {
                    commitSelection();
                    return 1;
                } else if (selected == secondaryButton) {
                    state = STATE_ITEM_LIST;
                    buildIndexView();
                    return 3;
                }
            }
        }
        
        // Soft key handling in the cue list and confirm states
        if (state == STATE_CONFIRM && (event.sourceCode == 6 || event.sourceCode == 7)) {
            commitSelection();
            return 1;
        } else if (state == STATE_CONFIRM && event.sourceCode == 5) {
            state = STATE_ITEM_LIST;
            buildIndexView();
            return 3;
        } else if (state == STATE_CUE_LIST && event.sourceCode == 6) {
            if (hasAnyItem()) {
                state = STATE_CONFIRM;
                buildEntryPanel();
            }
            return 3;
        } else if (state == STATE_CUE_LIST && event.sourceCode == 5) {
            state = STATE_ITEM_LIST;
            buildIndexView();
            return 3;
        }
        
        // Back
        if (event.targetCode == 8) {
            switch (state) {
                case STATE_CUE_LOADING:
                case STATE_CUE_LIST:
                case STATE_CONFIRM:
                    state = STATE_ITEM_LIST;
                    buildIndexView();
                    return 3;
                default:
                    return 1;
            }
        } else {
            root.findKeyHit(event);
            if (actionLabel != null) {
                actionLabel.active = hasAnyItem();
            }
        }
        
        return 3;
    }
    
    public final void onAction(Mode action, Object data) {
        WrappedTextWidget selected = (WrappedTextWidget) scrollPane.getAttached();
        if (action.equals(ConfigKeys.modeConfirm)) {
            if (selected == searchBox) {
                searchEntries.addElement(searchField.getText());
            }
            if (selected == null) {
                newEntries.addElement(nameField.getText());
            }
            state = STATE_CONFIRM;
            buildEntryPanel();
        }
    }
    
    public final void onRefresh() {
        if (!active) {
            return;
        }
        
        int selectedIdx = -1;
        if (scrollPane != null) {
            selectedIdx = scrollPane.indexOf(scrollPane.getSelected());
        }
        
        switch (state) {
            case STATE_LOADING:
                buildLoadingView();
                break;
            case STATE_ITEM_LIST:
                buildIndexView();
                break;
            case STATE_CUE_LOADING:
                buildLoadingView();
                break;
            case STATE_CUE_LIST:
                buildItemView();
                break;
            case STATE_CONFIRM:
                buildEntryPanel();
                break;
        }
        
        if (selectedIdx != -1) {
            scrollPane.selectAndReveal(scrollPane.getChild(selectedIdx));
        }
    }
    
    // -----------------------------------------------------------------------
    // Data management
    // -----------------------------------------------------------------------
    
    public final void ensureLoaded() {
        if (currentData == null) {
            MapTileManager.getInstance().submit(new CommandTask(canvas, this));
        }
    }
    
    public final void setData(WireMessage data) {
        if (currentData != null) {
            int count = currentData.getCount(3);
            if (count == data.getCount(3)) {
                // Check if all items match - if so, no need for full rebuild
                for (int i = 0; i < count; i++) {
                    WireMessage m1 = currentData.getMessageAt(3, i).getMessage(4);
                    WireMessage m2 = data.getMessageAt(3, i).getMessage(4);
                    if (!sameKey(m1, m2)) {
                        applyRootState(data);
                        return;
                    }
                }
            } else {
                applyRootState(data);
            }
        } else {
            applyRootState(data);
        }
    }
    
    public final void clearData() {
        currentData = null;
        pendingData = null;
    }
    
    public final void setPendingData(WireMessage data) {
        pendingData = data;
        pendingTime = System.currentTimeMillis();
        
        if (state == STATE_CUE_LOADING) {
            state = STATE_CUE_LIST;
            buildItemView();
        } else if (state == STATE_CUE_LIST) {
            buildItemView();
        }
    }
    
    // -----------------------------------------------------------------------
    // Private view builders
    // -----------------------------------------------------------------------
    
    private void loadContext() {
        root = helper.createLayout(false, true);
        scrollPane = (ScrollPane) root.getFirstElement();
    }
    
    private void buildLoadingView() {
        loadContext();
        FontRenderer titleFont = ColorFactory.createTitleStyle();
        addLabel(scrollPane, LocationReporter.getStringById(578), titleFont);
    }
    
    private void buildIndexView() {
        canvas.removeSoftKey(ConfigKeys.modeClear);
        clearCaches();
        loadContext();
        FontRenderer titleFont = ColorFactory.createTitleStyle();
        FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
        int count = currentData.getCount(3);
        
        addLabel(scrollPane, LocationReporter.getStringById(131), titleFont);
        addLabel(scrollPane, LocationReporter.getStringById(155), bodyFont);
        
        for (int i = 0; i < count; i++) {
            WrappedTextWidget item = createTextEntry(bodyFont, -12885085, -12885085,
                    currentData.getMessageAt(3, i).getString(5));
            indexMap.put(item, new Integer(i));
        }
        
        addLabel(scrollPane, LocationReporter.getStringById(203), bodyFont);
        searchBox = createTextEntry(bodyFont, -12885085, -12885085, LocationReporter.getStringById(147));
    }
    
    private void buildItemView() {
        loadContext();
        FontRenderer titleFont = ColorFactory.createTitleStyle();
        FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
        
        WireMessage currentItem = currentData.getMessageAt(3, selectedIndex);
        WireMessage objRef = currentItem.getMessage(4);
        
        addLabel(scrollPane, currentItem.getString(5), titleFont);
        addLabel(scrollPane, LocationReporter.getStringById(172), bodyFont);
        
        // Find matching cues in pending data
        LongList matches = new LongList();
        int pendingCount = pendingData.getCount(3);
        for (int i = 0; i < pendingCount; i++) {
            WireMessage other = pendingData.getMessageAt(3, i);
            int linkCount = other.getCount(9);
            for (int j = 0; j < linkCount; j++) {
                if (sameKey(other.getMessageAt(9, j), objRef)) {
                    matches.add(i);
                }
            }
        }
        
        boolean hasCollection = false;
        for (int i = 0; i < matches.size; i++) {
            int idx = (int) matches.getAt(i);
            if (pendingData.getMessageAt(3, idx).getBool(8)) {
                hasCollection = true;
                break;
            }
        }
        
        if (hasCollection) {
            addSpacer(scrollPane, 2);
            String collText = new StringBuffer().append("\u0001u ").append(
                    LocationReporter.getStringById(170)).toString();
            addLabel(scrollPane, collText, new VectorPath(bodyFont, UIHelper.getInstance().iconLayers));
        }
        
        addSpacer(scrollPane, 2);
        entryItems.clear();
        
        for (int k = 0; k < matches.size; k++) {
            int idx = (int) matches.getAt(k);
            WireMessage match = pendingData.getMessageAt(3, idx);
            
            TextStyle style = new TextStyle(fonts[FONT_BODY]);
            style.setColor(-14006936);
            style.visible = true;
            
            StringBuffer textBuf = new StringBuffer();
            String title = match.getString(5);
            if (!TextUtil.isEmpty(title)) {
                textBuf.append(title).append("\n");
            }
            textBuf.append(match.getString(6));
            
            Widget textWidget = new ChildWidget(0, 0, scrollPane.getItemWidth(),
                    fonts[FONT_BODY], textBuf.toString(), helper.iconLayers, fonts, style, 0);
            textWidget.visible = true;
            
            Widget checkboxWidget = textWidget;
            if (match.getBool(8)) {
                checkboxWidget = new SymbolWidget(UIHelper.getInstance().iconLayers, 'u', textWidget);
                checkboxWidget.visible = true;
            }
            
            style.setWidth(scrollPane.getItemWidth());
            checkboxWidget.setWidth(scrollPane.getItemWidth());
            scrollPane.add(checkboxWidget);
            
            entryItems.put(style, match);
        }
        
        addSpacer(scrollPane, 4);
        actionLabel = addToggle(scrollPane, LocationReporter.getStringById(130));
        actionLabel.active = false;
    }
    
    private void buildEntryPanel() {
        canvas.removeSoftKey(ConfigKeys.modeClear);
        loadContext();
        FontRenderer titleFont = ColorFactory.createTitleStyle();
        FontRenderer bodyFont = ColorFactory.createBodyStyle(false);
        
        addLabel(scrollPane, LocationReporter.getStringById(128), titleFont);
        addLabel(scrollPane, LocationReporter.getStringById(169), bodyFont);
        addSpacer(scrollPane, BUTTON_ROW_HEIGHT);
        
        if (pendingData != null) {
            Enumeration keys = entryItems.keys();
            while (keys.hasMoreElements()) {
                CheckBox checkbox = (CheckBox) keys.nextElement();
                if (checkbox.checked) {
                    WireMessage obj = (WireMessage) entryItems.get(checkbox);
                    String name = obj.getString(5);
                    if (TextUtil.isEmpty(name)) {
                        name = obj.getString(6);
                    }
                    addLabel(scrollPane, name, bodyFont);
                }
            }
        }
        
        int len = searchEntries.size();
        for (int k = 0; k < len; k++) {
            addLabel(scrollPane, (String) searchEntries.elementAt(k), bodyFont);
        }
        
        len = newEntries.size();
        for (int i = 0; i < len; i++) {
            addLabel(scrollPane, (String) newEntries.elementAt(i), bodyFont);
        }
        
        addSpacer(scrollPane, BUTTON_ROW_HEIGHT);
        primaryButton = addTextInput(scrollPane, LocationReporter.getStringById(345),
                false, BUTTON_ROW_HEIGHT, helper.iconLayers);
        secondaryButton = addTextInput(scrollPane, LocationReporter.getStringById(23),
                false, BUTTON_ROW_HEIGHT, helper.iconLayers);
    }
    
    // -----------------------------------------------------------------------
    // Private helper methods
    // -----------------------------------------------------------------------
    
    private void applyRootState(WireMessage data) {
        currentData = data;
        lastDataTime = System.currentTimeMillis();
        int count = data.getCount(3);
        
        for (int i = 0; i < count; i++) {
            WireMessage entryObj = currentData.getMessageAt(3, i);
            WireMessage ref = entryObj.getMessage(4);
            if (ref.has(1)) {
                switch (ref.getInt(1)) {
                    case 0:
                        entryObj.setString(5, LocationReporter.getStringById(160));
                        break;
                    case 1:
                        entryObj.setString(5, LocationReporter.getStringById(165));
                        break;
                    case 2:
                        entryObj.setString(5, LocationReporter.getStringById(164));
                        break;
                    case 3:
                        entryObj.setString(5, LocationReporter.getStringById(163));
                        break;
                    case 4:
                        entryObj.setString(5, LocationReporter.getStringById(162));
                        break;
                    case 5:
                        entryObj.setString(5, LocationReporter.getStringById(161));
                        break;
                    default:
                        currentData.removeAt(3, i);
                        i--;
                        count--;
                        break;
                }
            }
        }
        
        switch (state) {
            case STATE_LOADING:
                state = STATE_ITEM_LIST;
                // fall through
            case STATE_ITEM_LIST:
                buildIndexView();
                break;
        }
    }
    
    private void collectByState(int state, int value, Vector items, LongList values) {
        int count = currentData.getCount(3);
        for (int i = 0; i < count; i++) {
            WireMessage cue = currentData.getMessageAt(3, i).getMessage(4);
            if (cue.has(1) && cue.getInt(1) == state) {
                items.addElement(cue);
                values.add(value);
                break;
            }
        }
    }
    
    private static boolean sameKey(WireMessage a, WireMessage b) {
        if (a.has(1)) {
            return b.has(1) && a.getInt(1) == b.getInt(1);
        } else {
            return !b.has(1) && a.getLong(2) == b.getLong(2);
        }
    }
    
    private void commitSelection() {
        Vector selectedMsgs = new Vector();
        LongList selectedPks = new LongList();
        
        Enumeration keys = entryItems.keys();
        while (keys.hasMoreElements()) {
            CheckBox checkbox = (CheckBox) keys.nextElement();
            if (checkbox.checked) {
                WireMessage obj = (WireMessage) entryItems.get(checkbox);
                if (obj.has(4)) {
                    selectedMsgs.addElement(obj);
                    selectedPks.add(obj.getLong(4));
                } else {
                    searchEntries.addElement(obj.getString(6));
                }
            }
        }
        
        dirty |= !selectedPks.isEmpty() || !searchEntries.isEmpty() || !newEntries.isEmpty();
        
        Vector searchCopy = new Vector();
        int i = 0;
        while (i < searchEntries.size()) {
            searchCopy.addElement(searchEntries.elementAt(i));
            i++;
        }
        
        Vector newCopy = new Vector();
        i = 0;
        while (i < newEntries.size()) {
            newCopy.addElement(newEntries.elementAt(i));
            i++;
        }
        
        MapTileManager.getInstance().submit(new TextField(selectedPks, searchCopy, newCopy, null, null, null, null, null, canvas, null));
        
        if (session != null) {
            session.syncEntries(selectedMsgs, searchEntries);
        }
    }
    
    private void clearCaches() {
        entryItems.clear();
        indexMap.clear();
        searchEntries.removeAllElements();
        newEntries.removeAllElements();
    }
    
    private boolean hasAnyItem() {
        if (entryItems != null) {
            Enumeration keys = entryItems.keys();
            while (keys.hasMoreElements()) {
                if (((CheckBox) keys.nextElement()).checked) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private WrappedTextWidget createTextEntry(FontRenderer font, int bgColor, int textColor, String text) {
        WrappedTextWidget widget = new WrappedTextWidget(0, 0, scrollPane.getItemWidth(),
                4, 0, font, text, false, helper.iconLayers);
        widget.setColors(bgColor, textColor);
        widget.visible = true;
        scrollPane.add(widget);
        return widget;
    }
    
    // -----------------------------------------------------------------------
    // Static UI helper methods
    // -----------------------------------------------------------------------
    
    private static void attachComponent(ScrollPane scrollPane, Widget widget, boolean flag) {
        widget.visible = true;
        scrollPane.insertItem(widget, flag);
    }
    
    public static void addComponent(ScrollPane scrollPane, Widget widget) {
        attachComponent(scrollPane, widget, false);
    }
    
    public static TextLabel addLabel(ScrollPane scrollPane, String text, FontRenderer font) {
        TextLabel label = new TextLabel(0, 0, getWidth(scrollPane) - 0,
                Integer.MAX_VALUE, font, text);
        label.color = font.getStoredColor();
        label.visible = true;
        attachComponent(scrollPane, label, true);
        return label;
    }
    
    public static TextLabel addLabelWithType(ScrollPane scrollPane, String text, int type, FontRenderer font) {
        TextLabel label = addLabel(scrollPane, text, font);
        label.color = type;
        addComponent(scrollPane, label);
        return label;
    }
    
    public static TextLabel addTextBlock(ScrollPane scrollPane, String text, int color, FontRenderer font, boolean flag) {
        TextLabel label = new TextLabel(4, 0, getWidth(scrollPane), font, text, flag);
        label.color = color;
        addComponent(scrollPane, label);
        return label;
    }
    
    /** A text row drawn in the given text colour. */
    public static WrappedTextWidget createColoredTextInput(ScrollPane scrollPane, String text, boolean flag,
            int color, Alignment alignment) {
        WrappedTextWidget widget = addTextInput(scrollPane, text, flag, 4, alignment);
        widget.setColors(color, 0xff000000);
        return widget;
    }

    public static WrappedTextWidget addTextInput(ScrollPane scrollPane, String text, boolean flag,
            int indent, Alignment alignment) {
        WrappedTextWidget widget = new WrappedTextWidget(4, 0, getWidth(scrollPane),
                indent, 0, defaultFont(), text, flag, alignment);
        addComponent(scrollPane, widget);
        return widget;
    }
    
    public static WrappedTextWidget createTextInput(ScrollPane scrollPane, String text, boolean flag,
            FontRenderer font, Alignment alignment) {
        WrappedTextWidget widget = new WrappedTextWidget(4, 0, getWidth(scrollPane),
                LinkLabel.getLinkIndent(font), 0, font, text, flag, alignment);
        addComponent(scrollPane, widget);
        return widget;
    }
    
    public static TextLabel createLabelPlain(int width, String text) {
        return createLabelAt(width, text, ColorFactory.createBodyStyle(true), 0);
    }
    
    public static WrappedTextWidget createTextField(ScrollPane scrollPane, String text, boolean flag, Alignment alignment) {
        return addTextInput(scrollPane, text, flag,
                LinkLabel.getLinkIndent(ColorFactory.createBodyStyle(true)), alignment);
    }
    
    public static TextLabel createLabelAt(int width, String text, FontRenderer font, int x) {
        TextLabel label = new TextLabel(x, 0, width - x, Integer.MAX_VALUE, font, text);
        label.color = font.getStoredColor();
        label.visible = true;
        return label;
    }
    
    public static ThemedLabel addToggle(ScrollPane scrollPane, String text) {
        ThemedLabel widget = new ThemedLabel(0, 0, text, defaultFont(), 1, getWidth(scrollPane));
        attachComponent(scrollPane, widget, true);
        return widget;
    }
    
    public static DropDown createInputField(ScrollPane scrollPane, String text, TextField field, FontRenderer font) {
        DropDown comp = new DropDown(font, text, field);
        comp.colour = -14006936;
        addComponent(scrollPane, comp);
        comp.setWidth(scrollPane.getItemWidth());
        return comp;
    }
    
    public static CheckBox createHeader(ScrollPane scrollPane, String text) {
        CheckBox checkbox = new CheckBox(ColorFactory.createBodyStyle(true), text);
        checkbox.setColor(-14006936);
        checkbox.visible = true;
        addComponent(scrollPane, checkbox);
        checkbox.setWidth(scrollPane.getItemWidth());
        return checkbox;
    }
    
    public static void addSpacer(ScrollPane scrollPane, int height) {
        ScrollBar span = new ScrollBar(true, 16777215, height);
        span.onVerticalChange(Integer.MAX_VALUE, Integer.MAX_VALUE);
        addComponent(scrollPane, span);
    }
    
    public static ScrollBar createDivider(ScrollPane scrollPane) {
        ScrollBar line = new ScrollBar(true, -1184275, 2);
        addComponent(scrollPane, line);
        return line;
    }
    
    public static TextLabel createBoldLabel(ScrollPane scrollPane, String text) {
        return addLabel(scrollPane, text, ColorFactory.createBodyStyle(true));
    }
    
    public static ButtonWidget createIconPanel(ScrollPane scrollPane, Widget widget) {
        ButtonWidget panel = new ButtonWidget(0, 0, getWidth(scrollPane), widget);
        panel.visible = true;
        scrollPane.add(panel);
        return panel;
    }
    
    public static int getWidth(ScrollPane scrollPane) {
        return scrollPane != null ? scrollPane.getItemWidth() : 0;
    }
    
    public static Widget getSelectedItem(ScrollPane scrollPane) {
        if (scrollPane != null) {
            Widget w = scrollPane.getAttached();
            if (w != null) {
                return w;
            }
        }
        return null;
    }
    
    public static String getSelectedText(ScrollPane scrollPane) {
        Widget w = getSelectedItem(scrollPane);
        if (w != null && w instanceof WrappedTextWidget) {
            return ((WrappedTextWidget) w).getText();
        }
        return null;
    }
    
    public static Widget findVisibleChild(WidgetGroup parent, int index) {
        int count = 0;
        int total = parent.getChildCount();
        for (int i = 0; i < total; i++) {
            Widget child = parent.getChild(i);
            if (child.isActive()) {
                if (count == index) {
                    return child;
                }
                count++;
            }
        }
        return null;
    }
    
    private static FontRenderer defaultFont() {
        return ColorFactory.createBodyStyle(true);
    }

    public void startChildren() {
        onStart();
    }

    public void stopChildren() {
        onStop();
    }

    public void activate() {
        onAttach();
    }

    public void suspendChildren() {
        onDetach();
    }

    public void resumeChildren() {
        onRefresh();
    }
}
