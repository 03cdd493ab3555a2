package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class Place extends TreeNode implements Locatable {
   public ProtoMessage message;
   public byte placeType;
   public Region geometry;
   private Hashtable flags;
   public GameImage image;
   public boolean pending;
   /** Set on every place of a result list at once, see UiHelper.setAllItemsFlag. */
   public boolean flagged;
   private static final char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

   public Place(Region geo, String title, String content, String meta, String label, byte placeType) {
      this(geo, title, content, meta, label, placeType, null, null, null, new FixedVector[0]);
   }

   public final String[] getLabels() {
      return new String[] {this.getLocation().toString(), this.getAddressSummary()};
   }

   public Place(Region geom, String name, byte placeType) {
      this(geom, name, null, null, null, placeType);
   }

   public static Place readLegacy(DataInput input) throws IOException {
      String title = input.readUTF();
      Coordinate point = Coordinate.readFrom(input);
      String content = input.readUTF();
      String meta = input.readUTF();
      String label = input.readUTF();
      input.readByte();
      input.readUTF();
      input.readUTF();
      Place place = new Place(point, title, content, meta, label, (byte)1);
      place.placeType = 6;
      return place;
   }

   public static byte[] toUtf8(String s) {
      byte[] result = new byte[writeUtf8(s, (byte[])null, 0)];
      writeUtf8(s, result, 0);
      return result;
   }

   public final void writeTo(DataOutput output) throws IOException {
      output.writeInt(this.message.getSerializedSize());
      this.message.writeTo((OutputStream)output);
   }

   public final void setRating(int rating) {
      this.message.getMessage(110).setInt(125, rating);
   }

   public final void setText(String s) {
      super.setText(s);
      this.message.setString(2, s);
   }

   /** The text setText gives: the place's title (field 2), as it was read or made. */
   public final String getText() {
      return this.message.hasField(2) ? this.message.getString(2) : super.getText();
   }

   public final void setDescription(String s) {
      this.message.setString(11, s);
   }

   public final String getPrimaryLabel() {
      return getStringAtIndex(this.message, 90, 93);
   }

   public final String getSecondaryLabel() {
      return getStringAtIndex(this.message, 90, 92);
   }

   public final String getAttributionText() {
      return getStringAtIndex(this.message, 70, 116);
   }

   public final String getWebsiteUrl() {
      return getStringAtIndex(this.message, 70, 72);
   }

   public final String getPhoneNumber() {
      return getStringAtIndex(this.message, 70, 71);
   }

   public final String getCategoryText() {
      return getStringAtIndex(this.message, 70, 115);
   }

   public final String getReviewText() {
      return getStringAtIndex(this.message, 70, 73);
   }

   public final String getAddressLine2() {
      return getIndexedString(4, 1, this.message);
   }

   public final String getAddressLine1() {
      return getIndexedString(4, 0, this.message);
   }

   public final String getAddressSummary() {
      ProtoMessage msg = this.message;
      return joinNonEmpty(getIndexedString(4, 0, msg), getIndexedString(4, 1, msg));
   }

   public static ProtoMessage createChildAt(ProtoMessage parent, int index) {
      ProtoMessage child = parent.getSubMessage(index);
      parent.addMessage(index, child);
      return child;
   }

   public static Place create(Coordinate coordinate, String title) {
      return new Place(coordinate, title, (byte)6);
   }

   public static Place wrap(ProtoMessage message) {
      return new Place(message);
   }

   public final String getRouteName() {
      return getStringAt(this.findDetails(), 2);
   }

   public final int getRouteCount() {
      return getIntAt(this.findDetails(), 9);
   }

   public final String getRouteType() {
      return getStringAt(this.findDetails(), 7);
   }

   public final String getRouteId() {
      return getStringAt(this.findDetails(), 8);
   }

   public final String getStartLabel() {
      return this.message.getString(124);
   }

   public final String getEndLabel() {
      return this.message.getString(102);
   }

   public final String getPhone() {
      return getStringAt(this.message, 11);
   }

   public final String getWaypointLabel() {
      return getStringAt(this.message, 24);
   }

   public final String getWaypointName() {
      return getStringAt(this.message, 23);
   }

   public final long getDuration() {
      return getLongOrMinusOne(this.message, 119);
   }

   public final byte getFlags() {
      return this.placeType;
   }

   public final String getDisplayName() {
      return this.getName();
   }

   public final String getPhoneDigits() {
      return digitsOnly(this.getPhone());
   }

   public final boolean isFlagged() {
      return isMarked(this.message);
   }

   public final boolean isIncomplete() {
      if (this.isPathLike()) {
         return !StringUtil.isNullOrEmpty(this.getPrimaryLabel()) || !StringUtil.isNullOrEmpty(this.getRouteType()) || !StringUtil.isNullOrEmpty(this.getName());
      } else if (!StringUtil.isNullOrEmpty(this.getName()) || !StringUtil.isNullOrEmpty(this.getWaypointName())) {
         return true;
      } else {
         this.getSubItems();
         return this.getSubItems().length > 0;
      }
   }

   public static boolean isGmfUrl(String url) {
      return !StringUtil.isNullOrEmpty(url) && url.indexOf(".google.") != -1 && url.indexOf(".google.") < 15 && url.indexOf("/gmf/") != -1;
   }

   public static String getIndexedString(int fieldIndex, int repeatIndex, ProtoMessage message) {
      return message.countValues(fieldIndex) > repeatIndex ? message.getStringAt(fieldIndex, repeatIndex) : "";
   }

   public final String getName() {
      if (this.message.countValues(18) > 0) {
         ProtoMessage nameMessage = this.message.getMessageAt(18, 0);
         return nameMessage.getString(19);
      } else {
         return "";
      }
   }

   public final boolean hasNoCount() {
      return 0 == (int)getLongAtIndex(this.message, 110, 125);
   }

   public final boolean isPathLike() {
      return !this.isLine() && !this.isTrail() ? false : true;
   }

   public final Coordinate getLocation() {
      Region geom = this.geometry;
      return geom != null ? geom.getCoordinate() : null;
   }

   public final void setTooltip(String tooltip) {
      if (!StringUtil.isNullOrEmpty(tooltip)) {
         this.getOrCreateDetails().setString(7, tooltip);
      }

   }

   public final void setRouteId(String routeId) {
      if (!StringUtil.isNullOrEmpty(routeId)) {
         this.getOrCreateDetails().setString(8, routeId);
      }

   }

   public final void setLabel(String label) {
      if (!StringUtil.isNullOrEmpty(label)) {
         this.getOrCreateDetails().setString(2, label);
      }

   }

   public final void setNameText(String tooltip) {
      if (!StringUtil.isNullOrEmpty(tooltip)) {
         ProtoMessage details = new ProtoMessage((AttributedText)null);
         details.setString(19, tooltip);
         this.message.addMessage(18, details);
      }

   }

   private static void appendQueryParam(StringBuffer out, String param) {
      if (param.length() != 0) {
         String current = out.toString();
         char sep = current.indexOf(63) != -1 ? '&' : '?';
         out.append(sep).append(param);
      }

   }

   public final String toString() {
      StringBuffer buff = new StringBuffer();
      Coordinate loc = this.getLocation();
      if (loc != null) {
         buff.append(loc.toString());
      }

      buff.append(":");
      buff.append(this.getTitle());
      buff.append(":");
      if (this.getAddressLine1() != null) {
         buff.append(this.getAddressLine1());
      }

      buff.append(":");
      if (this.getAddressLine1() != null) {
         buff.append(this.getAddressLine2());
      }

      return buff.toString();
   }

   public static String mailtoUri(String[] to, String subject, String body) {
      StringBuffer out = new StringBuffer();
      out.append("mailto:");
      for(int i = 0; to != null && i < to.length; ++i) {
         if (i > 0) {
            out.append(',');
         }

         out.append(to[i]);
      }

      if (!StringUtil.isNullOrEmpty(subject)) {
         appendQueryParam(out, new StringBuffer().append("subject=").append(urlEncode(subject)).toString());
      }

      if (!StringUtil.isNullOrEmpty(body)) {
         appendQueryParam(out, new StringBuffer().append("body=").append(urlEncode(body)).toString());
      }

      return out.toString();
   }

   public static String joinNonEmpty(String a, String b) {
      StringBuffer result = new StringBuffer();
      if (!StringUtil.isNullOrEmpty(a)) {
         result.append(a);
      }

      if (!StringUtil.isNullOrEmpty(b)) {
         if (result.length() > 0) {
            result.append(", ");
         }

         result.append(b);
      }

      return result.toString();
   }

   public static String digitsOnly(String s) {
      if (!StringUtil.isNullOrEmpty(s)) {
         StringBuffer result = new StringBuffer(s.length());

         for(int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '+') {
               result.append(c);
            }
         }

         return result.toString();
      } else {
         return "";
      }
   }

   private static String nullToEmpty(String s) {
      return s != null ? s : "";
   }

   public final int getMinZoom() {
      return this.image == null ? UiHelper.getInstance().getMarkerWidth(this.placeType) : this.image.getWidth();
   }

   public final int getMaxZoom() {
      return this.image != null ? this.image.getHeight() : UiHelper.getInstance().getMarkerHeight(this.placeType);
   }

   public final String getBestName() {
      return !StringUtil.isNullOrEmpty(this.getAddressLine1()) ? this.getAddressLine1() : this.getSecondaryLabel();
   }

   public final String getCanonicalUrl() {
      String url = this.getName();
      String alt = this.getRouteId();
      if (isGmfUrl(url) && !StringUtil.isNullOrEmpty(alt)) {
         url = alt;
      }

      return stripUrlSuffix(url);
   }

   public final String getTitle() {
      String result = !this.message.hasField(2) ? String.valueOf("") : this.message.getString(2);
      if (StringUtil.isNullOrEmpty(result)) {
         if (this.isPathLike()) {
            result = this.getBestName();
         } else {
            String text1 = this.getAddressLine1();
            String text2 = this.getAddressLine2();
            if (!LocationReporter.isTrialBuild() ? text1.equals("") : !text2.equals("")) {
               result = text2;
            } else {
               result = text1;
            }
         }
      }

      return result;
   }

   public final void markFlag(short flag) {
      if (this.flags == null) {
         this.flags = new Hashtable();
      }

      this.flags.put(new Short(flag), "");
   }

   public final boolean hasFlag(short flag) {
      return this.flags != null && this.flags.containsKey(new Short(flag));
   }

   public final boolean hasZoomRange() {
      return this.image != null ? true : false;
   }

   public final boolean isPoint() {
      if (this.message.getInt(1) == 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isPolygon() {
      if (this.message.getInt(1) == 6) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isRoute() {
      return this.message.getInt(1) != 1 ? false : true;
   }

   public final boolean isArea() {
      return this.message.getInt(1) != 3 ? false : true;
   }

   public final boolean isLine() {
      if (this.message.getInt(1) == 5) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isTrail() {
      if (this.message.getInt(1) == 2) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean isMarked(ProtoMessage message) {
      if (message.hasField(123) && message.getBool(123)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isPinned() {
      if (this.message.hasField(126) && this.message.getBool(126)) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasEstimate() {
      if (this.message.hasField(118)) {
         ProtoMessage estimate = this.message.getMessage(118);
         if (estimate.hasField(1) && estimate.getInt(1) > 0) {
            return true;
         }
      }

      return false;
   }

   public final int getEstimateCount() {
      if (this.message.hasField(118)) {
         ProtoMessage estimate = this.message.getMessage(118);
         if (estimate.hasField(4)) {
            return estimate.getInt(4);
         }
      }

      return 0;
   }

   public static ProtoMessage getChild(ProtoMessage message, int fieldIndex) {
      return message != null && message.hasField(fieldIndex) ? message.getMessage(fieldIndex) : null;
   }

   public static int getIntOrDefault(ProtoMessage message, int fieldIndex, int defaultValue) {
      try {
         return message != null && message.hasField(fieldIndex) ? message.getInt(fieldIndex) : defaultValue;
      } catch (IllegalArgumentException e) {
         return defaultValue;
      } catch (ClassCastException e) {
         return defaultValue;
      }
   }

   public static int getIntAt(ProtoMessage message, int fieldIndex) {
      return getIntOrDefault(message, fieldIndex, 0);
   }

   public static int getIntAtOr(ProtoMessage parent, int index, int field, int defaultValue) {
      try {
         return getIntOrDefault(getChild(parent, index), field, defaultValue);
      } catch (IllegalArgumentException e) {
         return defaultValue;
      } catch (ClassCastException e) {
         return defaultValue;
      }
   }

   public static long getLongOrZero(ProtoMessage message, int fieldIndex) {
      try {
         return message != null && message.hasField(fieldIndex) ? message.getLong(fieldIndex) : 0L;
      } catch (IllegalArgumentException e) {
         return 0L;
      } catch (ClassCastException e) {
         return 0L;
      }
   }

   public static long getLongOrMinusOne(ProtoMessage message, int fieldIndex) {
      try {
         return message != null && message.hasField(fieldIndex) ? message.getLong(fieldIndex) : -1L;
      } catch (IllegalArgumentException e) {
         return -1L;
      } catch (ClassCastException e) {
         return -1L;
      }
   }

   public static long getLongAtIndex(ProtoMessage parent, int index, int field) {
      try {
         return getLongOrMinusOne(getChild(parent, index), field);
      } catch (IllegalArgumentException e) {
         return -1L;
      } catch (ClassCastException e) {
         return -1L;
      }
   }

   public static String getStringAt(ProtoMessage message, int fieldIndex) {
      try {
         return message != null && message.hasField(fieldIndex) ? message.getString(fieldIndex) : "";
      } catch (ClassCastException e) {
         return "";
      }
   }

   public static String getStringAtIndex(ProtoMessage parent, int index, int field) {
      try {
         return getStringAt(getChild(parent, index), field);
      } catch (ClassCastException e) {
         return "";
      }
   }

   public static void skipFully(DataInput input, int bytesToSkip) throws IOException {
      if (bytesToSkip < 0) {
         throw new IllegalArgumentException();
      } else {
         if (bytesToSkip > 0) {
            byte[] buffer = new byte[Math.min(2048, bytesToSkip)];

            while(bytesToSkip > 0) {
               int chunk = Math.min(bytesToSkip, buffer.length);
               bytesToSkip -= chunk;
               input.readFully(buffer, 0, chunk);
            }
         }

      }
   }

   private static void closeOutputQuietly(OutputStream output) {
      try {
         output.close();
      } catch (IOException e) {
      }

   }

   public static void closeInputQuietly(InputStream input) {
      try {
         if (input != null) {
            input.close();
         }
      } catch (IOException e) {
      }

   }

   public static byte[] readAllBytes(InputStream input) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream(32);

         try {
            byte[] buffer = new byte[512];

            while(true) {
               int read = input.read(buffer);
               if (read == -1) {
                  byte[] bytes = out.toByteArray();
                  return bytes;
               }

               out.write(buffer, 0, read);
            }
         } finally {
            closeOutputQuietly(out);
         }
      } finally {
         closeInputQuietly(input);
      }
   }

   public static ProtoMessage readNode(AttributedText resources, DataInput input) {
      try {
         ProtoMessage message = new ProtoMessage(resources);
         // a negative length marks a compressed payload
         int signedLength = input.readInt();
         int declaredLength = Math.abs(signedLength);
         LimitedBufferedStream bounded = new LimitedBufferedStream((InputStream)input, declaredLength);
         InputStream payload = signedLength < 0 ? new DecompressingStream(bounded) : bounded;
         message.mergeFrom(payload);
         if (payload.read() != -1) {
            throw new IOException();
         } else {
            return message;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public final void setGeometry(Region geometry) {
      ProtoMessage target = this.message;
      ProtoMessage out = null;
      if (geometry != null) {
         out = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1207);

         try {
            switch(geometry.getType()) {
            case 1:
               out.setInt(1, 1);
               out.setMessage(2, FixedVector.ofPoint((Coordinate)geometry));
               break;
            case 2:
               out.setInt(1, 2);
               out.setMessage(3, ((Codec)geometry).encode());
               break;
            case 3:
               out.setInt(1, 3);
               out.setMessage(7, ((PolygonShape)geometry).encode());
               break;
            case 4:
               out.setInt(1, 4);
               out.setMessage(13, FixedVector.ofMultiPoint((Coordinate)geometry));
            }
         } catch (IOException e) {
            EventLogger.logError("PROTO", e);
         }
      }

      target.setMessage(3, out);
      this.geometry = geometry;
   }

   private Place(ProtoMessage protoMessage) {
      this.message = protoMessage;
      ProtoMessage geomMsg = protoMessage.getMessage(3);
      Object toSet = null;
      if (geomMsg != null) {
         try {
            switch(geomMsg.getInt(1)) {
            case 1:
               toSet = FixedVector.readPoint(geomMsg.getMessage(2));
               break;
            case 2:
               toSet = Codec.fromProto(geomMsg.getMessage(3));
               break;
            case 3:
               toSet = PolygonShape.decode(geomMsg.getMessage(7));
               break;
            case 4:
               toSet = FixedVector.readMultiPoint(geomMsg.getMessage(13));
               break;
            case 5:
               toSet = FixedVector.readPolygon(geomMsg.getMessage(14));
               break;
            default:
               throw new IOException("Unsupported Geometry");
            }
         } catch (IOException e) {
            EventLogger.logError("PROTO", e);
            toSet = null;
         }
      }

      this.geometry = (Region)toSet;
      DateInputScreen[] attachments = this.getSubEntries();

      // the first attachment with input mode 0 supplies the image
      for(int i = 0; i < attachments.length; ++i) {
         if (attachments[i].inputMode != 0) {
            continue;
         }

         try {
            byte[] payload = attachments[i].bytes;
            if (payload != null) {
               this.image = LocationReporter.getInstance().getDeviceStore().decodeImage(payload, 0, payload.length);
            }
         } catch (RuntimeException e) {
            EventLogger.logError("PROTO", e);
         }
         break;
      }

      if (protoMessage.getBool(22)) {
         switch(protoMessage.getInt(1)) {
         case 0:
            if (isMarked(protoMessage)) {
               this.placeType = 15;
               return;
            }

            this.placeType = 1;
            return;
         case 1:
            this.placeType = 10;
            return;
         case 2:
         case 5:
            this.placeType = 11;
            return;
         case 3:
            this.placeType = 12;
            return;
         case 4:
            this.placeType = 2;
            return;
         case 6:
            this.placeType = 14;
            return;
         default:
            this.placeType = 1;
            return;
         }
      }

      this.placeType = 0;
   }

   public Place(Region geometry, String label, String addrLine1, String addrLine2, String description, byte placeType, String city, String state, String country, FixedVector[] subItems) {
      int protoType = 0;
      this.message = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1214);
      this.message.setString(2, nullToEmpty(label));
      this.setGeometry(geometry);
      this.message.addString(4, nullToEmpty(addrLine1));
      this.message.addString(4, nullToEmpty(addrLine2));
      this.message.setString(11, nullToEmpty(description));
      if (!StringUtil.isNullOrEmpty(city)) {
         ProtoMessage nameMessage = new ProtoMessage((AttributedText)null);
         nameMessage.setString(19, city);
         this.message.addMessage(18, nameMessage);
      }

      if (!StringUtil.isNullOrEmpty(state)) {
         this.message.setString(23, state);
      }

      if (!StringUtil.isNullOrEmpty(country)) {
         this.message.setString(24, country);
      }

      switch(placeType) {
      case 1:
         protoType = 0;
         break;
      case 2:
         protoType = 4;
         break;
      case 10:
         protoType = 1;
         break;
      case 11:
         protoType = 2;
         break;
      case 12:
         protoType = 3;
         break;
      case 14:
         protoType = 6;
         break;
      case 15:
         protoType = 0;
         this.message.setBool(123, true);
      }

      this.message.setInt(1, protoType);
      this.message.setBool(22, placeType == 0 ? false : true);

      for(int i = 0; i < subItems.length; ++i) {
         ProtoMessage point = subItems[i].toRecord();
         this.message.addMessage(12, point);
      }

      this.placeType = placeType;
   }

   private ProtoMessage getOrCreateDetails() {
      if (!this.message.hasField(90)) {
         ProtoMessage details = new ProtoMessage((AttributedText)null);
         this.message.setMessage(90, details);
      }

      ProtoMessage details = this.message.getMessage(90);
      if (!details.hasField(94)) {
         ProtoMessage inner = new ProtoMessage((AttributedText)null);
         details.setMessage(94, inner);
      }

      return details.getMessage(94);
   }

   private ProtoMessage findDetails() {
      ProtoMessage details = null;
      if (this.message != null && this.message.hasField(90)) {
         details = this.message.getMessage(90);
      }

      return details != null && details.hasField(94) ? details.getMessage(94) : null;
   }

   public final String getBreadcrumb() {
      if (this.message.hasField(90)) {
         ProtoMessage details = this.message.getMessage(90);
         StringBuffer chain = new StringBuffer();
         int count = details.countValues(91);
         if (count > 0) {
            for(int i = 0; i < count; ++i) {
               chain.append(details.getStringAt(91, i));
               if (i != count - 1) {
                  chain.append(" > ");
               }
            }
         }

         return chain.toString();
      } else {
         return null;
      }
   }

   public final String getRatingText() {
      ProtoMessage rating = this.message.getMessage(118);
      StringBuffer out = new StringBuffer();
      if (rating.hasField(1)) {
         int score = rating.getInt(1);

         for(int star = 0; star < 5; ++star) {
            out.append('\u0001');
            if (score < 750) {
               if (score >= 250) {
                  out.append('\ued20');
               } else {
                  out.append('\ued21');
               }
            } else {
               out.append('\ued1f');
            }

            score -= 1000;
         }
      }

      int reviews = 0;
      if (rating.hasField(5)) {
         for(int i = 0; i < 5; ++i) {
            reviews += rating.getIntAt(5, i);
         }
      }

      if (reviews > 0) {
         if (out.length() > 0) {
            out.append(" - ");
         }

         if (reviews != 1) {
            String[] args = new String[]{Integer.toString(reviews)};
            out.append(StringUtil.formatMessage(LocationReporter.getLocaleString(381), args));
         } else {
            out.append(LocationReporter.getLocaleString(382));
         }
      }

      return out.toString();
   }

   // decodes buffer[offset, end); in lenient mode malformed sequences do not throw
   public static String decodeUtf8(byte[] buffer, int offset, int end, boolean lenient) {
      StringBuffer result = new StringBuffer(end - offset);
      int pos = offset;

      while(pos < end) {
         int c = buffer[pos] & 255;
         ++pos;
         if (c > 127) {
            if (c < 245) {
               int limit = 224;
               int extra = 1;
               int mask = 31;
               int minValue = 128;

               while(c >= limit) {
                  limit = limit >> 1 | 128;
                  minValue <<= extra == 1 ? 4 : 5;
                  ++extra;
                  mask >>= 1;
               }

               int code = c & mask;

               for(int k = 0; k < extra; ++k) {
                  code <<= 6;
                  if (pos < end) {
                     if (!lenient && (buffer[pos] & 192) != 128) {
                        throw new IllegalArgumentException("Invalid UTF8");
                     }

                     code |= buffer[pos] & 63;
                     ++pos;
                  } else if (!lenient) {
                     throw new IllegalArgumentException("Invalid UTF8");
                  }
               }

               if (!lenient && code < minValue || code >= '\ud800' && code <= '\udfff') {
                  throw new IllegalArgumentException("Invalid UTF8");
               }

               if (code > '\uffff') {
                  int offsetCode = code - 65536;
                  result.append((char)(offsetCode >> 10 | 55296));
                  result.append((char)(56320 | offsetCode & 1023));
                  continue;
               }

               result.append((char)code);
               continue;
            }

            if (lenient) {
               result.append((char)c);
               continue;
            }

            throw new IllegalArgumentException("Invalid UTF8");
         }

         result.append((char)c);
      }

      return result.toString();
   }

   // with a null output only the encoded length is computed
   public static int writeUtf8(String string, byte[] output, int outIndex) {
      int len = string.length();

      for(int i = 0; i < len; ++i) {
         int code = string.charAt(i);
         if (code >= '\ud800' && code <= '\udfff' && i + 1 < len) {
            char next = string.charAt(i + 1);
            // a surrogate pair in either order
            if (((next & '\ufc00') ^ (code & '\ufc00')) == 1024) {
               ++i;
               int low;
               if ((next & '\ufc00') != '\ud800') {
                  low = next;
               } else {
                  low = code;
                  code = next;
               }

               code = ((code & 1023) << 10 | low & 1023) + 65536;
            }
         }

         if (code <= 127) {
            if (output != null) {
               output[outIndex] = (byte)code;
            }

            ++outIndex;
         } else if (code <= 2047) {
            if (output != null) {
               output[outIndex] = (byte)(192 | code >> 6);
               output[outIndex + 1] = (byte)(128 | code >> 0 & 63);
            }

            outIndex += 2;
         } else if (code <= '\uffff') {
            if (output != null) {
               output[outIndex] = (byte)(224 | code >> 12);
               output[outIndex + 1] = (byte)(128 | code >> 6 & 63);
               output[outIndex + 2] = (byte)(128 | code >> 0 & 63);
            }

            outIndex += 3;
         } else {
            if (output != null) {
               output[outIndex] = (byte)(240 | code >> 18);
               output[outIndex + 1] = (byte)(128 | code >> 12 & 63);
               output[outIndex + 2] = (byte)(128 | code >> 6 & 63);
               output[outIndex + 3] = (byte)(128 | code >> 0 & 63);
            }

            outIndex += 4;
         }
      }

      return outIndex;
   }

   public static String decodeUrlEncoded(String encoded) throws IOException {
      int len = encoded.length();
      byte[] utf8 = new byte[len];

      int dst;
      try {
         dst = 0;
         int src = 0;

         while(src < len) {
            char c = encoded.charAt(src);
            switch(c) {
            case '%':
               if (encoded.length() < src + 3) {
                  throw new IOException("bad URL: " + encoded);
               }

               utf8[dst++] = (byte)Integer.parseInt(encoded.substring(src + 1, src + 3), 16);
               src += 2;
               break;
            case '+':
               utf8[dst++] = 32;
               break;
            default:
               utf8[dst++] = (byte)c;
            }

            ++src;
         }
      } catch (NumberFormatException e) {
         throw new IOException(e.getMessage());
      }

      return decodeUtf8(utf8, 0, dst, true);
   }

   public static String urlEncode(String s) {
      byte[] utf8 = toUtf8(s);
      int len = utf8.length;
      StringBuffer buffer = new StringBuffer(len);

      for(int i = 0; i < len; ++i) {
         byte ch = utf8[i];
         if (65 <= ch && ch <= 90 || 97 <= ch && ch <= 122 || 48 <= ch && ch <= 57 || ch == 45 || ch == 95 || ch == 46 || ch == 33 || ch == 126 || ch == 42 || ch == 39 || ch == 40 || ch == 41) {
            buffer.append((char)ch);
         } else if (ch == 32) {
            buffer.append('+');
         } else {
            buffer.append('%');
            buffer.append(HEX_DIGITS[ch >> 4 & 15]);
            buffer.append(HEX_DIGITS[ch & 15]);
         }
      }

      return buffer.toString();
   }

   public static String stripUrlSuffix(String url) {
      if (!StringUtil.isNullOrEmpty(url)) {
         if (url.toLowerCase().startsWith("http://")) {
            url = url.substring("http://".length());
         } else if (url.toLowerCase().startsWith("https://")) {
            url = url.substring("https://".length());
         }

         char[] terminators = new char[]{'/', '#', '?'};

         for(int i = 0; i < terminators.length; ++i) {
            int idx = url.indexOf(terminators[i]);
            if (idx != -1) {
               url = url.substring(0, idx);
            }
         }

         return url;
      } else {
         return "";
      }
   }

   public static String resolveUrl(String base, String ref) {
      if (!StringUtil.isNullOrEmpty(base)) {
         int colon = ref.indexOf(58);
         if (colon > 1 && colon < 7) {
            return ref;
         }

         if (ref.startsWith("//")) {
            int schemeSep = base.indexOf("//");
            StringBuffer joined = new StringBuffer();
            if (schemeSep != -1) {
               base = base.substring(0, schemeSep);
            }

            return joined.append(base).append(ref).toString();
         }

         int fragStart = base.indexOf(35);
         int queryStart = base.indexOf(63);
         if (fragStart != -1 || queryStart != -1) {
            if (fragStart != -1 && queryStart != -1) {
               fragStart = Math.min(fragStart, queryStart);
            } else if (fragStart == -1) {
               fragStart = queryStart;
            }

            base = base.substring(0, fragStart);
         }

         int schemeEnd = base.indexOf(58);
         if (ref.startsWith("/")) {
            int pathStart = base.indexOf(47, schemeEnd + 3);
            StringBuffer joined = new StringBuffer();
            if (pathStart != -1) {
               base = base.substring(0, pathStart);
            }

            return joined.append(base).append(ref).toString();
         }

         int slash = base.lastIndexOf(47);
         if (slash <= schemeEnd + 2) {
            return (new StringBuffer()).append(base).append('/').append(ref).toString();
         }

         return (new StringBuffer()).append(base.substring(0, slash + 1)).append(ref).toString();
      }

      return ref;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   public static Place readVersioned(DataInput input, short version) throws IOException {
      if (version == 1025) {
         Coordinate point = Coordinate.readFrom(input);
         input.readUTF();
         input.readUTF();
         String label = input.readUTF();
         byte type = input.readByte();
         String infoPrefix = StringUtil.formatMessage(LocationReporter.getLocaleString(22), "");
         String routeName = "";
         int routeStart = label.indexOf(infoPrefix);
         if (routeStart != -1) {
            routeStart += infoPrefix.length();
            int end = label.indexOf(31, routeStart);
            routeName = label.substring(routeStart, end != -1 ? end : label.length());
         }

         String destination = "";
         int dirStart = label.indexOf("dirto:");
         if (dirStart != -1) {
            dirStart += "dirto:".length();
            int end = label.indexOf(31, dirStart);
            destination = label.substring(dirStart, end);
         }

         String address = null;
         int sep = destination.indexOf(", ");
         if (sep != -1) {
            address = destination.substring(sep + 2);
            destination = destination.substring(0, sep);
         }

         Place place = new Place(point, "", destination, address, routeName, type);
         if (place.placeType >= 8) {
            input.readUTF();
            input.readByte();
            input.readByte();
            input.readByte();
            input.readByte();
         }

         return place;
      } else {
         if (version != 1026) {
            ProtoMessage parsed = new ProtoMessage(MessageDescriptors.DESCRIPTOR_1214);
            int length = input.readInt();
            parsed.parseFrom((InputStream)input, length);
            return wrap(parsed);
         } else {
            String label = input.readUTF();
            Object geom = null;
            switch(input.readByte()) {
            case 1:
               geom = Coordinate.readFrom(input);
               break;
            case 2:
               geom = Codec.readPolyline(input);
               break;
            case 3:
               geom = PolygonShape.readFrom(input);
               break;
            case 4:
               geom = FixedVector.readFrom(input);
               break;
            default:
               throw new IOException("Unsupported Geometry");
            }

            String addrLine1 = input.readUTF();
            String addrLine2 = input.readUTF();
            input.readUTF();
            input.readUTF();
            input.readUTF();
            input.readUTF();
            input.readUTF();
            String description = input.readUTF();
            byte type = input.readByte();
            if (type == 8 || type == 9) {
               type = 1;
            }

            String city = input.readUTF();
            String state = input.readUTF();
            String country = input.readUTF();
            int itemCount = input.readUnsignedShort();
            FixedVector[] items = new FixedVector[itemCount];

            for(int i = 0; i < itemCount; ++i) {
               String first = input.readUTF();
               String second = input.readUTF();
               int entryCount = input.readUnsignedShort();
               Hashtable entries = new Hashtable();
               String[] keys = new String[entryCount];

               for(int j = 0; j < entryCount; ++j) {
                  keys[j] = input.readUTF();
                  entries.put(keys[j], input.readUTF());
               }

               items[i] = new FixedVector(first, second, entries, keys);
            }

            if (type == 12) {
               input.readUTF();
               input.readUTF();
               input.readUTF();
               int skipLength = input.readInt();
               if (skipLength > 0) {
                  input.readFully(new byte[skipLength]);
               }
            }

            return new Place((Region)geom, label, addrLine1, addrLine2, description, type, city, state, country, items);
         }
      }
   }

   public final FixedVector[] getSubItems() {
      int count = this.message.countValues(12);
      FixedVector[] result = new FixedVector[count];

      for(int i = 0; i < result.length; ++i) {
         ProtoMessage rec = this.message.getMessageAt(12, i);
         result[i] = FixedVector.fromProto(rec);
      }

      return result;
   }

   public final DateInputScreen[] getSubEntries() {
      int count = this.message.countValues(100);
      DateInputScreen[] entries = new DateInputScreen[count];

      for(int i = 0; i < entries.length; ++i) {
         ProtoMessage msg = this.message.getMessageAt(100, i);
         entries[i] = DateInputScreen.fromNode(msg);
      }

      return entries;
   }

   /*
    * Further accessors of the place message (MessageDescriptors.DESCRIPTOR_1214): 70 is the ad
    * (AD_INFO), 90 the KML layer (KML_INFO) and 110 the friend profile with its numeric id.
    */

   /**
    * The numeric id of the place, or -1 without one.
    */
   public final long getCid() {
      return getLongAtIndex(this.message, 110, 125);
   }

   /**
    * Only places with an id can be reported on.
    */
   public final boolean canSubmit() {
      return this.getCid() != -1L;
   }

   public final boolean hasPhone() {
      return !StringUtil.isNullOrEmpty(this.getPhoneNumber());
   }

   public final boolean hasNote() {
      return !StringUtil.isNullOrEmpty(this.getRouteType());
   }

   /**
    * An ad carries a link (its url and text).
    */
   public final boolean hasLink() {
      return this.message.hasField(70);
   }

   public final boolean hasKml() {
      return this.message.hasField(90);
   }

   public final boolean hasSecondary() {
      return !StringUtil.isNullOrEmpty(this.getSecondaryLabel());
   }

   /**
    * Street View panorama id of the place, or null.
    */
   public final String getPanoId() {
      String id = getStringAt(this.message, 117);
      return StringUtil.isNullOrEmpty(id) ? null : id;
   }

   /**
    * KML description: its markup (95), its text (the category chain) and the attribution below it.
    */
   public final String getDescriptionHtml() {
      return getStringAtIndex(this.message, 90, 95);
   }

   public final String getDescriptionText() {
      String text = this.getBreadcrumb();
      return text == null ? "" : text;
   }

   public final String getDescriptionFooter() {
      return this.getAttributionText();
   }

   /**
    * Further text about the place (139), shown when present.
    */
   public final String getNotes() {
      return getStringAt(this.message, 139);
   }

   public final boolean hasMoreInfo() {
      return !StringUtil.isNullOrEmpty(this.getNotes());
   }

   /**
    * A point can be searched around; routes, lines and trails carry routes and traffic.
    */
   public final boolean hasNearby() {
      return this.isPoint();
   }

   public final boolean isSearchable() {
      return this.isPoint() && this.getLocation() != null;
   }

   public final boolean hasRoutes() {
      return this.isPathLike();
   }

   public final boolean hasTraffic() {
      return this.isRoute();
   }

   public final boolean isReviewable() {
      return this.hasEstimate() || this.canSubmit();
   }

   /**
    * A compact place has no address lines to show.
    */
   public final boolean isCompact() {
      return this.message.countValues(4) == 0;
   }

   /**
    * Icon placement on the map: inside a marker when its kind is set, else standing on the
    * point of a point place, else centered on the area.
    */
   public final boolean isFixed() {
      return this.placeType != 0;
   }

   public final boolean isBottomAnchored() {
      return !this.isFixed() && this.isPoint();
   }

   public final boolean isCentered() {
      return !this.isFixed() && !this.isPoint();
   }

   public final boolean isHighlighted() {
      return this.flagged || this.isPinned();
   }

   /**
    * Names made only of digits, spaces and punctuation (such as a raw phone number or "0") stand
    * in for a missing name.
    */
   public static boolean isPlaceholderName(String name) {
      if (StringUtil.isNullOrEmpty(name)) {
         return true;
      }

      for(int i = 0; i < name.length(); ++i) {
         if (Character.isLowerCase(name.charAt(i)) || Character.isUpperCase(name.charAt(i)) || name.charAt(i) > 127) {
            return false;
         }
      }

      return true;
   }

   /**
    * The shared name as a query parameter of a shared link.
    */
   public static String formatSharedName(String name) {
      return StringUtil.isNullOrEmpty(name) ? "" : "&sn=" + urlEncode(name);
   }

   /**
    * The url as shown in a link: without its scheme and trailing slash.
    */
   public static String toLinkLabel(String url) {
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
}
