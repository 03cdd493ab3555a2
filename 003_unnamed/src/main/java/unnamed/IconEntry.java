/*
 * Holds up to three decoded images for one key, plus an active flag, and is built by decodeEntry
 * from three ProtoMessage values. getIcon picks the high- or low-resolution image by reading
 * UiHelper.highRes on each call, unlike the two paddings, which are fixed when the class loads.
 */
package unnamed;

public final class IconEntry {
    public static final int paddingSmall;
    public static final int paddingLarge;
    private final GameImage sprite2;
    public final Long key;
    public final GameImage sprite0;
    public final GameImage sprite1;
    public boolean active;

    static {
        // Both paddings are fixed when the class loads; later changes to UiHelper.highRes do
        // not reach them.
        paddingSmall = UiHelper.highRes?10:6;
        paddingLarge = UiHelper.highRes?8:6;
    }
    
    /**
     * The parameter order runs from the highest-numbered sprite down to sprite0.
     */
    public IconEntry(GameImage sprite2, GameImage sprite1, GameImage sprite0, Long key) {
        this.sprite2 = sprite2;
        this.sprite1 = sprite1;
        this.sprite0 = sprite0;
        this.key = key;
        // Every new entry starts out active.
        this.active = true;
    }
    
    public final GameImage getIcon() {
        // Reads highRes on every call, so changing it after construction switches which image is
        // returned.
        return !UiHelper.highRes?this.sprite1:this.sprite2;
    }
    
    public static IconEntry decodeEntry(long key, ProtoMessage data2, ProtoMessage data1, ProtoMessage data0) {
        GameImage sprite2 = null;
        // Only data2 may be null; data1 and data0 are used without a null check. A message without
        // field 4 gives a null image for that sprite.
        if(data2 != null && data2.hasField(4)) {
            byte[] bytes = data2.getBytes(4);
            sprite2 = LocationReporter.getInstance().getDeviceStore().decodeSprite(bytes, 0, bytes.length);
        }
        GameImage sprite1 = null;
        if(data1.hasField(4)) {
            byte[] bytes = data1.getBytes(4);
            sprite1 = LocationReporter.getInstance().getDeviceStore().decodeSprite(bytes, 0, bytes.length);
        }
        GameImage sprite0 = null;
        if(data0.hasField(4)) {
            byte[] bytes = data0.getBytes(4);
            sprite0 = LocationReporter.getInstance().getDeviceStore().decodeSprite(bytes, 0, bytes.length);
        }
        return new IconEntry(sprite2, sprite1, sprite0, new Long(key));
    }
}
