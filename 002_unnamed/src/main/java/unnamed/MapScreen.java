package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MapScreen extends BaseScreen
  implements LifecycleListener, ActionHandler
{

	private DataRecord mapData = null;
	private long mapTime = 0;
	private DataRecord downloadData = null;
	private long downloadTime = 0;
	private SyncSession listener;
	private boolean dirty;
	private final Vector names = new Vector();
	private final Vector deletedTiles = new Vector();
	private final Hashtable entries = new Hashtable();
	private final Hashtable indexByKey = new Hashtable();
	private final TextEntryScreen secondButton;
	private final TextEntryScreen firstButton;
	private WrappedLabel primaryLabel;
	private WrappedLabel retryLabel;
	private int selectedIndex;
	private ButtonItem progressBar;
	private OutlinedPanel inputHandler;
	private int state = -1;
	private MenuList container;
	private WrappedLabel secondaryLabel;
        private final TextPainter fonts[];
    
	private void clearCaches() {
	    entries.clear();
	    indexByKey.clear();
	    names.removeAllElements();
	    deletedTiles.removeAllElements();
	}
    
	public final void onStop() {
	    // Nothing to do
	}

    private void buildMapView()
    {
    	context.setCommand(ServiceTable.epsilonSpec);
    	resetView();
    	TextPainter boldFont = PaintFactory.smallBoldPaint();
        TextPainter plainFont = PaintFactory.blackPaint(false);
		addLabel(container, AppConfig.getString(128), boldFont);
		addLabel(container, AppConfig.getString(169), plainFont);
		addSpacer(container, 4);
		if(downloadData != null) {
		  Enumeration e = entries.keys();
		    while(e.hasMoreElements()) {
		      ToggleControl item = (ToggleControl)e.nextElement();
		      
		      if(!item.checked) {
		      } else {
    			DataRecord tile = (DataRecord)entries.get(item);
    			String text = tile.getString(5);
    			
    			if(TextUtil.isEmpty(text)) // empty text
    			  text = tile.getString(6);
    			
    			addLabel(container, text, plainFont);
		      }
		    }
		    
		}
		
		for(int i = 0, size = names.size(); i < size; i++) {
		    addLabel(container, (String)names.elementAt(i), plainFont);
		}

		for(int i = 0, size = deletedTiles.size(); i < size; i++) {
		    addLabel(container, (String)deletedTiles.elementAt(i), plainFont);
		}
		
	addSpacer(container, 4);

	primaryLabel = addTextLine(container, AppConfig.getString(345), false, 4, ui.icons);
	secondaryLabel = addTextLine(container, AppConfig.getString(23), false, 4, ui.icons);
    }
			
	public final MenuCommand getBackCommand() {
		switch(state) {
			case -1:
			case 0:
			case 2:
				return null;
			case 1:
				return ServiceTable.secureSpec;
			case 3:
				if(hasTiles()) return ServiceTable.deltaSpec;
				else return null;
			case 4:
				return ServiceTable.baseSpec;
			default:
				return ServiceTable.secureSpec;
		}
	}
    
    public final MenuCommand getActionCommand() {
	return ServiceTable.primaryPort;
    }

    
    public final void onDeactivate() {
    	state = -1;
    	inputHandler = null;
    	container = null;
		if(dirty) {
		    dirty = false;
			mapData = null;
			downloadData = null;
			TileMapController.current().schedule(new CallbackTask(context, this));
		}
		clearCaches();
    }

    private void buildSelectionView()
    {
    	resetView();
    	TextPainter boldFont = PaintFactory.smallBoldPaint();
        TextPainter plainFont = PaintFactory.blackPaint(false);
    	DataRecord tile = mapData.getRecordAt(3, selectedIndex);
    	DataRecord version = tile.getRecord(4);
    	addLabel(container, tile.getString(5), boldFont);
    	addLabel(container, AppConfig.getString(172), plainFont);
    	LongList usedIndex = new LongList();
    	
    	int count = downloadData.count(3);
	    for (int i = 0; i < count; i++) {
			DataRecord info = downloadData.getRecordAt(3, i);
			int subCount = info.count(9);
			for (int j = 0; j < subCount; j++) {
			    DataRecord subVersion = info.getRecordAt(9, j);
			    if(sameVersion(subVersion, version)) {
			    	// we have a match
			    	usedIndex.add(i);
			    }
			}
		}
		
		boolean hasFixed = false;
		for(int i = 0; i < usedIndex.size; i++) {
			int index = (int)usedIndex.get(i);
			DataRecord mapEntry = downloadData.getRecordAt(3, index);
    	    boolean isFixed = mapEntry.getBool(8);
    	    
    	    if(isFixed) {
    	    	hasFixed = true;
    	    	break;
    	    }
		}
    	
    	if(hasFixed) {
			PageFactory imgs = PageFactory.getInstance();
			addSpacer(container, 2);
			addLabel(container, new StringBuffer("\u0001u ")
				 .append(AppConfig.getString(170)).toString(), 
				 new VectorPath(plainFont,imgs.icons));
    	}

		addSpacer(container, 2);
		entries.clear();

		for(int i = 0; i < usedIndex.size; i++) {
			int index = (int)usedIndex.get(i);
			DataRecord mapEntry = downloadData.getRecordAt(3, index);
    	    OverlayLabel overlay = new OverlayLabel(fonts[0]);
    	    overlay.setColor(-14006936);
    	    overlay.visible = true;

    	    StringBuffer text = new StringBuffer();
    	    String mapName = mapEntry.getString(5);
    	    if(!TextUtil.isEmpty(mapName)) {
        	    text.append(mapName).append("\n");
    	    }
			
    	    text.append(mapEntry.getString(6));
    	    Widget parm = new WrappedTextItem(0,0,container.getViewHeight(),fonts[0],
    	    	text.toString(),ui.icons, fonts, overlay,0);
    	    parm.visible = true;
    	    boolean isFixed = mapEntry.getBool(8);
    	    if(isFixed) {
    	    	PageFactory imgs = PageFactory.getInstance();
    	    	parm = new CharPrefixedItem(imgs.icons,'u', parm);
		parm.visible = true;
    	    }
    	    overlay.setWidth(container.getViewHeight());
    	    parm.setWidth(container.getViewHeight());
    	    
    	    container.addChild(parm);
    	    entries.put(overlay, mapEntry);    
		}
		
		
		addSpacer(container, 4);
		progressBar = addProgress(container, AppConfig.getString(130));
		progressBar.enabled = false;
    }
    
	private void commitSelection() {
	    Vector entries = new Vector();
	    LongList selection = new LongList();
	    
	    for(Enumeration e = this.entries.keys(); e.hasMoreElements();) {
	    	ToggleControl key = (ToggleControl)e.nextElement();
	    	if(key.checked) {
		    	DataRecord version = (DataRecord)this.entries.get(key);
		    	if(version.has(4)) {
		    		entries.addElement(version);
		    		selection.add(version.getLong(4));
		    	}else {
		    		names.addElement(version.getString(6));
		    	}
	    	}
	    }
	    
	    dirty |= !selection.isEmpty() || !names.isEmpty() || !deletedTiles.isEmpty();
	    Vector names_ = new Vector();
	    for(int i = 0; i < names.size(); i++) {
		names_.addElement(names.elementAt(i));
	    }
	    
	    Vector deletedTiles_ = new Vector();
	    for(int i = 0; i < deletedTiles.size(); i++) {
		deletedTiles_.addElement(deletedTiles.elementAt(i));
	    }
	    
    	    TileMapController.current().schedule(
		new TextEntryScreen(selection, names_,
		deletedTiles_, null, null, null, null, null, context, null));
	    if(listener != null) listener.mergeFriends(entries,names);
	}
	
	private static boolean sameVersion(DataRecord ver1, DataRecord ver2) {
		if(ver1.has(1)) {
    	    if(ver2.has(1) && ver1.getInt(1) == ver2.getInt(1))
    		return true;
		} else if(!ver2.has(1)) {
    	    if(ver1.getLong(2) == ver2.getLong(2))
    		return true;
		}
		return false;
	}
	
	public final void onDestroy()
	{
	}
	
	private void buildLoadingView()
	{
	    context.setCommand(ServiceTable.epsilonSpec);
	    
	    clearCaches();

	    resetView();
	    TextPainter boldFont = PaintFactory.smallBoldPaint();
            TextPainter plainFont = PaintFactory.blackPaint(false);

	    int count = mapData.count(3);
	    addLabel(container, AppConfig.getString(131), boldFont);
	    addLabel(container, AppConfig.getString(155), plainFont);
	    
	    for (int i = 0; i < count; i++) {
		    DataRecord tile = mapData.getRecordAt(3, i);
		    WrappedLabel txt = addPositionedText(plainFont, -12885085, -12885085,
			 tile.getString(5));
         	    Integer idx = new Integer(i);
		    indexByKey.put(txt, idx);
	    }
	    
	    addLabel(container, AppConfig.getString(203), plainFont);
		    
	    retryLabel = addPositionedText(plainFont, -12885085, -12885085, AppConfig.getString(147));
	}
	
	private WrappedLabel addPositionedText (TextPainter frontPainter, int selectedBackground, int normalBackground, String phoneNumberText)
	{
		WrappedLabel numberLabel = new WrappedLabel(0,0,container.getViewHeight(),4,0,frontPainter,phoneNumberText,false,ui.icons);
		numberLabel.setColors(selectedBackground,normalBackground);
		numberLabel.visible = true;
		container.addChild(numberLabel);
		return numberLabel;
	}
	
	public final void handleAction(MenuCommand command, Object source)
	{
		WrappedLabel current = (WrappedLabel)container.getActiveChild();
		if(command.equals(ServiceTable.deltaSpec)) {
			if(current == retryLabel) {
				names.addElement(firstButton.getText());
			}
			if(current == null) {
				deletedTiles.addElement(secondButton.getText());
			}
			state = 4;
			buildMapView();
		}
	}
	
	public final void onRefresh()
	{
		if(active) {
			int index = -1;
			if(container != null) {
				index = container.indexOf(container.getActiveChild());
			}
			switch(state) {
			case 0:
				showWaiting();
				break;
			case 1:
				buildLoadingView();
				break;
			case 2:
				showWaiting();
				break;
			case 3:
				buildSelectionView();
				break;
			case 4:
				buildMapView();
				break;
			}
			if(index != -1) {
				container.focusItem(container.childAt(index));
			}
		}
	}
	
	public final void requestMap() {
	    if(this.mapData == null) 
		TileMapController.current().schedule(new CallbackTask(context, this)); 
	}
	
	public final void onActivate() {
		dirty = false;
		long time = System.currentTimeMillis();
		if(time - mapTime > 60*1000) mapData = null;
		if(time - downloadTime > 60*1000) downloadData = null;
		
		if(mapData != null) {
			state = 1;
			buildLoadingView();			
		} else {
			requestMap();
			state = 0;
			showWaiting();
		}
	}    

	/** The inverse of findNth: how many focusable children come before widget; -1 when absent. */
	public static int indexOfFocusable(WidgetContainer parent, Widget widget)
	{
		int count = 0;
		for(int i = 0, size = parent.childCount(); i < size; i++) {
			Widget child = parent.childAt(i);
			if(child == widget) return child.isFocusable() ? count : -1;
			if(child.isFocusable()) count++;
		}
		return -1;
	}

	public static Widget findNth(WidgetContainer parent, int n)
	{
		int count = 0; 
	    for(int i = 0, size = parent.childCount(); i < size; i++) {
		  Widget ali = parent.childAt(i);
		  if(ali.isFocusable()) {
		      if(count == n) return ali;
		      count++;
		  }
	    }
	    return null;
	}
	
	
	
	public final int handleEvent(KeyPress event)
	{
	    if(container != null) {
		if(LocationHistoryScreen.handleNavigation(event,container)) {
		    return 3;
		}

		if(event.code == 7) {
		    Widget current = container.getActiveChild();
		    if(current != null) {
			Object id = indexByKey.get(current);
			if(id != null) {
			    selectedIndex = ((Integer)id).intValue();
			    if(downloadData != null) {
				state = 3;
				buildSelectionView();
				return 3;
			    }else {
				state = 2;
				showWaiting();
				Vector entries = new Vector();
				LongList weights = new LongList();
				addFirstMatch(0,250,entries,weights);
				addFirstMatch(1,250,entries,weights);
				addFirstMatch(2, 20,entries,weights);
				addFirstMatch(3,100,entries,weights);
				addFirstMatch(4,100,entries,weights);
				addFirstMatch(5,100,entries,weights);
				int subCount = mapData.count(3);
				for (int i = 0; i < subCount; i++) {
				    DataRecord tile = mapData.getRecordAt(3, i);
				    DataRecord version = tile.getRecord(4);
				    if(!version.has(1)) {
					entries.addElement(version)	;				    	
					weights.add(100);
				    }
				}
				TileMapController.current().schedule(new LoadTask(context,this,entries,weights));
				return 3;
			    }
			}		    
			if(current == null) {
			    state = 1;
			    buildLoadingView();
			    return 3;
			} else if(current == retryLabel) {
			    firstButton.setText("");
			    firstButton.show();
			    return 3;
			} else if(current == null) {
			    secondButton.show();
			    return 3;
			} else if(current == null) {
			    return 3;
			} else if(current == progressBar) {
			    if(hasTiles()){
			    	state = 4;
			    	buildMapView();
			    } 
			    return 3; 
			} else if(current == primaryLabel) {
			    commitSelection();
			    return 1;
			} else if(current == secondaryLabel) {
			    state = 1;
			    buildLoadingView();
			    return 3;
			}
		    }
		}
	    }
	    
	    // handle global keys for the summary view
	    if(state == 4) {
	    	if(event.action == 6 || event.action == 7) {
				commitSelection();
				return 1;
			} else if(event.action == 5) {
				state = 1;
				buildLoadingView();
				return 3;
		    }
	    }
	    
	    // handle global keys for the selection view
	    if(state == 3) {
	    	if(event.action == 6) {
				if(hasTiles()){
					state = 4;
					buildMapView();
			    } 
			    return 3; 
			} else if(event.action == 5) {
				state = 1;
				buildLoadingView();
				return 3;
		    }
	    }
	    
	    // pass other keys to the panel
	    if(event.code != 8) {
			inputHandler.findFirst(event);
			if(progressBar != null) {
			    progressBar.enabled = hasTiles();
			}
			return 3;
		}
	    
	    // handle back key
	    switch(state) {
	    case 2:
	    case 3:
	    case 4:
		state = 1;
		buildLoadingView();
		return 3;
	    }
	    
	    // otherwise, go back
	    return 1;
	}
	
	private boolean hasTiles() {
	    if(entries != null) {
			for(Enumeration e = entries.keys(); e.hasMoreElements();) {
			    ToggleControl key = (ToggleControl)e.nextElement();
			    if(key.checked) return true;
			}
		}
	    return false;
	}

	public final int handleKey(InputEvent event)
	{
		return inputHandler.hitTest(event) == -3 ? handleEvent(KeyPress.ofCode(7)) : 3;
	}

	    private void resetView()
	    {
		inputHandler = ui.createPanel(false, true);
		container = (MenuList)inputHandler.getContent();
	    }

	public MapScreen(TaskDispatcher host, MenuCanvas model)
	{
		super(host, model);
		firstButton = AppConfig.getInstance().getFallback().createTextEntry(this, AppConfig.getString(147), ServiceTable.deltaSpec, ServiceTable.primaryPort);
		firstButton.setConstraints(2);
		secondButton = AppConfig.getInstance().getFallback().createTextEntry(this, AppConfig.getString(148), ServiceTable.deltaSpec, ServiceTable.primaryPort);
		secondButton.setConstraints(8);
		fonts = new TextPainter[]{PaintFactory.blackPaint(false), PaintFactory.boldPaint(false)};
	}

	    private void showWaiting()
	    {
	        resetView();
		TextPainter font = PaintFactory.smallBoldPaint();
		addLabel(container,AppConfig.getString(578),font);	
	    }
	    
	    public static void addSpacer(MenuList script, int height)
	    {
			SplitDivider space = new SplitDivider(true,0xFFFFFF,height);
			space.fitTo(Integer.MAX_VALUE,Integer.MAX_VALUE);			
			attachVisible(script, space);
	    }
	
	public static ToggleButton addSelectableItem(MenuList container, String text, TextEntryScreen screen, TextPainter font)
	{
		ToggleButton item = new ToggleButton(font,text,screen);
		item.checkColor = -14006936;
		attachVisible(container, item);
		item.setWidth(container.getViewHeight());
		return item;
	}

	public static ToggleControl addCheckItem(MenuList container, String text) 
	{
		ToggleControl item = new ToggleControl(PaintFactory.blackPaint(true),text);
		item.setColor(-14006936);
		item.visible = true;
		attachVisible(container, item);
		item.setWidth(container.getViewHeight());
		return item;
	}

	public static SplitDivider addDivider(MenuList container)
	{
		SplitDivider line = new SplitDivider(true, -1184275, 2);
		attachVisible(container, line);
		return line;
	}
	
	public static SelectableItem addPanel(MenuList container, Widget element)
	{
		SelectableItem panel = new SelectableItem(0,0,getWidth(container),element);
		panel.visible = true;
		container.addChild(panel);
		return panel;
	}      	

	public static WrappedText addHeading(MenuList container, String text)
	{
		return addLabel(container, text, PaintFactory.blackPaint(true));
	}
	
	public static WrappedText addLabel(MenuList container, String text, TextPainter painter)
	{
		// 0 left and right margin
		WrappedText label = new WrappedText(0,0,getWidth(container)-0,Integer.MAX_VALUE,painter,text);
		label.color = painter.getKind();
		label.visible = true;
		attach(container, label, true);
		return label;
	}

	public static WrappedText createLabel(int width, String text, TextPainter painter, int left)
	{
		WrappedText label = new WrappedText(left,0,width-left,Integer.MAX_VALUE,painter,text);
		label.color = painter.getKind();
		label.visible = true;
		return label;
	}
	
	public static WrappedText createLabelAt(int width, String text)
	{
		TextPainter font = PaintFactory.blackPaint(true);
		return createLabel(width, text, font, 0);
	}

	public static WrappedText addLabelWithIndex(MenuList container, String text, int index, TextPainter painter) {
		WrappedText label = addLabel(container, text, painter);
		label.color = index;
		attachVisible(container, label);
		return label;
	}
	
	public static WrappedText addSizedLabel(MenuList container, String text, int index, TextPainter painter, boolean hasLink) {
		WrappedText label = new WrappedText(4,0,getWidth(container),painter,text,hasLink);
		label.color = index;
		attachVisible(container, label);
		return label;
	}
	
	public static WrappedLabel addTextLine(MenuList container, String text, boolean hasLink, int margin, GlyphMetrics link) {
		WrappedLabel item = new WrappedLabel(4,0,getWidth(container),margin,0,getLargeFont(),text,hasLink,link);
		attachVisible(container, item);
		return item;
	}
		
	private static TextPainter getLargeFont() 
	{
		return PaintFactory.blackPaint(true);
	}
	
	public static ButtonItem addProgress(MenuList container, String label) {
	   ButtonItem item = new ButtonItem(0,0,label, getLargeFont(), 1, getWidth(container));
	   attach(container, item, true);
	   return item;
	}
	
	public static WrappedLabel addTextLineWithFont(MenuList container, String text, boolean hasLink, TextPainter font, GlyphMetrics link) {
		WrappedLabel item = new WrappedLabel(4,0,getWidth(container),LabelledField.measureMarker(font),0,font,text,hasLink,link);
		attachVisible(container, item);
		return item;
	}
   	
	public static WrappedLabel addDefaultTextLine(MenuList container, String text, boolean hasLink, GlyphMetrics link)
	{
		TextPainter defaultFont = PaintFactory.blackPaint(true);
		return addTextLine(container,text,hasLink,LabelledField.measureMarker(defaultFont),link);
	}

	private static void attach(MenuList container, Widget item, boolean inside)
	{
		item.visible = true;		
		container.addChild(item,inside);
	}
	
	/** A plain line of body text. */
	public static WrappedText addText(MenuList container, String text)
	{
		return addLabel(container, text, PaintFactory.blackPaint(false));
	}

	/** A button centred across the width of the list. */
	public static ButtonItem addButton(MenuList container, String text)
	{
		ButtonItem button = new ButtonItem(0, 0, text, PaintFactory.blackBoldPaint(false), 1, getWidth(container));
		attachVisible(container, button);
		return button;
	}

	public static void attachVisible(MenuList container, Widget item)
	{
		attach(container,item,false);		
	}

	public static Widget getCurrent(MenuList result) 
	{
		if(result != null) {
			Widget current = result.getActiveChild();
			if(current != null) return current;
		}
		return null;
	}
	
	public static String getTitle(MenuList result)
	{
		Widget current = getCurrent(result);
		if(current != null && current instanceof WrappedLabel)
			return ((WrappedLabel)current).getText();
		return null;
	}
	
	public static int getWidth(MenuList result)
	{
		return result != null ? result.getViewHeight() : 0;
	}

	
	public final void onResume()
	{
	    mapData = null;
	    downloadData = null;
	}

	public final boolean canLeave(boolean topLevel)
	{
		return recordFrame(inputHandler);		
	}

	public final void onStart()
	{
	}

	/** The list or the selection of the entries, drawn over the map. */
	public final MarkerFrame frame() {
		return (MarkerFrame) inputHandler;
	}

	public final void setScreenListener(SyncSession listener)
	{
		this.listener = listener;
		enter();
	}

	public final void onMapLoaded(DataRecord mapData) {
	    // cache the downloaded map data
	    downloadData = mapData;
	    downloadTime = System.currentTimeMillis();
	    switch(state) {
	    case 2:
		   state = 3;
	    case 3:
		   buildSelectionView();
		   break;
	    }
	}

	public final void updateMap(DataRecord mapData) 
	{
	    if(this.mapData != null) {
		  int size = this.mapData.count(3);
		
		  if(size != mapData.count(3))  // more or less tiles last time
			applyMap(mapData);
		  else {
			for(int i = 0; i < size; i++) {
			    DataRecord tile1 = this.mapData.getRecordAt(3, i);
			    DataRecord tile2 = mapData.getRecordAt(3, i);
			    DataRecord ver1 = tile1.getRecord(4);
			    DataRecord ver2 = tile2.getRecord(4);
			    if(!sameVersion(ver1, ver2)) {
		    	applyMap(mapData);
		    	return;
			    }
			}
		  }
	   } else 
	    applyMap(mapData);
	  
	
	}
	
	private void addFirstMatch(int type, int weight, Vector entries, LongList weights) {
		int count = mapData.count(3);
	    for (int i = 0; i < count; i++) {
			DataRecord tile = mapData.getRecordAt(3, i);
			DataRecord version = tile.getRecord(4);
			if(version.has(1) && version.getInt(1) == type) {
				entries.addElement(version);	
				weights.add(weight);
			    break;
			}
		}
	}
	
	private void applyMap(DataRecord mapData) 
	{
		this.mapData = mapData;
		mapTime = System.currentTimeMillis();
		
	    int count = this.mapData.count(3);
			for (int i = 0; i < count; i++) {
			    DataRecord tile = this.mapData.getRecordAt(3, i);
			    DataRecord version = tile.getRecord(4);
		    	
		    if(version.has(1)) {
		    	switch(version.getInt(1)) {
				case 0:
				    tile.setString(5, AppConfig.getString(160));
					break;
				case 1:
				    tile.setString(5, AppConfig.getString(165));
					break;
				case 2:
					tile.setString(5, AppConfig.getString(164));
					break;
				case 3:
				    tile.setString(5, AppConfig.getString(163));
					break;
				case 4:
				    tile.setString(5, AppConfig.getString(162));
					break;
				case 5:
				    tile.setString(5, AppConfig.getString(161));
					break;
					default:
					    this.mapData.remove(3, i);
					    --i;
					    --count;
						break;
		    	}
		    }
			}
			switch(state) {
	    	case 0:
			    state = 1;
	    	case 1:
			    buildLoadingView();
				break;
			}
	}

}
