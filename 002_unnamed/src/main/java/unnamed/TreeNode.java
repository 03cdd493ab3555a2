package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The cursor (index) points into children. level is kept at 0 while there is no cursor.
 */
public class TreeNode implements TextHandler, Callback, ItemHost
{

    public TreeNode(LayersScreen screen)
    {
        notifier = screen;
    }

    public TreeNode(LayersScreen screen, boolean secondary)
    {
        notifier = screen;
    }

    /**
     * notifier and children stay null here, so hasChildren, size and updateLabel need attach or
     * another constructor first.
     */
    public TreeNode()
    {
        label = "";
        index = noIndex;
    }

    public String describe()
    {
        return hasChildren() ? AppConfig.getString(84) : AppConfig.getString(420);
    }

    public String getLabel()
    {
        return label == null ? "" : label;
    }

    public void updateLabel(String text)
    {
        notifier.statusBar.showMessage(AppConfig.getString(228), 2);
        TreeNode node = notifier.resetSelection();
        node.setLabel(text);
        LayersScreen.refreshView(notifier);
    }

    public void setCaption(String caption)
    {
        throw new IllegalStateException();
    }

    /** A changed name relabels the selected node. */
    public void onChange(String text)
    {
        updateLabel(text);
    }

    public void onSelect(String text)
    {
        setCaption(text);
    }

    /** The node this one belongs to (the route of a step, the folder of an entry); null at the top. */
    public TreeNode parent;
    /** The place of this node in its parent. */
    public int position;
    /** Set while the tree is being changed, so the map does not act on it. */
    public boolean locked;

    public boolean isChild()
    {
        return parent != null;
    }

    public void setPosition(TreeNode parent, int position)
    {
        this.parent = parent;
        this.position = position;
    }

    /** Detaches the node from its parent. */
    public void clearRoute()
    {
        setPosition(null, noIndex);
    }

    /** The top node of the tree this node is in. */
    public TreeNode root()
    {
        TreeNode node = this;
        while(node.parent != null)
            node = node.parent;
        return node;
    }

    /** The entry under the cursor; null when there is none. */
    public ItemHost selected()
    {
        return index == noIndex || children == null ? null : previousSibling();
    }

    /** The point of the entry under the cursor; null when it has none. */
    public Item center()
    {
        Locatable item = getItem();
        return item != null ? item.getPoint() : null;
    }

    public void setTitle(String title)
    {
        setLabel(title);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    /** Two seconds after expand the new entry stops being marked as just added. */
    public void tick()
    {
        expanded = false;
        if(timer != null)
            timer.cancel();
    }

    public int getCursor()
    {
        return index;
    }

    /**
     * A non-negative position lifts level 0 to 1 and keeps any other level. A negative position
     * resets level to 0.
     */
    public void setCursor(int position)
    {
        index = position;
        if(position >= 0)
        {
            if(level == 0)
                level = 1;
        } else
        {
            level = 0;
        }
    }

    public byte getMode()
    {
        return level;
    }

    public void setMode(byte mode)
    {
        level = mode;
    }

    public void setLabel(String text)
    {
        label = text;
    }

    public void onClose()
    {
        throw new IllegalStateException();
    }

    public final void attach(int position, EmptyTile tile)
    {
        index = position;
        children = tile;
    }

    public final void detach()
    {
        index = noIndex;
        children = null;
    }

    public final void insertChild(TreeNode child)
    {
        if(hasChildren())
            children.insertAt(child, index);
    }

    public boolean hasChildren()
    {
        for(int i = 0; i < children.size(); i++)
            if(children.get(i) instanceof Checker)
                return true;

        return false;
    }

    /**
     * Every call starts a new 2000 ms timer with this node as the callback. On a successful
     * insert, the cursor moves to the new last child.
     */
    public boolean expand(TreeNode child)
    {
        expanded = true;
        if(timer != null)
            timer.cancel();
        timer = new TimerThread(this);
        timer.schedule(2000L);
        if(child instanceof Checker)
            ((Checker)child).mode = 6;
        boolean inserted = children.insertAt(child, children.size());
        if(inserted)
            index = children.size() - 1;
        if(inserted && this == emptyInstance)
            save();
        return inserted;
    }

    public int size()
    {
        return children.size();
    }

    public TreeNode childAt(int position, boolean direct)
    {
        // direct selects get over peek.
        if(children instanceof EmptyTile)
            return (TreeNode) (!direct ? children.peek(position) : children.get(position));
        else
            return (TreeNode) children.get(position);
    }

    public Locatable getItemAt(int position)
    {
        // Returns null for a negative position or for a child that is not a Checker.
        if(position >= 0)
        {
            TreeNode child = childAt(position, false);
            if(child instanceof Checker)
                return (Checker)child;
        }
        return null;
    }

    public final String tagName()
    {
        // The checks run in order and the first match wins. If no type matches, the result is "".
        if(this instanceof Checker)
            return "p";
        if(this instanceof DirectionsRoute)
            return "dd";
        if(this instanceof ChoiceTextItem)
            return "dt";
        return !(this instanceof Separator) ? "" : "dw";
    }

    public Locatable getItem()
    {
        return getItemAt(index);
    }

    public ItemHost nextSibling()
    {
        // With no cursor, the result is null. A Directions child has its cursor reset to 0 and is
        // returned. Otherwise the result is this node.
        if(index != -1)
        {
            TreeNode child = childAt(index, true);
            if(child instanceof Directions)
            {
                Directions directions = (Directions)child;
                ((Directions)child).setCursor(0);
                return directions;
            } else
            {
                return this;
            }
        } else
        {
            return null;
        }
    }

    public TreeNode previousSibling()
    {
        return childAt(index, false);
    }

    /**
     * The shared node's children are rooted at the page's rootNode.
     */
    private TreeNode(boolean shared)
    {
        children = new EmptyTile((Object) null);
    }

    /** The saved places and routes (favourites), read from their record on first use. */
    public static TreeNode sharedInstance()
    {
        if(emptyInstance == null)
            emptyInstance = loadFavorites();
        return emptyInstance;
    }

    /** The record the favourites are kept in across starts. */
    private static final String FAVORITES_RECORD = "PROTO_SAVED_FAVORITES_DB";

    /**
     * A new list read from the favourites record: a short count, then for each entry its tag
     * (tagName), its name and its own record (a place's record as Checker.write writes it, or a
     * route as Directions.save does). A record that cannot be read is logged and ends the list
     * where it failed.
     */
    public static TreeNode loadFavorites()
    {
        TreeNode list = new TreeNode(false);
        byte[] data = AppConfig.getInstance().getStorage().read(FAVORITES_RECORD);
        if(data == null)
            return list;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readUnsignedShort();
            for(int i = 0; i < count; i++)
            {
                String tag = in.readUTF();
                String name = in.readUTF();
                TreeNode entry;
                if("p".equals(tag))
                {
                    DataRecord record = new DataRecord(MessageKind.TYPE_NODE);
                    record.readFrom(in, in.readInt());
                    Checker place = Checker.fromBag(record);
                    place.mode = 6;
                    entry = place;
                } else
                {
                    entry = Directions.read(in, PageFactory.getInstance().icons);
                }
                entry.setLabel(name);
                list.children.insertAt(entry, list.children.size());
            }
        }
        catch(IOException e)
        {
            EventLog.recordError("FAV", e);
        }
        return list;
    }

    /** Writes the entries to the favourites record, see loadFavorites. */
    public final void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(children.size());
            for(int i = 0; i < children.size(); i++)
            {
                TreeNode entry = childAt(i, true);
                out.writeUTF(entry.tagName());
                out.writeUTF(entry.getLabel());
                if(entry instanceof Checker)
                    ((Checker)entry).write(out);
                else
                    ((Directions)entry).save(out);
            }
            AppConfig.getInstance().getStorage().write(FAVORITES_RECORD, bytes.toByteArray());
        }
        catch(IOException e)
        {
            EventLog.recordError("FAV", e);
        }
    }

    public static int noIndex = -1;
    private LayersScreen notifier;
    private TimerThread timer;
    public EmptyTile children;
    public boolean expanded;
    public int index;
    public String label;
    public byte level;
    private static TreeNode emptyInstance;
}
