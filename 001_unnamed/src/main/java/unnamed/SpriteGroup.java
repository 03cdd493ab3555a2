/*
 * Decodes up to three images from field 4 of wire messages and keeps them with a timestamp.
 * getActiveSprite picks the compact or normal image according to UIHelper.cacheEnabled at the time
 * of the call.
 */
package unnamed;

public final class SpriteGroup {
   /**
    * Both gaps are fixed once, when the class loads, so later changes to UIHelper.cacheEnabled do
    * not affect them.
    */
   public static final int GAP_A = UIHelper.cacheEnabled?10:6;
   public static final int GAP_B = UIHelper.cacheEnabled?8:6;
   public final ImageWrapper thirdImage;
   public final ImageWrapper normalImage;
   public boolean valid;
   public final Long timestamp;
   private final ImageWrapper compactImage;

   public SpriteGroup(ImageWrapper compact, ImageWrapper normal, ImageWrapper third, Long time) {
      compactImage = compact;
      normalImage = normal;
      thirdImage = third;
      timestamp = time;
      valid = true;
   }

   public final ImageWrapper getActiveSprite() {
      return UIHelper.cacheEnabled?compactImage:normalImage;
   }

   /**
    * Only the compact message may be null; the normal and third messages are used directly. A
    * message without field 4 leaves that image null, and the new group starts out valid.
    */
   public static SpriteGroup decode(long time, WireMessage compactMessage, WireMessage normalMessage, WireMessage thirdMessage) {
      ImageWrapper compact = null;
      if(compactMessage != null && compactMessage.has(4)) {
         byte[] bytes = compactMessage.getBytes(4);
         compact = LocationReporter.getInstance().getConverter().decodeBytes(bytes, 0, bytes.length);
      }

      ImageWrapper normal = null;
      if(normalMessage.has(4)) {
         byte[] bytes = normalMessage.getBytes(4);
         normal = LocationReporter.getInstance().getConverter().decodeBytes(bytes, 0, bytes.length);
      }

      ImageWrapper third = null;
      if(thirdMessage.has(4)) {
         byte[] bytes = thirdMessage.getBytes(4);
         third = LocationReporter.getInstance().getConverter().decodeBytes(bytes, 0, bytes.length);
      }

      return new SpriteGroup(compact, normal, third, new Long(time));
   }
}
