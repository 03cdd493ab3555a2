/*
 * Adapts a chat panel slot and a player session into a payload task, answering its getters with
 * the player's coordinate, values read from the panel and the slot.
 */
package unnamed;

public final class StoreEntry extends PayloadTask {
  private final int slot;
  private final PlayerSession player;
  private final ChatListPanel chatPanel;

  public StoreEntry(ChatListPanel chatPanel, int slot,
      PlayerSession player) {
    this.chatPanel = chatPanel;
    this.slot = slot;
    this.player = player;
  }

  public final Coordinate getChild() {
    return player.place.getCoordinate();
  }

  public final int getMaxWidth() {
    return ChatListPanel.backgroundColorOf(chatPanel);
  }

  public final int getBorder() {
    return ChatListPanel.highlightColorOf(chatPanel);
  }

  public final int getMaxHeight() {
    // Entry count goes in the high 16 bits, slot in the low: 3 entries, slot 2 give 196610.
    return chatPanel.getEntryCount() << 16 | slot;
  }

  public final int getMinWidth() {
    return slot;
  }

  public final int getMinHeight() {
    return slot;
  }
}
