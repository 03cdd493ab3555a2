/*
 * Models a node holding a list of child places and routes plus a selected index, and serves as the
 * saved favourites list. getInstance lazily loads one shared list from a storage record, and save
 * writes the children back in the same format. insertChild appends a child, selects it and sets
 * changing while a ServerTask with a 2000 timeout runs; onResult or refresh clears changing.
 * readText turns that state into a status string, and the setters that report through the history
 * panel need a node built with a panel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TreeNode
  implements Sizable, ResultListener, Updatable
{
  private LocationHistoryPanel locationHistoryPanel;
  private static TreeNode instance;
  public static int unsetIndex = -1;
  private ServerTask serverTask;
  private boolean readTextFlag;
  /**
   * setSpacing sets this to 1 from 0 when the index is non-negative, and to 0 otherwise.
   */
  public byte flags;
  public boolean changing;
  public String text;
  public FixedVector children;
  public int index;
  
  public void onResult(ServerTask task)
  {
    this.changing = false;
    task.complete();
  }
  
  /**
   * A non-zero flag is kept for a valid position, so flags 3 with pos 2 stays 3, while pos -1
   * gives 0.
   */
  public void setSpacing(int pos)
  {
    this.index = pos;
    if (pos >= 0)
    {
      if (this.flags == 0) {
        this.flags = 1;
      }
    }
    else {
      this.flags = 0;
    }
  }
  
  public void notifyPrimary()
  {
    this.locationHistoryPanel.locationReporter.setSource(LocationReporter.getLocaleString(176), 2);
  }
  
  public void setIndex(int index)
  {
    this.locationHistoryPanel.locationReporter.setSource(LocationReporter.getLocaleString(152), 0);
  }
  
  public void setTooltip(String name)
  {
    this.locationHistoryPanel.locationReporter.setSource(LocationReporter.getLocaleString(228), 2);
    Listener entry = locationHistoryPanel.getFirstEntry();
    entry.setName(name);
    LocationHistoryPanel.rebuildView(this.locationHistoryPanel);
  }
  
  /**
   * While changing, this returns string 119 and remembers it; the first call after the change ends
   * returns 105 once, and later calls return null.
   */
  public String readText()
  {
    if (!this.changing)
    {
      if (this.readTextFlag) {
        this.text = LocationReporter.getLocaleString(105);
      } else {
        this.text = null;
      }
      this.readTextFlag = false;
    }
    else
    {
      this.readTextFlag = true;
      this.text = LocationReporter.getLocaleString(119);
    }
    return this.text;
  }
  
  /**
   * Needs a child list, as given by the private constructor. The new child is appended, a Place
   * gets type 6 as loadFavorites gives it, and on success the index selects it.
   */
  public boolean insertChild(TreeNode newChild)
  {
    this.changing = true;
    this.serverTask = new ServerTask(this);
    this.serverTask.setTimeout(2000);
    if ((newChild instanceof Place)) {
      ((Place)newChild).placeType = 6;
    }
    boolean result = this.children.insertAt(newChild, this.children.size());
    if (result) {
      this.index = (this.children.size() - 1);
    }
    return result;
  }
  
  public boolean hasNestedChild()
  {
    // A node that never got a child list (a route) has no place in it.
    for (int i = 0; this.children != null && i < this.children.size(); i++) {
      if ((this.children.getElement(i) instanceof Place)) {
        return true;
      }
    }
    return false;
  }
  
  public void setText(String key)
  {
    this.text = key;
  }
  
  public void setFlags(byte val)
  {
    this.flags = val;
  }
  
  /**
   * With init the child comes from getElement, otherwise from getChild.
   */
  public TreeNode childAt(int pos, boolean init)
  {
    if ((this.children instanceof FixedVector))
    {
      if (!init) {
        return this.children.getChild(pos);
      }
      return this.children.getElement(pos);
    }
    return this.children.getElement(pos);
  }
  
  /**
   * Checked in this order, with an empty code for other nodes; loadFavorites reads every code
   * other than "p" as a route.
   */
  public final String typeCode()
  {
    if ((this instanceof Place)) {
      return "p";
    }
    if ((this instanceof DirectionsData)) {
      return "dd";
    }
    if ((this instanceof RecordEntry)) {
      return "dt";
    }
    if ((this instanceof TrailerMessage)) {
      return "dw";
    }
    return "";
  }
  
  public final void setIndexAndChildren(int index, FixedVector carryArray)
  {
    this.index = index;
    this.children = carryArray;
  }
  
  public final void reset()
  {
    this.index = unsetIndex;
    this.children = null;
  }
  
  /**
   * With no selection this is null; a selected Route has its spacing set to 0 and is returned, and
   * any other child gives this node.
   */
  public Sizable getNextSibling()
  {
    if (this.index != -1)
    {
      TreeNode sibling = childAt(this.index, true);
      if ((sibling instanceof Route))
      {
        Route route = (Route)sibling;
        route.setSpacing(0);
        return route;
      }
      return this;
    }
    return null;
  }
  
  /**
   * Inserts at the selected index only when the list already holds a Place.
   */
  public final void insertAtIndex(TreeNode node)
  {
    if (hasNestedChild()) {
      this.children.insertAt(node, this.index);
    }
  }
  
  /**
   * Reads storage only on the first call, then reuses the same list.
   */
  public static TreeNode getInstance()
  {
    if (instance == null) {
      instance = loadFavorites();
    }
    return instance;
  }
  
  /** The record the favourites are kept in across starts. */
  private static final String FAVORITES_RECORD = "PROTO_SAVED_FAVORITES_DB";
  
  /**
   * A new list read from the favourites record: a short count, then for each child its type
   * code, its name and its own record (a place's message or a route as writeDirections writes it). A
   * record that cannot be read is logged and ends the list where it failed.
   */
  public static TreeNode loadFavorites()
  {
    // This constructor leaves index at 0 and text null, unlike the public no-argument one.
    TreeNode list = new TreeNode(false);
    byte[] data = LocationReporter.getInstance().getStorage().readFile(FAVORITES_RECORD);
    if (data == null) {
      return list;
    }
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int count = in.readUnsignedShort();
      for (int i = 0; i < count; i++)
      {
        String type = in.readUTF();
        String name = in.readUTF();
        TreeNode child;
        if ("p".equals(type))
        {
          ProtoMessage message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1214);
          // Each place's message is preceded by its byte length.
          message.parseFrom(in, in.readInt());
          Place place = Place.wrap(message);
          place.placeType = 6;
          child = place;
        }
        else
        {
          child = Route.readDirections(in, UiHelper.getInstance().iconCache);
        }
        child.setText(name);
        list.children.insertAt(child, list.children.size());
      }
    }
    catch (IOException e)
    {
      // Children read before the failure stay in the list.
      EventLogger.logError("FAV", e);
    }
    return list;
  }
  
  /** Writes the children to the favourites record, see loadFavorites. */
  public final void save()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(this.children.size());
      for (int i = 0; i < this.children.size(); i++)
      {
        TreeNode child = this.children.getElement(i);
        out.writeUTF(child.typeCode());
        out.writeUTF(child.getText());
        // Every child that is not a Place is cast to Route.
        if ((child instanceof Place)) {
          ((Place)child).writeTo(out);
        } else {
          ((Route)child).writeDirections(out);
        }
      }
      LocationReporter.getInstance().getStorage().writeFile(FAVORITES_RECORD, buffer.toByteArray());
    }
    catch (IOException e)
    {
      EventLogger.logError("FAV", e);
    }
  }
  
  /**
   * Null for a negative position or a child that is not a Place.
   */
  public Locatable getItem(int pos)
  {
    if (pos >= 0)
    {
      TreeNode child = childAt(pos, false);
      if ((child instanceof Place)) {
        return (Place)child;
      }
    }
    return null;
  }
  
  public int getChildCount()
  {
    return this.children.size();
  }
  
  public String getText()
  {
    if (this.text != null) {
      return this.text;
    }
    return "";
  }
  
  public String getStatusLabel()
  {
    if (!hasNestedChild()) {
      return LocationReporter.getLocaleString(420);
    }
    return LocationReporter.getLocaleString(84);
  }
  
  public byte getFlags()
  {
    return this.flags;
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public void rejectChange()
  {
    throw new IllegalStateException();
  }
  
  public void setLabel(String label)
  {
    throw new IllegalStateException();
  }
  
  /** The selected child. */
  public int getCount()
  {
    return this.index;
  }
  
  /** Shows the tree's new state in the history panel it belongs to. */
  public void refresh()
  {
    this.changing = false;
    if (this.locationHistoryPanel != null) {
      LocationHistoryPanel.rebuildView(this.locationHistoryPanel);
    }
  }
  
  /** The number of children. */
  public int getWidth()
  {
    return getChildCount();
  }
  
  public Locatable getFirstItem()
  {
    return getItem(0);
  }
  
  public Locatable getSlotAtIndex()
  {
    return getItem(this.index);
  }
  
  public TreeNode getCurrentChild()
  {
    return childAt(this.index, false);
  }
  
  public int getItemWidth(int theWidth)
  {
    return theWidth;
  }
  
  /**
   * No child list here; text starts empty and index unset.
   */
  public TreeNode()
  {
    this.text = "";
    this.index = unsetIndex;
  }
  
  private TreeNode(boolean data)
  {
    this.children = new FixedVector((Object) null);
  }
  
  public TreeNode(LocationHistoryPanel panel, boolean flag)
  {
    this.locationHistoryPanel = panel;
  }
  
  public TreeNode(LocationHistoryPanel panel)
  {
    this.locationHistoryPanel = panel;
  }
}
