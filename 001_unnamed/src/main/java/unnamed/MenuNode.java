/*
 * Represents an entry in a list of saved places and routes, and can also serve as that list. The
 * shared instance from getSharedEmpty is loaded once from the favourites record, and any change to
 * it is written back by save. insertChild appends a child and switches the node to a waiting state
 * for two seconds. While waiting, getLabel reports one status string, and a different one once
 * right after the wait ends. Nodes made with a ChatListPanel take DataStore callbacks instead and
 * pass them on to that panel's reporter.
 */
package unnamed;

public class MenuNode implements ItemList, Identifiable, DataStore {
   private ChatListPanel chatList;
   private static MenuNode sharedEmpty;
   /**
    * Marks that no child is selected; resolveSelected tests the same value as -1.
    */
   public static int noIndex = -1;
   private WakeableThread waitThread;
   /**
    * Set by insertChild and cleared by finishWait when the two-second timer fires.
    */
   public boolean waiting;
   /**
    * Lets getLabel return the after-wait string exactly once.
    */
   private boolean wasWaiting;
   public byte kind;
   public String label;
   /**
    * Child container. It is null for nodes made with the public constructors, which is why the
    * count and lookup helpers check for null.
    */
   public AuthManager children;
   public int selectedIndex;

   /** Key of this node in the saved list; given when the node is made. */
   public int id;

   /** Selection step of a picker that uses the saved list; 0 when nothing is being picked. */
   public int selectionState;

   /**
    * Shared counter for ids; the first node made with the default constructor gets 1. The other
    * constructors leave id at 0.
    */
   private static int nextId;
   private int mode;
   private int state;

   /**
    * Clears the waiting state and stops the timer thread that called back through onWake.
    */
   public void finishWait(WakeableThread thread) {
      this.waiting = false;
      thread.requestStop();
   }

   public void throwUnsupportedA() {
      throw new IllegalStateException();
   }

   public void throwUnsupportedB(String value) {
      throw new IllegalStateException();
   }

   /**
    * A negative index resets kind to 0. A valid index raises kind 0 to 1 and keeps any other kind,
    * so kind 3 stays 3.
    */
   public void setIndex(int index) {
      this.selectedIndex = index;
      if(index >= 0) {
         if(this.kind == 0) {
            this.kind = 1;
         }
      } else {
         this.kind = 0;
      }

   }

   /**
    * Recomputes and overwrites label on every call, so a value set through setLabel only survives
    * until the next call. The label is null when no wait is involved.
    */
   public String getLabel() {
      if(!this.waiting) {
         String text;
         if(this.wasWaiting) {
            text = LocationReporter.getStringById(105);
         } else {
            text = null;
         }

         this.label = text;
         this.wasWaiting = false;
      } else {
         this.label = LocationReporter.getStringById(119);
         this.wasWaiting = true;
      }

      return this.label;
   }

   public boolean insertChild(MenuNode child) {
      this.waiting = true;
      this.waitThread = new WakeableThread(this);
      // The timer calls onWake after 2000 ms, which ends the waiting state.
      this.waitThread.schedule(2000L);
      if(child instanceof Place) {
         ((Place)child).kindCode = 6;
         // A starred place is listed under its title until it is renamed.
         if(TextUtil.isEmpty(child.label)) {
            child.label = ((Place)child).getDisplayTitle();
         }
      }

      // Appends at the end and selects the new child. save writes the record only when this is the
      // shared list.
      boolean inserted = this.children.insertAt(child, this.children.size());
      if(inserted) {
         this.selectedIndex = this.children.size() - 1;
         this.save();
      }

      return inserted;
   }

   public void setLabel(String text) {
      this.label = text;
   }

   public void setKind(byte value) {
      this.kind = value;
   }

   public final void attach(int index, AuthManager owner) {
      this.selectedIndex = index;
      this.children = owner;
   }

   public final void detach() {
      this.selectedIndex = noIndex;
      this.children = null;
   }

   public boolean hasDialogChild() {
      // A node that never got a child list (a route) has no place in it.
      for(int i = 0; this.children != null && i < this.children.size(); ++i) {
         MenuNode child = this.children.getEntry(i);
         if(child instanceof Place) {
            return true;
         }
      }

      return false;
   }

   public MenuNode() {
      this.label = "";
      this.selectedIndex = noIndex;
      this.id = ++nextId;
   }

   public void notifyOpen() {
      this.chatList.reporter.setTargetUrl(LocationReporter.getStringById(176), 2);
   }

   public void notifyClose(int code) {
      this.chatList.reporter.setTargetUrl(LocationReporter.getStringById(152), 0);
   }

   public void sendMessage(String message) {
      this.chatList.reporter.setTargetUrl(LocationReporter.getStringById(228), 2);
      this.chatList.getFirstEntry().setStatusText(message);
      ChatListPanel.refreshInnerOf(this.chatList);
   }

   /**
    * The two ChatListPanel constructors only store the panel; children stay null, id stays 0 and
    * label stays null.
    */
   public MenuNode(ChatListPanel chatList, boolean flag) {
      this.chatList = chatList;
   }

   public MenuNode(ChatListPanel chatList) {
      this.chatList = chatList;
   }

   /**
    * Used by loadFavorites. It starts with an empty child vector and takes no id from nextId.
    */
   private MenuNode(boolean flag) {
      this.children = new AuthManager(new java.util.Vector());
      this.selectedIndex = noIndex;
   }

   /**
    * Returns a child only when it is a Place. A negative index or any other child type gives null.
    */
   public Column getChildMenu(int index) {
      if(index >= 0) {
         MenuNode child = this.getChild(index, false);
         if(child instanceof Place) {
            return (Place)child;
         }
      }

      return null;
   }

   public String getLabelOrEmpty() {
      return this.label != null?this.label:"";
   }

   /**
    * Returns null when nothing is selected. A selected Directions child is reset to index 0 and
    * returned; any other selection returns this node.
    */
   public ItemList resolveSelected() {
      if(this.selectedIndex != -1) {
         MenuNode selected = this.getChild(this.selectedIndex, true);
         if(selected instanceof Directions) {
            Directions directions = (Directions)selected;
            ((Directions)selected).setIndex(0);
            return directions;
         }

         return this;
      }

      return null;
   }

   /**
    * direct picks getEntry, and false picks getEntryRaw.
    */
   public MenuNode getChild(int index, boolean direct) {
      if(this.children instanceof AuthManager) {
         return !direct?this.children.getEntryRaw(index):this.children.getEntry(index);
      }

      return this.children.getEntry(index);
   }

   public Column getSelectedMenu() {
      return this.getChildMenu(this.selectedIndex);
   }

   public MenuNode getSelectedChildNode() {
      return this.getChild(this.selectedIndex, false);
   }

   public int identity(int value) {
      return value;
   }

   public final void insertAtSelected(MenuNode node) {
      if(this.hasDialogChild()) {
         this.children.insertAt(node, this.selectedIndex);
      }

   }

   /**
    * String 84 is used when any child is a Place, and 420 otherwise.
    */
   public String getStatusText() {
      return !this.hasDialogChild()?LocationReporter.getStringById(420):LocationReporter.getStringById(84);
   }

   public byte getKind() {
      return this.kind;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public int getChildCount() {
      return this.children.size();
   }

   /**
    * Checks run in order and the first matching type wins. An empty code is written for a node of
    * none of these types.
    */
   public final String typeCode() {
      return this instanceof Place?"p":(this instanceof DirectionsResponse?"dd":(this instanceof RecordItem?"dt":(this instanceof DataRecord?"dw":"")));
   }

   /**
    * Loads the favourites record on the first call only; every later call returns the same
    * instance, the one save compares against.
    */
   public static MenuNode getSharedEmpty() {
      if(sharedEmpty == null) {
         sharedEmpty = loadFavorites();
      }

      return sharedEmpty;
   }

   /**
    * The DataStore callbacks below map onto the chat helpers: a name becomes a status message, a
    * failure closes the panel, and labels or payloads are rejected with IllegalStateException.
    */
   public void onWake(WakeableThread thread) {
      finishWait(thread);
   }

   public void putName(String name) {
      sendMessage(name);
   }

   public void putLabel(String label) {
      throwUnsupportedB(label);
   }

   public void putPayload() {
      throwUnsupportedA();
   }

   public void putFailed(int code) {
      notifyClose(code);
   }

   /**
    * Returns 0 instead of failing when no child list exists.
    */
   public int getItemCount() {
      return this.children == null?0:this.children.size();
   }

   public Column getItemAt(int index) {
      return this.getChildMenu(index);
   }

   public int getCount() {
      return this.getItemCount();
   }

   public Column getItem(int index) {
      return this.getChildMenu(index);
   }

   public int getLastIndex() {
      return this.getSelectedIndex();
   }

   public void setSelectedIndex(int index) {
      this.setIndex(index);
   }

   public Column getSelectedItem() {
      return this.getSelectedMenu();
   }

   public int getSortedIndex(int index) {
      return index;
   }

   public int getMode() {
      return this.mode;
   }

   public void setMode(byte mode) {
      this.mode = mode;
   }

   public int getState() {
      return this.state;
   }

   public void setState(byte state) {
      this.state = state;
   }

   /** The selected saved place, which the map moves to. */
   public Column getAnchor() {
      return this.getSelectedMenu();
   }

   /** True when this node is in the saved list. */
   public boolean isStored() {
      // Compares by identity, so an equal but separate node does not count.
      MenuNode saved = getSharedEmpty();
      for(int i = 0; i < saved.getItemCount(); ++i) {
         if(saved.children.getEntry(i) == this) {
            return true;
         }
      }
      return false;
   }

   /** Removes the saved node with this id; false when there is none. */
   public boolean removeById(int key) {
      for(int i = 0; i < this.getItemCount(); ++i) {
         if(this.children.getEntry(i).id == key) {
            // Keeps the same child selected when an earlier one is removed: selected 2 with index
            // 0 removed becomes 1. Removing the selected child at index 0 gives -1, which also
            // resets kind to 0.
            if(this.selectedIndex >= i) {
               this.setIndex(this.selectedIndex - 1);
            }
            boolean removed = this.children.removeAt(i);
            this.save();
            return removed;
         }
      }
      return false;
   }

   /** The record the favourites are kept in across starts. */
   private static final String FAVORITES_RECORD = "PROTO_SAVED_FAVORITES_DB";

   /**
    * A new list read from the favourites record: a short count, then for each child its type
    * code, its name and its own record (a place's message or a route as Directions.write writes
    * it). A record that cannot be read is logged and ends the list where it failed.
    */
   public static MenuNode loadFavorites() {
      MenuNode list = new MenuNode(false);
      java.io.DataInputStream in = (java.io.DataInputStream)PreferenceStore.openInput(FAVORITES_RECORD);
      if(in == null) {
         return list;
      }
      try {
         // Read as unsigned to match the short count that save writes.
         int count = in.readUnsignedShort();
         for(int i = 0; i < count; ++i) {
            String type = in.readUTF();
            String name = in.readUTF();
            MenuNode child;
            // Only "p" is read as a place; every other code is read as a route.
            if("p".equals(type)) {
               Place place = Place.readVersioned(in, (short)0);
               place.kindCode = 6;
               child = place;
            } else {
               child = Directions.readDirections(in, UIHelper.getInstance().inputSource);
            }
            child.label = name;
            // Children are appended in stored order. After an IOException the children read so far
            // remain in the list.
            list.children.insertAt(child, list.children.size());
         }
      } catch(java.io.IOException e) {
         EventLogger.logError("FAV", e);
      } finally {
         try {
            in.close();
         } catch(java.io.IOException e) {
            EventLogger.logError("FAV", e);
         }
      }
      return list;
   }

   /** Writes the children to the favourites record, see loadFavorites. Only the saved list has one. */
   public final void save() {
      // Only the shared list is persisted; calls on any other node write nothing.
      if(this != sharedEmpty) {
         return;
      }
      try {
         // The whole record is built in memory first and handed to the store in one call. A write
         // error is logged and nothing is stored.
         java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
         java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
         // The field order here must mirror loadFavorites: count, then type code, name and body
         // for each child.
         out.writeShort(this.children.size());
         for(int i = 0; i < this.children.size(); ++i) {
            MenuNode child = this.children.getEntry(i);
            out.writeUTF(child.typeCode());
            out.writeUTF(child.getLabelOrEmpty());
            if(child instanceof Place) {
               ((Place)child).writeTo(out);
            } else {
               ((Directions)child).write(out);
            }
         }
         LocationReporter.getInstance().getStore().store(FAVORITES_RECORD, buffer.toByteArray());
      } catch(java.io.IOException e) {
         EventLogger.logError("FAV", e);
      }
   }

   /** True when there are saved places to pick from. */
   public boolean isOnline() {
      return this.getItemCount() > 0;
   }
}
