package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A place backed by a <code>WireMessage</code>.
 *
 * This is mutable in the sense that setter methods on the backing message may also be called.
 */
public final class Place extends MenuNode implements Column {
    private static final char [] HEX_DIGITS =
        {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
         (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
         (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'};

    private Hashtable flagSet;

    /** The backing message. */
    public WireMessage message;

    /** A numerical code, where different values represent different Place kinds. */
    public byte kindCode;

    /** Geometry of the place. */
    public Geometry geometry;

    public ImageWrapper icon;

    public boolean flagged;

    public static String buildMailto(String[] destinationurl, String subject, String message) {
        StringBuffer mailto = new StringBuffer();

        mailto.append("mailto:");

        if( destinationurl != null ) {
            for (int i = 0; i < destinationurl.length; i++) {
                if (i > 0)
                    mailto.append(',');
                mailto.append(destinationurl[i]);
            }
        }

        if( !unnamed.TextUtil.isEmpty(subject) )
            appendQueryParam(mailto, new StringBuffer().append("subject=")
                                                       .append(urlEncode(subject)).toString());

        if( !unnamed.TextUtil.isEmpty(message) )
            appendQueryParam(mailto, new StringBuffer().append("body=")
                                                       .append(urlEncode(message)).toString());

        return mailto.toString();
    }

    private static void closeOutput(OutputStream outputstream) {
        try {
            outputstream.close();
        }
        catch(IOException _ex) { }
    }

    private static void appendQueryParam(StringBuffer url, String parameter) {
        if(parameter.length() != 0) {
            char joiner = url.toString().indexOf('?') == -1 ? '?' : '&';
            url.append(joiner).append(parameter);
        }
    }

    public static String joinNonEmpty(String a, String b) {
        StringBuffer buffer = new StringBuffer();
        if( !TextUtil.isEmpty(a) )
            buffer.append(a);
        if( !TextUtil.isEmpty(b) ) {
            if( buffer.length() > 0 )
                buffer.append(", ");
            buffer.append(b);
        }
        return buffer.toString();
    }

    public final String[] getDisplayParts() {
        Coordinate latLng = getCoordinate();
        return new String[] { latLng != null ? latLng.toString() : "", getJoinedLines() };
    }

    /**
     * Writes the backing message, prefixed by its size.
     */
    public final void writeTo(DataOutput out) throws IOException {
        out.writeInt(message.computeSize());
        message.writeTo((java.io.OutputStream) out);
    }

    public final void setServerFetchCount(int count) {
        message.getMessage(110).setInt(125, count);
    }

    private static boolean isFlag123Set(WireMessage message) {
        return message.has(123) && message.getBool(123);
    }

    /**
     * Reads an int from a sub-message, or returns the default value.
     */
    public static int getNestedIntOrDefault(WireMessage message, int outerIdx, int innerIdx,
                                            int defaultValue) {
        try {
            return getIntOrDefault (getSubMessage(message, outerIdx), innerIdx, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Reads a string from a sub-message, or returns an empty string.
     */
    public static String getNestedString(WireMessage message, int msgIdx, int stringIdx) {
        try {
            return getStringOrEmpty(getSubMessage(message, msgIdx), stringIdx);
        } catch (ClassCastException e) {
            return "";
        }
    }

    public static long getNestedLong(WireMessage message, int msgIdx, int longIdx) {
        try {
            return getLongOrMinusOne(getSubMessage(message, msgIdx), longIdx);
        } catch (IllegalArgumentException e) {
            return -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public static int getIntField(WireMessage message, int tag) {
        return getIntOrDefault(message, tag, 0);
    }

    public static WireMessage replaceWithCopy(WireMessage message, int tag) {
        WireMessage newMsg = message.getChild(tag);
        message.addMessage(tag, newMsg);
        return newMsg;
    }

    public static WireMessage getSubMessage(WireMessage message, int tag) {
        return (message == null || !message.has(tag)) ? null
                                                      : message.getMessage(tag);
    }

    public static int getIntOrDefault(WireMessage message, int tag, int defaultValue) {
        try {
            return (message == null || !message.has(tag))
                ? defaultValue : message.getInt(tag);
        } catch (ClassCastException e) {
            return defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
    
    public static long getLongOrZero(WireMessage message, int tag) {
        try {
            return (message == null || !message.has(tag))
                ? 0 : message.getLong(tag);
        } catch (IllegalArgumentException e) {
            return 0;
        } catch (ClassCastException e) {
            return 0;
        }
    }

    public static long getLongOrMinusOne(WireMessage message, int tag) {
        try {
            return (message == null || !message.has(tag))
                ? -1 : message.getLong(tag);
        } catch (IllegalArgumentException e) {
            return -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public static String getStringOrEmpty(WireMessage message, int tag) {
        try {
            return (message == null || !message.has(tag))
                ? "" : message.getString(tag);
        } catch (ClassCastException e) {
            return "";
        }
    }

    public static Place readLandmark (DataInput dis) throws IOException {
        String name = dis.readUTF();
        Coordinate coord = Coordinate.read(dis);
        Place result = new Place(coord, name,
            dis.readUTF(),
            dis.readUTF(),
            dis.readUTF(), (byte) 1);
        dis.readByte();
        dis.readUTF();
        dis.readUTF();
        result.kindCode = 6;
        return result;
    }

    public static void skipBytes(DataInput dis, int nBytes) throws IOException {
        if (nBytes < 0) {
            throw new IllegalArgumentException();
        } else if (nBytes > 0) {
            byte [] buffer = new byte [Math.min (0x800, nBytes)];
            while (nBytes > 0) {
                int bytesRead = Math.min (nBytes, buffer.length);
                nBytes -= bytesRead;
                dis.readFully (buffer, 0, bytesRead);
            }
        }
    }

    public static void closeInput (java.io.InputStream inputStream) {
        try {
            if (inputStream != null) { inputStream.close (); }
        } catch (IOException e) {}
    }

    public static byte[] readAllBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(0x20);
        try {
            try {
                byte[] buffer = new byte[0x200];
                for (int bytesRead; (bytesRead = is.read(buffer)) != -1;) {
                    bos.write(buffer, 0, bytesRead);
                }
                closeOutput(bos);
                buffer = bos.toByteArray();
                closeInput(is);
                return buffer;
            } finally {
                closeInput(is);
            }
        } finally {
            closeOutput(bos);
        }
    }

    /**
     * Reads a size-prefixed message. A negative size marks an encoded payload.
     */
    public static WireMessage readMessage(AnnotatedText schema, DataInput input) throws IOException {
        WireMessage result = new WireMessage(schema);
        int size = input.readInt();
        InputStream stream = new LimitedInputStream((InputStream) input, Math.abs(size));
        if (size < 0) {
            stream = new InflatingStream(stream);
        }
        result.mergeFrom(stream);
        if (stream.read() != -1) {
            throw new IOException();
        }
        return result;
    }

    public final void setGeometry(Geometry geometry) {
        WireMessage geometryMessage = null;
        if (geometry != null) {
            geometryMessage = new WireMessage(Protocol.SCHEMA_LEGACY);
            try {
                switch (geometry.getType()) {
                    case 1:
                        geometryMessage.setInt(1, 1);
                        geometryMessage.setMessage(2,
                            AuthManager.toCoordinateMessage(
                                                (Coordinate) geometry));
                        break;
                    case 2:
                        geometryMessage.setInt(1, 2);
                        geometryMessage.setMessage(3, ((AuthResult) geometry).write ());
                        break;
                    case 3:
                        PolygonArea pa = (PolygonArea) geometry;
                        geometryMessage.setInt(1, 3);
                        geometryMessage.setMessage(7, pa.write());
                        break;
                    case 4:
                        geometryMessage.setInt(1, 4);
                        geometryMessage.setMessage(13,
                            AuthManager.toRawCoordinateMessage (
                                                (Coordinate) geometry));
                        break;
                    default:
                        break;
                }
            } catch (IOException e) { EventLogger.logError("PROTO", e); }
        }
        message.setMessage(3, geometryMessage);
        this.geometry = geometry;
    }

    public final long getTimestamp() {
        return getLongOrMinusOne(message, 119);
    }

    public final byte getKind() { return kindCode; }

    public final String getDisplayLabel() {
        return getLabel();
    }

    public final String getPhoneDigits() {
        return extractPhoneDigits(getRawPhone());
    }

    public final boolean hasFlag123() {
        return isFlag123Set(message);
    }

    private WireMessage getHierarchyOrNull() {
        WireMessage hierarchy = (message != null && message.has(90))
                    ? message.getMessage(90) : null;
        return (hierarchy != null && hierarchy.has(94))
                    ? hierarchy.getMessage(94) : null;
    }

    public final String getLabel() {
        return message.getCount(18) > 0
                ? message.getMessageAt(18, 0).getString(19)
                : "";
    }

    public final String getWebsiteHost() {
        String address = getLabel();
        String websiteUrl = getKmlUrl();
        if (isGoogleMapsUrl(address) && !TextUtil.isEmpty(websiteUrl)) {
          address = websiteUrl;
        }
        return extractHost(address);
    }

    public static Place fromLatLng(Coordinate latLng, String name) {
        return new Place(latLng, name, (byte) 6);
    }

    public static Place fromMessage(WireMessage msg) {
        return new Place(msg);
    }

    public final String getHierarchyName () {
        WireMessage hierarchy = getHierarchyOrNull();
        return hierarchy != null ? getStringOrEmpty(hierarchy, 2) : "";
    }

    public final int getHierarchyNumber () {
        WireMessage hierarchy = getHierarchyOrNull();
        return hierarchy != null ? getIntField(hierarchy, 9) : 0;
    }

    public final String getHierarchyCode7() {
        WireMessage hierarchy = getHierarchyOrNull();
        return hierarchy != null ? getStringOrEmpty(hierarchy, 7) : "";
    }

    public final String getKmlUrl() {
        WireMessage hierarchy = getHierarchyOrNull();
        return hierarchy != null ? getStringOrEmpty(hierarchy, 8) : "";
    }

    public final String getTextField124() {
        return message.getString(124);
    }

    public final String getTextField102() {
        return message.getString(102);
    }

    public final String getPathPart93() {
        return getNestedString(message, 90, 93);
    }

    public final String getTextField23() {
        return getStringOrEmpty(message, 23);
    }

    public final String getTextField24() {
        return getStringOrEmpty(message, 24);
    }

    public final String getRawPhone() {
        return getStringOrEmpty(message, 11);
    }

    public final String getSubtitle() {
        return getNestedString(message, 70, 115);
    }

    public final String getPathPart92() {
        return getNestedString(message, 90, 92);
    }

    public final String getLinkLabel() {
        return getNestedString(message, 70, 72);
    }

    public final String getPhoneNumber() {
        return getNestedString(message, 70, 71);
    }

    public final String getDetailText116() {
        return getNestedString(message, 70, 116);
    }

    public final String getLinkUrl() {
        return getNestedString(message, 70, 73);
    }
   
    public final String getSecondLine() {
        return getRepeatedString(4, 1, message);
    }

    public final String getFirstLine() {
        return getRepeatedString(4, 0, message);
    }

    public static String getRepeatedString(int tag, int idx, WireMessage message) {
        return message.getCount(tag) > idx
            ? message.getStringAt(tag, idx) : "";
    }

    /**
     * Returns address line one and address line two, joined by a comma.
     */
    public final String getJoinedLines() {
        return Place.joinNonEmpty(getRepeatedString(4, 0, message),
                                  getRepeatedString(4, 1, message));
    }

    public final String getDisplayTitle () {
        String title = (message.has(2) ? message.getString(2) : "");
        if (TextUtil.isEmpty(title)) {
            if (isTransitKind()) {
                title = getShortName();
            } else {
                title = getFirstLine();
                String secondLine = getSecondLine();
                if (!LocationReporter.isEnabledByDefault()) {
                    if (title.equals("")) {
                        title = secondLine;
                    }
                } else if (!secondLine.equals("")) {
                    title = secondLine;
                }
            }
        }
        return title;
    }

    public final String getHierarchyPath() {
        if (!message.has(90)) {
            return null;
        }

        WireMessage hierarchy = message.getMessage(90);
        StringBuffer path = new StringBuffer();
        int num = hierarchy.getCount(91);

        if (num > 0) {
            for (int i = 0; i < num; i++) {
                path.append(hierarchy.getStringAt(91,i));
                if (i == num - 1) continue;
                path.append(" > ");
            }
        }

        return path.toString();
    }

    private WireMessage ensureHierarchy() {
        if (!message.has(90)) {
          message.setMessage(90, new WireMessage(null));
        }
        WireMessage hierarchy = message.getMessage(90);
        if (!hierarchy.has(94)) {
          hierarchy.setMessage(94, new WireMessage(null));
        }
        return hierarchy.getMessage(94);
    }

    public final void setHierarchyCode7(String code7) {
        if (!TextUtil.isEmpty(code7)) {
            ensureHierarchy().setString(7, code7);
        }
    }

    public final void setKmlUrl(String kmlUrl) {
        if (!TextUtil.isEmpty(kmlUrl)) {
            ensureHierarchy().setString(8, kmlUrl);
        }
    }

    public final void setHierarchyName(String hierarchyName) {
        if (!TextUtil.isEmpty(hierarchyName)) {
            ensureHierarchy().setString(2, hierarchyName);
        }
    }

    public final void setLabel(String label) {
        if (!TextUtil.isEmpty(label)) {
            if (message.getCount(18) > 0) {
                message.getMessageAt(18, 0).setString(19, label);
            } else {
                WireMessage msg = new WireMessage(null);
                msg.setString(19, label);
                message.addMessage(18, msg);
            }
        }
    }

    /**
     * Returns true if the place carries any detail beyond its title.
     */
    public final boolean isIncomplete () {
        boolean result = false;
        if (isTransitKind()) {
            result = !TextUtil.isEmpty(getPathPart93())
                || !TextUtil.isEmpty(getHierarchyCode7())
                || !TextUtil.isEmpty(getLabel());
        } else {
            result = !TextUtil.isEmpty(getLabel())
                || !TextUtil.isEmpty(getTextField23());
            if (!result) {
                getExtensions ();
                result = getExtensions ().length > 0;
            }
        }
        return result;
    }

    public Place (Geometry geometry, String name, byte kind) {
        this(geometry, name, null, null, null, kind);
    }

    public Place (Geometry geometry, String name,
                  String firstLine, String secondLine, String phone,
                  byte kind) {
        this(geometry, name, firstLine, secondLine, phone, kind,
                null, null, null, new AuthManager[0]);
    }

    private Place(WireMessage message) {
        this.message = message;
        WireMessage geometryMessage = message.getMessage(3);
        Object parsed;
        if (geometryMessage == null) {
            parsed = null;
        } else {
            try {
                switch (geometryMessage.getInt(1)) {
                    case 1:
                        parsed = AuthManager.fromCoordinateMessage(geometryMessage.getMessage(2));
                        break;
                    case 2:
                        parsed = AuthResult.fromMessage(geometryMessage.getMessage(3));
                        break;
                    case 3:
                        parsed = PolygonArea.readFrom(geometryMessage.getMessage(7));
                        break;
                    case 4:
                        parsed = AuthManager.fromRawCoordinateMessage(geometryMessage.getMessage(13));
                        break;
                    case 5:
                        parsed = AuthManager.fromShapeMessage(geometryMessage.getMessage(14));
                        break;
                    default:
                        throw new IOException("Unsupported Geometry");
                }
            } catch (IOException e) {
                EventLogger.logError("PROTO", e);
                parsed = null;
            }
        }
        this.geometry = (Geometry) parsed;

        // The first resource entry of kind 0 holds the icon image.
        DateFieldScreen[] resourceEntries = getResourceEntries();
        for (int i = 0; i < resourceEntries.length; i++) {
            if (resourceEntries[i].inputMode != 0) {
                continue;
            }
            try {
                byte[] data = resourceEntries[i].imageData;
                if (data != null) {
                    this.icon = LocationReporter.getInstance().getConverter().decode(data, 0, data.length);
                }
            } catch (RuntimeException e) {
                EventLogger.logError("PROTO", e);
            }
            break;
        }

        if (message.getBool(22)) {
            switch (message.getInt(1)) {
                case 0:
                    this.kindCode = isFlag123Set(message) ? (byte) 15 : (byte) 1;
                    break;
                case 1:
                    this.kindCode = 10;
                    break;
                case 2:
                case 5:
                    this.kindCode = 11;
                    break;
                case 3:
                    this.kindCode = 12;
                    break;
                case 4:
                    this.kindCode = 2;
                    break;
                case 6:
                    this.kindCode = 14;
                    break;
                default:
                    this.kindCode = 1;
                    break;
            }
        } else {
            this.kindCode = 0;
        }
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        Coordinate latLng = getCoordinate();
        if( latLng != null )
            buffer.append(latLng.toString());

        buffer.append(":").append(getDisplayTitle()).append(":");
        
        if (getFirstLine () != null) {
            buffer.append(getFirstLine ());
        }
        
        buffer.append(":");
        
        if (getFirstLine() != null) {
            buffer.append(getSecondLine());
        }
        return buffer.toString();
    }

    public Place(Geometry geometry, String name,
                 String firstLine, String secondLine,
                 String phone, byte kind,
                 String address, String startAddress, String destinationAddress,
                 AuthManager[] extensions) {
        this.message = new WireMessage(Protocol.SCHEMA_CURRENT);
        this.message.setString(2, nullToEmpty(name));
        this.setGeometry(geometry);
        this.message.addString(4, nullToEmpty(firstLine));
        this.message.addString(4, nullToEmpty(secondLine));
        this.message.setString(11, nullToEmpty(phone));
       
       if (!TextUtil.isEmpty(address)) {
            WireMessage addressMessage = new WireMessage(null);
            addressMessage.setString(19, address);
            message.addMessage(18, addressMessage);
        }
        
        if (!TextUtil.isEmpty(startAddress)) {
            this.message.setString(23, startAddress);
        }
        
        if (!TextUtil.isEmpty(destinationAddress)) {
            this.message.setString(24, destinationAddress);
        }
        
        byte geometryKind;
        switch(kind) {
            case 1:
                geometryKind = 0;
                break;
            case 2:
                geometryKind = 4;
                break;
            case 10:
                geometryKind = 1;
                break;
            case 11:
                geometryKind = 2;
                break;
            case 12:
                geometryKind = 3;
                break;
            case 14:
                geometryKind = 6;
                break;
            case 15:
                geometryKind = 0;
                message.setBool(123, true);
                break;
            default:
                geometryKind = 0;
        }
        this.message.setInt(1, geometryKind);
        this.message.setBool(22, kind != 0);

        // copy over extensions
        for (int i = 0; i < extensions.length; i++) {
            AuthManager ext = extensions[i];
            this.message.addMessage(12, ext.toMessage());
        }
        this.kindCode = kind;
    }

    public final void setName(String name) {
        message.setString(2, name);
    }

    public final void setRawPhone(String rawphone) {
        this.message.setString(11, rawphone);
    }

    public static String decodeUtf8 (byte [] data, int offset, int length,
                                     boolean lenient) {
        StringBuffer string = new StringBuffer (length - offset);
        int index = offset;
        while (index < length) {
            int ch = data [index++]&0xff;
            if (ch <= 0x7f) {
                string.append ((char) ch);
            } else if (ch < 0xf5) {
                int leads = 0xe0;
                int relBytes = 1;
                int relBits = 0x1f;
                int code = 0x80;
                while (ch >= leads) {
                    leads = 0x80|(leads>>1);
                    code <<= (relBytes == 1) ? 4 : 5;
                    relBytes++;
                    relBits >>= 1;
                }
                int value = ch&relBits;
                for (int i = 0; i < relBytes; i++) {
                    value <<= 6;
                    if (index < length) {
                        if (!lenient && (data [index]&0xc0) != 0x80) {
                            throw new IllegalArgumentException ("Invalid UTF8");
                        }
                        value |= data [index]&0x3f;
                        index++;
                    } else if (!lenient) {
                        throw new IllegalArgumentException ("Invalid UTF8");
                    }
                }
                if ((!lenient && (value < code)) ||
                    ((value >= 0xd800) && (value <= 0xdfff))) {
                    throw new IllegalArgumentException ("Invalid UTF8");
                }
                if (value > 0xffff) {
                    value -= 0x00010000;
                    string.append ((char) (0xd800 | (value>>10)));
                    string.append ((char) (0xdc00 | (value&0x3ff)));
                } else {
                    string.append ((char) value);
                }
            } else {
                if (!lenient) {
                    throw new IllegalArgumentException ("Invalid UTF8");
                }
                string.append ((char) ch);
            }
        }
        return string.toString ();
    }

    public static int encodeUtf8Into (String string, byte[] data, int offset) {
        int strLength = string.length ();
        int position = offset;
        for (int i = 0, j, codePoint; i < strLength; i++) {
            codePoint = string.charAt (i);
            if ((codePoint >= 0xd800) && (codePoint <= 0xdfff) &&
                ((i + 1) < strLength) &&
                ((1<<10) == ((codePoint&0xfc00) ^
                             (string.charAt (i + 1)&0xfc00)))) {
                i++;
                j = string.charAt (i);
                // Make codePoint the high surrogate and j the low one.
                if ((j&0xfc00) == 0xd800) {
                    int temp = codePoint;
                    codePoint = j; j = temp;
                }
                codePoint = (((codePoint&0x3ff)<<10)|(j&0x3ff))+0x00010000;
            }
            if (codePoint <= 0x007f) {
                if (data != null) {
                    data [position] = (byte) codePoint;
                }
                position++;
            } else {
                if (codePoint > 0x07ff) {
                    if (codePoint > 0xffff) {
                        if (data != null) {
                            data [position] = (byte) (0xf0|(codePoint>>18));
                            data [position + 1] = (byte) (0x80|(codePoint>>12)&0x3f);
                            data [position + 2] = (byte) (0x80|(codePoint>>6)&0x3f);
                            data [position + 3] = (byte) (0x80|(codePoint&0x3f));
                        }
                        position += 4;
                    } else {
                        if (data != null) {
                            data [position] = (byte) (0xe0|(codePoint>>12));
                            data [position + 1] = (byte) (0x80|(codePoint>>6)&0x3f);
                            data [position + 2] = (byte) (0x80|(codePoint&0x3f));
                        }
                        position += 3;
                    }
                } else {
                    if (data != null) {
                        data [position] = (byte) (0xc0|(codePoint>>6));
                        data [position + 1] = (byte) (0x80|(codePoint&0x3f));
                    }
                    position += 2;
                }
            }
        }
        return position;
    }

    public static byte [] encodeUtf8 (String string) {
        byte [] data = new byte [encodeUtf8Into (string, null, 0)];
        encodeUtf8Into (string, data, 0);
        return data;
    }

    public static String urlDecode(String s) throws IOException {
        int stringLength = s.length();
        byte[] temporaryArray = new byte[stringLength];
        int count = 0;
        
        try {
            for(int i = 0; i < stringLength; i++) {
                switch (s.charAt(i)) {
                case '+':
                    temporaryArray[count++] = (byte) ' ';
                    break;
                case '%':
                    {
                        if(s.length() < i+3) {
                            throw new IOException("bad URL: " + s);
                        }
                        temporaryArray[count++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                        i += 2;
                        break;
                    }
                default:
                    temporaryArray[count++] = (byte) s.charAt(i);
                }
            }
        } catch(NumberFormatException nfe) {
            throw new IOException(nfe.getMessage());
        }
        return decodeUtf8(temporaryArray, 0, count, true);
    }

    public static String urlEncode(String s) {
        byte[] uBytes = encodeUtf8(s);
        int length = uBytes.length;
        StringBuffer encodedURLBuffer = new StringBuffer(length);
        
        for(int i = 0;i < length; i++) {
            if((('A' <= uBytes[i]) && (uBytes[i] <= 'Z')) ||
               (('a' <= uBytes[i]) && (uBytes[i] <= 'z')) ||
               (('0' <= uBytes[i]) && (uBytes[i] <= '9')) ||
               (uBytes[i] == '-') ||
               (uBytes[i] == '_') ||
               (uBytes[i] == '.') ||
               (uBytes[i] == '!') ||
               (uBytes[i] == '~') ||
               (uBytes[i] == '*') ||
               (uBytes[i] == '\'') ||
               (uBytes[i] == '(') ||
               (uBytes[i] == ')') ) {
                encodedURLBuffer.append((char)uBytes[i]);
            } else if(uBytes[i] == ' ') {
                encodedURLBuffer.append('+');
            } else {
                encodedURLBuffer.append('%');
                encodedURLBuffer.append(HEX_DIGITS[(uBytes[i]>>4) & 0xf]);
                encodedURLBuffer.append(HEX_DIGITS[uBytes[i] & 0xf]);
            }
        }
        return encodedURLBuffer.toString();
    }

    /**
     * Extracts the host portion of a URL.
     */
    public static String extractHost(String url) {
        if (TextUtil.isEmpty(url)) {
            return "";
        }
        // Remove "http://" or "https://"
        if (url.toLowerCase().startsWith("http://")) {
            url = url.substring("http://".length());
        } else if (url.toLowerCase().startsWith("https://")) {
            url = url.substring("https://".length());
        }
        // Truncate at the first "/", "#" or "?", if any
        char[] delimiters = {'/', '#', '?'};
        for (int i = 0; i < delimiters.length; i++) {
            int pos = url.indexOf(delimiters[i]);
            if (pos != -1) {
                url = url.substring(0, pos);
            }
        }
        return url;
    }
    
    public static boolean isGoogleMapsUrl(String url) {
      // Does this look like a Google Maps URL?
      return !TextUtil.isEmpty(url) && url.indexOf(".google.") != -1
          && url.indexOf(".google.") < 15 && url.indexOf("/gmf/") != -1;
    }

    /**
     * Resolves 'url' against 'baseUrl'.
     *
     * If 'url' already has a scheme, it is returned as-is.
     *
     * If 'url' starts with "//", it is protocol-relative; the part of 'baseUrl' before
     * its "//" is prepended.
     *
     * If 'url' starts with "/", it is an absolute path; 'baseUrl' with everything after
     * the host removed is prepended.
     *
     * Otherwise 'url' is a relative path; 'baseUrl' up to and including its last path
     * separator is prepended.
     */
    public static String resolveUrl(String baseUrl, String url) {
        if (!TextUtil.isEmpty(baseUrl)) {
            // A scheme of 2 to 5 characters means the URL is already absolute.
            int pos = url.indexOf(':');
            if (pos > 1 && pos < 7) {
                return url;
            }

            // URL is protocol relative. Prepend the current protocol and return.
            if (url.startsWith("//")) {
                int protocolPos = baseUrl.indexOf("//");
                StringBuffer sb = new StringBuffer();
                if (protocolPos != -1) {
                  baseUrl = baseUrl.substring(0, protocolPos);
                }
                return sb.append(baseUrl).append(url).toString();
            }

            // Strip fragment and query string from 'baseUrl'
            pos = baseUrl.indexOf('#');
            int pos2 = baseUrl.indexOf('?');
            if (pos != -1 || pos2 != -1) {
                pos = (pos == -1) ? pos2 :
                        ((pos2 == -1) ? pos : Math.min(pos, pos2));
                baseUrl = baseUrl.substring(0, pos);
            }

            // Locate the base URL host-root position.
            int hostRootPos = baseUrl.indexOf(':');

            // URL is absolute path. Set the new URL to be
            // baseUrl up to host-root position, followed by URL.

            if (url.startsWith("/")) {
              int slashPos = baseUrl.indexOf('/', hostRootPos + 3);

              StringBuffer sb = new StringBuffer();
              if (slashPos != -1) {
                baseUrl = baseUrl.substring(0, slashPos);
              }
                return sb.append(baseUrl).append(url).toString();
            }

            // Relative path. Set the new URL to be base, up to the
            // last '/' position, followed by 'url'.
            pos = baseUrl.lastIndexOf('/');
            if (pos <= hostRootPos + 2) {  // 'baseUrl' has no '/' following the host
                baseUrl = baseUrl + '/';
            } else {
                baseUrl = baseUrl.substring(0, pos + 1);
            }
            return baseUrl + url;
        }
        return url;
    }

    private static String nullToEmpty(String value) {
        return (value == null) ? "" : value;
    }

    public static Place readVersioned(DataInput dataInput, short payloadVersion)
        throws IOException {
        if (payloadVersion == 1025) {
            Coordinate coord = Coordinate.read(dataInput);

            dataInput.readUTF();
            dataInput.readUTF();

            String street =  dataInput.readUTF();
            byte type = dataInput.readByte();
            String prefixLat = unnamed.TextUtil.formatOneArg(unnamed.LocationReporter.getStringById(22), "");
            String secondRow;
            int addrStart = street.indexOf(prefixLat);
            if (addrStart != -1) {
                addrStart += prefixLat.length();
                int addrEnd = street.indexOf('\u001f', addrStart);
                secondRow = street.substring(addrStart, addrEnd != -1 ? addrEnd : street.length());
            } else {
                secondRow = "";
            }
            String prefixDTo = "dirto:";
            String thirdRow;
            addrStart = street.indexOf(prefixDTo);
            if (addrStart != -1) {
                addrStart += prefixDTo.length();
                thirdRow = street.substring(addrStart, street.indexOf('\u001f', addrStart));
            } else {
                thirdRow = "";
            }

            // Break down "dirto:" lines of the form "first, second"
            String firstLine = thirdRow;
            String secondLine = null;
            int commaIndex = thirdRow.indexOf(", ");
            if (commaIndex != -1) {
                firstLine = thirdRow.substring(0, commaIndex);
                secondLine = thirdRow.substring(commaIndex + 2);
            }

            Place record = new Place(
                coord , "",
                firstLine,
                secondLine,
                secondRow, type);

            if (record.kindCode >= 8) {
                dataInput.readUTF();
                dataInput.readByte();
                dataInput.readByte();
                dataInput.readByte();
                dataInput.readByte();
            }
            return record;
        }
        if (payloadVersion == 1026) {
            String name = dataInput.readUTF();

            Object geometry;
            switch(dataInput.readByte()) {
                case 1:
                    geometry = Coordinate.read(dataInput);
                    break;
                case 2:
                    geometry = AuthResult.readFromStream(dataInput);
                    break;
                case 3:
                    geometry = PolygonArea.readFromStream(dataInput);
                    break;
                case 4:
                    geometry = AuthManager.read(dataInput);
                    break;
                default:
                    throw new IOException("Unsupported Geometry");
            }

            String firstLine = dataInput.readUTF();
            String secondLine = dataInput.readUTF();
            dataInput.readUTF();
            dataInput.readUTF();
            dataInput.readUTF();
            dataInput.readUTF();
            dataInput.readUTF();
            String phone = dataInput.readUTF();
            byte kind = dataInput.readByte();
            if (kind == 8 || kind == 9) {
                kind = 1;
            }
            String address = dataInput.readUTF();
            String startAddress = dataInput.readUTF();
            String destinationAddress = dataInput.readUTF();

            int numAttributes = dataInput.readUnsignedShort();
            AuthManager[] attributes = new AuthManager[numAttributes];
            for (int j = 0; j < numAttributes; j++) {
                // key
                String key = dataInput.readUTF();
                // value
                String value = dataInput.readUTF();

                int numLegData = dataInput.readUnsignedShort();
                Hashtable legData = new Hashtable();
                String[] legKeys = new String[numLegData];
                for (int k = 0; k < numLegData; k++) {
                    legData.put(legKeys[k] = dataInput.readUTF(), dataInput.readUTF());
                }
                attributes[j] = new AuthManager(key, value, legData, legKeys);
            }

            // Skip the optional meta data.
            if (kind == 12) {
              dataInput.readUTF();
              dataInput.readUTF();
              dataInput.readUTF();

              int dataLength = dataInput.readInt();
              if (dataLength > 0) {
                skipBytes(dataInput, dataLength);
              }
            }

            return new Place((Geometry) geometry, name,
                               firstLine, secondLine,
                               phone, kind,
                               address, startAddress,
                               destinationAddress, attributes);
        }
        WireMessage message = new WireMessage(Protocol.SCHEMA_CURRENT);
        message.mergeFrom((java.io.InputStream) dataInput, dataInput.readInt());
        return Place.fromMessage(message);
    }

    public final AuthManager [] getExtensions () {
        int len = message.getCount (12);
        AuthManager [] extensions = new AuthManager [len];
        for (int i = 0; i < len; i++) {
            extensions [i] = AuthManager.fromMessage (message.getMessageAt (12, i));
        }
        return extensions;
    }

    public final DateFieldScreen [] getResourceEntries () {
        int len = message.getCount (100);
        DateFieldScreen [] resourceEntries = new DateFieldScreen [len];
        for (int i = 0; i < len; i++) {
            resourceEntries [i] = DateFieldScreen.fromTree (
                message.getMessageAt (100, i));
        }
        return resourceEntries;
    }

    public final void addFlag(short flag) {
        if (flagSet == null) {
            flagSet = new Hashtable();
        }
        flagSet.put(new Short(flag), "");
    }
    
    public final boolean hasFlag(short flag) {
        if (flagSet == null) {
            return false;
        }    
        return flagSet.containsKey(new Short(flag));
    }
    
    public final boolean hasCustomIcon() {
        return icon != null;
    }

    /** The Place's coordinate, or null if the Place has no geometry. */
    public final Coordinate getCoordinate() {
        return geometry != null ? geometry.asCoordinate() : null;
    }
    
    public final String getShortName() {
        if (!TextUtil.isEmpty(getFirstLine())) {
            return getFirstLine();
        } else {
            return getPathPart92();
        }
    }

    public static String extractPhoneDigits(String rawPhone) {
        if (TextUtil.isEmpty(rawPhone)) {
            return ""; 
        }
        StringBuffer result = new StringBuffer(rawPhone.length());
        for (int i = 0; i < rawPhone.length(); i++) {
            char value = rawPhone.charAt(i);
            if (Character.isDigit(value) || value == '+') {
                result.append(value);
            }
        }
        return result.toString();
    }

    public final int getIconHeight () {
        return this.icon == null ? UIHelper.getInstance().getMarkerHeight(
            kindCode) : this.icon.getHeight();
    }

    public final int getIconWidth () {
        return this.icon == null ? UIHelper.getInstance().getMarkerWidth(
            kindCode) : this.icon.getWidth();
    }

    public final boolean isZeroCount () {
        return (int) getNestedLong (message, 110, 125) == 0;
    }

    public final boolean isTransitKind() {
        return isKindFive() || isKindTwo();
    }

    public final boolean isKindZero() {
        return this.message.getInt(1) == 0;
    }

    public final boolean isKindSix() {
        return this.message.getInt(1) == 6;
    }

    public final boolean isKindOne() {
        return this.message.getInt(1) == 1;
    }

    public final boolean isKindThree() {
        return this.message.getInt(1) == 3;
    }

    public final boolean isKindFive() {
        return this.message.getInt(1) == 5;
    }

    public final boolean isKindTwo() {
        return this.message.getInt(1) == 2;
    }

    public final boolean hasFlag126() {
        return this.message.has(126) && this.message.getBool(126);
    }

    public final boolean hasPositiveRating() {
        boolean result = false;
        if (this.message.has(118)) {
            WireMessage ratingsMessage = this.message.getMessage(118);
            result = ratingsMessage.has(1)
                && ratingsMessage.getInt(1) > 0;
        }
        return result;
    }

    public final int getRatingCount() {
        int result = 0;
        if (this.message.has(118)) {
            WireMessage ratingsMessage = this.message.getMessage(118);
            if (ratingsMessage.has(4)) {
                result = ratingsMessage.getInt(4);
            }
        }
        return result;
    }

    public final String formatRatingText () {
        WireMessage ratingsMessage = this.message.getMessage(118);
        StringBuffer result = new StringBuffer ();
        if (ratingsMessage.has(1)) {
            int rating = ratingsMessage.getInt(1);
            for (int i = 0; i < 5; i++, rating -= 1000) {
                result.append ('\u0001');
                if (rating < 750) {
                    if (rating >= 250) {
                        result.append ('\ued20');
                    } else {
                        result.append ('\ued21');
                    }
                } else {
                    result.append ('\ued1f');
                }
            }
        }
        int ratingCount = 0;
        if (ratingsMessage.has(5)) {
            for (int i = 0; i < 5; i++) {
                ratingCount += ratingsMessage.getEnumInt(5, i);
            }
        }
        if (ratingCount > 0) {
            if (result.length () > 0) {
                result.append (" - ");
            }
            if (ratingCount != 1) {
                result.append (TextUtil.formatMessage (
                    LocationReporter.getStringById (381), new String [] { Integer.toString (ratingCount) }));
            } else {
                result.append (LocationReporter.getStringById (382));
            }
        }
        return result.toString ();
    }

    /** The street view panorama id (field 117), or null when there is none. */
    public final String getPanoId() {
        String id = getStringOrEmpty(message, 117);
        return TextUtil.isEmpty(id) ? null : id;
    }

    /** True when the place carries a details message (field 70). */
    public final boolean isSaved() {
        return message.has(70);
    }

    /** True when the place has no address lines (field 4). */
    public final boolean hasFavorite() {
        return message.getCount(4) == 0;
    }

    /** True when the place has a secondary path label (field 90, 92). */
    public final boolean isRouteTarget() {
        return !TextUtil.isEmpty(getPathPart92());
    }

    /** True when the place has a hierarchy message (field 90). */
    public final boolean hasUrl() {
        return message.has(90);
    }

    /** The description of the hierarchy (field 90, 95): a link, markup or plain text. */
    public final String getDescription() {
        return getNestedString(message, 90, 95);
    }

    public final String getTextField139() {
        return getStringOrEmpty(message, 139);
    }

    public final boolean hasTextField139() {
        return !TextUtil.isEmpty(getTextField139());
    }

    /** The place id used for reviews (field 110, 125), or -1 when there is none. */
    public final long getPlaceId() {
        return getNestedLong(message, 110, 125);
    }

    /** True when the place has ratings or a place id, so it can be searched again. */
    public final boolean isTransit() {
        return hasPositiveRating() || getPlaceId() != -1L;
    }

    /**
     * The link text for a url: the url without its scheme and without a trailing '/'. For
     * example "http://example.org/" gives "example.org".
     */
    public static String formatTransitName(String url) {
        String label = url;
        int scheme = label.indexOf("://");
        if (scheme != -1) {
            label = label.substring(scheme + 3);
        }
        if (label.endsWith("/")) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

    /** True when the icon is drawn inside a marker (its kind set). */
    public final boolean isFixed() {
        return kindCode != 0;
    }

    /** True for a point place without a marker: its icon stands on the point. */
    public final boolean isCentered() {
        return !isFixed() && isKindZero();
    }

    /** True for a non-point place without a marker: its icon is centred on the anchor. */
    public final boolean isBlock() {
        return !isFixed() && !isKindZero();
    }

    /** True when the place is flagged or pinned (field 126). */
    public final boolean isHighlighted() {
        return flagged || hasFlag126();
    }

    /** True when the place has a phone number in its details (field 70, 71). */
    public final boolean hasPhoneNumber() {
        return !TextUtil.isEmpty(getPhoneNumber());
    }

    /** True when the place has a hierarchy code (field 90, 94, 7). */
    public final boolean hasWebsite() {
        return !TextUtil.isEmpty(getHierarchyCode7());
    }

    /** True when the place has a place id (field 110, 125), so it can be reported on. */
    public final boolean isOnline() {
        return getPlaceId() != -1L;
    }

    /**
     * True when the name has no letters (none below or above 127 counts), as a phone number or
     * an empty name has.
     */
    public static boolean isPhoneLike(String name) {
        if (TextUtil.isEmpty(name)) {
            return true;
        }
        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (Character.isLowerCase(c) || Character.isUpperCase(c) || c > 127) {
                return false;
            }
        }
        return true;
    }

    /** The shared-name parameter for a page address: "" for no name, else "&sn=" and the name. */
    public static String formatLabel(String name) {
        return TextUtil.isEmpty(name) ? "" : "&sn=" + urlEncode(name);
    }
}
