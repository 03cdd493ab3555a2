/*
 * Walks the user through a queue of friend invites one at a time, collecting one answer per invite
 * and sending them together. begin supplies the invites and the SyncSession they came from, then
 * enters the screen; onActivate loads the stored list of rejected user ids and shows the first
 * invite. Each press on the final button stores a SyncSession built from the invite and the chosen
 * option index, then shows the next invite. After the last invite, or on back, it calls
 * sendResults instead. sendResults pushes the grouped answers and updates the rejected ids, which
 * onDeactivate writes back to storage.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FriendInviteScreen extends BaseScreen {
   private SyncSession request;
   private OutlinedPanel panel;
   private MenuList widget;
   /**
    * 0 while the screen is active and -1 otherwise; onRefresh rebuilds only at 0.
    */
   private int index = -1;
   private Vector queue;
   /**
    * Position in queue of the invite on screen. Until sendResults resets it, it is also the number
    * of answers in accepted.
    */
   private int cursor;
   private ButtonItem buttonNext;
   private TextEntryScreen selection;
   private Vector accepted;
   /**
    * Ids of users whose invites were declined. Loaded in onActivate, saved and dropped in
    * onDeactivate.
    */
   private LongList rejectedIds;

   public final MenuCommand getBackCommand() {
      return null;
   }

   public final MenuCommand getActionCommand() {
      return ServiceTable.THEME;
   }

   /** The invite shown and its answers, drawn over the map. */
   public final MarkerFrame frame() {
      return (MarkerFrame)this.panel;
   }

   public final void onActivate() {
      // Missing data gives an empty list. So does data that LongList.fromBytes rejects, such as a
      // length that is not a multiple of 8.
      byte[] stored = AppConfig.getServices().getStorage().read("FRIENDS_INVITE_REJECTED");
      if(stored == null) {
         this.rejectedIds = new LongList();
      } else {
         try {
            this.rejectedIds = LongList.fromBytes(stored);
         } catch (IOException e) {
            this.rejectedIds = new LongList();
         }
      }

      this.index = 0;
      this.cursor = 0;
      this.accepted = new Vector();
      this.showCurrent();
   }

   public final void onDeactivate() {
      this.index = -1;
      this.panel = null;
      this.widget = null;
      this.accepted = null;
      this.cursor = 0;
      // queue becomes an empty Vector rather than null, so begin must refill it before the next
      // activation can show an invite.
      this.queue = new Vector();

      // Written before rejectedIds is nulled. A failed write is ignored, and the changes made
      // during this visit are then not stored.
      try {
         byte[] bytes = this.rejectedIds.toBytes();
         AppConfig.getServices().getStorage().write("FRIENDS_INVITE_REJECTED", bytes);
      } catch (IOException e) {
         ;
      }

      this.rejectedIds = null;
   }

   private void sendResults() {
      Vector handled = new Vector();
      LongList firstOptionIds = new LongList();
      LongList secondOptionIds = new LongList();
      LongList declinedIds = new LongList();
      LongList extraOptionIds = new LongList();
      boolean changed = false;
      int count = this.accepted.size();

      for(int i = 0; i < count; ++i) {
         SyncSession answer = (SyncSession)this.accepted.elementAt(i);
         long userId = answer.parent.getUserId();
         // Answers are grouped by depth. Depths 0 and 1 clear the user from the rejected ids, 2
         // adds the user once without duplicates, and 3 leaves the rejected ids alone. An answer
         // with any other depth is neither listed nor removed from the request.
         switch(answer.depth) {
         case 0:
            changed = true;
            firstOptionIds.add(userId);
            handled.addElement(answer.parent);
            this.rejectedIds.remove(userId);
            break;
         case 1:
            secondOptionIds.add(userId);
            handled.addElement(answer.parent);
            changed = true;
            this.rejectedIds.remove(userId);
            break;
         case 2:
            declinedIds.add(userId);
            handled.addElement(answer.parent);
            changed = true;
            if(!this.rejectedIds.contains(userId)) {
               this.rejectedIds.add(userId);
            }
            break;
         case 3:
            extraOptionIds.add(userId);
            changed = true;
            handled.addElement(answer.parent);
         }
      }

      // Nothing is pushed or removed when no answer fell into a group, such as when back is
      // pressed before the first answer.
      if(changed) {
         TileMapController.current().push(new TextEntryScreen(firstOptionIds, null, null, secondOptionIds, declinedIds, extraOptionIds, null, null, this.context, null));
         this.request.removeEntries(handled);
      }

      this.cursor = 0;
      this.request = null;
   }

   private void showCurrent() {
      this.panel = this.ui.createPanel(false, false);
      this.widget = (MenuList)this.panel.getContent();
      TextPainter titlePaint = PaintFactory.smallBoldPaint();
      TextPainter textPaint = PaintFactory.blackPaint(false);
      // For several invites the title is formatted from cursor + 1 and the queue size; the second
      // of five invites passes 2 and 5. A single invite gets a plain title.
      if(this.queue.size() != 1) {
         String[] counter = new String[]{new StringBuffer().append(this.cursor + 1).toString(), new StringBuffer().append(this.queue.size()).toString()};
         MapScreen.addLabel(this.widget, TextUtil.format(AppConfig.getString(191), counter), titlePaint);
      } else {
         MapScreen.addLabel(this.widget, AppConfig.getString(222), titlePaint);
      }

      SyncSession invite = (SyncSession)this.queue.elementAt(this.cursor);
      String inviterName = invite.store.getLabel();
      MapScreen.addLabel(this.widget, TextUtil.format(AppConfig.getString(193), new String[]{inviterName, invite.getVersion()}), textPaint);
      // A fresh group is made for each invite, so its selected index is the answer for this invite
      // only.
      this.selection = new TextEntryScreen(false);
      ToggleButton firstOption = addButton(this.widget, AppConfig.getString(195), this.selection, textPaint);
      addButton(this.widget, AppConfig.getString(196), this.selection, textPaint);
      addButton(this.widget, AppConfig.getString(197), this.selection, textPaint);
      // The fourth option is offered only when the inviter's id is already in rejectedIds.
      if(this.rejectedIds.contains(invite.getUserId().longValue())) {
         addButton(this.widget, AppConfig.getString(192), this.selection, textPaint);
      }

      // The first option starts selected, so moving on without a change answers with index 0.
      firstOption.toggle();
      firstOption.activate();
      // The last invite gets a differently labelled button, and handleEvent treats both labels
      // alike.
      if(this.cursor >= this.queue.size() - 1) {
         this.buttonNext = MapScreen.addProgress(this.widget, AppConfig.getString(141));
      } else {
         this.buttonNext = MapScreen.addProgress(this.widget, AppConfig.getString(189));
      }

      this.widget.fitHeightToContent();
   }

   public final int handleEvent(KeyPress eb) {
      int result;
      // Actions 5 and 8 end the walk at once, sending only the answers given so far.
      if(eb.action != 5 && eb.action != 8) {
         Widget active = this.panel.getActiveWidget();
         // Action 7 on buttonNext records the selected option for the current invite before moving
         // on.
         if(eb.action == 7 && active == this.buttonNext) {
            SyncSession invite = (SyncSession)this.queue.elementAt(this.cursor);
            this.accepted.addElement(new SyncSession(invite, this.selection.indexOfSelected()));
            ++this.cursor;
            if(this.cursor < this.queue.size()) {
               this.showCurrent();
               result = 3;
            } else {
               this.sendResults();
               result = 1;
            }
         } else {
            // Any other input goes to the panel, and the screen stays open with 3.
            this.panel.findFirst(eb);
            result = 3;
         }
      } else {
         this.sendResults();
         result = 1;
      }

      return result;
   }

   public final int handleKey(InputEvent event) {
      int result;
      if(this.panel.hitTest(event) == -3) {
         result = this.handleEvent(KeyPress.ofCode(7));
      } else {
         result = 3;
      }

      return result;
   }

   public final boolean canLeave(boolean force) {
      return this.recordFrame(this.panel);
   }

   public final void begin(Vector invites, SyncSession request) {
      this.queue = invites;
      this.request = request;
      this.enter();
   }

   public FriendInviteScreen(TaskDispatcher dispatcher, MenuCanvas canvas) {
      super(dispatcher, canvas);
   }

   private static ToggleButton addButton(MenuList list, String text, TextEntryScreen group, TextPainter paint) {
      ToggleButton button = MapScreen.addSelectableItem(list, text, group, paint);
      button.setWidth(list.getViewHeight());
      return button;
   }

   public final void onRefresh() {
      if(this.active) {
         int selected = -1;
         if(this.widget != null) {
            MenuList list = this.widget;
            int current = this.widget.getSelectedIndex();
            selected = list.handleNavigation(current);
         }

         // Case 0 falls through, so the remembered item is refocused after the invite is rebuilt.
         switch(this.index) {
         case 0:
            this.showCurrent();
         default:
            if(selected != -1) {
               this.widget.focusItem(this.widget.childAt(selected));
            }

         }
      }
   }
}
