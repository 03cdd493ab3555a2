/*
 * Holds one message in the protocol-buffer wire format and reads and writes that encoding. Fields
 * are indexed by number in the values vector, each slot null, one value, or a Vector of repeated
 * values. An optional schema supplies each field's type code and its default or, for nested
 * messages, its child schema. Parsing stores raw wire forms and records wire types; typed getters
 * convert a stored value on access and cache the result in its slot. writeTo and computeSize walk
 * fields in the same order, so nested length prefixes match the bytes written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class WireMessage
{
  public static final Boolean FALSE=new Boolean(false);
  public static final Boolean TRUE=new Boolean(true);

  private final Vector values=new Vector();

  /**
   * Wire type seen for each field number while parsing; char 16 marks numbers never seen. getType
   * consults it only when the schema gives 16.
   */
  private final StringBuffer types=new StringBuffer();

  /**
   * Every path that boxes a long reuses these for 0 through 15 instead of allocating.
   */
  private static Long SMALL_LONGS[]={
    new Long(0), new Long(1),
    new Long(2), new Long(3),
    new Long(4), new Long(5),
    new Long(6), new Long(7),
    new Long(8), new Long(9),
    new Long(10), new Long(11),
    new Long(12), new Long(13),
    new Long(14), new Long(15)
  };

  /**
   * Null for messages built without one, such as those parsed lazily from bytes in getValue.
   */
  private AnnotatedText schema;

  public final void setBytes(int tag, byte[] value)
  {
    setRaw(tag, value);
  }

  /**
   * The add methods append after the last existing value, turning a single value into a repeated
   * one.
   */
  public final void addBytes(int tag, byte[] value)
  {
    insertRaw(tag, getCount(tag), value);
  }

  /**
   * Returns a new, empty message whose schema is this tag's schema entry; requires a non-null
   * schema.
   */
  public final WireMessage getChild(int tag)
  {
    return new WireMessage((AnnotatedText)schema.getValue(tag));
  }

  /**
   * One byte per 7 bits: 127 takes 1, and 300 takes 2 because 300>>7 is 2. Negatives take 10
   * because all 64 bits are sent.
   */
  private static int varintSize(long value)
  {
    if(value<0){
      return 10;
    }

    int i=1;

    for(;value>=128;value>>=7,i++);

    return i;
  }

  /**
   * Base-128 varint, low group first; a clear top bit ends it, and at most 10 bytes are read. With
   * mayBeEnd set, end of stream before the first byte returns -1 as a clean end; anywhere else it
   * throws.
   */
  private static long readVarint(final InputStream in,boolean mayBeEnd)
    throws IOException
  {
    long blah=0;
    final int maxLength=10;
    final int shiftAmount=7;

    for(int i=0,shift=0;
	i<maxLength;
	i++,shift+=shiftAmount){
      final int b=in.read();

      if(b==-1){
        if(!mayBeEnd || i!=0){
	  throw new IOException("EOF");
	}
	return -1;
      }

      blah|=(long)(b & 0x7f)<<shift;

      if((b & 0x80)==0){
	break;
      }
    }

    return blah;
  }

  private static void writeVarint(final OutputStream out,long value)
    throws IOException
  {
    final int maxLength=10;
    final int maxByteValue=0x7f;

    for(int i=0;i<maxLength;i++){
      if((value &( ~(long)maxByteValue))==0){
	out.write((int)value);
	break;
      }
      // Emits the low 7 bits with the continuation bit set; the int ~0x7f is 0xFFFFFF80, and write
      // keeps only the low byte. For 300 this writes 0xAC, then value becomes 2 and goes out alone
      // as 0x02.
      out.write((int)((value & maxByteValue) |( (~maxByteValue))));
      // Unsigned shift, so a negative value is used up by the tenth byte.
      value>>>=7;
    }
  }

  /**
   * Sign bit v>>>63, negated, is 0 or all ones, so -1 becomes (-2)^(-1)=1 and 1 becomes 2; small
   * negatives stay short.
   */
  private static long zigZag(long v)
  {
    return (v<<1) ^ (-(v>>>63));
  }

  public final void setString(int tag, String value)
  {
    setRaw(tag, value);
  }

  public final void setMessage(int tag, WireMessage value)
  {
    setRaw(tag, value);
  }

  public WireMessage(AnnotatedText schema)
  {
    this.schema=schema;
  }

  public final byte[] toByteArray()
    throws IOException
  {
    final ByteArrayOutputStream out=new ByteArrayOutputStream();

    writeTo(out);

    return out.toByteArray();
  }

  /**
   * Read with the same type code, 21, as getInt.
   */
  public final int getEnumInt(int tag, int pos)
  {
    return (int)((Long)getValue(tag, pos, 21)).longValue();
  }

  public final void setInt(int tag, int value)
  {
    setLong(tag, value);
  }

  public final void addInt(int tag, int value)
  {
    insertLong(tag, getCount(tag), value);
  }

  public final void addLong(int tag, long value)
  {
    insertLong(tag, getCount(tag), value);
  }

  public final void addString(int tag, String value)
  {
    insertRaw(tag, getCount(tag), value);
  }

  public final void addMessage(int tag, WireMessage value)
  {
    insertRaw(tag, getCount(tag), value);
  }

  public final String getStringAt(int tag, int pos)
  {
    return (String)getValue(tag, pos, 28);
  }

  public final WireMessage getMessageAt(int tag, int pos)
  {
    return (WireMessage)getValue(tag, pos, 26);
  }

  public final byte[] getBytesAt(int tag, int pos)
  {
    return (byte[])getValue(tag, pos, 25);
  }

  public final long getLongAt(int tag, int pos)
  {
    return ((Long)getValue(tag, pos, 19)).longValue();
  }

  /**
   * Single-value getters go through getSingle, so an absent field yields the schema default and a
   * repeated field throws.
   */
  public final int getInt(int tag)
  {
    return (int)((Long)getSingle(tag, 21)).longValue();
  }

  public final boolean getBool(int tag)
  {
    return ((Boolean)getSingle(tag, 24)).booleanValue();
  }

  public final long getLong(int tag)
  {
    return ((Long)getSingle(tag, 19)).longValue();
  }

  public final byte[] getBytes(int tag)
  {
    return (byte[])getSingle(tag, 25);
  }

  public final WireMessage getMessage(int tag)
  {
    return (WireMessage)getSingle(tag, 26);
  }

  public final String getString(int tag)
  {
    return (String)getSingle(tag, 28);
  }

  /**
   * The budget is effectively unlimited, so parsing runs to end of stream or an end-group tag.
   */
  public final WireMessage mergeFrom(InputStream in)
    throws IOException
  {
    mergeFrom(in, Integer.MAX_VALUE);

    return this;
  }

  public final WireMessage mergeFrom(byte[] msg)
    throws IOException
  {
    mergeFrom(new ByteArrayInputStream(msg), msg.length);

    return this;
  }

  /**
   * Drops all values and recorded wire types but keeps the schema.
   */
  public final void clear()
  {
    values.setSize(0);
    types.setLength(0);
  }

  private int lastIndex()
  {
    return values.size()-1;
  }

  /**
   * Numbers past the vector and empty slots give 0, a Vector gives its size, and anything else
   * gives 1.
   */
  public final int getCount(int tag)
  {
    if(tag<values.size()){
      Object value=values.elementAt(tag);
      if(value!=null){
        return value instanceof Vector ? ((Vector)value).size() : 1;
      }
    }

    return 0;
  }

  public final boolean has(int tag)
  {
    return(getCount(tag)>0 || getRaw(tag)!=null);
  }

  // types whose varints are zig-zag encoded
  private boolean isSigned(int tag)
  {
    int type=getType(tag);
    return(type==33 || type==34);
  }

  /**
   * The schema entry serves as the default for an absent field. Types 16, 26 and 27 give null,
   * because a nested message's entry is its child schema, not a value.
   */
  private Object getRaw(int tag)
  {
    switch(getType(tag)){
      case 16:
      case 26:
      case 27:
        return null;
    }

    return schema.getValue(tag);
  }

  /**
   * Replaces the whole slot, so setting a repeated field collapses it to one value; the vector
   * first grows with nulls so any field number can be set.
   */
  private void setRaw(int tag, Object value)
  {
    if(values.size()<=tag){
      values.setSize(tag+1);
    }

    if(value!=null){
      checkType(tag, value);
    }

    values.setElementAt(value, tag);
  }

  private void insertLong(int tag, int position, long value)
  {
    final Long longObj=(value>=0 && value<SMALL_LONGS.length) ?
      SMALL_LONGS[(int)value] : new Long(value);

    insertRaw(tag, position, longObj);
  }

  public final void setLong(int tag, long value)
  {
    final Long longObj=(value>=0 && value<SMALL_LONGS.length) ?
      SMALL_LONGS[(int)value] : new Long(value);

    setRaw(tag, longObj);
  }

  public final void setBool(int tag, boolean value)
  {
    setRaw(tag, value ? TRUE : FALSE);
  }

  /**
   * If the field already has a value, a lone value is moved into a new Vector and the new value is
   * inserted at position. Otherwise the value just fills the slot and position is ignored.
   */
  private void insertRaw(int tag, int position, Object value)
  {
    checkType(tag, value);

    if(getCount(tag)!=0){
      final Object current=values.elementAt(tag);

      Vector vector;

      if(!(current instanceof Vector)){
        values.setElementAt(vector=new Vector(), tag);

        vector.addElement(current);
      }else{
	vector=(Vector)current;
      }

      vector.insertElementAt(value, position);
    }else{
      setRaw(tag, value);
    }
  }

  /**
   * Removing a sole value nulls the slot; an index at or past the count throws. A Vector reduced
   * to one element stays a Vector, which getCount still reports as 1.
   */
  public final void removeAt(int tag, int index)
  {
    final int count=getCount(tag);

    if(index<count){
      if(count==1){
        values.setElementAt(null, tag);
      }else{
      ((Vector)values.elementAt(tag)).removeElementAt(index);
      }
    }else{
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  /**
   * An absent field gives the schema default through getRaw. Exactly one value is converted by
   * getValue. More than one throws.
   */
  private Object getSingle(final int tag, final int type)
  {
    final int count=getCount(tag);

    if(count==0){
      return getRaw(tag);
    }else if(count>1){
      throw new IllegalArgumentException();
    }else{
      return getValue(tag, 0, type);
    }
  }

  /**
   * Tries the schema's code first, then the wire type recorded while parsing, then a guess from
   * the first stored value: Long or Boolean gives 0, anything else gives 2. 16 survives only for
   * fields with no values.
   */
  private int getType(int tag)
  {
    int type=16;
    if(schema!=null){
      type=schema.getChar(tag);
    }

    if(type==16 && tag<types.length()){
      type=types.charAt(tag);
    }

    if(type==16 && getCount(tag)>0){
      Object obj=getValue(tag, 0, 16);
      if(obj instanceof Long || obj instanceof Boolean){
        return 0;
      }else{
        return 2;
      }
    }

    return type;
  }

  /**
   * Code 16 passes through but occurs only for fields with no values, so writeTo never emits it;
   * unlisted codes throw.
   */
  private final int wireType(int tag)
  {
    int type=getType(tag);

    switch(type){
    case 0:
    case 1:
    case 2:
    case 3:
    case 5:
    case 16:
      return type;

    case 19:
    case 20:
    case 21:
    case 24:
    case 29:
    case 30:
    case 33:
    case 34:
      return 0;

    case 17:
    case 22:
    case 32:
      return 1;

    case 25:
    case 27:
    case 28:
    case 35:
    case 36:
      return 2;

    case 26:
      return 3;

    case 18:
    case 23:
    case 31:
      return 5;

    default:
      throw new RuntimeException("Unsupp.Type:"+schema+'/'+tag+'/'+type);
    }
  }

  private void checkType(int tag, Object value)
  {
    int type=getType(tag);

    // Fields with neither a schema nor a known type accept anything. Strings and byte arrays fit
    // every type, Booleans only 0 and 24, and Longs the listed numeric codes.
    if(type!=16 || schema!=null){
      if(value instanceof Long){
        switch(type){
        case 0:
        case 1:
        case 5:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
          break;
        default:
          throw new IllegalArgumentException("Type mismatch type:"+schema+" tag:"+tag);
        }
      }else if(value instanceof byte[]){
        // raw bytes are accepted for any type
      }else if(value instanceof WireMessage){
        switch(type){
        case 2:
        case 3:
        case 25:
        case 26:
        case 27:
          // A nested message fits when either side lacks a schema or both share the same child
          // schema object; codes outside this list raise no error.
          if(schema==null || schema.getValue(tag)==null ||
             ((WireMessage)value).schema==null ||
             ((WireMessage)value).schema==schema.getValue(tag)){
            break;
          }else{
            throw new IllegalArgumentException("Type mismatch type:"+schema+" tag:"+tag);
          }
        }
      }else if(value instanceof String){
        // strings are accepted for any type
      }else if(value instanceof Boolean){
        switch(type){
        case 24:
        case 0:
          break;
        default:
          throw new IllegalArgumentException("Type mismatch type:"+schema+" tag:"+tag);
        }
      }else{
        throw new IllegalArgumentException("Type mismatch type:"+schema+" tag:"+tag);
      }
    }
  }

  /**
   * Type 16 returns the stored object untouched. Numeric codes turn a Boolean into Long 0 or 1.
   * Code 24 turns Long 0 or 1 into a Boolean. Codes 25 and 35 turn Strings or messages into bytes.
   * Codes 26 and 27 parse bytes into a message. Codes 28 and 36 decode bytes into a String.
   */
  private Object getValue(int tag, int pos, int type)
  {
    if(pos<getCount(tag)){
      Object value=values.elementAt(tag);

      final Vector vector=(value instanceof Vector)
        ? (Vector)value : null;

      if(vector!=null){ value=vector.elementAt(pos); }

      Object val2=null;
      switch(type){
      case 16:
	val2=value;
        break;

      case 19:
      case 21:
      case 22:
      case 23:
      case 31:
      case 32:
      case 33:
      case 34:
        val2=(value instanceof Boolean)
          ? SMALL_LONGS[((Boolean)value).booleanValue() ? 1 : 0] :
            value;
        break;

      case 24:
	if(!(value instanceof Boolean)){
	  final int intVal=(int)((Long)value).longValue();
	  // Any Long other than 0 or 1 is rejected; for example, 2 throws.
	  if(intVal==0){
	    val2=FALSE;
	  }else if(intVal==1){
	    val2=TRUE;
	  }else{
	    throw new IllegalArgumentException("Type mismatch");
	  }
	}else{
	  val2=value;
	}
        break;

      case 25:
      case 35:
        if(value instanceof String){
	  val2=Place.encodeUtf8((String)value);
	}else if(value instanceof WireMessage){
	  ByteArrayOutputStream buffer=new ByteArrayOutputStream();
	  try{
            ((WireMessage)value).writeTo(buffer);
	    val2=buffer.toByteArray();
	  }catch(IOException ioe){
	    throw new RuntimeException(ioe.toString());
	  }
	}else{
	  val2=value;
	}
	break;

      case 26:
      case 27:
        if(value instanceof byte[]){
	  try{
	    // Parsed with no schema, so the child's fields are typed only by their recorded wire
	    // types.
	    val2=new WireMessage(null).mergeFrom((byte[])value);
	  }catch(IOException ioe){
	    throw new RuntimeException(ioe.toString());
	  }
	}else{
	  val2=value;
	}
        break;

      case 28:
      case 36:
	if(value instanceof byte[]){
          val2=Place.decodeUtf8((byte[])value, 0, ((byte[])value).length, true);
	}else{
	  val2=value;
	}
        break;

      default:
        throw new RuntimeException("Unsupp.Type");
      }

      // The converted object replaces the stored one, so later reads reuse it and writeTo emits
      // the converted form.
      if(val2!=value && value!=null){
        if(vector!=null){
	  vector.setElementAt(val2, pos);
	}else{
	  setRaw(tag, val2);
	}
      }

      return val2;
    }else{
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  /**
   * Replaces the current contents, spending at most toRead bytes, and returns the unspent budget.
   * Stops at end of stream between fields, at an end-group tag, or when the budget runs out.
   */
  public final int mergeFrom(final InputStream in, int toRead)
    throws IOException
  {
    clear();

    while(toRead>0){
      long tag;

      if((tag=readVarint(in, true))==-1){
        break;
      }

      // Every tag is charged, including an end-group tag, before the loop may stop.
      toRead-=varintSize(tag);

      final int wireType=(int)tag & 7;

      // End group
      if(wireType==4){
	break;
      }

      final int tag2=(int)(tag>>>3);

      // Pads with unknown markers so the field number is a valid index; a first tag 5 appends six
      // 16s, then sets position 5.
      while(types.length()<=tag2){
        types.append((char)16);
      }

      types.setCharAt(tag2, (char)wireType);

      Object val;

      switch(wireType){
      case 0:
        tag=readVarint(in, false);
        toRead-=varintSize(tag);

        if(isSigned(tag2)){
          // zig-zag decode
          tag=(tag>>>1) ^ (-(tag & 1));
	}

        val=(tag>=0 && tag<SMALL_LONGS.length) ? SMALL_LONGS[(int)tag] : new Long(tag);
        break;

      case 5:
      case 1:
	// tag is reused as the accumulator, filled low byte first, so a 32-bit field of bytes FF FF FF
	// FF gives 4294967295, not -1.
	tag=0;
        final boolean _32bit=(wireType==5);

	toRead-=(_32bit ? 4 : 8);

	for(int len=_32bit ? 4 : 8, shift=0;len-->0;shift+=8){
	  final int b=in.read();
	  if(b==-1){
	    throw new IOException("Unexp.EOF");
	  }
	  tag|=(long)b<<shift;
	}

	val=(tag>=0 && tag<SMALL_LONGS.length) ? SMALL_LONGS[(int)tag]
	  : new Long(tag);

        break;

      case 2:
        final long rawLen=readVarint(in, false);

        // Rejects a length longer than what remains of the budget after its own prefix.
        if(rawLen<0 || rawLen>toRead-varintSize(rawLen)){
          throw new IOException("Bad length");
        }

        final int len=(int)rawLen;

	toRead-=len+varintSize(len);

	// Code 27 can come only from the schema, since types records only wire types, so schema is
	// non-null here. Such fields are parsed at once into a child limited to len bytes.
	if(getType(tag2)==27){
	  WireMessage cm=new WireMessage((AnnotatedText)schema.getValue(tag2));
          cm.mergeFrom(in, len);
	  val=cm;
	}else{
          final ByteArrayOutputStream collected=new ByteArrayOutputStream();
          // Chunks of at most 8192 bytes mean a large declared length allocates only as data
          // arrives; a read that ends before len bytes throws.
          byte chunk[]=new byte[Math.min(len, 8192)];
          int offset=0;
          while(offset<len){
            int read=in.read(chunk, 0, Math.min(chunk.length, len-offset));
            if(read<=0){
              throw new IOException("Unexp.EOF");
            }
            collected.write(chunk, 0, read);
            offset+=read;
          }
          val=collected.toByteArray();
	}
        break;

      case 3:
        WireMessage cm=new WireMessage
          ((schema!=null) ? (AnnotatedText)schema.getValue(tag2) : null);
	// The group child reads to its end-group tag and returns the budget left, which becomes this
	// level's budget.
	toRead=cm.mergeFrom(in, toRead);
	val=cm;
        break;

      default:
        throw new RuntimeException("Unsupp.Type"+wireType);
      }

      // Appends, so repeated occurrences of a field accumulate in order of arrival.
      insertRaw(tag2, getCount(tag2), val);
    }

    // A negative remainder means a fixed-size field or tag ran past the allowed bytes.
    if(toRead<0){
      throw new IOException();
    }

    return toRead;
  }

  /**
   * Writes fields in number order, each value as a tag varint (field<<3 | wire type) followed by
   * its payload. Reading through the typed getters may convert values and cache them in their
   * slots.
   */
  public final void writeTo(OutputStream out)
    throws IOException
  {
    for(int i=0;i<=lastIndex();i++){
      final int count=getCount(i);
      int wireType=wireType(i);

      for(int j=0;j<count;j++){
        final int tag=(i<<3) | wireType;

        writeVarint(out, tag);

        switch(wireType){
        case 0:
          long longVal=getLongAt(i, j);

          if(isSigned(i)){
            longVal=zigZag(longVal);
	  }

          writeVarint(out, longVal);

          break;

        case 5:
        case 1:
	  longVal=getLongAt(i, j);
          int toWrite=(wireType==5) ? 4 : 8;

	  // Low byte first; only the low 4 or 8 bytes of the long are written.
	  for(int shift=0;shift<toWrite;shift++,longVal>>=8){
	    out.write((int)(longVal & 0xff));
	  }
          break;

        case 2:
          Object val;

          // Other codes use getBytesAt, which turns Strings and messages into bytes and stores
          // those back. Code 27 keeps its message, written after its computed size.
          if(getType(i)!=27){
	    val=getBytesAt(i, j);
	  }else{
	    val=getValue(i, j, 16);
          }

	  if(val instanceof byte[]){
            final byte[] bytes=(byte[])val;
            writeVarint(out, bytes.length);
            out.write(bytes);
	  }else{
	    final WireMessage msg=(WireMessage)val;
            writeVarint(out, msg.computeSize());
	    msg.writeTo(out);
	  }

          break;

        case 3:
	  // A group has no length prefix; the child's fields follow the start tag, and an end-group
	  // tag (field<<3 | 4) closes them.
	  getMessageAt(i, j).writeTo(out);
	  writeVarint(out, (i<<3) | 4);
          break;

        default:
          throw new IllegalArgumentException();
        }
      }
    }
  }

  /**
   * Mirrors writeTo's walk and zig-zag rule, so a nested length prefix equals the bytes actually
   * written.
   */
  public final int computeSize()
  {
    int size=0;

    for(int i=0;i<=lastIndex();i++){
      for(int j=0;j<getCount(i);j++){
        // The wire-type bits are left out. Adding less than 8 to a multiple of 8 never crosses a
        // multiple of 128, so the varint length is the same.
        int tagSize=varintSize(i<<3);
        int datumSize;

        switch(wireType(i)){
        case 0:
	  long longVal=getLongAt(i, j);

          if(isSigned(i)){
            longVal=zigZag(longVal);
	  }

          datumSize=tagSize+varintSize(longVal);

          break;

        case 5:
	  datumSize=tagSize+4;
          break;

        case 1:
	  datumSize=tagSize+8;
          break;

        case 3:
	  // Start and end group tags differ only in their low three bits, so each takes tagSize bytes.
	  datumSize=getMessageAt(i, j).computeSize()+tagSize+tagSize;
          break;

        default:
          // Length-delimited fields are measured without conversion. A String's size is the value
          // returned by Place.encodeUtf8Into with a null target.
          Object val=getValue(i, j, 16);

          int msgSize=val instanceof byte[]
            ? ((byte[])val).length :
	      val instanceof String
            ? Place.encodeUtf8Into((String)val, null, 0) :
              ((WireMessage)val).computeSize();

          int msgSizeSize=varintSize(msgSize);
          datumSize=tagSize+msgSizeSize+msgSize;
        }

        size+=datumSize;
      }
    }

    return size;
  }
}
