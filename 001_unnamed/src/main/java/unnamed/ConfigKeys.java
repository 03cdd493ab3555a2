package unnamed;

import java.util.Hashtable;

// constants are named after the id of their label string
public final class ConfigKeys {

   private static final Hashtable levelModes;

   public static final Mode MODE_LABEL_25;
   public static final Mode MODE_LABEL_39;
   public static final Mode MODE_LABEL_443;
   public static final Mode MODE_LABEL_562;
   public static final Mode MODE_LABEL_590;
   public static final Mode MODE_LABEL_304;
   public static final Mode MODE_LABEL_13;
   public static final Mode MODE_LABEL_335;
   public static final Mode MODE_LABEL_346;
   public static final Mode MODE_LABEL_1;
   public static final Mode MODE_LABEL_53;
   public static final Mode MODE_LABEL_259;
   public static final Mode MODE_LABEL_83;
   public static final Mode MODE_LABEL_247;
   public static final Mode MODE_LABEL_269;
   public static final Mode MODE_LABEL_511;
   public static final Mode MODE_LABEL_438;
   public static final Mode MODE_LABEL_437;
   public static final Mode MODE_LABEL_129;
   public static final Mode MODE_LABEL_209;
   public static final Mode MODE_LABEL_127;
   public static final Mode MODE_LABEL_443_ALT;


   static {
      MODE_LABEL_25 = Mode.create(LocationReporter.getStringById('\u0019'), Mode.CANCEL, 10);
      MODE_LABEL_39 = Mode.create(LocationReporter.getStringById('\''), Mode.CANCEL, 10);
      MODE_LABEL_443 = Mode.create(LocationReporter.getStringById('\u01bb'), Mode.OK, 5);
      MODE_LABEL_562 = Mode.create(LocationReporter.getStringById('\u0232'), Mode.ITEM, 5);
      MODE_LABEL_590 = Mode.create(LocationReporter.getStringById('\u024e'), Mode.OK, 5);
      int kind = !LocationReporter.isAllowed()?Mode.OK:Mode.BACK;
      MODE_LABEL_304 = Mode.create(LocationReporter.getStringById('\u0130'), kind, 10);
      MODE_LABEL_13 = Mode.create(LocationReporter.getStringById('\r'), Mode.BACK, 15);
      MODE_LABEL_335 = Mode.create(LocationReporter.getStringById('\u014f'), Mode.BACK, 15);
      MODE_LABEL_346 = Mode.create(LocationReporter.getStringById('\u015a'), Mode.OK, 5);
      MODE_LABEL_1 = Mode.create(LocationReporter.getStringById('\u0001'), Mode.OK, 5);
      MODE_LABEL_53 = Mode.create(LocationReporter.getStringById('5'), Mode.EXIT, 7);
      MODE_LABEL_259 = Mode.create(LocationReporter.getStringById('\u0103'), Mode.OK, 5);
      MODE_LABEL_83 = Mode.create(LocationReporter.getStringById('S'), Mode.ITEM, 7);
      MODE_LABEL_247 = Mode.create(LocationReporter.getStringById('\u00f7'), Mode.ITEM, 5);
      MODE_LABEL_269 = Mode.create(LocationReporter.getStringById('\u010d'), Mode.ITEM, 5);
      MODE_LABEL_511 = Mode.create(LocationReporter.getStringById('\u01ff'), Mode.ITEM, 7);
      MODE_LABEL_438 = Mode.create(LocationReporter.getStringById('\u01b6'), Mode.ITEM, 1);
      MODE_LABEL_437 = Mode.create(LocationReporter.getStringById('\u01b5'), Mode.ITEM, 1);
      MODE_LABEL_129 = Mode.create(LocationReporter.getStringById('\u0081'), Mode.ITEM, 1);
      MODE_LABEL_209 = Mode.create(LocationReporter.getStringById('\u00d1'), Mode.ITEM, 1);
      MODE_LABEL_127 = Mode.create(LocationReporter.getStringById('\u007f'), Mode.OK, 5);
      MODE_LABEL_443_ALT = Mode.create(LocationReporter.getStringById('\u01bb'), Mode.OK, 1);
      levelModes = new Hashtable();
      levelModes.put(MODE_LABEL_247, new Integer(1));
      levelModes.put(MODE_LABEL_511, new Integer(2));
      levelModes.put(MODE_LABEL_438, new Integer(3));
      levelModes.put(MODE_LABEL_437, new Integer(4));
   }


   public static void sendLevelReport(Mode mode) {
      if(mode != null) {
         Object levelVal = levelModes.get(mode);
         if(levelVal != null) {
            EventLogger.recordEvent((short)16, "s", EventLogger.joinPipeDelimited(new String[]{"a=s", "i=" + levelVal}));
         }
      }
   }

   /** Soft keys of a panel: start (left) and end (right), and the pair used in test mode. */
   public static final Mode startStyle = MODE_LABEL_304;
   public static final Mode endStyle = MODE_LABEL_13;
   public static final Mode altStartStyle = MODE_LABEL_443;
   public static final Mode altEndStyle = MODE_LABEL_443_ALT;

   // Commands of the screens. Each is its own Mode, as screens tell them apart by identity;
   // they borrow the label of a command of the same kind above, the texts being in the string
   // table.

   /** Commands that go back (soft key kind BACK); they show the label of MODE_LABEL_13. */
   public static final Mode BACK_ACTION = Mode.create(MODE_LABEL_13.name, Mode.BACK, 1);
   public static final Mode MODE_BACK = Mode.create(MODE_LABEL_13.name, Mode.BACK, 2);
   public static final Mode backCommand = Mode.create(MODE_LABEL_13.name, Mode.BACK, 3);
   public static final Mode modeBack = Mode.create(MODE_LABEL_13.name, Mode.BACK, 4);
   public static final Mode DEFAULT_MODE = Mode.create(MODE_LABEL_13.name, Mode.BACK, 5);
   public static final Mode MODE_DEFAULT = Mode.create(MODE_LABEL_13.name, Mode.BACK, 6);
   public static final Mode defaultCursor = Mode.create(MODE_LABEL_13.name, Mode.BACK, 7);
   public static final Mode whatsNewCursor = Mode.create(MODE_LABEL_13.name, Mode.BACK, 8);
   public static final Mode signInCursor = Mode.create(MODE_LABEL_13.name, Mode.BACK, 9);

   /** Commands that cancel (kind CANCEL); they show the label of MODE_LABEL_25. */
   public static final Mode CANCEL_ACTION = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 1);
   public static final Mode MODE_CANCEL = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 2);
   public static final Mode cancelCommand = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 3);
   public static final Mode cancelMode = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 4);
   public static final Mode modeCancel = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 5);
   public static final Mode MODE_TEXT_INPUT = Mode.create(MODE_LABEL_25.name, Mode.CANCEL, 6);

   /** Commands that confirm or select (kind OK); they show the label of MODE_LABEL_443. */
   public static final Mode MODE_ACCEPT = Mode.create(MODE_LABEL_443.name, Mode.OK, 1);
   public static final Mode MODE_ACCEPT_TERMS = Mode.create(MODE_LABEL_443.name, Mode.OK, 2);
   public static final Mode MODE_ACTION = Mode.create(MODE_LABEL_443.name, Mode.OK, 3);
   public static final Mode MODE_SELECT = Mode.create(MODE_LABEL_443.name, Mode.OK, 4);
   public static final Mode MODE_SUBMIT = Mode.create(MODE_LABEL_443.name, Mode.OK, 5);
   public static final Mode MODE_TEXT_CHANGED = Mode.create(MODE_LABEL_443.name, Mode.OK, 6);
   public static final Mode okCommand = Mode.create(MODE_LABEL_443.name, Mode.OK, 7);
   public static final Mode confirmMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 8);
   public static final Mode modeAccept = Mode.create(MODE_LABEL_443.name, Mode.OK, 9);
   public static final Mode modeConfirm = Mode.create(MODE_LABEL_443.name, Mode.OK, 10);
   public static final Mode submitMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 11);
   public static final Mode selectMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 12);
   public static final Mode openMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 13);
   public static final Mode modeDone = Mode.create(MODE_LABEL_443.name, Mode.OK, 14);
   public static final Mode doneKey = Mode.create(MODE_LABEL_443.name, Mode.OK, 15);
   public static final Mode MODE_HOVER = Mode.create(MODE_LABEL_443.name, Mode.OK, 16);
   public static final Mode hoverCursor = Mode.create(MODE_LABEL_443.name, Mode.OK, 17);
   public static final Mode hoverMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 18);
   public static final Mode signInHoverCursor = Mode.create(MODE_LABEL_443.name, Mode.OK, 19);
   public static final Mode COLOUR_DEFAULT = Mode.create(MODE_LABEL_443.name, Mode.OK, 20);
   public static final Mode COLOUR_ACTIVE = Mode.create(MODE_LABEL_443.name, Mode.OK, 21);
   public static final Mode alternateCursor = Mode.create(MODE_LABEL_443.name, Mode.OK, 22);
   public static final Mode normalMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 23);
   public static final Mode browseMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 24);
   public static final Mode fallbackMode = Mode.create(MODE_LABEL_443.name, Mode.OK, 25);
   public static final Mode modeDefault = Mode.create(MODE_LABEL_443.name, Mode.OK, 26);

   /** Screen commands (kind SCREEN); they show the label of MODE_LABEL_562. */
   public static final Mode MODE_HOME = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 1);
   public static final Mode MODE_LOADING = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 2);
   public static final Mode MODE_NO_NETWORK = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 3);
   public static final Mode helpCommand = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 4);
   public static final Mode modeHelp = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 5);
   public static final Mode clearMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 6);
   public static final Mode modeClear = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 7);
   public static final Mode offlineMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 8);
   public static final Mode allowedStartMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 9);
   public static final Mode defaultStartMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 10);
   public static final Mode defaultEndMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 11);
   public static final Mode stackedStartMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 12);
   public static final Mode stackedEndMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 13);
   public static final Mode testStartMode = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 14);
   /** A place panel's left soft key on a touch screen, its list or its details shown: the menu's. */
   public static final Mode startModeOffline = SoftKeys.MODE_DEFAULT_LEFT;
   public static final Mode startModeOnline = SoftKeys.MODE_DEFAULT_LEFT;
   public static final Mode endModeDefault = Mode.create(MODE_LABEL_562.name, Mode.ITEM, 17);
}
