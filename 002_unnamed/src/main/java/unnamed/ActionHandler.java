package unnamed;

/**
 * Receives the commands of a screen: the command chosen and where it came from (the displayable
 * or the item it was raised on).
 */
public interface ActionHandler {
    void handleAction(MenuCommand command, Object source);
}
