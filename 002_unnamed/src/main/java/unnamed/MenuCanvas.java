/*
 * Turns LCDUI canvas callbacks into calls on one Engine set by setScreen. Key codes become
 * KeyPress objects in createKeyEvent, pointer events go through a TextEntryScreen with kinds 0, 1
 * and 2, and paint wraps each Graphics in a new Painter. Apart from sizeChanged, the handlers use
 * screen without a check, so setScreen must run before the canvas receives events.
 * AppConfig.useNativeCommands chooses between full-screen mode, where soft keys arrive as key
 * events, and LCDUI Commands handled by a LocationTracker.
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

/**
 * Forwards LCDUI key, pointer and size events to the current Engine and maps MenuCommand objects to
 * LCDUI Commands.
 */
public final class MenuCanvas extends Canvas {
    private final MIDlet midlet;
    /**
     * Receives every forwarded event; it is null until setScreen.
     */
    private Engine screen;
    private TextEntryScreen pointerMapper;
    /**
     * Reused for consecutive repeats of the same raw key code and replaced when another key
     * repeats.
     */
    private KeyPress repeatEvent;
    /**
     * Shared by all canvases. Each MenuCommand gets one Command, and the reverse map lets listeners
     * recover the MenuCommand through findSpec.
     */
    private static Hashtable commandMap;
    /**
     * Written only together with commandMap in toCommand, so the two maps always hold the same
     * pairs.
     */
    private static Hashtable reverseCommandMap;
    /**
     * Cleared on the first paint, which forwards the canvas size to the engine before drawing.
     */
    private boolean firstPaint = true;
    /**
     * These two fields change only through setSoftCommands in native-command mode.
     */
    public MenuCommand leftCommand = null;
    public MenuCommand rightCommand = null;

    /**
     * Returns null for any Command that toCommand never created.
     */
    public static MenuCommand findSpec(final Command command) {
        return (MenuCommand) MenuCanvas.reverseCommandMap.get(command);
    }

    /**
     * toCommand returns the same Command each time, so this removes the very object addMenuCommand
     * added.
     */
    public final void removeMenuCommand(final MenuCommand menuCommand) {
        super.removeCommand(toCommand(menuCommand));
    }

    public final void addMenuCommand(final MenuCommand menuCommand) {
        super.addCommand(toCommand(menuCommand));
    }

    public final void hideNotify() {
        this.screen.onHide();
    }

    public final void showNotify() {
        this.screen.onStart();
    }

    public final void show() {
        Display.getDisplay(this.midlet).setCurrent((Displayable) this);
    }

    /**
     * Display.callSerially runs the task on the event thread after pending repaints; DownloadTask
     * and LoadTask deliver server replies this way.
     */
    public final void runLater(final Runnable runnable) {
        Display.getDisplay(this.midlet).callSerially(runnable);
    }

    private void dispatchKey(final KeyPress keyPress) {
        this.screen.onKeyEvent(keyPress);
        System.currentTimeMillis();
    }

    public MenuCanvas(final MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holding key 50 creates one KeyPress marked as a repeat on the first repeat; later repeats of
     * 50 dispatch that same object.
     */
    public final void keyRepeated(final int keyCode) {
        if (this.repeatEvent == null || keyCode != this.repeatEvent.rawCode) {
            this.repeatEvent = this.createKeyEvent(keyCode, true);
        }
        this.dispatchKey(this.repeatEvent);
    }

    public final void keyPressed(final int keyCode) {
        this.dispatchKey(this.createKeyEvent(keyCode, false));
    }

    /**
     * Releases are never marked as repeats, and they go to onKeyReleased rather than through
     * dispatchKey.
     */
    public final void keyReleased(final int keyCode) {
        this.screen.onKeyReleased(this.createKeyEvent(keyCode, false));
    }

    /**
     * For createPointerEvent, kind 0 is a press, 1 a release and 2 a drag.
     */
    public final void pointerPressed(final int x, final int y) {
        this.screen.onPointerEvent(this.pointerMapper.createPointerEvent(0, x, y));
    }

    public final void pointerReleased(final int x, final int y) {
        this.screen.onPointerEvent(this.pointerMapper.createPointerEvent(1, x, y));
    }

    public final void pointerDragged(final int x, final int y) {
        this.screen.onPointerEvent(this.pointerMapper.createPointerEvent(2, x, y));
    }

    /**
     * Unlike the other handlers this checks for null, so a size report before setScreen is
     * ignored.
     */
    public final void sizeChanged(final int width, final int height) {
        if (this.screen != null) {
            this.screen.onSizeChanged(width, height);
        }
    }

    /**
     * Creates the Command lazily from the label, type and priority and records it in both maps.
     * Later calls for an equal MenuCommand return that first Command, so later changes to those
     * fields do not reach it.
     */
    private static Command toCommand(final MenuCommand menuCommand) {
        Command command = (Command) MenuCanvas.commandMap.get(menuCommand);
        if (command == null) {
            command = new Command(menuCommand.label, menuCommand.type, menuCommand.priority);
            MenuCanvas.commandMap.put(menuCommand, command);
            MenuCanvas.reverseCommandMap.put(command, menuCommand);
        }
        return command;
    }

    public final void paint(final Graphics graphics) {
        if (this.firstPaint) {
            this.firstPaint = false;
            // Gives the engine the canvas dimensions even if the platform never called
            // sizeChanged.
            this.sizeChanged(super.getWidth(), super.getHeight());
        }
        this.screen.paint(new Painter(graphics));
    }

    /**
     * Also creates the pointer mapper, so it must precede any pointer event. Without native
     * commands the canvas switches to full-screen mode; with them, commands go to a
     * LocationTracker wrapping the engine.
     */
    public final void setScreen(final Engine screen) {
        this.screen = screen;
        this.pointerMapper = new TextEntryScreen();
        if (!AppConfig.useNativeCommands) {
            super.setFullScreenMode(true);
        }
        if (AppConfig.useNativeCommands) {
            super.setCommandListener(new LocationTracker(screen));
        }
    }

    // Maps a raw key code to a KeyPress carrying its character and action code.
    private KeyPress createKeyEvent(final int keyCode, final boolean isRepeat) {
        // The game action is looked up from the mapped character, not from the raw key code.
        final int character = AppConfig.charForKey(keyCode);
        final int gameAction = AppConfig.getKeyMapper().getGameAction(this, character);
        // Key code -9999 skips every mapping and yields action 0.
        if (keyCode != -9999) {
            // The order of checks matters: a key that is both the select key and a soft key maps
            // to 7.
            if (AppConfig.getKeyMapper().isSelectKey(this, keyCode)) {
                return new KeyPress(keyCode, character, 7, isRepeat);
            }
            // Soft keys become 5 and 6 only in full-screen mode; with native commands they fall
            // through to the remaining checks.
            if (keyCode == AppConfig.leftSoftKey && !AppConfig.useNativeCommands) {
                return new KeyPress(keyCode, character, 5, isRepeat);
            }
            if (keyCode == AppConfig.rightSoftKey && !AppConfig.useNativeCommands) {
                return new KeyPress(keyCode, character, 6, isRepeat);
            }
            // Clear and back keys map to 8 before game actions are tried.
            if (keyCode == AppConfig.clearKey || keyCode == AppConfig.backKey) {
                return new KeyPress(keyCode, character, 8, isRepeat);
            }
            // Game actions 1, 2, 5 and 6 become codes 1, 3, 4 and 2; any other key becomes 0.
            switch (gameAction) {
                case 1: {
                    return new KeyPress(keyCode, character, 1, isRepeat);
                }
                case 2: {
                    return new KeyPress(keyCode, character, 3, isRepeat);
                }
                case 5: {
                    return new KeyPress(keyCode, character, 4, isRepeat);
                }
                case 6: {
                    return new KeyPress(keyCode, character, 2, isRepeat);
                }
            }
        }
        return new KeyPress(keyCode, character, 0, isRepeat);
    }

    /**
     * Does nothing without native commands. On each side, null removes the current command, a
     * command not equal to the current one replaces it, and an equal one is left in place. For
     * example, passing (A, null) while B is on the right adds A and removes B.
     */
    public final void setSoftCommands(final MenuCommand leftCommand, final MenuCommand rightCommand) {
        if (AppConfig.useNativeCommands) {
            if (leftCommand == null && this.leftCommand != null) {
                this.removeMenuCommand(this.leftCommand);
                this.leftCommand = null;
            }
            else if (leftCommand != null && !leftCommand.equals(this.leftCommand)) {
                if (this.leftCommand != null) {
                    this.removeMenuCommand(this.leftCommand);
                }
                this.leftCommand = leftCommand;
                this.addMenuCommand(this.leftCommand);
            }
            if (rightCommand == null && this.rightCommand != null) {
                this.removeMenuCommand(this.rightCommand);
                this.rightCommand = null;
            }
            else if (rightCommand != null && !rightCommand.equals(this.rightCommand)) {
                if (this.rightCommand != null) {
                    this.removeMenuCommand(this.rightCommand);
                }
                this.rightCommand = rightCommand;
                this.addMenuCommand(this.rightCommand);
            }
        }
    }

    /** Redraws the screen. */
    public final void refresh() {
        repaint();
    }

    /** Adds one more native command to the screen. */
    public final void setCommand(final MenuCommand command) {
        addMenuCommand(command);
    }

    /**
     * Does nothing while an Alert is already showing. Timeout -2 is Alert.FOREVER, so the alert
     * stays until the user dismisses it. A listener is set only when commands are given or
     * dismissible adds the engine's quitCommand, and each choice reaches actionHandler through a
     * LocationTracker.
     */
    public final void showAlert(final String title, final String message, final boolean dismissible, final MenuCommand[] commands, final ActionHandler actionHandler) {
        if (!(Display.getDisplay(this.midlet).getCurrent() instanceof Alert)) {
            final Alert alert = new Alert(title, message, null, AlertType.ERROR);
            alert.setTimeout(-2);
            boolean hasCommands = false;
            if (commands != null) {
                hasCommands = true;
                for (int i = 0; i < commands.length; ++i) {
                    alert.addCommand(toCommand(commands[i]));
                }
            }
            if (dismissible) {
                hasCommands = true;
                alert.addCommand(toCommand(this.screen.quitCommand));
            }
            if (hasCommands) {
                alert.setCommandListener(new LocationTracker(actionHandler));
            }
            Display.getDisplay(this.midlet).setCurrent(alert);
        }
    }

    static {
        MenuCanvas.commandMap = new Hashtable();
        MenuCanvas.reverseCommandMap = new Hashtable();

    }
}
