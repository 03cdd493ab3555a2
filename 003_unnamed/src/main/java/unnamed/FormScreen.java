package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormScreen extends Screen implements TagListener, LifecycleListener {

    private final Vector names;
    private final Hashtable checkBoxItems;
    private final Hashtable indexByItem;
    private final TextField nameField;   // 147
    private final TextField descriptionField; // 148
    private final CanvasFont[] fonts;
    private final Vector extraNames;

    private boolean dirty; // user made changes

    // result listener
    private Listener listener;

    private OutlinedText layout;
    private ScrollPane pane;
    private int state = -1;

    // data trees
    private ProtoMessage tree;
    private long treeTimestamp;
    private ProtoMessage remoteTree;
    private long remoteTimestamp;
    private int selectedIndex;

    // cached result widgets from rebuild pass
    private MultiLineLabel clearItem;
    private ButtonWidget applyButton;
    private MultiLineLabel commitItem;
    private MultiLineLabel resetItem;

    // life-cycle callbacks (no-ops)
    public final void onSuspend() { }
    public final void onStop() { }
    public final void onReset() { }
    public final void onResume() { }

    private void clearCaches()
    {
        checkBoxItems.clear();
        indexByItem.clear();
        names.removeAllElements();
        extraNames.removeAllElements();
    }

    // rebuild the main entry selection view
    private void rebuildView()
    {
        mainCanvas.removeKeyCommand(StyleTable.REMOVE);
        bindLayout();

        CanvasFont headingFont = StyleFactory.boldHeadingStyle();
        CanvasFont bodyFont = StyleFactory.blackStyle(false);

        addText(pane, LocationReporter.getLocaleString(128), headingFont);
        addText(pane, LocationReporter.getLocaleString(169), bodyFont);

        addDivider(pane, 4);

        // selected cb entries from remoteTree
        if (null != remoteTree)
        {
            Enumeration keys = checkBoxItems.keys();
            while (keys.hasMoreElements())
            {
                CheckBox cb = (CheckBox)keys.nextElement();
                if (cb.checked)
                {
                    ProtoMessage msg = (ProtoMessage)checkBoxItems.get(cb);
                    String text = msg.getString(5);
                    if (StringUtil.isNullOrEmpty(text))
                    {
                        text = msg.getString(6);
                    }
                    addText(pane, text, bodyFont);
                }
            }
        }

        // text entries
        int i;
        int count = this.names.size();
        for (i = 0; i < count; i++)
        {
            String name = (String)this.names.elementAt(i);
            addText(pane, name, bodyFont);
        }

        count = this.extraNames.size();
        for (i = 0; i < count; i++)
        {
            String name = (String)this.extraNames.elementAt(i);
            addText(pane, name, bodyFont);
        }

        addDivider(pane, 4);

        commitItem = addButton(pane, LocationReporter.getLocaleString(345), false, 4, this.uiHelper.glyphFont);
        resetItem = addButton(pane, LocationReporter.getLocaleString(23), false, 4, this.uiHelper.glyphFont);
    }

    private void buildEntries()
    {
        bindLayout();

        CanvasFont headingFont = StyleFactory.boldHeadingStyle();
        CanvasFont bodyFont = StyleFactory.blackStyle(false);

        ProtoMessage topEntry = this.tree.getMessageAt(3, this.selectedIndex);
        ProtoMessage category = topEntry.getMessage(4);
        String categoryLabel = topEntry.getString(5);

        addText(pane, categoryLabel, headingFont);
        addText(pane, LocationReporter.getLocaleString(172), bodyFont);

        LongList matchedIndices = new LongList();
        int treeCount = this.remoteTree.countValues(3);

        // find remote tree entries whose field 9 child matches the category item
        int t;
        int fieldIdx;
        for (t = 0; t < treeCount; t++)
        {
            ProtoMessage entry = this.remoteTree.getMessageAt(3, t);
            int fieldCount = entry.countValues(9);

            fieldIdx = 0;
            while (fieldIdx < fieldCount)
            {
                ProtoMessage fieldMsg = entry.getMessageAt(9, fieldIdx);
                if (sameItem(fieldMsg, category))
                {
                    matchedIndices.add(t);
                }
                fieldIdx++;
            }
        }

        // check if any matched entry is flagged (field 8 == true)
        boolean hasFlagged = false;
        fieldIdx = 0;
        while (fieldIdx < matchedIndices.size)
        {
            int remoteIdx = (int)matchedIndices.getAt(fieldIdx);
            ProtoMessage remoteEntry = this.remoteTree.getMessageAt(3, remoteIdx);
            if (remoteEntry.getBool(8))
            {
                hasFlagged = true;
                break;
            }
            fieldIdx++;
        }

        if (hasFlagged)
        {
            addDivider(pane, 2);
            addText(pane, "\u0001u " + LocationReporter.getLocaleString(170), new VectorShape(bodyFont, UiHelper.getInstance().glyphFont));
        }

        addDivider(pane, 2);

        this.checkBoxItems.clear();

        Widget subLabel;

        // create CheckBox entries for each match
        fieldIdx = 0;
        while (fieldIdx < matchedIndices.size)
        {
            int remoteIdx = (int)matchedIndices.getAt(fieldIdx);
            ProtoMessage remoteEntry = this.remoteTree.getMessageAt(3, remoteIdx);

            DelegatingWidget cb = new DelegatingWidget(this.fonts[0]);
            cb.setColor(-14006936);
            cb.visible = true;

            StringBuffer sb = new StringBuffer();
            String ENGLISH;

            ENGLISH = remoteEntry.getString(5);
            if (!StringUtil.isNullOrEmpty(ENGLISH))
            {
                sb.append(ENGLISH);
                sb.append("\n");
            }
            sb.append(remoteEntry.getString(6));

            subLabel = new TooltipButton(0, 0, this.pane.getContentWidth(), this.fonts[0], sb.toString(), this.uiHelper.glyphFont, this.fonts, cb, 0);
            subLabel.visible = true;

            if (remoteEntry.getBool(8))
            {
                subLabel = new CharWidget(UiHelper.getInstance().glyphFont, 'u', subLabel);
                subLabel.visible = true;
            }

            cb.setWidth(this.pane.getContentWidth());
            subLabel.setWidth(this.pane.getContentWidth());
            this.pane.appendChild(subLabel);

            this.checkBoxItems.put(cb, remoteEntry);

            fieldIdx++;
        }

        addDivider(pane, 4);

        this.applyButton = addEnabledButton(pane, LocationReporter.getLocaleString(130));
        this.applyButton.enabled = false;
    }

    // collect selected form entries and notify listener
    private void commitChanges()
    {
        Vector checkedTrees = new Vector();
        LongList formIds = new LongList();
        CheckBox cb;
        ProtoMessage msg;

        Enumeration keys = checkBoxItems.keys();
        while (keys.hasMoreElements())
        {
            cb = (CheckBox)keys.nextElement();
            if (cb.checked)
            {
                msg = (ProtoMessage)checkBoxItems.get(cb);
                if (msg.hasField(4))
                {
                    checkedTrees.addElement(msg);
                    formIds.add(msg.getLong(4));
                } else
                {
                    names.addElement(msg.getString(6));
                }
            }
        }

        boolean hasEntries = !formIds.isEmpty() || !names.isEmpty() || !extraNames.isEmpty();
        dirty |= hasEntries;

        Vector namesCopy = new Vector();
        int i = 0;
        int size = names.size();
        while (i < size)
        {
            namesCopy.addElement(names.elementAt(i));
            i++;
        }
        Vector extraCopy = new Vector();
        i = 0;
        size = extraNames.size();
        while (i < size)
        {
            extraCopy.addElement(extraNames.elementAt(i));
            i++;
        }

        // submit task after local state is prepared
        TextField task = new TextField(formIds, namesCopy, extraCopy, null, null, null, null, null, mainCanvas, null);
        AppState.getInstance().dispatch(task);

        if (listener != null)
        {
            listener.onResult(checkedTrees, names);
        }
    }

    public final int handleKey(KeyPress keyEvent)
    {
        int i;
        if (this.pane != null)
        {
            // notify typed text widgets
            if (LocationHistoryPanel.handleTypedKey(keyEvent, this.pane))
            {
                return 3;
            }

            // activate action button
            if (keyEvent.keyCode == 7)
            {
                Widget focused = this.pane.asTopLevel();
                if (focused != null)
                {
                    Integer branchIdx = (Integer)this.indexByItem.get(focused);
                    if (branchIdx != null)
                    {
                        // step through flow
                        this.selectedIndex = branchIdx.intValue();
                        if (null != this.remoteTree)
                        {
                            this.state = 3;
                            buildEntries();
                            return 3;
                        }

                        this.state = 2;
                        buildLoadingView();

                        Vector treeLevels = new Vector();
                        LongList levelWeights = new LongList();

                        collectCategory(0, 250, treeLevels, levelWeights);
                        collectCategory(1, 250, treeLevels, levelWeights);
                        collectCategory(2, 20, treeLevels, levelWeights);
                        collectCategory(3, 100, treeLevels, levelWeights);
                        collectCategory(4, 100, treeLevels, levelWeights);
                        collectCategory(5, 100, treeLevels, levelWeights);

                        int count = this.tree.countValues(3);
                        i = 0;
                        while (i < count)
                        {
                            ProtoMessage entry = this.tree.getMessageAt(3, i);
                            ProtoMessage category = entry.getMessage(4);
                            if (!category.hasField(1))
                            {
                                treeLevels.addElement(category);
                                levelWeights.add(100);
                            }
                            i++;
                        }

                        MessageTask task = new MessageTask(this.mainCanvas, this, treeLevels, levelWeights);
                        AppState.getInstance().dispatch(task);
                        return 3;
                    }

					if (focused == null)
						{
							state = 1;
							rebuildNameList();
							return 3;
						}

					// name textbox
                    if (focused == this.clearItem)
                    {
                        this.nameField.setText("");
                        this.nameField.show();
                        return 3;
                    }

                    if (focused == null)
                    {
                        this.descriptionField.show();
                        return 3;
                    }

					if (focused == null)
					{
						return 3;
					}

                    // apply button
                    if (focused == this.applyButton)
                    {
                        if (hasChanges())
                        {
                            this.state = 4;
                            rebuildView();
                            return 3;
                        }
                        return 3;
                    }

                    // commit button
                    if (focused == this.commitItem)
                    {
                        commitChanges();

                        return 1;
                    }

                    // reset
                    if (focused == this.resetItem)
                    {
                        this.state = 1;
						rebuildNameList();
						return 3;
                    }
                }
            }
        }

        // handle special key events
        if (this.state == 4)
        {
            switch (keyEvent.keyType)
            {
                case 6:
                case 7:
                    commitChanges();

                    return 1;

                case 5:
                    this.state = 1;
					rebuildNameList();
					return 3;

                default:
            }
        }

        if (this.state == 3)
        {
            switch (keyEvent.keyType)
            {
                case 6:
                    if (hasChanges())
                    {
                        this.state = 4;
                        rebuildView();

                        return 3;
                    }

                    return 3;

                case 5:
                    this.state = 1;
					rebuildNameList();
					return 3;

                default:
            }
        }

        if (keyEvent.keyCode != 8)
        {
            // default, layout-aware route
            this.layout.handleEvent(keyEvent);
            if (this.applyButton != null)
            {
                this.applyButton.enabled = hasChanges();
                return 3;
            }

            return 3;
        }

        // back key: return to the name list from the later states
		switch (state)
		{
			case 1:
				return 1;

			case 2:
			case 3:
				break;

			case 4:
				break;

			default:
				return 1;
		}

		state = 1;
		rebuildNameList();
		
		return 3;
    }

    // re-evaluate the widget layout from a new data tree
    private void applyTree(ProtoMessage newTree)
    {
        int i;
        int count;
        ProtoMessage entry;
        ProtoMessage category;

        this.tree = newTree;
        this.treeTimestamp = System.currentTimeMillis();

        // label built-in categories with localized names, drop unknown ones
        i = 0;
        count = this.tree.countValues(3);
        while (i < count)
        {
            entry = this.tree.getMessageAt(3, i);
            category = entry.getMessage(4);
            if (category.hasField(1))
            {
                switch (category.getInt(1))
                {
                    case 0:
                        entry.setString(5, LocationReporter.getLocaleString(160));
                        break;

                    case 1:
                        entry.setString(5, LocationReporter.getLocaleString(165));
                        break;

                    case 2:
                        entry.setString(5, LocationReporter.getLocaleString(164));
                        break;

                    case 3:
                        entry.setString(5, LocationReporter.getLocaleString(163));
                        break;

                    case 4:
                        entry.setString(5, LocationReporter.getLocaleString(162));
                        break;

                    case 5:
                        entry.setString(5, LocationReporter.getLocaleString(161));
                        break;

                    default:
                        this.tree.removeValue(3, i);
                        i--;
                        count--;
                }
            }
            i++;
        }

        switch (this.state)
        {
            case 0:
                this.state = 1;
            case 1:
                rebuildNameList();
                break;

            default:
        }
    }

    public final void updateTree(ProtoMessage newTree)
    {
		if (tree != null)
		{
			int count = tree.countValues(3);

			if (count != newTree.countValues(3))
			{
				applyTree(newTree);

				return;
			}

			int i = 0;
			while (i < count)
			{
				ProtoMessage entry = tree.getMessageAt(3, i);
				ProtoMessage category = entry.getMessage(4);
				ProtoMessage newEntry = newTree.getMessageAt(3, i);
				ProtoMessage newCategory = newEntry.getMessage(4);

				if (!sameItem(category, newCategory))
				{
					applyTree(newTree);

					return;
				}

				i++;
			}

			return;
		}
		applyTree(newTree);
    }

    // category collection for footer tree
    private void collectCategory(int category, int weight, Vector treeLevels, LongList levelWeights)
    {
        int i = 0;
        int count = this.tree.countValues(3);
        while (i < count)
        {
            ProtoMessage entry = this.tree.getMessageAt(3, i);
            ProtoMessage msgCategory = entry.getMessage(4);
            if (msgCategory.hasField(1) && msgCategory.getInt(1) == category)
            {
                treeLevels.addElement(msgCategory);
                levelWeights.add(weight);
                return;
            }
            i++;
        }
    }

    private void rebuildNameList()
    {
        int i = 0;

        this.mainCanvas.removeKeyCommand(StyleTable.REMOVE);
        clearCaches();
        bindLayout();

        CanvasFont accentFont = StyleFactory.boldHeadingStyle();
        CanvasFont textFont = StyleFactory.blackStyle(false);

        MultiLineLabel nameWidget;
        int predicted = this.tree.countValues(3);
        addText(pane, LocationReporter.getLocaleString(131), accentFont);
        addText(pane, LocationReporter.getLocaleString(155), textFont);

        while (i < predicted)
        {
            ProtoMessage entryMessage = this.tree.getMessageAt(3, i);

            nameWidget = addNameField(textFont, -12885085, -12885085, entryMessage.getString(5));
            this.indexByItem.put(nameWidget, new Integer(i));

            i++;
        }

        addText(pane, LocationReporter.getLocaleString(203), textFont);
        this.clearItem = addNameField(textFont, -12885085, -12885085, LocationReporter.getLocaleString(147));
    }

    public final void onChange(Tag tag, Object result)
    {
        MultiLineLabel top = (MultiLineLabel)this.pane.asTopLevel();

        // handle dialog results
        if (tag.equals(StyleTable.CONFIRM))
        {
            if (top == this.clearItem)
            {
                this.names.addElement(this.nameField.getText());
            }

            if (top == null)
            {
                this.extraNames.addElement(this.descriptionField.getText());
            }

            this.state = 4;
            rebuildView();
        }
    }

    public final void relayout()
    {
		if (!active)
			return;

		int focusIdx = -1;
		if (pane != null)
			focusIdx = pane.indexOfChild(pane.getActiveChild());

		switch (state)
		{
			case 0:
				buildLoadingView();
				break;
			case 1:
				rebuildNameList();
				break;
			case 2:
				buildLoadingView();
				break;
			case 3:
				buildEntries();
				break;
			case 4:
				rebuildView();
				break;
		}

		if (focusIdx != -1)
			pane.tryScrollToChild(pane.getChild(focusIdx));
    }

    public final Tag getOverlayStyle()
    {
        switch (this.state)
        {
            case -1:
            case 0:
            case 2:
				break;

			case 1:
                return StyleTable.HOME;

            case 3:
				if (hasChanges())
					return StyleTable.CONFIRM;
				break;

            case 4:
				return StyleTable.SAVE;

			default:
				return StyleTable.HOME;
		}

		return null;
    }

    public final void setRemoteTree(ProtoMessage newTree)
    {
        this.remoteTree = newTree;
        this.remoteTimestamp = System.currentTimeMillis();

        switch (this.state)
        {
            case 2:
                this.state = 3;
            case 3:
                buildEntries();
                break;

            default:
        }
    }

    // screen life-cycle
    public final void onHide()
    {
        this.state = -1;

        // reset screen on hide
        this.layout = null;
        this.pane = null;

        // drop cached data and request a reload after changes
        if (this.dirty)
        {
            this.dirty = false;
            this.tree = null;
            this.remoteTree = null;
            AppState.getInstance().dispatch(new RequestTask(this.mainCanvas, this));
        }

        clearCaches();
    }

    public final void requestLoad()
    {
        if (this.tree == null)
        {
            AppState.getInstance().dispatch(new RequestTask(this.mainCanvas, this));
        }
    }

    // label of the selected button in a pane, or null
    public static String getSelectedName(ScrollPane pane)
    {
        Widget selected = getSelectedItem(pane);
		if (selected != null && selected instanceof MultiLineLabel)
		{
			return ((MultiLineLabel)selected).getLabel();
		}

        return null;
    }

    public static Widget getSelectedItem(ScrollPane pane)
    {
        if (pane != null)
		{
			Widget top = pane.asTopLevel();
			if (top != null)
				return top;
		}

		return null;
    }

    // return content width of a pane, 0 if null
    public static int getContainerWidth(ScrollPane pane)
    {
        if (pane != null)
		{
			return pane.getContentWidth();
		}

		return 0;
    }

    // locate the Nth ready widget in a container, null if none
    public static Widget findNthSelectable(ContainerWidget container, int n)
    {
		int curIdx = 0;
		int boundary = container.getChildCount();

		for (int i = 0; i < boundary; i++)
		{
			Widget atIndex = container.getChild(i);

			if (atIndex.isReady())
			{
				if (curIdx == n)
				{
					return atIndex;
				}

				curIdx++;
			}
		}

		return null;
    }

    private static boolean sameItem(ProtoMessage a, ProtoMessage b)
    {
        if (a.hasField(1) ? (b.hasField(1) && a.getInt(1) == b.getInt(1)) : (!b.hasField(1) && a.getLong(2) == b.getLong(2)))
        {
            return true;
        }

        return false;
    }

    // check if any checked items exist in the checkbox list
    private boolean hasChanges()
    {
        if (checkBoxItems != null)
        {
            Enumeration enumeration = checkBoxItems.keys();
            while (enumeration.hasMoreElements())
            {
                CheckBox cb = (CheckBox)enumeration.nextElement();
                if (cb.checked)
                {
                    return true;
                }
            }
        }
		return false;
    }

    public final int onEvent(InputEvent event)
    {
		int optionIdx = this.layout.findOptionAt(event);
		if (optionIdx == -3)
		{
			KeyPress key = KeyPress.ofKeyCode(7);

			return this.handleKey(key);
		}

		return 3;
    }

    public final void onShow()
    {
        this.dirty = false;

        long now = System.currentTimeMillis();
        if (now - this.treeTimestamp > 60000L)
        {
            this.tree = null;
        }

        if (now - this.remoteTimestamp > 60000L)
        {
            this.remoteTree = null;
        }

        if (this.tree != null)
        {
            this.state = 1;
            rebuildNameList();

            return;
        }

        requestLoad();

        this.state = 0;
        buildLoadingView();
    }

    private void bindLayout()
    {
        this.layout = this.uiHelper.createLayout(false, true);
        this.pane = (ScrollPane)this.layout.getContent();
    }

    // constructor: creates name/description text dialogs and fonts
    public FormScreen(StateController controller, MainCanvas canvas)
    {
        super(controller, canvas);

        checkBoxItems = new Hashtable();
        indexByItem = new Hashtable();
        names = new Vector();
        extraNames = new Vector();

        nameField = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(147), StyleTable.CONFIRM, StyleTable.BACK);
        nameField.setMaxLength(2);

        descriptionField = LocationReporter.getInstance().getChild().createDialog(this, LocationReporter.getLocaleString(148), StyleTable.CONFIRM, StyleTable.BACK);
        descriptionField.setMaxLength(8);

        fonts = new CanvasFont[]
        {
            StyleFactory.blackStyle(false), StyleFactory.darkStyle(false)
        };
    }

    public static Checkbox addTextInput(ScrollPane pane, String character, TextField field, CanvasFont font)
    {
        Checkbox item = new Checkbox(font, character, field);
        item.color = -14006936;
        attach(pane, item);
        item.setWidth(pane.getContentWidth());

        return item;
    }

    public static CheckBox addCheckbox(ScrollPane pane, String ENGLISH)
    {
        CanvasFont checkboxFont = StyleFactory.blackStyle(true);
        CheckBox item = new CheckBox(checkboxFont, ENGLISH);
        item.setColor(-14006936);
        item.visible = true;
        attach(pane, item);
        item.setWidth(pane.getContentWidth());

        return item;
    }

    public static ActionButton addSpacer(ScrollPane pane, Widget widget)
    {
        ActionButton separator = new ActionButton(0, 0, getContainerWidth(pane), widget);
        separator.visible = true;
        pane.appendChild(separator);

        return separator;
    }

    public static TextWidget addText(ScrollPane pane, String text, CanvasFont font)
    {
        int styleFg = font.getLineHeight();
        TextWidget widget = new TextWidget(0, 0, getContainerWidth(pane) - 0, Integer.MAX_VALUE, font, text);
        widget.color = styleFg;
        widget.visible = true;
        addWidgetInternal(pane, widget, true);

        return widget;
    }

    public static TextWidget createText(int maxWidth, String text, CanvasFont font, int x)
    {
        int styleFg = font.getLineHeight();
        TextWidget widget = new TextWidget(x, 0, maxWidth - x, Integer.MAX_VALUE, font, text);
        widget.color = styleFg;
        widget.visible = true;

        return widget;
    }

    public static TextWidget addAlignedText(ScrollPane pane, String text, int color, CanvasFont font)
    {
        TextWidget label = createText(getContainerWidth(pane), text, font, 0);
        label.color = color;
        attach(pane, label);

        return label;
    }

    public static TextWidget addWrappedText(ScrollPane pane, String text, int color, CanvasFont font, boolean attachToPane)
    {
        TextWidget widget = new TextWidget(4, 0, getContainerWidth(pane), font, text, attachToPane);
        widget.color = color;
        attach(pane, widget);

        return widget;
    }

    public static MultiLineLabel addButton(ScrollPane pane, String label, boolean enabled, int padding, GlyphFont glyphFont)
    {
        MultiLineLabel button = new MultiLineLabel(4, 0, getContainerWidth(pane), padding, 0, defaultFont(), label, enabled, glyphFont);
        attach(pane, button);

        return button;
    }

    public static MultiLineLabel addStyledButton(ScrollPane pane, String label, boolean shortened, CanvasFont font, GlyphFont glyphFont)
    {
        MultiLineLabel button = new MultiLineLabel(4, 0, getContainerWidth(pane), TruncatedLabel.measureHint(font), 0, font, label, shortened, glyphFont);
        attach(pane, button);

        return button;
    }

    public static ButtonWidget addEnabledButton(ScrollPane pane, String label)
    {
        ButtonWidget widget = new ButtonWidget(0, 0, label, defaultFont(), 1, getContainerWidth(pane));
        addWidgetInternal(pane, widget, true);

        return widget;
    }

    public static TextWidget createTextNode(int maxWidth, String text)
    {
        CanvasFont font = StyleFactory.blackStyle(true);
        TextWidget widget = createText(maxWidth, text, font, 0);

        return widget;
    }

    public final void paint(GraphicsCanvas surface)
    {
        this.layout.paintAt(surface, 0, 0);
    }

    public final void onStart()
    {
        // drop cached data trees
        this.tree = null;
        this.remoteTree = null;
    }

    private void buildLoadingView()
    {
        bindLayout();

        CanvasFont headingFont = StyleFactory.boldHeadingStyle();

        addText(pane, LocationReporter.getLocaleString(578), headingFont);
    }

    public static void addDivider(ScrollPane pane, int height)
    {
        int color = 16777215;
        SplitLayout divider = new SplitLayout(true, color, height);
        divider.onScroll(Integer.MAX_VALUE, Integer.MAX_VALUE);
        attach(pane, divider);
    }

    public static SplitLayout addSeparator(ScrollPane pane)
    {
        int color = -1184275;
        SplitLayout separator = new SplitLayout(true, color, 2);
        attach(pane, separator);

        return separator;
    }

    public static TextWidget addHeading(ScrollPane pane, String text)
    {
        CanvasFont headingFont = StyleFactory.blackStyle(true);

        return addText(pane, text, headingFont);
    }

    public final void setListener(Listener delegate)
    {
        this.listener = delegate;
        show();
    }

    public final boolean tick(boolean isActive)
    {
        return this.recordElapsed(this.layout);
    }

    private MultiLineLabel addNameField(CanvasFont font, int bg, int selectedFg, String text)
    {
        int viewportWidth = this.pane.getContentWidth();
        MultiLineLabel labeledBox = new MultiLineLabel(0, 0, viewportWidth, 4, 0, font, text, false, this.uiHelper.glyphFont);
        labeledBox.setColors(bg, selectedFg);
        labeledBox.visible = true;
        this.pane.appendChild(labeledBox);

        return labeledBox;
    }

    private static void addWidgetInternal(ScrollPane pane, Widget widget, boolean isActive)
    {
        widget.visible = true;

        pane.appendChild(widget, isActive);
    }

    public static void attach(ScrollPane pane, Widget widget)
    {
        addWidgetInternal(pane, widget, false);
    }

    public static MultiLineLabel addDefaultButton(ScrollPane pane, String label, boolean shortened, GlyphFont glyphFont)
    {
        CanvasFont font = StyleFactory.blackStyle(true);
        int padding = TruncatedLabel.measureHint(font);

        return addButton(pane, label, shortened, padding, glyphFont);
    }

    private static CanvasFont defaultFont()
    {
        return StyleFactory.blackStyle(true);
    }

    public final Tag getStyle()
    {
		return StyleTable.BACK;
	}
}
