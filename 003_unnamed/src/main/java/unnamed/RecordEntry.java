package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordEntry extends Route {
    public final int getInitialLegIndex () {
        return -1;
    }

	public final int getMaxLegCount() {
		return 3;
	}
	
	// super call the Route(layout, cache)
	public RecordEntry (LayoutHost layout, IconCache cache) {
		super(layout, cache);
	}
	
    /**
     * Returns the marked character describing the item at the given index,
     * or an empty string for an item that still needs loading unless
     * includeBeginEndTravelLine is set.
     */
    public final String describeItem
		(int index, final IconCache cache, final boolean includeBeginEndTravelLine) 
    {
    	VectorShape root = (VectorShape) getItem(index);
    	// getDirectionCode always passes true, so it also describes items that still need loading.
    	if (root.needsLoad() && (! includeBeginEndTravelLine)) {
    		return "";
    	} else if (root.isType3()) {
            return UiHelper.markChar('e');
        } else if (root.isType2()) {    		
			return UiHelper.markChar ('\ued17');
        } else {
            return UiHelper.markChar (cache.getCharByKey (getLongAt (index)));
		}
    }

	public final void writeTo(DataOutput dos) throws IOException {
        ProtoMessage node = encodeWithVersion(1);

        // An explicit timeMessage takes precedence over date; with neither, fields 3 and 4
        // are left out.
        if (timeMessage == null) {
            if (date != null) {
            	ProtoMessage m = new ProtoMessage(
    				MessageDescriptors.DESCRIPTOR_1218
    			);
            	// Milliseconds to minutes, e.g. 3600000 becomes 60; the date goes into field 1 in
            	// seconds.
            	m.setInt(2, TimeUtil.getTimezoneOffset() / 60000);
    			m.setLong(1, date.getTime() / 1000);
                node.setMessage(3, m);
                node.setInt(4, revision);
            }
        } else {
            node.setMessage(3, timeMessage);
            node.setInt(4, timeOffset);
        }
        node.setMessage(6, toBuffer());

        // A priority of 0 is left out of the message.
        if (priority != 0) {
            node.setInt(8, priority);
        }
		// Length-prefixed: a 4-byte size comes before the message. dos must also be an
		// OutputStream, or the cast below fails.
		dos.writeInt(node.getSerializedSize());
        node.writeTo ((OutputStream) dos);
    }

    public final RecordEntry copy() {
        RecordEntry c = new RecordEntry (createSnapshot(), cache);
        c.date = date;
        c.revision = revision;
        // The messages reference is shared between original and copy.
        c.extras = extras;

        // Text, index and children are copied only when the entry has changed.
        if (hasChanged()) {
            c.setText(getText());
            c.setIndexAndChildren(index, children);
        }
        return c;
    }
    
    public RecordEntry(IconCache cache) {
        super(cache);
    }

    public final String getDirectionCode(int index, IconCache cache) {
        return describeItem (index, cache, true);
    }
}
