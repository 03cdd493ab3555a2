/*
 * Forwards platform input, lifecycle and paint callbacks from a MIDP canvas to one MapScreen
 * controller. Key codes become KeyPress objects in mapKey, using LocationReporter's key tables,
 * and pointer coordinates pass through TextField.recordTap before reaching the screen. Mode items
 * are turned into LCDUI Commands through two static Hashtables kept in step, so the same Mode
 * keeps giving back the same Command and a Command can be traced back to its Mode. setController
 * must run before the canvas is shown or gets input, since screen and textField are assigned only
 * there.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {
  private final MIDlet midlet;
  /**
   * Mode to Command; modeCache holds the reverse mapping, and both are filled only in toCommand.
   */
  private static Hashtable commandCache;
  private static Hashtable modeCache;
  private MapScreen screen;
  private TextField textField;
  private KeyPress lastKey;
  /**
   * Starts true so that the first paint reports the real canvas size to the screen once, even if
   * sizeChanged was never called before it.
   */
  private boolean sizeCheckPending;
  public Mode softKeyLeft;
  public Mode softKeyRight;

  public static Mode getCommandSpec(Command command) {
    // Gives null for any Command that toCommand did not create.
    return (Mode) modeCache.get(command);
  }

  public final void removeSoftKey(Mode item) {
    this.removeCommand(toCommand(item));
  }

  public final void addSoftKey(Mode item) {
    this.addCommand(toCommand(item));
  }

  public final void hideNotify() {
    screen.onHide();
  }

  public final void showNotify() {
    screen.onShowScreen();
  }

  public final void show() {
    Display display = Display.getDisplay(midlet);
    display.setCurrent(this);
  }

  public final void runLater(Runnable runnable) {
    Display.getDisplay(midlet).callSerially(runnable);
  }

  private void dispatchKey(KeyPress key) {
    screen.sendKeyAction(key);
    System.currentTimeMillis();
  }

  public GameCanvas(MIDlet midlet) {
    sizeCheckPending = true;
    softKeyLeft = null;
    softKeyRight = null;
    this.midlet = midlet;
  }

  public final void keyRepeated(int keyCode) {
    // A held key reuses the KeyPress already built for it, so a new one (always flagged as a
    // repeat, since lastKey is only set here) is built only when the repeating key code changes.
    if (lastKey == null || keyCode != lastKey.sourceKey)
      lastKey = mapKey(keyCode, true);
    dispatchKey(lastKey);
  }

  public final void keyPressed(int keyCode) {
    dispatchKey(mapKey(keyCode, false));
  }

  public final void keyReleased(int keyCode) {
    screen.onKeyReleased(mapKey(keyCode, false));
  }

  public final void pointerPressed(int x, int y) {
    // The first argument of recordTap is 0 for press, 1 for release and 2 for drag.
    screen.handlePointer(textField.recordTap(0, x, y));
  }

  public final void pointerReleased(int x, int y) {
    screen.handlePointer(textField.recordTap(1, x, y));
  }

  public final void pointerDragged(int x, int y) {
    screen.handlePointer(textField.recordTap(2, x, y));
  }

  public final void sizeChanged(int width, int height) {
    // Null check because the platform may report a size before setController has assigned the
    // screen.
    if (screen != null)
      screen.onSizeChanged(width, height);
  }

  private static Command toCommand(Mode item) {
    // A Command is made once per Mode and cached both ways, so removeCommand later gets the very
    // instance addCommand was given; Modes equal under the Hashtable's equals share one Command.
    Command command = (Command) commandCache.get(item);
    if (command == null) {
      command = new Command(item.name, item.commandType, item.priority);
      commandCache.put(item, command);
      modeCache.put(command, item);
    }
    return command;
  }

  public final void paint(Graphics g) {
    if (sizeCheckPending) {
      sizeCheckPending = false;
      sizeChanged(getWidth(), getHeight());
    }
    screen.drawFrame(new GraphicsContext(g));
  }

  public final void setController(MapScreen controller) {
    screen = controller;
    textField = new TextField();
    // Without native commands the canvas goes full screen and soft keys arrive as key codes; with
    // them, Command events go to the controller through a ListenerAdapter.
    if (!LocationReporter.useNativeCommands)
      setFullScreenMode(true);
    if (LocationReporter.useNativeCommands)
      this.setCommandListener(new ListenerAdapter(controller));
  }

  private KeyPress mapKey(int keyCode, boolean repeat) {
    int targetCode;
    LocationReporter midlet;
    byte targetKind;
    byte kind;
    KeyPress key = null;
    // Order of the checks decides the kind: -9999 gives 0, then select 7, left soft 5, right soft
    // 6 (only without native commands), back or clear 8, else the game action.
    targetCode = LocationReporter.mapKey(keyCode);
    midlet = LocationReporter.getInstance();
    int gameAction = midlet.mapGameAction(this, targetCode);
    if (keyCode == -9999)
      targetKind = 0;
    else if (LocationReporter.getInstance().isSelectKey(this, keyCode))
      targetKind = 7;
    else if (keyCode == LocationReporter.leftSoftKey && !LocationReporter.useNativeCommands)
      targetKind = 5;
    else if (keyCode == LocationReporter.rightSoftKey && !LocationReporter.useNativeCommands)
      targetKind = 6;
    else if (keyCode == LocationReporter.backKey || keyCode == LocationReporter.clearKey)
      targetKind = 8;
    else {
      switch (gameAction) {
      // Canvas game actions UP 1, LEFT 2, RIGHT 5 and DOWN 6 map to kinds 1, 3, 4 and 2; e.g. a
      // key whose game action is RIGHT gives kind 4, and anything else gives 0.
      case 1:
        kind = 1;
        break;
      case 2:
        kind = 3;
        break;
      case 5:
        kind = 4;
        break;
      case 6:
        kind = 2;
        break;
      default:
        kind = 0;
        break;
      }
      targetKind = kind;
    }
    key = new KeyPress(keyCode, targetCode, targetKind, repeat);
    return key;
  }

  public final void setSoftKeys(Mode left, Mode right) {
    // Soft keys are real Commands only in native-command mode; otherwise this does nothing.
    if (!LocationReporter.useNativeCommands) {
      return;
    }
    // A null Mode removes the current Command; a Mode not equal to the current one replaces it,
    // and an equal one leaves the Command untouched.
    if (left == null && softKeyLeft != null) {
      removeSoftKey(softKeyLeft);
      softKeyLeft = null;
    } else if (left != null && !left.equals(softKeyLeft)) {
      if (softKeyLeft != null) {
        removeSoftKey(softKeyLeft);
      }
      softKeyLeft = left;
      addSoftKey(softKeyLeft);
    }
    if (right == null && softKeyRight != null) {
      removeSoftKey(softKeyRight);
      softKeyRight = null;
    } else if (right != null && !right.equals(softKeyRight)) {
      if (softKeyRight != null) {
        removeSoftKey(softKeyRight);
      }
      softKeyRight = right;
      addSoftKey(softKeyRight);
    }
  }

  public final void showError(String title, String message, boolean backMode, Mode[] items, Callback callback) {
    boolean command = false;
    Display display = Display.getDisplay(midlet);
    Displayable current = display.getCurrent();
    // While any Alert is current, a further error is dropped rather than stacked.
    if (current instanceof Alert)
      return;
    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    // -2 is Alert.FOREVER, so the alert stays until the user acts on it.
    alert.setTimeout(-2);
    if (items != null) {
      command = true;
      for (int i = 0; i < items.length; i++)
        alert.addCommand(toCommand(items[i]));
    }
    if (backMode) {
      command = true;
      alert.addCommand(toCommand(screen.backMode));
    }
    // The listener is set only when commands were added; without it the alert keeps its default
    // dismiss behaviour.
    if (command)
      alert.setCommandListener(new ListenerAdapter(callback));
    display.setCurrent(alert);
  }

  static {
    commandCache = new Hashtable();
    modeCache = new Hashtable();
  }
}
