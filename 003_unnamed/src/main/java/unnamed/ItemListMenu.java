/*
 * Builds the ordered list of menu tags once, in the constructor, from what the platform offers,
 * and then either draws it as a ListMenu panel or, with native menus, registers its tags as key
 * commands on the main canvas. Three rows hold a pair of alternative tags, and applyPair shows
 * whichever one matches the current map, layer or traffic state. Clicks and keys go first to a
 * panel's own menu if one is open, then to the main panel, whose chosen item is handed to the
 * controller's hideItem. Usage is logged through EventLogger with numeric codes looked up by label
 * in tagCodes. The drawn menu exists only after layout has run, so refreshStatus and the refresh
 * methods need layout first when menus are drawn.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemListMenu
{
  /**
   * Tags come in pairs that share a sort value: itemMapView/itemMapMode (8),
   * itemTrafficFirst/Second (9) and itemLayerFirst/Second (10); only the "First" tag or
   * itemMapView is put in the item list, and applyPair swaps in the other.
   */
  public static final Tag itemLayerFirst;

  public static final Tag itemLayerSecond;

  public static final Tag itemTrafficFirst;

  public static final Tag itemTrafficSecond;

  public static final Tag itemMapView;

  public static final Tag itemMapMode;

  public static final Tag itemRefresh;

  public static final Tag itemSearch;

  public static final Tag itemLegal;

  public static final Tag itemShare;

  public static final Tag itemTrips;

  public static final Tag itemFeedback;

  public static final Tag itemSignIn;

  /** The menu tags the screen stack handles itself (see StateController.handleUserCommand). */
  public static final Tag COMMAND_SHARE;

  public static final Tag COMMAND_SET_PLACE;

  public static final Tag COMMAND_HELP;

  public static final Tag COMMAND_SELECTION_DEFAULT;

  public static final Tag COMMAND_SIGN_IN;

  public static final Tag COMMAND_SIGN_IN_ALT;

  public static final Tag COMMAND_CHECK_LENGTH;

  /** Stands for the whole menu in addCommands and removeCommands. */
  public static final Tag itemMenu;
  
  /**
   * Display order of the menu rows; layout inserts them at these same indexes.
   */
  private final Vector/*<Tag>*/ items = new Vector();
  
  private final Vector/*<Tag>*/ selectedItems = new Vector(1);
  
  /**
   * Distinct list sizes taken at group boundaries by recordItemCount, for example [3, 6] after
   * primary, secondary and optional, then map view, traffic and layer; toggleOptionalItem keeps
   * them in step with insertions and removals.
   */
  private final Vector/*<Integer>*/ itemCounts = new Vector();
  
  /**
   * Copies into a new Vector, so a caller may change the result without touching selectedItems.
   */
  public final Vector/*<Tag>*/ getSelectedItems()
  {
    Vector/*<Tag>*/ rtVector = new Vector();
    for(int i = 0; i<this.selectedItems.size(); i++)
    {
      Tag tag = (Tag)this.selectedItems.elementAt(i);
      rtVector.addElement(tag);
    }
    return rtVector;
  }
  
  private Tag getItemAt(int pos)
  {
    return (Tag)this.items.elementAt(pos);
  }
  
  public final void refreshFirstRow()
  {
    // Terms accepted shows itemMapMode in this row, otherwise itemMapView.
    applyPair(MapScreen.areTermsAccepted(), itemMapMode, itemMapView);
  }
  
  public final void refreshSecondRow()
  {
    applyPair(this.controller.isLayerVisible(), itemLayerSecond, itemLayerFirst);
  }
  
  public final void refreshThirdRow()
  {
    applyPair(this.controller.isTrafficVisible(), itemTrafficSecond, itemTrafficFirst);
  }
  
  public final void drawPanel(GraphicsCanvas graphicsCanvas)
  {
    // The main panel is painted first, so an open own menu lands on top of it.
    if (isPanelVisible()) {
      this.menu.paintAt(graphicsCanvas, 0, 0);
    }
    if (isOwnMenuVisible()) {
      this.ownMenu.paintAt(graphicsCanvas, 0, 0);
    }
  }
  
  /**
   * A map panel's own menu (the friends list's), opened by the menu key over the panel where the
   * main menu opens, in its look; the chosen item goes to the owner (onChange(tag, null)), back
   * closes it. False with native menus, where there is no drawn menu.
   */
  public final boolean showOwnMenu(Vector tags, TagListener owner)
  {
    if (LocationReporter.useNativeMenus || tags.isEmpty()) {
      return false;
    }
    UiHelper metrics = UiHelper.getInstance();
    // True when exactly one of soft keys and reversed soft keys holds; this picks x 0 with flag 1,
    // otherwise the screen width with flag 4, the same pairing layout uses.
    boolean left = LocationReporter.hasSoftKeys() != LocationReporter.reverseSoftkeys;
    this.ownMenu = new ListMenu(null, null, LocationReporter.getInstance().getPlatform()
        .createFont(1, false, false, 0, false), metrics.selectedIndex - metrics.barHeight,
        left ? 0 : metrics.width, (left ? 1 : 4) | 0x20, 4,
        metrics.glyphFont.getGlyphWidth('\ued3e') + 4);
    for (int i = 0; i < tags.size(); i++) {
      this.ownMenu.insertItem((Tag)tags.elementAt(i), null, i);
    }
    this.ownMenu.setSelectedIndex(0);
    this.ownMenu.focusColor = -14006936;
    this.ownMenuOwner = owner;
    return true;
  }
  
  public final boolean isOwnMenuVisible()
  {
    return (this.ownMenu != null) && (this.ownMenu.visible);
  }
  
  private ListMenu ownMenu;
  private TagListener ownMenuOwner;
  
  public final void hidePanel()
  {
    if (this.menu != null)
    {
      this.menu.setVisible(false);
      this.menu.setSelectedIndex(0);
    }
  }
  
  public final boolean isPanelVisible()
  {
    return (this.menu != null) && (this.menu.visible);
  }
  
  public final boolean handleClick(InputEvent inputEvent)
  {
    if (isOwnMenuVisible())
    {
      // A result of -3 is treated as a chosen item and -1 as no option under the event.
      int chosen = this.ownMenu.findOptionAt(inputEvent);
      if (chosen == -3) {
        this.ownMenu.setVisible(false);
        this.ownMenuOwner.onChange(this.ownMenu.getSelectedItem(), null);
      } else if (chosen == -1 && inputEvent.isStart() && !this.ownMenu.containsPoint(
          inputEvent.x - this.ownMenu.xPos, inputEvent.y - this.ownMenu.yPos)) {
        this.ownMenu.setVisible(false);
      }
      // Consumes every click while the own menu is open, even one that hits nothing, so the main
      // panel never sees it.
      return true;
    }
    // False lets the caller handle the click when no panel is shown.
    if ((this.menu == null) || (!this.menu.visible)) {
      return false;
    }
    int res = this.menu.findOptionAt(inputEvent);
    if (res == -1)
    {
      if (inputEvent.isStart()) {
        if (!this.menu.containsPoint(inputEvent.x - this.menu.xPos, inputEvent.y - this.menu.yPos)) {
          hidePanel();
        }
      }
    }
    else if (res == -3)
    {
      // The selected tag goes to the controller, then the panel closes with its selection reset to
      // row 0.
      this.controller.hideItem(this.menu.getSelectedItem());
      hidePanel();
    }
    return true;
  }
  
  public final boolean handleKey(KeyPress eventInfo)
  {
    if (isOwnMenuVisible())
    {
      // The panel's own menu: back (or the menu key again) closes it, select hands on the item.
      if (eventInfo.keyCode == 8 || eventInfo.keyCode == 5) {
        this.ownMenu.setVisible(false);
      } else if (this.ownMenu.handleEvent(eventInfo) == -3) {
        this.ownMenu.setVisible(false);
        this.ownMenuOwner.onChange(this.ownMenu.getSelectedItem(), null);
      }
      return true;
    }
    if ((this.menu == null) || (!this.menu.visible)) {
      return false;
    }
    // Key code 8 closes the panel and logs an "a=c" event with an empty "i=" field, unlike
    // reportItem, which logs "a=s" with an item code.
    if (eventInfo.keyCode == 8)
    {
      hidePanel();
      String[] fields = { "a=c", "i=" };
      EventLogger.appendEvent((short)16, "m", EventLogger.joinFields(fields));
      return true;
    }
    int i = this.menu.handleEvent(eventInfo);
    if (i == -3)
    {
      this.controller.hideItem(this.menu.getSelectedItem());
      
      hidePanel();
    }
    return true;
  }
  
  /**
   * Resolved once at class load; they serve both as tag labels and as keys of tagCodes.
   */
  private static final String tagFirst = LocationReporter.getLocaleString(424);
  private static final String tagSecond = LocationReporter.getLocaleString(254);
  private static final String tagThird = LocationReporter.getLocaleString(417);
  private static final String tagFourth = LocationReporter.getLocaleString(302);
  private static final String tagFifth = LocationReporter.getLocaleString(37);
  private static final String tagSixth = LocationReporter.getLocaleString(458);
  private static final String tagSeventh = LocationReporter.getLocaleString(272);
  private static final String tagEighth = LocationReporter.getLocaleString(103);
  private static final String tagNinth = LocationReporter.getLocaleString(592);
  private static final String tagTenth = LocationReporter.getLocaleString(135);
  private static final String keyLabelA = LocationReporter.getLocaleString(134);
  private static final String keyLabelB = LocationReporter.getLocaleString(353);
  private static final String keyLabelC = LocationReporter.getLocaleString(268);
  private static final String keyLabelD = LocationReporter.getLocaleString(18);
  private static final String keyLabelE = LocationReporter.getLocaleString(461);
  private static final String keyLabelF = LocationReporter.getLocaleString(464);
  private static final String keyLabelG = LocationReporter.getLocaleString(102);
  /**
   * The label gets the marker for 'L' only when menus are drawn, and an empty argument with native
   * menus.
   */
  private static final String keyLabelH = StringUtil.formatMessage(LocationReporter.getLocaleString(120), !LocationReporter.useNativeMenus ? UiHelper.markChar('L') : "");
  /**
   * Maps a label to its logging code; tagTenth and keyLabelA both map to 25, so map view and map
   * mode report the same code.
   */
  private static final Hashtable tagCodes = new Hashtable();
  
  /**
   * Looks the code up by label string, so tags with equal labels share a code, and a tag whose
   * label has no entry, such as "Debug", logs nothing.
   */
  public static void reportItem(Tag tag)
  {
    String section = tag.label;
    Integer idInteger = (Integer)tagCodes.get(section);
    if (idInteger != null)
    {
      String[] fields = { "a=s", "i=" + idInteger };
      String joined = EventLogger.joinFields(fields);
      EventLogger.appendEvent((short)16, "m", joined);
    }
  }
  
  /**
   * Adds the current size only when it is new, so repeated calls at the same size keep one entry.
   */
  private void recordItemCount()
  {
    int size = items.size();
    Integer key = new Integer(size);
    if (!itemCounts.contains(key)) {
      itemCounts.addElement(key);
    }
  }
  
  private static final int defaultFlags = Tag.KIND_EIGHT;
  
  public final void relayout()
  {
    if (!LocationReporter.useNativeMenus) {
      layout();
    }
  }
  
  /**
   * With drawn menus this uses menu without a null check, so layout must have built it first.
   */
  public final void refreshStatus()
  {
    if (!LocationReporter.useNativeMenus) {
      if (this.controller.hasMapData()) {
        this.menu.enableItem(itemRefresh);
      } else {
        this.menu.disableItem(itemRefresh);
      }
    }
  }
  
  /**
   * cond true shows tagA and false shows tagB. Natively both are removed and only the chosen one
   * is added back, so exactly one of the pair stays registered; on the drawn menu the other tag's
   * row is replaced. Example: refreshSecondRow with the layer visible swaps itemLayerFirst for
   * itemLayerSecond.
   */
  private void applyPair(boolean cond, Tag tagA, Tag tagB)
  {
    Tag itemTag = !cond ? tagB : tagA;
    if (LocationReporter.useNativeMenus)
    {
      this.mainCanvas.removeKeyCommand(tagA);
      this.mainCanvas.removeKeyCommand(tagB);
      this.mainCanvas.addKeyCommand(itemTag);
    }
    else if (cond)
    {
      this.menu.replaceItem(tagB, tagA);
    }
    else
    {
      this.menu.replaceItem(tagA, tagB);
    }
  }
  
  private final Controller controller;
  private final MainCanvas mainCanvas;
  private final LocationReporter locationReporter;
  
  /**
   * The list starts with itemPrimary, then optional entries gated by capability checks, then the
   * map-related rows and the fixed tail ending with itemSignIn.
   */
  public ItemListMenu(Controller theController, MainCanvas theCanvas, boolean itemEnabled, LocationReporter advisor)
  {
    this.controller = theController;
    this.mainCanvas = theCanvas;
    this.locationReporter = advisor;
    this.items.addElement(itemPrimary);
    if (FixedVector.isSecondaryEnabled()) {
      this.items.addElement(itemSecondary);
    }
    // The optional item is added only when the advisor has a source and the device has no soft
    // keys.
    if ((advisor.hasSource()) && (!LocationReporter.hasSoftKeys())) {
      this.items.addElement(itemOptional);
    }
    // toggleOptionalItem inserts the optional item at this index, directly after itemPrimary.
    this.insertIndex = 1;
    recordItemCount();
    this.items.addElement(itemMapView);
    if (itemEnabled) {
      this.items.addElement(itemTrafficFirst);
    }
    if (FixedVector.hasNearbyItems()) {
      this.items.addElement(itemLayerFirst);
    }
    recordItemCount();
    this.items.addElement(itemRefresh);
    this.items.addElement(itemSearch);
    if (!LocationReporter.hasSoftKeys()) {
      this.items.addElement(itemLegal);
    }
    this.items.addElement(itemTrips);
    if (LocationReporter.isDebugBuild()) {
      this.items.addElement(itemFeedback);
    }
    this.items.addElement(itemSignIn);
  }
  
  /**
   * Builds a new ListMenu on every call and carries over the old one's visibility and selected
   * row.
   */
  public final void layout()
  {
    if (!LocationReporter.useNativeMenus)
    {
      FontFactory fontFactory = LocationReporter.getInstance().getPlatform();
      UiHelper metrics = UiHelper.getInstance();
      // Soft keys not reversed give 1, soft keys reversed 4; without soft keys the mapping flips,
      // with 0x20 added in each case; posX below follows the same choice, with 0 for flag 1 and
      // the width for flag 4.
      int menuFlags = LocationReporter.hasSoftKeys() ? (!LocationReporter.reverseSoftkeys ? 1 : 4) | 0x20 : (!LocationReporter.reverseSoftkeys ? 4 : 1) | 0x20;
      int layoutHeight = metrics.selectedIndex - metrics.barHeight;
      CanvasFont font = fontFactory.createFont(1, false, false, 0, false);
      int paddingStep = 4;
      // Tries font sizes 3, 2, then 1 and keeps the first whose rows fit; if none fits, the loop
      // ends on size 1. Example: ascent 20, padding 4 and 10 items need 248, which is too tall for
      // a height of 240, so the next size is tried.
      if (LocationReporter.hasSoftKeys())
      {
        CanvasFont[] fonts = { fontFactory.createFont(3, false, false, 0, false), 
          fontFactory.createFont(2, false, false, 0, false), 
          fontFactory.createFont(1, false, false, 0, false) };
        if (LocationReporter.isEnabledByDefault()) {
          paddingStep += 9;
        }
        // take the largest font whose rows still fit the available height
        for (int i = 0; i < fonts.length; i++)
        {
          font = fonts[i];
          int contentHeight = (font.getAscent() + paddingStep) * this.items.size() + 8;
          if (contentHeight < layoutHeight) {
            break;
          }
        }
      }
      int i = 0;
      boolean visible = false;
      int extraPadding = 0;
      int count = items.size();
      int textHeight = font.getAscent();
      // The leftover height is shared per row, never below 0, and the padding is capped at that
      // share. Example: height 200, ascent 16, 10 items, padding 4 gives 200 - 168 = 32, a share
      // of 3, so the padding becomes 3.
      int remainingHeight = layoutHeight - (textHeight * count + paddingStep * 2);
      extraPadding = Math.max(remainingHeight / count, 0);
      paddingStep = Math.min(paddingStep, extraPadding);
      if (menu != null)
      {
        visible = menu.visible;
        i = menu.selected;
      }
      int itemX = metrics.glyphFont.getGlyphWidth('\ued3e') + 4;
      int posX = LocationReporter.hasSoftKeys() ? !LocationReporter.reverseSoftkeys ? 0 : metrics.width : LocationReporter.reverseSoftkeys ? 0 : metrics.width;
      menu = new ListMenu(null, null, font, layoutHeight, posX, menuFlags, paddingStep, itemX);
      for (int i3 = 0; i3 < this.items.size(); i3++)
      {
        Tag itemTag = getItemAt(i3);
        // The shortcuts table is filled only without soft keys; elsewhere this is null.
        Character shortcutKey = (Character)shortcuts.get(itemTag);
        menu.insertItem(itemTag, shortcutKey, i3);
      }
      menu.setVisible(visible);
      menu.setSelectedIndex(i);
      menu.focusColor = -14006936;
      
      // The new menu holds only the first tag of each pair, so these calls swap in the tags for
      // the current state and set whether refresh is enabled.
      refreshSecondRow();
      refreshThirdRow();
      refreshFirstRow();
      refreshStatus();
    }
    else
    {
      // With native menus there is no drawn panel, so isPanelVisible is false and handleClick and
      // handleKey return false.
      this.menu = null;
    }
  }
  
  private final int insertIndex;
  /**
   * Kind two without soft keys, kind eight with them.
   */
  public static final Tag itemPrimary = Tag.create(tagFirst, !LocationReporter.hasSoftKeys() ? 
    Tag.KIND_TWO : Tag.KIND_EIGHT, 3);
  
  public static final Tag itemSecondary = Tag.create(tagSecond, defaultFlags, 5);
  public static Tag itemOptional = Tag.create(keyLabelH, defaultFlags, 7);
  
  private static final Hashtable shortcuts = new Hashtable();
  
  /**
   * Brings the list in line with whether the advisor has a source: the optional item is removed
   * when there is none and inserted at insertIndex when there is, with a new layout after either
   * change. Insertion here does not check for soft keys as the constructor does. In every branch a
   * drawn menu, if any, is then made visible.
   */
  public final void toggleOptionalItem()
  {
    Tag optItem;
    if (!this.locationReporter.hasSource())
    {
      if (this.items.contains(itemOptional))
      {
        optItem = itemOptional;
        if (this.items.contains(optItem))
        {
          int j = this.items.indexOf(optItem);
          this.items.removeElement(optItem);
          // Counts after the removed position drop by one, and a count of 1 is removed instead of
          // becoming 0. Example: [3, 6] with the item at index 2 becomes [2, 5].
          for (int i = 0; i < this.itemCounts.size(); i++)
          {
            Integer countObj = (Integer)this.itemCounts.elementAt(i);
            if (countObj.intValue() > j) {
              if (countObj.intValue() == 1)
              {
                this.itemCounts.removeElementAt(i);
                i--;
              }
              else
              {
                this.itemCounts.setElementAt(new Integer(countObj.intValue() - 1), i);
              }
            }
          }
        }
        layout();
      }
    }
    else if (!this.items.contains(itemOptional))
    {
      optItem = itemOptional;
      int anchor = this.insertIndex;
      this.items.insertElementAt(optItem, anchor);
      // Counts greater than the anchor move up by one, so [2, 5] with anchor 1 becomes [3, 6]; a
      // count equal to the anchor stays.
      for (int i = 0; i < this.itemCounts.size(); i++)
      {
        Integer countObj = (Integer)this.itemCounts.elementAt(i);
        if (countObj.intValue() > anchor) {
          this.itemCounts.setElementAt(new Integer(countObj.intValue() + 1), i);
        }
      }
      layout();
    }
    if (this.menu != null)
    {
      this.menu.setVisible(true);
    }
  }
  
  /**
   * itemMenu, compared by identity, registers the whole list. It first drops the previously
   * selected commands, then adds each item, sending the paired rows through their refresh methods
   * so only the tag that matches the current state is added.
   */
  public final void addCommands(Tag tag)
  {
    // the menu tag stands for every item of the list
    if (tag != itemMenu)
    {
      this.mainCanvas.addKeyCommand(tag);
    }
    else
    {
      for (int i = 0; i < this.selectedItems.size(); i++)
      {
        this.mainCanvas.removeKeyCommand((Tag)this.selectedItems.elementAt(i));
      }
      this.selectedItems.removeAllElements();
      for (int i = 0; i < this.items.size(); i++)
      {
        Tag itemTag = getItemAt(i);
        if (itemTag.equals(itemLayerFirst)) {
          refreshSecondRow();
        } else if (itemTag.equals(itemTrafficFirst)) {
          refreshThirdRow();
        } else if (itemTag.equals(itemMapView)) {
          refreshFirstRow();
        } else {
          this.mainCanvas.addKeyCommand(itemTag);
        }
      }
      Enumeration counts = this.itemCounts.elements();
      while (counts.hasMoreElements()) {
        ((Integer)counts.nextElement()).intValue();
      }
    }
  }
  
  /**
   * For itemMenu it also removes the second tag of each pair, since applyPair may have registered
   * those although they are not in items.
   */
  public final void removeCommands(Tag tag)
  {
    if (tag == itemMenu)
    {
      for (int i = 0; i < this.items.size(); i++)
      {
        this.mainCanvas.removeKeyCommand(getItemAt(i));
      }
      this.mainCanvas.removeKeyCommand(itemLayerSecond);
      this.mainCanvas.removeKeyCommand(itemTrafficSecond);
      this.mainCanvas.removeKeyCommand(itemMapMode);
      return;
    }
    this.mainCanvas.removeKeyCommand(tag);
  }
  
  private ListMenu menu;
  
  /**
   * Runs after every field initialiser above it, so the labels, itemPrimary, itemSecondary,
   * itemOptional and both tables already exist.
   */
  static
  {
    itemMapView = Tag.create(tagTenth, defaultFlags, 8);
    itemMapMode = Tag.create(keyLabelA, defaultFlags, 8);
    itemTrafficFirst = Tag.create(tagSixth, defaultFlags, 9);
    itemTrafficSecond = Tag.create(tagSeventh, defaultFlags, 9);
    itemLayerFirst = Tag.create(tagThird, defaultFlags, 10);
    itemLayerSecond = Tag.create(tagFourth, defaultFlags, 10);
    
    itemRefresh = Tag.create(tagFifth, defaultFlags, 11);
    itemSearch = Tag.create(tagEighth, defaultFlags, 20);
    
    itemLegal = Tag.create(tagNinth, defaultFlags, 25);
    itemShare = Tag.create(keyLabelB, defaultFlags, 30);
    itemTrips = Tag.create(keyLabelC, Tag.KIND_FIVE, 35);
    itemFeedback = Tag.create(keyLabelD, defaultFlags, 40);
    COMMAND_CHECK_LENGTH = Tag.create("Debug", defaultFlags, 45);
    Tag.create(keyLabelE, defaultFlags, 48);
    Tag.create(keyLabelF, defaultFlags, 49);
    // Sign-in is the first row's pair that the sharing terms toggle (see refreshFirstRow).
    COMMAND_SIGN_IN = itemMapView;
    COMMAND_SIGN_IN_ALT = itemMapMode;
    COMMAND_SHARE = itemPrimary;
    COMMAND_SET_PLACE = itemSecondary;
    COMMAND_HELP = itemTrips;
    COMMAND_SELECTION_DEFAULT = itemSearch;
    // Shares its label with itemPrimary but is a separate object; addCommands and removeCommands
    // tell them apart by identity, and reportItem gives both code 1.
    itemMenu = Tag.create(tagFirst, defaultFlags, 0);
    itemSignIn = Tag.create(keyLabelG, Tag.KIND_SEVEN, 50);
    // Digit and star shortcuts are added only for devices without soft keys.
    if (!LocationReporter.hasSoftKeys())
    {
      shortcuts.put(itemLayerFirst, new Character('2'));
      shortcuts.put(itemOptional, new Character('0'));
      shortcuts.put(itemSearch, new Character('*'));
      shortcuts.put(itemTrafficFirst, new Character('7'));
    }
    tagCodes.put(tagFirst, new Integer(1));
    tagCodes.put(tagSecond, new Integer(2));
    tagCodes.put(tagThird, new Integer(3));
    tagCodes.put(tagFourth, new Integer(27));
    tagCodes.put(tagSixth, new Integer(28));
    tagCodes.put(tagSeventh, new Integer(29));
    tagCodes.put(tagFifth, new Integer(5));
    tagCodes.put(tagEighth, new Integer(14));
    tagCodes.put(keyLabelH, new Integer(17));
    tagCodes.put(keyLabelC, new Integer(19));
    tagCodes.put(tagNinth, new Integer(20));
    tagCodes.put(keyLabelB, new Integer(21));
    tagCodes.put(keyLabelG, new Integer(22));
    tagCodes.put(keyLabelE, new Integer(23));
    tagCodes.put(keyLabelF, new Integer(24));
    tagCodes.put(tagTenth, new Integer(25));
    tagCodes.put(keyLabelA, new Integer(25));
    tagCodes.put(keyLabelD, new Integer(26));
  }
}
