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
      MODE_LABEL_25 = Mode.create(LocationReporter.getStringById('\u0019'), Mode.KIND_3, 10);
      MODE_LABEL_39 = Mode.create(LocationReporter.getStringById('\''), Mode.KIND_3, 10);
      MODE_LABEL_443 = Mode.create(LocationReporter.getStringById('\u01bb'), Mode.KIND_4, 5);
      MODE_LABEL_562 = Mode.create(LocationReporter.getStringById('\u0232'), Mode.KIND_8, 5);
      MODE_LABEL_590 = Mode.create(LocationReporter.getStringById('\u024e'), Mode.KIND_4, 5);
      int kind = !LocationReporter.isAllowed()?Mode.KIND_4:Mode.KIND_2;
      MODE_LABEL_304 = Mode.create(LocationReporter.getStringById('\u0130'), kind, 10);
      MODE_LABEL_13 = Mode.create(LocationReporter.getStringById('\r'), Mode.KIND_2, 15);
      MODE_LABEL_335 = Mode.create(LocationReporter.getStringById('\u014f'), Mode.KIND_2, 15);
      MODE_LABEL_346 = Mode.create(LocationReporter.getStringById('\u015a'), Mode.KIND_4, 5);
      MODE_LABEL_1 = Mode.create(LocationReporter.getStringById('\u0001'), Mode.KIND_4, 5);
      MODE_LABEL_53 = Mode.create(LocationReporter.getStringById('5'), Mode.KIND_7, 7);
      MODE_LABEL_259 = Mode.create(LocationReporter.getStringById('\u0103'), Mode.KIND_4, 5);
      MODE_LABEL_83 = Mode.create(LocationReporter.getStringById('S'), Mode.KIND_8, 7);
      MODE_LABEL_247 = Mode.create(LocationReporter.getStringById('\u00f7'), Mode.KIND_8, 5);
      MODE_LABEL_269 = Mode.create(LocationReporter.getStringById('\u010d'), Mode.KIND_8, 5);
      MODE_LABEL_511 = Mode.create(LocationReporter.getStringById('\u01ff'), Mode.KIND_8, 7);
      MODE_LABEL_438 = Mode.create(LocationReporter.getStringById('\u01b6'), Mode.KIND_8, 1);
      MODE_LABEL_437 = Mode.create(LocationReporter.getStringById('\u01b5'), Mode.KIND_8, 1);
      MODE_LABEL_129 = Mode.create(LocationReporter.getStringById('\u0081'), Mode.KIND_8, 1);
      MODE_LABEL_209 = Mode.create(LocationReporter.getStringById('\u00d1'), Mode.KIND_8, 1);
      MODE_LABEL_127 = Mode.create(LocationReporter.getStringById('\u007f'), Mode.KIND_4, 5);
      MODE_LABEL_443_ALT = Mode.create(LocationReporter.getStringById('\u01bb'), Mode.KIND_4, 1);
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
}
