/*
 * MIDP canvas that turns raw key and pointer input into KeyPress and InputEvent objects for the
 * current Controller, and forwards visibility, size and paint calls to it. Soft keys are either
 * read as key codes or, when LocationReporter.useNativeCommands is set, shown as LCDUI Commands.
 * These Commands are kept in a shared two-way table with their Tags. setScreen must run before any
 * input or paint reaches the canvas, because controller and textField stay null until then; only
 * sizeChanged checks for this. An alert is shown only when no Alert is already current.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas {

	/**
	 * Maps Tag to Command and back. Both tables are shared by every canvas and filled only by
	 * commandFor, so each Tag keeps one Command instance across add, remove and alert calls.
	 */
	private static Hashtable commandsByKey;

	private static Hashtable keysByCommand;

	private Controller controller;

	private final MIDlet midlet;

	private TextField textField;

	/**
	 * Reused for each repeat of the same raw key code, so a held key does not build a new KeyPress
	 * on every repeat.
	 */
	private KeyPress lastRepeatKey;

	private boolean firstPaint = true;

	public Tag leftSoftCommand = null;

	public Tag rightSoftCommand = null;

	static {
		commandsByKey = new Hashtable();
		keysByCommand = new Hashtable();
	}

	public static Tag keyFor(final Command command) {
		return (Tag) keysByCommand.get( command );
	}

	public final void removeKeyCommand(final Tag key) {
		this.removeCommand( commandFor( key ) );
	}

	public final void addKeyCommand(final Tag key) {
		this.addCommand( commandFor( key ) );
	}

	public final void hideNotify() {
		this.controller.onHide();
	}

	public final void showNotify() {
		this.controller.onShow();
	}

	/**
	 * Brings the canvas back; when it is already shown nothing is set again, since the emulator
	 * would then send it a late hideNotify and the map would stop painting.
	 */
	public final void show() {
		Display display = Display.getDisplay( this.midlet );
		if( display.getCurrent() != this ) {
			display.setCurrent( this );
		}
	}

	public final void runLater(final Runnable task) {
		Display.getDisplay( this.midlet ).callSerially( task );
	}

	private void dispatchKey(final KeyPress keyInfo) {
		this.controller.handleKey( keyInfo );
		System.currentTimeMillis();
	}

	public MainCanvas(final MIDlet midlet) {
		this.midlet = midlet;
	}

	public final void keyRepeated(int keyCode) {
		// The first repeat, or a repeat of a different key code, builds a new KeyPress flagged as
		// a repeat.
		if ( this.lastRepeatKey == null || keyCode != this.lastRepeatKey.startKey ) {
			this.lastRepeatKey = this.toKeyEvent( keyCode, true );
		}
		this.dispatchKey( this.lastRepeatKey );
	}

	public final void keyPressed(final int keyCode) {
		this.dispatchKey( this.toKeyEvent( keyCode, false ) );
	}

	public final void keyReleased(final int keyCode) {
		final KeyPress keyInfo = this.toKeyEvent(keyCode, false);
		this.controller.handleKeyRelease( keyInfo );
	}

	public final void pointerPressed(final int x, final int y) {
		// Pointer kinds passed on are 0 for press, 1 for release and 2 for drag.
		final InputEvent inputEvent = this.textField.toPointerEvent( 0, x, y );
		this.controller.handlePointer(inputEvent);
	}

	public final void pointerReleased(final int x, final int y) {
		final InputEvent inputEvent = this.textField.toPointerEvent( 1, x, y );
		this.controller.handlePointer(inputEvent);
	}

	public final void pointerDragged(final int x, final int y) {
		final InputEvent inputEvent = this.textField.toPointerEvent( 2, x, y );
		this.controller.handlePointer(inputEvent);
	}

	public final void sizeChanged(final int width, final int height) {
		if ( this.controller != null) {
			this.controller.onSizeChanged( width, height );
		}
	}

	/**
	 * Creates the Command on first use from the Tag's label, index and level, and records it in
	 * both directions. Later calls return the same instance, which removeCommand needs in order to
	 * find what addCommand added.
	 */
	private static Command commandFor(final Tag key) {
		Command command = (Command) commandsByKey.get( key );
		if ( command == null ) {
			command = new Command( key.label, key.index, key.level );
			commandsByKey.put(key, command);
			keysByCommand.put(command, key);
		}
		return command;
	}

	public final void paint(final Graphics g) {
		// The first paint reports the canvas size once, so the controller has a size even if
		// sizeChanged never ran before painting.
		if(this.firstPaint) {
			this.firstPaint = false;
			this.sizeChanged( this.getWidth(), this.getHeight() );
		}
		this.controller.paint(new GraphicsCanvas(g));
	}

	public final void setScreen(final Controller controller) {
		this.controller = controller;
		this.textField = new TextField();
		// Without native commands the canvas takes the full screen and soft keys arrive as key
		// codes. With native commands a LocationCommandHandler receives the Commands instead.
		if(!LocationReporter.useNativeCommands) {
			this.setFullScreenMode( true );
		}
		if(LocationReporter.useNativeCommands) {
			this.setCommandListener(new LocationCommandHandler(controller));
		}
	}

	/**
	 * Checks run in this order. Code -9999 gives 0. A key LocationReporter matches gives 7. The
	 * left and right soft keys give 5 and 6 when native commands are off. Back or clear gives 8.
	 * Otherwise the action of the mapped code is translated: 1 to 1, 6 to 2, 2 to 3, 5 to 4, and
	 * anything else to 0. The special-key checks use the raw code; the action lookup uses the
	 * mapped code.
	 */
	private KeyPress toKeyEvent(final int keyCode, final boolean isRepeat) {
		final int mappedKeyCode = LocationReporter.mapKeyCode( keyCode );
		final int action = LocationReporter.getInstance().getKeyAction( this, mappedKeyCode );
		int keyAction;
		if(keyCode != -9999) {
			if( LocationReporter.getInstance().isMatchingKey( this, keyCode ) ) {
				keyAction = 7;
			}
			else if( keyCode == LocationReporter.leftSoftKey && !LocationReporter.useNativeCommands ) {
				keyAction = 5;
			}
			else if( keyCode == LocationReporter.rightSoftKey && !LocationReporter.useNativeCommands ) {
				keyAction = 6;
			}
			else if( keyCode == LocationReporter.backKey || keyCode == LocationReporter.clearKey ) {
				keyAction = 8;
			}
			else {
				switch( action ) {
					case 1: {
						keyAction = 1;
						break;
					}
					case 6: {
						keyAction = 2;
						break;
					}
					case 2: {
						keyAction = 3;
						break;
					}
					case 5: {
						keyAction = 4;
						break;
					}
					default: {
						keyAction = 0;
						break;
					}
				}
			}
		}
		else {
			keyAction = 0;
		}
		return new KeyPress( keyCode, mappedKeyCode, keyAction, isRepeat );
	}

	public final void setSoftKeys(final Tag leftKey, final Tag rightKey) {
		// Acts only with native commands. A null tag removes the current command, a tag not equal
		// to the current one replaces it, and an equal tag leaves it in place.
		if( LocationReporter.useNativeCommands ) {
			if( leftKey == null && this.leftSoftCommand != null) {
				this.removeKeyCommand( this.leftSoftCommand );
				this.leftSoftCommand = null;
			}
			else if(leftKey != null && !leftKey.equals( this.leftSoftCommand ) ) {
				if( this.leftSoftCommand != null) {
					this.removeKeyCommand( this.leftSoftCommand );
				}
				this.leftSoftCommand = leftKey;
				this.addKeyCommand( this.leftSoftCommand );
			}
			if( rightKey == null && this.rightSoftCommand != null) {
				this.removeKeyCommand( this.rightSoftCommand );
				this.rightSoftCommand = null;
			}
			else {
				if( rightKey != null && !rightKey.equals( this.rightSoftCommand ) ) {
					if( this.rightSoftCommand != null) {
						this.removeKeyCommand( this.rightSoftCommand );
					}
					this.rightSoftCommand = rightKey;
					this.addKeyCommand( this.rightSoftCommand );
				}
			}
		}
	}

	public final void showAlert(final String title, final String text, final boolean disposeOnDismiss, final Tag[] commands,
			final TagListener controller) {
		// Does nothing while another Alert is current, so alerts do not stack.
		if ( !( Display.getDisplay( this.midlet ).getCurrent() instanceof Alert) ) {
			final Alert alert = new Alert(title, text, null, AlertType.ERROR);
			// -2 is Alert.FOREVER, so the alert stays up until one of its commands is chosen.
			alert.setTimeout(-2);
			boolean hasCmd = false;
			if ( commands != null) {
				hasCmd = true;
				for (int i = 0; i < commands.length; ++i) {
					alert.addCommand( commandFor( commands[i] ));
				}
			}
			// Adds this.controller's default command. The listener passed in as a parameter, not
			// this.controller, handles every command on the alert.
			if (disposeOnDismiss) {
				hasCmd = true;
				alert.addCommand(commandFor(this.controller.defaultCommand ));
			}
			if (hasCmd) {
				alert.setCommandListener(new LocationCommandHandler(controller ));
			}
			Display.getDisplay(this.midlet ).setCurrent(alert);
		}
	}
}
