package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class Checker extends TreeNode implements Locatable {
   private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
   public DataRecord root;
   /** How the place is shown; 6 once it is saved among the favourites. */
   public int mode;
   public byte kind;
   public Anchored geometry;
   public boolean dirty;
   public ImageWrapper zone;
   private Hashtable flags;

   private static void closeOutput(OutputStream out) {
      try {
         out.close();
      } catch (IOException e) {
      }

   }

   public static void closeInput(InputStream in) {
      try {
         if (in != null) {
            in.close();
         }
      } catch (IOException e) {
      }

   }

   public static int getIntOrDefault(DataRecord record, int parent, int key, int defaultValue) {
      try {
         return getIntOr(getChild(record, parent), key, defaultValue);
      } catch (ClassCastException e) {
         return defaultValue;
      } catch (IllegalArgumentException e) {
         return defaultValue;
      }
   }

   public static String getString(DataRecord record, int parent, int key) {
      try {
         return getStringOrEmpty(getChild(record, parent), key);
      } catch (ClassCastException e) {
         return "";
      }
   }

   public static long getLong(DataRecord record, int parent, int key) {
      try {
         return getLongOrNegative(getChild(record, parent), key);
      } catch (IllegalArgumentException e) {
         return -1L;
      } catch (ClassCastException e) {
         return -1L;
      }
   }

   public static int getInt(DataRecord record, int key) {
      return getIntOr(record, key, 0);
   }

   public static Checker read2(DataInput in) throws IOException {
      String label = in.readUTF();
      Item point = Item.read(in);
      String description = in.readUTF();
      String address = in.readUTF();
      String phone = in.readUTF();
      in.readByte();
      in.readUTF();
      in.readUTF();
      Checker badge = new Checker(point, label, description, address, phone, (byte)1);
      badge.kind = 6;
      return badge;
   }

   public Checker(Anchored geometry, String label, String description, String address, String phone, byte kind) {
      this(geometry, label, description, address, phone, kind, (String)null, (String)null, (String)null, new EmptyTile[0]);
   }

   public Checker(Anchored geometry, String label, byte kind) {
      this(geometry, label, (String)null, (String)null, (String)null, kind);
   }

   public final String[] getKeys() {
      return new String[]{this.getPoint().toString(), this.getCoordinates()};
   }

   public static byte[] toUtf8(String string) {
      int size = encodeUtf8(string, (byte[])null, 0);
      byte[] buffer = new byte[size];
      encodeUtf8(string, buffer, 0);
      return buffer;
   }

   public final void write(DataOutput out) throws IOException {
      out.writeInt(this.root.encodedLength());
      this.root.writeTo((OutputStream)out);
   }

   public final void setRank(int rank) {
      this.root.getRecord(110).setInt(125, rank);
   }

   public final void setLabel(String label) {
      this.root.setString(2, label);
   }

   public final void setPhone(String phone) {
      this.root.setString(11, phone);
   }

   public final String getLocality() {
      return getString(this.root, 90, 93);
   }

   public final String getAdminArea() {
      return getString(this.root, 90, 92);
   }

   public final String getImageUrl() {
      return getString(this.root, 70, 116);
   }

   public final String getCountry() {
      return getString(this.root, 70, 72);
   }

   public final String getPostalCode() {
      return getString(this.root, 70, 71);
   }

   public final String describe() {
      return getString(this.root, 70, 115);
   }

   public final String getStateCode() {
      return getString(this.root, 70, 73);
   }

   public final String getLatitude() {
      return readStringAt(4, 1, this.root);
   }

   public final String getLongitude() {
      return readStringAt(4, 0, this.root);
   }

   public final String getCoordinates() {
      DataRecord record = this.root;
      return joinNonEmpty(readStringAt(4, 0, record), readStringAt(4, 1, record));
   }

   public static DataRecord getOrCreateChild(DataRecord record, int key) {
      DataRecord child = record.createRecord(key);
      record.putRecord(key, child);
      return child;
   }

   public static Checker create(Item geometry, String label) {
      return new Checker(geometry, label, (byte)6);
   }

   public static Checker fromBag(DataRecord record) {
      return new Checker(record);
   }

   public final String getName() {
      return getStringOrEmpty(this.getDetails(), 2);
   }

   public final int getVisibility() {
      return getInt(this.getDetails(), 9);
   }

   public final String getDescription() {
      return getStringOrEmpty(this.getDetails(), 7);
   }

   public final String getSnippet() {
      return getStringOrEmpty(this.getDetails(), 8);
   }

   public final String getStyleUrl() {
      return this.root.getString(124);
   }

   public final String getStyleId() {
      return this.root.getString(102);
   }

   public final String getPhone() {
      return getStringOrEmpty(this.root, 11);
   }

   public final String getDisplayAddress() {
      return getStringOrEmpty(this.root, 24);
   }

   public final String getBalloonText() {
      return getStringOrEmpty(this.root, 23);
   }

   public final long getTimestamp() {
      return getLongOrNegative(this.root, 119);
   }

   public final int getKind() {
      return this.kind;
   }

   public final String getAddressText() {
      return this.getPrimaryAddress();
   }

   /** The street-level panorama id of the place (field 117, as the other parts read it); null when none. */
   public final String getPanoramaId() {
      return this.root.hasField(117) ? this.root.getString(117) : null;
   }

   public final String getDialablePhone() {
      return digitsOnly(this.getPhone());
   }

   public final boolean isHidden() {
      return hasGeometryFlag(this.root);
   }

   public final boolean isInvalid() {
      if (this.isPolygonal()) {
         if (!TextUtil.isEmpty(this.getLocality()) || !TextUtil.isEmpty(this.getDescription()) || !TextUtil.isEmpty(this.getPrimaryAddress())) {
            return true;
         }
      } else {
         if (!TextUtil.isEmpty(this.getPrimaryAddress()) || !TextUtil.isEmpty(this.getBalloonText())) {
            return true;
         }

         this.getExtendedData();
         if (this.getExtendedData().length > 0) {
            return true;
         }
      }

      return false;
   }

   public static boolean isGoogleMapsUrl(String url) {
      return !TextUtil.isEmpty(url) && url.indexOf(".google.") != -1 && url.indexOf(".google.") < 15 && url.indexOf("/gmf/") != -1;
   }

   public static String readStringAt(int tag, int index, DataRecord parent) {
      return parent.getCount(tag) > index ? parent.getStringAt(tag, index) : "";
   }

   public final String getPrimaryAddress() {
      return this.root.getCount(18) > 0 ? this.root.getRecordAt(18, 0).getString(19) : "";
   }

   public final boolean isTopRank() {
      return (int)getLong(this.root, 110, 125) == 0;
   }

   public final boolean isPolygonal() {
      return this.isTypeDrive() || this.isTypeTransit();
   }

   /** Marker style of a friend's place on the map (0 plain, 14 located). */
   public int markerStyle;
   /** Sharing status of a friend's place (0 when removed). */
   public int status;

   public final Item getLocation() {
      return this.getPoint();
   }

   public final void setLocation(Item point) {
      this.setGeometry(point);
   }

   /** The phone number a friend can be reached at. */
   public final String getContact() {
      return this.getPhone();
   }

   public final boolean canContact() {
      return !TextUtil.isEmpty(this.getDialablePhone());
   }

   /** A friend's status message. */
   public final String getStatusText() {
      return this.getSnippet();
   }

   /** True when the place has its own marker image, drawn with its point at the lower right. */
   public final boolean hasMarkerImage() {
      return this.zone != null;
   }

   /** The server's id of the place (field 120), or -1 when it has none. */
   public final long getId() {
      return getLongOrNegative(this.root, 120);
   }

   /** Where a search for this place again starts from: its point. */
   public final Item getCode() {
      return this.getPoint();
   }

   public final Item getPoint() {
      Anchored geometry = this.geometry;
      return geometry != null ? geometry.getAnchor() : null;
   }

   public final void setDescription(String description) {
      if (!TextUtil.isEmpty(description)) {
         this.getOrCreateDetails().setString(7, description);
      }

   }

   public final void setSnippet(String snippet) {
      if (!TextUtil.isEmpty(snippet)) {
         this.getOrCreateDetails().setString(8, snippet);
      }

   }

   public final void setTitle(String title) {
      if (!TextUtil.isEmpty(title)) {
         this.getOrCreateDetails().setString(2, title);
      }

   }

   public final void setAddress(String address) {
      if (!TextUtil.isEmpty(address)) {
         DataRecord line = new DataRecord((MessageKind)null);
         line.setString(19, address);
         this.root.putRecord(18, line);
      }

   }

   private static void appendParam(StringBuffer buffer, String param) {
      if (param.length() != 0) {
         char sep = buffer.toString().indexOf(63) != -1 ? '&' : '?';
         buffer.append(sep).append(param);
      }
   }

   public final String toString() {
      StringBuffer builder = new StringBuffer();
      Item point = this.getPoint();
      if (point != null) {
         builder.append(point.toString());
      }

      builder.append(":").append(this.getLabel()).append(":");
      if (this.getLongitude() != null) {
         builder.append(this.getLongitude());
      }

      builder.append(":");
      if (this.getLongitude() != null) {
         builder.append(this.getLatitude());
      }

      return builder.toString();
   }

   public static String buildMailto(String[] to, String subject, String body) {
      StringBuffer builder = new StringBuffer();
      builder.append("mailto:");
      if (to != null) {
         for(int i = 0; i < to.length; ++i) {
            if (i > 0) {
               builder.append(',');
            }

            builder.append(to[i]);
         }
      }

      if (!TextUtil.isEmpty(subject)) {
         appendParam(builder, (new StringBuffer("subject=")).append(encodeUrl(subject)).toString());
      }

      if (!TextUtil.isEmpty(body)) {
         appendParam(builder, (new StringBuffer("body=")).append(encodeUrl(body)).toString());
      }

      return builder.toString();
   }

   public static String joinNonEmpty(String first, String second) {
      StringBuffer builder = new StringBuffer();
      if (!TextUtil.isEmpty(first)) {
         builder.append(first);
      }

      if (!TextUtil.isEmpty(second)) {
         if (builder.length() > 0) {
            builder.append(", ");
         }

         builder.append(second);
      }

      return builder.toString();
   }

   public static String digitsOnly(String string) {
      if (TextUtil.isEmpty(string)) {
         return "";
      } else {
         StringBuffer builder = new StringBuffer(string.length());

         for(int i = 0; i < string.length(); ++i) {
            char ch = string.charAt(i);
            if (Character.isDigit(ch) || ch == '+') {
               builder.append(ch);
            }
         }

         return builder.toString();
      }
   }

   private static String nullToEmpty(String value) {
      return value == null ? "" : value;
   }

   public final int getTimeZoneOffset() {
      return this.zone == null ? PageFactory.getInstance().widthFor(this.kind) : this.zone.getImageWidth();
   }

   public final int getCursor() {
      return this.zone != null ? this.zone.getImageHeight() : PageFactory.getInstance().heightFor(this.kind);
   }

   public final String getBestName() {
      return !TextUtil.isEmpty(this.getLongitude()) ? this.getLongitude() : this.getAdminArea();
   }

   public final String getHostName() {
      String address = this.getPrimaryAddress();
      String snippet = this.getSnippet();
      return isGoogleMapsUrl(address) && !TextUtil.isEmpty(snippet) ? getHostOf(snippet) : getHostOf(address);
   }

   public final String getLabel() {
      String sub = !this.root.hasKey(2) ? "" : this.root.getString(2);
      if (TextUtil.isEmpty(sub)) {
         if (this.isPolygonal()) {
            return this.getBestName();
         }

         sub = this.getLongitude();
         String lat = this.getLatitude();
         if (!AppConfig.isEnabled()) {
            if (sub.equals("")) {
               sub = lat;
            }
         } else if (!lat.equals("")) {
            sub = lat;
         }
      }

      return sub;
   }

   public final void addFlag(short flag) {
      if (this.flags == null) {
         this.flags = new Hashtable();
      }

      this.flags.put(new Short(flag), "");
   }

   public final boolean hasFlag(short value) {
      return this.flags != null && this.flags.containsKey(new Short(value));
   }

   public final boolean isTypeNone() {
      return this.root.getInt(1) == 0;
   }

   public final boolean isTypeTrip() {
      return this.root.getInt(1) == 6;
   }

   public final boolean isTypeWalk() {
      return this.root.getInt(1) == 1;
   }

   public final boolean isTypeBike() {
      return this.root.getInt(1) == 3;
   }

   public final boolean isTypeDrive() {
      return this.root.getInt(1) == 5;
   }

   public final boolean isTypeTransit() {
      return this.root.getInt(1) == 2;
   }

   private static boolean hasGeometryFlag(DataRecord record) {
      return record.hasKey(123) && record.getFlag(123);
   }

   public final boolean hasExtraFlag() {
      return this.root.hasKey(126) && this.root.getFlag(126);
   }

   public final boolean hasPhotoCount() {
      if (this.root.hasKey(118)) {
         DataRecord photos = this.root.getRecord(118);
         if (photos.hasKey(1) && photos.getInt(1) > 0) {
            return true;
         }
      }

      return false;
   }

   public final int getPhotoCount() {
      if (this.root.hasKey(118)) {
         DataRecord photos = this.root.getRecord(118);
         if (photos.hasKey(4)) {
            return photos.getInt(4);
         }
      }

      return 0;
   }

   /** The int in field key of the group parent of record, or defaultValue. */
   public static int getInt(DataRecord record, int parent, int key, int defaultValue) {
      return getIntOr(getChild(record, parent), key, defaultValue);
   }

   /** The group in field key of record, made (empty) first when record has none. */
   public static DataRecord getGroup(DataRecord record, int key) {
      if (!record.hasKey(key)) {
         addGroup(record, key);
      }
      return record.getRecord(key);
   }

   /** Puts a new empty group in field key of record, replacing any there. */
   public static DataRecord addGroup(DataRecord record, int key) {
      DataRecord group = new DataRecord(null);
      record.setRecord(key, group);
      return group;
   }

   public static DataRecord getChild(DataRecord parent, int key) {
      return parent != null && parent.hasKey(key) ? parent.getRecord(key) : null;
   }

   public static int getIntOr(DataRecord record, int key, int defaultValue) {
      try {
         return record != null && record.hasKey(key) ? record.getInt(key) : defaultValue;
      } catch (ClassCastException e) {
         return defaultValue;
      } catch (IllegalArgumentException e) {
         return defaultValue;
      }
   }

   public static long getLongValueOrZero(DataRecord record, int key) {
      try {
         return record != null && record.hasKey(key) ? record.getLong(key) : 0L;
      } catch (IllegalArgumentException e) {
         return 0L;
      } catch (ClassCastException e) {
         return 0L;
      }
   }

   public static long getLongOrNegative(DataRecord record, int key) {
      try {
         return record != null && record.hasKey(key) ? record.getLong(key) : -1L;
      } catch (IllegalArgumentException e) {
         return -1L;
      } catch (ClassCastException e) {
         return -1L;
      }
   }

   public static String getStringOrEmpty(DataRecord record, int key) {
      try {
         return record != null && record.hasKey(key) ? record.getString(key) : "";
      } catch (ClassCastException e) {
         return "";
      }
   }

   public static void skipFully(DataInput in, int bytes) throws IOException {
      if (bytes < 0) {
         throw new IllegalArgumentException();
      } else {
         if (bytes > 0) {
            byte[] buffer = new byte[Math.min(2048, bytes)];

            while(bytes > 0) {
               int count = Math.min(bytes, buffer.length);
               bytes -= count;
               in.readFully(buffer, 0, count);
            }
         }

      }
   }

   /** Reads the stream to its end and drops what it read, then closes it. */
   public static void discard(InputStream in) throws IOException {
      try {
         byte[] buffer = new byte[512];
         while(in.read(buffer) != -1) {
         }
      } finally {
         closeInput(in);
      }
   }

   public static byte[] readAllBytes(InputStream in) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream(32);

      byte[] result;
      try {
         byte[] buffer = new byte[512];

         try {
            int count;
            while((count = in.read(buffer)) != -1) {
               output.write(buffer, 0, count);
            }

            closeOutput(output);
            byte[] bytes = output.toByteArray();
            closeInput(in);
            result = bytes;
         } finally {
            closeInput(in);
         }
      } finally {
         closeOutput(output);
      }

      return result;
   }

   public static DataRecord readBag(MessageKind ctx, DataInput in) throws IOException {
      DataRecord record = new DataRecord(ctx);
      int length = in.readInt();
      InputStream stream = new LimitedInputStream((InputStream)in, Math.abs(length));
      // a negative length marks compressed content
      if (length < 0) {
         stream = new InflatingStream(stream);
      }

      record.readFrom(stream);
      if (stream.read() != -1) {
         throw new IOException();
      } else {
         return record;
      }
   }

   public final void setGeometry(Anchored value) {
      DataRecord geometryRecord = null;
      if (value != null) {
         geometryRecord = new DataRecord(MessageKind.TYPE_GEOMETRY);

         try {
            switch(value.getGeometryKind()) {
            case 1:
               geometryRecord.setInt(1, 1);
               geometryRecord.setRecord(2, EmptyTile.encodeItem((Item)value));
               break;
            case 2:
               geometryRecord.setInt(1, 2);
               geometryRecord.setRecord(3, ((Route)value).save());
               break;
            case 3:
               geometryRecord.setInt(1, 3);
               geometryRecord.setRecord(7, ((PolygonRegion)value).save());
               break;
            case 4:
               geometryRecord.setInt(1, 4);
               geometryRecord.setRecord(13, EmptyTile.encodeArea((Item)value));
            }
         } catch (IOException e) {
            EventLog.recordError("PROTO", e);
         }
      }

      this.root.setRecord(3, geometryRecord);
      this.geometry = value;
   }

   protected Checker(DataRecord record) {
      this.root = record;
      DataRecord geometryRecord = record.getRecord(3);

      Anchored geometry;
      if (geometryRecord == null) {
         geometry = null;
      } else {
         try {
            switch(geometryRecord.getInt(1)) {
            case 1:
               geometry = EmptyTile.decodeItem(geometryRecord.getRecord(2));
               break;
            case 2:
               geometry = Route.fromRecord(geometryRecord.getRecord(3));
               break;
            case 3:
               geometry = PolygonRegion.read(geometryRecord.getRecord(7));
               break;
            case 4:
               geometry = EmptyTile.decodeArea(geometryRecord.getRecord(13));
               break;
            case 5:
               geometry = EmptyTile.decodeGrid(geometryRecord.getRecord(14));
               break;
            default:
               throw new IOException("Unsupported Geometry");
            }
         } catch (IOException e) {
            EventLog.recordError("PROTO", e);
            geometry = null;
         }
      }

      this.geometry = geometry;
      int fallback = 0;
      DateInputForm[] styles = this.getStyles();

      // decode the image of the first style with status 0
      do {
         if (fallback >= styles.length) {
            break;
         }

         if (styles[fallback].status == 0) {
            try {
               byte[] raw = styles[fallback].payload;
               if (raw != null) {
                  this.zone = AppConfig.getServices().getCodec().decode(raw, 0, raw.length);
               }
            } catch (RuntimeException e) {
               EventLog.recordError("PROTO", e);
            }
            break;
         }

         ++fallback;
      } while(true);

      if (record.getFlag(22)) {
         switch(record.getInt(1)) {
         case 0:
            if (hasGeometryFlag(record)) {
               this.kind = 15;
            } else {
               this.kind = 1;
            }
            break;
         case 1:
            this.kind = 10;
            break;
         case 2:
            this.kind = 11;
            break;
         case 3:
            this.kind = 12;
            break;
         case 4:
            this.kind = 2;
            break;
         case 5:
            this.kind = 11;
            break;
         case 6:
            this.kind = 14;
            break;
         default:
            this.kind = 1;
         }
      } else {
         this.kind = 0;
      }

   }

   public Checker(Anchored geometry, String label, String description, String address, String phone, byte kind, String primaryAddress, String balloonText, String displayAddress, EmptyTile[] extensions) {
      this.root = new DataRecord(MessageKind.TYPE_NODE);
      this.root.setString(2, nullToEmpty(label));
      this.setGeometry(geometry);
      this.root.putString(4, nullToEmpty(description));
      this.root.putString(4, nullToEmpty(address));
      this.root.setString(11, nullToEmpty(phone));
      if (!TextUtil.isEmpty(primaryAddress)) {
         DataRecord line = new DataRecord((MessageKind)null);
         line.setString(19, primaryAddress);
         this.root.putRecord(18, line);
      }

      if (!TextUtil.isEmpty(balloonText)) {
         this.root.setString(23, balloonText);
      }

      if (!TextUtil.isEmpty(displayAddress)) {
         this.root.setString(24, displayAddress);
      }

      int type = 0;
      switch(kind) {
      case 1:
         type = 0;
         break;
      case 2:
         type = 4;
         break;
      case 10:
         type = 1;
         break;
      case 11:
         type = 2;
         break;
      case 12:
         type = 3;
         break;
      case 14:
         type = 6;
         break;
      case 15:
         type = 0;
         this.root.setFlag(123, true);
      }

      this.root.setInt(1, type);
      this.root.setFlag(22, kind != 0);

      for(int i = 0; i < extensions.length; ++i) {
         DataRecord payload = extensions[i].toRecord();
         this.root.putRecord(12, payload);
      }

      this.kind = kind;
   }

   private DataRecord getOrCreateDetails() {
      if (!this.root.hasKey(90)) {
         DataRecord holder = new DataRecord((MessageKind)null);
         this.root.setRecord(90, holder);
      }

      DataRecord details = this.root.getRecord(90);
      if (!details.hasKey(94)) {
         details.setRecord(94, new DataRecord((MessageKind)null));
      }

      return details.getRecord(94);
   }

   private DataRecord getDetails() {
      DataRecord details = this.root != null && this.root.hasKey(90) ? this.root.getRecord(90) : null;
      return details != null && details.hasKey(94) ? details.getRecord(94) : null;
   }

   public final String getCategoryPath() {
      if (!this.root.hasKey(90)) {
         return null;
      } else {
         DataRecord details = this.root.getRecord(90);
         StringBuffer buffer = new StringBuffer();
         int categoryCount = details.getCount(91);
         if (categoryCount > 0) {
            for(int i = 0; i < categoryCount; ++i) {
               buffer.append(details.getStringAt(91, i));
               if (i != categoryCount - 1) {
                  buffer.append(" > ");
               }
            }
         }

         return buffer.toString();
      }
   }

   public final String getRatingText() {
      DataRecord rating = this.root.getRecord(118);
      StringBuffer buffer = new StringBuffer();
      int remaining;
      if (rating.hasKey(1)) {
         remaining = rating.getInt(1);

         // one glyph per star, chosen by the score left for that star
         for(int star = 0; star < 5; ++star) {
            buffer.append('\u0001');
            if (remaining < 750) {
               if (remaining >= 250) {
                  buffer.append('\ued20');
               } else {
                  buffer.append('\ued21');
               }
            } else {
               buffer.append('\ued1f');
            }

            remaining -= 1000;
         }
      }

      remaining = 0;
      if (rating.hasKey(5)) {
         for(int i = 0; i < 5; ++i) {
            remaining += rating.getIntAt(5, i);
         }
      }

      String template;
      if (remaining > 0) {
         if (buffer.length() > 0) {
            buffer.append(" - ");
         }

         if (remaining != 1) {
            template = AppConfig.getString(381);
            String value = Integer.toString(remaining);
            buffer.append(TextUtil.format(template, new String[]{value}));
         } else {
            buffer.append(AppConfig.getString(382));
         }
      }

      return buffer.toString();
   }

   public static String decodeUtf8(byte[] bytes, int start, int end, boolean lenient) {
      StringBuffer output = new StringBuffer(end - start);

      while(true) {
         while(start < end) {
            int ch = bytes[start++] & 255;
            if (ch <= 127) {
               output.append((char)ch);
            } else {
               if (ch >= 245) {
                  if (lenient) {
                     output.append((char)ch);
                     continue;
                  }

                  throw new IllegalArgumentException("Invalid UTF8");
               }

               int marker = 224;
               int extraBytes = 1;
               int dataBitsMask = 31;
               int minValue = 128;

               // count continuation bytes and the smallest value this length may encode
               for(; ch >= marker; ++extraBytes) {
                  marker = marker >> 1 | 128;
                  dataBitsMask >>= 1;
                  minValue <<= extraBytes == 1 ? 4 : 5;
               }

               int value = ch & dataBitsMask;
               for(int i = 0; i < extraBytes; ++i) {
                  value <<= 6;
                  if (start < end) {
                     if (!lenient && (bytes[start] & 192) != 128) {
                        throw new IllegalArgumentException("Invalid UTF8");
                     }

                     value |= bytes[start++] & 63;
                  } else if (!lenient) {
                     throw new IllegalArgumentException("Invalid UTF8");
                  }
               }

               if (!lenient && value < minValue || value >= '\ud800' && value <= '\udfff') {
                  throw new IllegalArgumentException("Invalid UTF8");
               }

               if (value > '\uffff') {
                  char high = (char)(value - 65536 >> 10 | 0xd800);
                  char low = (char)(value & 1023 | 0xdc00);
                  output.append(high);
                  output.append(low);
               } else {
                  output.append((char)value);
               }
            }
         }

         return output.toString();
      }
   }

   public static int encodeUtf8(String string, byte[] buffer, int index) {
      int length = string.length();
      int offset = index;

      for(int i = 0; i < length; ++i) {
         int value = string.charAt(i);
         // combine a surrogate pair into one code point
         if (value >= '\ud800' && value <= '\udfff' && i + 1 < length) {
            char next = string.charAt(i + 1);
            if ((next & 64512 ^ value & 64512) == 1024) {
               ++i;
               if ((next & '\ufc00') == '\ud800') {
                  char temp = (char)value;
                  value = next;
                  next = temp;
               }

               value = ((value & 1023) << 10 | next & 1023) + 65536;
            }
         }

         if (value <= 127) {
            if (buffer != null) {
               buffer[offset] = (byte)value;
            }

            ++offset;
         } else if (value <= 2047) {
            if (buffer != null) {
               buffer[offset] = (byte)(192 | value >> 6);
               buffer[offset + 1] = (byte)(128 | value & 63);
            }

            offset += 2;
         } else if (value <= '\uffff') {
            if (buffer != null) {
               buffer[offset] = (byte)(224 | value >> 12);
               buffer[offset + 1] = (byte)(128 | value >> 6 & 63);
               buffer[offset + 2] = (byte)(128 | value & 63);
            }

            offset += 3;
         } else {
            if (buffer != null) {
               buffer[offset] = (byte)(240 | value >> 18);
               buffer[offset + 1] = (byte)(128 | value >> 12 & 63);
               buffer[offset + 2] = (byte)(128 | value >> 6 & 63);
               buffer[offset + 3] = (byte)(128 | value & 63);
            }

            offset += 4;
         }
      }

      return offset;
   }

   public static String decodeUrl(String string) throws IOException {
      int length = string.length();
      byte[] buffer = new byte[length];
      int position = 0;

      try {
         for(int i = 0; i < length; ++position) {
            char ch = string.charAt(i);
            switch(ch) {
            case '%':
               if (string.length() < i + 3) {
                  throw new IOException((new StringBuffer("bad URL: ")).append(string).toString());
               }

               int value = Integer.parseInt(string.substring(i + 1, i + 3), 16);
               buffer[position] = (byte)value;
               i += 2;
               break;
            case '+':
               buffer[position] = 32;
               break;
            default:
               buffer[position] = (byte)ch;
            }

            ++i;
         }
      } catch (NumberFormatException e) {
         throw new IOException(e.getMessage());
      }

      return decodeUtf8(buffer, 0, position, true);
   }

   public static String encodeUrl(String string) {
      byte[] bytes = toUtf8(string);
      int length = bytes.length;
      StringBuffer output = new StringBuffer(length);

      for(int i = 0; i < length; ++i) {
         int value = bytes[i];
         if ((65 > value || value > 90) && (97 > value || value > 122) && (48 > value || value > 57) && value != 45 && value != 95 && value != 46 && value != 33 && value != 126 && value != 42 && value != 39 && value != 40 && value != 41) {
            if (value == 32) {
               output.append('+');
            } else {
               output.append('%');
               output.append(HEX_DIGITS[value >> 4 & 15]);
               output.append(HEX_DIGITS[value & 15]);
            }
         } else {
            output.append((char)value);
         }
      }

      return output.toString();
   }

   public static String getHostOf(String url) {
      if (!TextUtil.isEmpty(url)) {
         if (url.toLowerCase().startsWith("http://")) {
            url = url.substring("http://".length());
         } else if (url.toLowerCase().startsWith("https://")) {
            url = url.substring("https://".length());
         }

         char[] delimiters = new char[]{'/', '#', '?'};

         for(int i = 0; i < delimiters.length; ++i) {
            int index = url.indexOf(delimiters[i]);
            if (index != -1) {
               url = url.substring(0, index);
            }
         }

         return url;
      } else {
         return "";
      }
   }

   public static String resolveUrl(String base, String href) {
      if (!TextUtil.isEmpty(base)) {
         int scheme = href.indexOf(58);
         if (scheme <= 1 || scheme >= 7) {
            int start;
            if (href.startsWith("//")) {
               start = base.indexOf("//");
               StringBuffer builder = new StringBuffer();
               if (start != -1) {
                  base = base.substring(0, start);
               }

               return builder.append(base).append(href).toString();
            }

            start = base.indexOf(35);
            int endOfPath = base.indexOf(63);
            if (start != -1 || endOfPath != -1) {
               if (start != -1 && endOfPath != -1) {
                  start = Math.min(start, endOfPath);
               } else if (start == -1) {
                  start = endOfPath;
               }

               base = base.substring(0, start);
            }

            start = base.indexOf(58);
            int index;
            if (href.startsWith("/")) {
               index = base.indexOf(47, start + 3);
               StringBuffer builder = new StringBuffer();
               if (index != -1) {
                  base = base.substring(0, index);
               }

               return builder.append(base).append(href).toString();
            }

            index = base.lastIndexOf(47);
            return index <= start + 2 ? (new StringBuffer(String.valueOf(base))).append('/').append(href).toString() : (new StringBuffer(String.valueOf(base.substring(0, index + 1)))).append(href).toString();
         }
      }

      return href;
   }

   public static Checker readByVersion(DataInput in, short version) throws IOException {
      int count;
      if (version == 1025) {
         Item point = Item.read(in);
         in.readUTF();
         in.readUTF();
         String description = in.readUTF();
         byte kind = in.readByte();
         String lat = TextUtil.orDefault(AppConfig.getString(22), "");
         int index = description.indexOf(lat);
         String nameText;
         if (index != -1) {
            int startAddress = index + lat.length();
            int endAddress = description.indexOf(31, startAddress);
            if (endAddress == -1) {
               endAddress = description.length();
            }

            nameText = description.substring(startAddress, endAddress);
         } else {
            nameText = "";
         }

         String text;
         int distIdx = description.indexOf("dirto:");
         if (distIdx != -1) {
            int startDist = distIdx + "dirto:".length();
            int endDist = description.indexOf(31, startDist);
            text = description.substring(startDist, endDist);
         } else {
            text = "";
         }

         String dist = null;
         int comma = text.indexOf(", ");
         if (comma != -1) {
            dist = text.substring(comma + 2);
            text = text.substring(0, comma);
         }

         Checker badge = new Checker(point, "", text, dist, nameText, kind);
         if (badge.kind >= 8) {
            in.readUTF();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readByte();
         }

         return badge;
      } else if (version == 1026) {
         String name = in.readUTF();
         Anchored geometry;
         switch(in.readByte()) {
         case 1:
            geometry = Item.read(in);
            break;
         case 2:
            geometry = Route.readV1(in);
            break;
         case 3:
            geometry = PolygonRegion.readFrom(in);
            break;
         case 4:
            geometry = EmptyTile.readArea(in);
            break;
         default:
            throw new IOException("Unsupported Geometry");
         }

         String description = in.readUTF();
         String phone = in.readUTF();
         in.readUTF();
         in.readUTF();
         in.readUTF();
         in.readUTF();
         in.readUTF();
         String address = in.readUTF();
         byte kind = in.readByte();
         if (kind == 8) {
            kind = 1;
         } else if (kind == 9) {
            kind = 1;
         }

         String primaryAddress = in.readUTF();
         String balloonText = in.readUTF();
         String displayAddress = in.readUTF();
         count = in.readUnsignedShort();
         EmptyTile[] extensions = new EmptyTile[count];

         for(int i = 0; i < count; ++i) {
            String key = in.readUTF();
            String value = in.readUTF();
            int attrCount = in.readUnsignedShort();
            Hashtable attributes = new Hashtable();
            String[] order = new String[attrCount];

            for(int j = 0; j < attrCount; ++j) {
               String attrKey = in.readUTF();
               String attrValue = in.readUTF();
               attributes.put(attrKey, attrValue);
               order[j] = attrKey;
            }

            extensions[i] = new EmptyTile(key, value, attributes, order);
         }

         if (kind == 12) {
            in.readUTF();
            in.readUTF();
            in.readUTF();
            int length = in.readInt();
            if (length > 0) {
               in.readFully(new byte[length]);
            }
         }

         return new Checker(geometry, name, description, phone, address, kind, primaryAddress, balloonText, displayAddress, extensions);
      } else {
         DataRecord record = new DataRecord(MessageKind.TYPE_NODE);
         record.readFrom((InputStream)in, in.readInt());
         return fromBag(record);
      }
   }

   public final EmptyTile[] getExtendedData() {
      int count = this.root.getCount(12);
      EmptyTile[] tiles = new EmptyTile[count];

      for(int i = 0; i < count; ++i) {
         tiles[i] = EmptyTile.fromRecord(this.root.getRecordAt(12, i));
      }

      return tiles;
   }

   public final DateInputForm[] getStyles() {
      int count = this.root.getCount(100);
      DateInputForm[] styles = new DateInputForm[count];

      for(int i = 0; i < count; ++i) {
         styles[i] = DateInputForm.fromStore(this.root.getRecordAt(100, i));
      }

      return styles;
   }

   // ---------------------------------------------------------------- place panel accessors

   /** Set while the place is still being looked up: it offers no phone or search actions yet. */
   public boolean closed;

   /** Width of the place's marker on the map: its style image, else the marker of its kind. */
   public final int getWidthHint() {
      return this.getTimeZoneOffset();
   }

   /** Height of the place's marker on the map: its style image, else the marker of its kind. */
   public final int getHeightHint() {
      return this.getCursor();
   }

   /** The place is marked hidden (field 123): nothing can be done with it. */
   public final boolean isEmpty() {
      return this.isHidden();
   }

   /** The place carries a listing (field 70): its website, thumbnail and address lines are shown. */
   public final boolean hasRoute() {
      return this.root.hasKey(70);
   }

   /** The place has a secondary label (field 90, 92), as a route or a line has. */
   public final boolean isRoute() {
      return !TextUtil.isEmpty(this.getAdminArea());
   }

   /** Type 1 of field 1. */
   public final boolean hasFlag() {
      return this.isTypeWalk();
   }

   /** Type 0 of field 1: a plain point. */
   public final boolean hasTransit() {
      return this.isTypeNone();
   }

   /** The website of the listing (field 70, 73). */
   public final String getWebsite() {
      return getString(this.root, 70, 73);
   }

   /** The title of the website of the listing (field 70, 72). */
   public final String getWebsiteTitle() {
      return getString(this.root, 70, 72);
   }

   /** The place has no address lines (field 4), so it cannot be saved as a favourite. */
   public final boolean isFavorite() {
      return this.root.getCount(4) == 0;
   }

   /** The place has a rating (field 118, 1), so nearby search is not offered. */
   public final boolean hasNearby() {
      return this.hasPhotoCount();
   }

   /** The place comes from a KML layer (field 90). */
   public final boolean hasKml() {
      return this.root.hasKey(90);
   }

   /** The address of the KML layer the place comes from (field 90, 94, 8). */
   public final String getKmlUrl() {
      return this.getSnippet();
   }

   /** The number of reviews (field 118, 4). */
   public final int getResultCount() {
      return this.getPhotoCount();
   }

   /** The number of reviews (field 118, 4): a place with some gets a reviews tab. */
   public final int getScore() {
      return this.getPhotoCount();
   }

   /** The id of the place for reviews (field 110, 125), or -1. */
   public final long getZone() {
      return getLong(this.root, 110, 125);
   }

   /** The place has a rating or an id, so the search that found it can be changed. */
   public final boolean isSearch() {
      return this.hasPhotoCount() || this.getZone() != -1L;
   }

   /** The line under the name (field 70, 115). */
   public final String getOwner() {
      return this.describe();
   }

   /** The name of the details group (field 90, 94, 2). */
   public final String getNote() {
      return this.getName();
   }

   /** The extra line of the place (field 90, 94, 7), shown last in its row and in the shared text. */
   public final String getExtra() {
      return this.getDescription();
   }

   /** The first address line (field 4). */
   public final String getDistance() {
      return readStringAt(4, 0, this.root);
   }

   /** The second address line (field 4). */
   public final String getUnit() {
      return readStringAt(4, 1, this.root);
   }

   /** The short name shown under the title of a route or line in the results: its first address line, else its secondary label. */
   public final String getSubtitle() {
      return this.getBestName();
   }

   /** The attribution of the listing (field 70, 116). */
   public final String getHint() {
      return this.getImageUrl();
   }

   /** More text about the place (field 139). */
   public final String getCaption() {
      return getStringOrEmpty(this.root, 139);
   }

   public final boolean hasTitle() {
      return !TextUtil.isEmpty(this.getCaption());
   }

   /** Routes and lines have a second page of details. */
   public final boolean hasNotes() {
      return this.isPolygonal();
   }

   /** The title of the place's row in the results. */
   public final String getTitle() {
      return this.getLabel();
   }

   /** The text of a link to the url: without its scheme and a trailing '/'. */
   public static String getLinkLabel(String url) {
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

   /** The secondary label (field 90, 92). */
   public final String getX() {
      return this.getAdminArea();
   }

   /** The primary label (field 90, 93), the link of the secondary one. */
   public final String getY() {
      return this.getLocality();
   }

   /** The description of the details (field 90, 95): a link, markup or plain text. */
   public final String getDetail() {
      return getString(this.root, 90, 95);
   }

   /** The category chain shown under the description, or "". */
   public final String getSummary() {
      String path = this.getCategoryPath();
      return path == null ? "" : path;
   }

   /** The attribution shown under the description (field 70, 116). */
   public final String getFootnote() {
      return this.getImageUrl();
   }

   /** The extended data entries of the place. */
   public final EmptyTile[] getSections() {
      return this.getExtendedData();
   }

   /** The styles of the place with their images, which pages of the place may show by name. */
   public final DateInputForm[] getAttachments() {
      return this.getStyles();
   }

   /** A mailto link sharing the place. */
   public static String buildShareText(String[] to, String subject, String body) {
      return buildMailto(to, subject, body);
   }

   /** The point the place is shown at; null for a place without geometry. */
   public final Item getTarget() {
      return this.getPoint();
   }

   /** Marked places (a marker style set) can always be picked in the results. */
   public final boolean isSpecial() {
      return this.markerStyle != 0;
   }

   /** A route or line: its row shows its short name and the route label instead of the address. */
   public final boolean isCompact() {
      return this.isRoute();
   }

   /** A listing (field 70): its row is framed, headed by the sponsored label, and never preselected. */
   public final boolean isExpanded() {
      return this.hasRoute();
   }

   /** The first address line (field 4). */
   public final String getLine1() {
      return readStringAt(4, 0, this.root);
   }

   /** The second address line (field 4). */
   public final String getLine2() {
      return readStringAt(4, 1, this.root);
   }

   /** The address lines of a listing, joined. */
   public final String getAltLine1() {
      return this.getCoordinates();
   }

   /** The line under the name of a listing (field 70, 115). */
   public final String getAltLine2() {
      return this.describe();
   }

   /** Type 1 places get the transit label in their row. */
   public final boolean hasSecondary() {
      return this.hasFlag();
   }

   /** The place has an extra line to show last in its row. */
   public final boolean hasTertiary() {
      return !TextUtil.isEmpty(this.getExtra());
   }

   /** The text without its inline glyphs (char 1 and the glyph character after it). */
   public static String formatLabel(String text) {
      StringBuffer buffer = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch == '\u0001') {
            ++i;
         } else {
            buffer.append(ch);
         }
      }
      return buffer.toString();
   }
}
