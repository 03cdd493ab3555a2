/*
 * Holds and encodes a protocol-buffer message in a Vector indexed by field tag; each slot is
 * empty, holds a single object, or holds a Vector of repeated values. An optional AttributedText
 * schema gives each tag a type code through getChar and a default value or nested schema through
 * getAttachment. Without a schema, types come from wire types seen while parsing or are guessed
 * from the stored object. Values keep the form they arrived in and are converted when a typed
 * getter or the writer asks, with the converted form written back. parseFrom fills the slots from
 * a byte budget, and writeTo and getSerializedSize walk the tags in the same order, so a nested
 * message's length prefix matches its written bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class ProtoMessage
{
    /**
     * Wire type numbers 0 to 5, held in the same per-tag code space as the larger declared type
     * codes used below.
     */
    private static final int VARINT = 0 ;
    
    private static final int I64 = 1 ;
    
    private static final int LEN = 2 ;
    
    private static final int SGROUP = 3 ;
    
    private static final int EGROUP = 4 ;
    
    private static final int I32 = 5 ;
    
    /**
     * Marks a tag with no known type; it is also the padding char in types for tags not seen
     * during parsing.
     */
    private static final int UNKNOWN = 16 ;
    
    /**
     * Shared Boolean instances: setBool stores these, and type-24 reads convert 0 and 1 into them.
     */
    public static final Boolean FALSE = new Boolean( false ) ;
    
    public static final Boolean TRUE = new Boolean( true ) ;

    /** TRUE and FALSE under the names the descriptor tables use. */
    public static final Boolean BOOLEAN_TRUE = TRUE ;

    public static final Boolean BOOLEAN_FALSE = FALSE ;

    public static final Boolean trueValue = TRUE ;
    
    /**
     * One slot per tag: null when unset, the value itself for one occurrence, or a Vector once a
     * second occurrence is inserted.
     */
    private final Vector values = new Vector() ;
    
    /**
     * Wire type seen for each tag during the last parse, one char per tag; consulted only when the
     * schema gives UNKNOWN.
     */
    private final StringBuffer types = new StringBuffer() ;
    
    /**
     * Boxed 0 to 15, reused for small values instead of allocating a new Long each time.
     */
    private static Long[] LONGS =
        {
            new Long( 0 ), new Long( 1 ), new Long( 2 ), new Long( 3 ),
            new Long( 4 ), new Long( 5 ), new Long( 6 ), new Long( 7 ),
            new Long( 8 ), new Long( 9 ), new Long( 10 ), new Long( 11 ),
            new Long( 12 ), new Long( 13 ), new Long( 14 ), new Long( 15 )
        } ;
    
    /**
     * Supplies per-tag type codes and attachments; null for messages parsed lazily from bytes,
     * which then rely on types and guessing.
     */
    private AttributedText schema ;
    
    /**
     * Returns a new, empty message whose schema is the attachment at index; the attachment must be
     * an AttributedText or the cast fails.
     */
    public final ProtoMessage getSubMessage( final int index )
    {
        return new ProtoMessage( ( AttributedText ) schema.getAttachment( index ) ) ;
    }
    
    /**
     * Counts the 7-bit groups needed: 300 is at least 0x80, so it takes one more group, and 300 >>
     * 7 = 2 fits, giving 2. Negative values always take ten bytes, matching writeVarint.
     */
    static private int varintSize( long v )
    {
        if ( v >= 0 )
        {
            for ( int res = 1 ;; )
            {
                if ( v < 0x80 )
                {
                    return ( res ) ;
                }
                res++ ;
                v >>= 7 ;
            }
        }
        return ( 10 ) ;
    }
    
    /**
     * Assembles little-endian 7-bit groups until a byte without the high bit, at most ten bytes;
     * 0xAC then 0x02 gives 44 | 2 << 7 = 300. With check_eof, end of stream before the first byte
     * returns -1 as a clean end of message; any other end of stream throws.
     */
    static private long readVarint( InputStream in, final boolean check_eof ) throws IOException
    {
        long res = 0 ;
        int shift = 0 ;
        for ( int n = 0 ; n < 10 ; n++, shift += 7 )
        {
            final int i = in.read( ) ;
            if ( i == -1 )
            {
                if ( ( n != 0 ) || ( !check_eof ) )
                {
                    throw ( new IOException( "EOF" ) ) ;
                }
                return ( -1 ) ;
            }
            res |= ( ( long ) ( i & 0x7f ) ) << shift ;
            if ( ( i & 0x80 ) == 0 )
            {
                break ;
            }
        }
        return ( res ) ;
    }
    
    /**
     * Reads exactly n bytes in chunks of at most 4096, so no n-byte buffer is allocated up front
     * for a large declared length; a short stream throws.
     */
    static private byte[] readBytes( final InputStream in, final int n ) throws IOException
    {
        final byte[] chunk = new byte[ Math.min( n, 4096 ) ] ;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream( chunk.length ) ;
        for ( int m = 0 ; m < n ; )
        {
            final int r = in.read( chunk, 0, Math.min( chunk.length, n - m ) ) ;
            if ( r <= 0 )
            {
                throw ( new IOException( "Unexp.EOF" ) ) ;
            }
            buffer.write( chunk, 0, r ) ;
            m += r ;
        }
        return ( buffer.toByteArray( ) ) ;
    }
    
    /**
     * Emits the low 7 bits first, setting the high bit on all but the last byte; 300 writes 0xAC
     * 0x02. The unsigned shift makes a negative value stop after ten bytes.
     */
    static private void writeVarint( OutputStream out, long v ) throws IOException
    {
        for ( int n = 0 ; n < 10 ; n++ )
        {
            final int b = ( int ) ( v & 0x7f ) ;
            v >>>= 7 ;
            if ( v == 0 )
            {
                out.write( b ) ;
                return ;
            }
            out.write( b | 0x80 ) ;
        }
    }
    
    /**
     * Maps signed values so small magnitudes stay short: 0 to 0, -1 to 1, 1 to 2, -2 to 3.
     * parseFrom undoes this with (v >>> 1) ^ -(v & 1).
     */
    private static long zigZagEncode( final long v )
    {
        return ( v << 1 ) ^ -( v >>> 63 ) ;
    }
    
    /**
     * Like the other set methods, this replaces every occurrence of the tag with one value after
     * checkType, so a repeated field collapses to a single entry.
     */
    public final void setString( final int tag, final String s )
    {
        storeValue( tag, s ) ;
    }
    
    public final void setMessage( final int tag, final ProtoMessage msg )
    {
        storeValue( tag, msg ) ;
    }
    
    public final void setBytes( final int tag, final byte[] bytes )
    {
        storeValue( tag, bytes ) ;
    }
    
    public ProtoMessage( AttributedText schema )
    {
        this.schema = schema ;
    }
    
    public final byte[] toByteArray( ) throws IOException
    {
        final ByteArrayOutputStream output = new ByteArrayOutputStream( ) ;
        writeTo( output ) ;
        return ( output.toByteArray( ) ) ;
    }
    
    /**
     * Reads as type 21, so a stored Boolean becomes 0 or 1, then truncates the Long to 32 bits.
     */
    public final int getIntAt( final int tag, final int index )
    {
        return ( ( int ) ( ( ( Long ) getValueAt( tag, index, 21 ) ).longValue( ) ) ) ;
    }
    
    /**
     * Every integer is stored as a Long.
     */
    public final void setInt( final int tag, final int i )
    {
        setLong( tag, i ) ;
    }
    
    /**
     * Each add method appends after the tag's existing occurrences.
     */
    public final void addInt( final int tag, final int v )
    {
        insertLong( tag, countValues( tag ), v ) ;
    }
    
    public final void addLong( final int tag, final long v )
    {
        insertLong( tag, countValues( tag ), v ) ;
    }
    
    public final void addString( final int tag, final String string )
    {
        insertValue( tag, countValues( tag ), string ) ;
    }
    
    public final void addMessage( final int tag, final ProtoMessage message )
    {
        insertValue( tag, countValues( tag ), message ) ;
    }
    
    public final void addBytes( final int tag, final byte[] bytes )
    {
        insertValue( tag, countValues( tag ), bytes ) ;
    }
    
    /**
     * Type 28 decodes stored bytes into a String and caches the String in place of the bytes.
     */
    public final String getStringAt( final int tag, final int index )
    {
        return ( ( String ) getValueAt( tag, index, 28 ) ) ;
    }
    
    /**
     * Type 26 parses stored bytes into a message with no schema; an index past the occurrences
     * throws ArrayIndexOutOfBoundsException.
     */
    public final ProtoMessage getMessageAt( final int tag, final int index )
    {
        return ( ( ProtoMessage ) getValueAt( tag, index, 26 ) ) ;
    }
    
    public final byte[] getBytesAt( final int tag, final int index )
    {
        final byte[] bytes = ( byte[] ) getValueAt( tag, index, 25 ) ;
        return ( ( bytes == null ) ? null : bytes ) ;
    }
    
    public final long getLongAt( final int tag, final int index )
    {
        return ( ( ( Long ) getValueAt( tag, index, 19 ) ).longValue( ) ) ;
    }
    
    /**
     * A repeated tag throws IllegalArgumentException; an unset tag falls back to the schema
     * default, which is cast to Long.
     */
    public final int getInt( final int tag )
    {
        return ( ( int ) ( ( ( Long ) getValueOfType( tag, 21 ) ).longValue( ) ) ) ;
    }
    
    /**
     * Reads as type 24 and casts the result, so a default or stored value must resolve to a
     * Boolean.
     */
    public final boolean getBool( final int tag )
    {
        return ( ( ( Boolean ) getValueOfType( tag, 24 ) ).booleanValue( ) ) ;
    }
    
    public final long getLong( final int tag )
    {
        return ( ( ( Long ) getValueOfType( tag, 19 ) ).longValue( ) ) ;
    }
    
    public final byte[] getBytes( final int tag )
    {
        final Object value = getValueOfType( tag, 25 ) ;
        return ( value == null ? null : ( ( byte[] ) value ) ) ;
    }
    
    public final ProtoMessage getMessage( final int tag )
    {
        return ( ( ProtoMessage ) getValueOfType( tag, 26 ) ) ;
    }
    
    public final String getString( final int tag )
    {
        final String string = ( String ) getValueOfType( tag, 28 ) ;
        return ( ( string == null ) ? null : string ) ;
    }
    
    /**
     * Integer.MAX_VALUE as the budget makes parsing run until end of stream. parseFrom clears
     * first, so earlier values are dropped.
     */
    public final ProtoMessage mergeFrom( final InputStream in ) throws IOException
    {
        parseFrom( in, Integer.MAX_VALUE ) ;
        return ( this ) ;
    }
    
    /**
     * The array length is the budget, so the whole array is parsed as one message.
     */
    public final ProtoMessage mergeFrom( final byte[] message ) throws IOException
    {
        parseFrom( new ByteArrayInputStream( message ), message.length ) ;
        return ( this ) ;
    }
    
    /**
     * Forgets both the values and the parsed wire types; the schema stays.
     */
    public final void clear( )
    {
        values.setSize( 0 ) ;
        types.setLength( 0 ) ;
    }
    
    /**
     * Highest tag with a slot; writeTo and getSerializedSize walk from 0 up to it.
     */
    private int maxFieldIndex( )
    {
        return ( values.size( ) - 1 ) ;
    }
    
    /**
     * Tags beyond the slot vector, or with a null slot, count as 0. A Vector slot counts its
     * elements, and any other object counts as 1.
     */
    public final int countValues( final int tag )
    {
        if ( tag < values.size( ) )
        {
            final Object value = values.elementAt( tag ) ;
            if ( value != null )
            {
                if ( value instanceof Vector )
                {
                    return ( ( Vector ) value ).size( ) ;
                }
                return ( 1 ) ;
            }
        }
        return ( 0 ) ;
    }
    
    /**
     * Also true when only a schema default exists for the tag.
     */
    public final boolean hasField( final int tag )
    {
        return ( ( countValues( tag ) > 0 ) || ( getRawValue( tag ) != null ) ) ;
    }
    
    /**
     * Types 33 and 34 are the ones read and written with zig-zag encoding.
     */
    private boolean isPacked( final int tag )
    {
        final int type = getFieldType( tag ) ;
        return ( ( type == 33 ) || ( type == 34 ) ) ;
    }
    
    /**
     * Default for an unset tag. For types 26 and 27 the attachment is a nested schema rather than
     * a value, and unknown tags have none, so these yield null.
     */
    private Object getRawValue( final int tag )
    {
        switch ( getFieldType( tag ) )
        {
            case UNKNOWN :
            case 26 :
            case 27 :
                return ( null ) ;
            default :
                return ( schema.getAttachment( tag ) ) ;
        }
    }
    
    /**
     * Grows the slot vector so tag is a valid index: storing tag 5 into 3 slots makes 6. Null
     * skips the type check and clears the slot; anything else replaces the slot, including a whole
     * repeated Vector.
     */
    private void storeValue( final int tag, final Object value )
    {
        if ( values.size( ) <= tag )
        {
            values.setSize( tag + 1 ) ;
        }
        if ( value != null )
        {
            checkType( tag, value ) ;
        }
        values.setElementAt( value, tag ) ;
    }
    
    /**
     * Small non-negative values reuse the cache: 7 inserts LONGS[7].
     */
    private void insertLong( final int tag, final int index, final long v )
    {
        insertValue( tag, index, ( ( v >= 0 ) && ( v < LONGS.length ) )
            ? LONGS[ ( int ) v ]
            : new Long( v ) ) ;
    }
    
    public final void setLong( final int tag, final long value )
    {
        storeValue( tag, ( ( value >= 0 ) && ( value < LONGS.length ) )
            ? LONGS[ ( int ) value ]
            : new Long( value ) ) ;
    }
    
    public final void setBool( final int tag, final boolean value )
    {
        storeValue( tag, value ? TRUE : FALSE ) ;
    }
    
    /**
     * The first occurrence is stored bare and index is ignored; the second turns the slot into a
     * Vector holding both. index must lie between 0 and the current count, or
     * Vector.insertElementAt throws.
     */
    private void insertValue( final int tag, final int index, final Object value )
    {
        checkType( tag, value ) ;
        if ( countValues( tag ) == 0 )
        {
            storeValue( tag, value ) ;
            return ;
        }
        Object object = values.elementAt( tag ) ;
        Vector vector = null ;
        if ( !( object instanceof Vector ) )
        {
            vector = new Vector( ) ;
            vector.addElement( object ) ;
            values.setElementAt( vector, tag ) ;
        }
        else
        {
            vector = ( Vector ) object ;
        }
        vector.insertElementAt( value, index ) ;
    }
    
    /**
     * Removing the only occurrence empties the slot. With several, the Vector shrinks and may be
     * left with one element, which countValues and getValueAt still handle. An index at or past
     * the count throws.
     */
    public final void removeValue( final int tag, final int index )
    {
        final int count = countValues( tag ) ;
        if ( index < count )
        {
            if ( count == 1 )
            {
                values.setElementAt( null, tag ) ;
            }
            else
            {
                ( ( Vector ) values.elementAt( tag ) ).removeElementAt( index ) ;
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( ) ;
        }
    }
    
    /**
     * Singular access: no value falls back to the schema default, more than one value is an error,
     * and exactly one is converted to the requested type.
     */
    private Object getValueOfType( final int tag, final int type )
    {
        final int count = countValues( tag ) ;
        if ( count == 0 )
        {
            return ( getRawValue( tag ) ) ;
        }
        if ( count > 1 )
        {
            throw ( new IllegalArgumentException( ) ) ;
        }
        return ( getValueAt( tag, 0, type ) ) ;
    }
    
    /**
     * Lookup order is the schema code, then the wire type recorded while parsing, then a guess
     * from the first stored value: Long or Boolean means VARINT, anything else LEN. Example: with
     * no schema, setString on tag 3 makes tag 3 report LEN.
     */
    private int getFieldType( final int tag )
    {
        int type = UNKNOWN ;
        if ( schema != null )
        {
            type = schema.getChar( tag ) ;
        }
        if ( ( type == UNKNOWN ) && ( tag < types.length( ) ) )
        {
            type = types.charAt( tag ) ;
        }
        if ( ( type == UNKNOWN ) && ( countValues( tag ) > 0 ) )
        {
            final Object value = getValueAt( tag, 0, UNKNOWN ) ;
            return ( ( ( value instanceof Long ) || ( value instanceof Boolean ) ) ? VARINT : LEN ) ;
        }
        return ( type ) ;
    }
    
    // Maps a field type code to the wire type used to encode it
    private final int getWireType( final int field )
    {
        final int type = getFieldType( field ) ;
        switch ( type )
        {
            // Wire types and UNKNOWN pass through unchanged; UNKNOWN only reaches here for empty
            // tags, because getFieldType guesses a type once a value exists.
            case VARINT :
            case I64 :
            case LEN :
            case SGROUP :
            case I32 :
            case UNKNOWN :
                return ( type ) ;
            case 17 :
            case 22 :
            case 32 :
                return ( I64 ) ;
            case 18 :
            case 23 :
            case 31 :
                return ( I32 ) ;
            case 19 :
            case 20 :
            case 21 :
            case 24 :
            case 29 :
            case 30 :
            case 33 :
            case 34 :
                return ( VARINT ) ;
            case 25 :
            case 27 :
            case 28 :
            case 35 :
            case 36 :
                return ( LEN ) ;
            // Type 26 is written as a start-group and end-group pair instead of with a length
            // prefix.
            case 26 :
                return ( SGROUP ) ;
            default :
                throw ( new RuntimeException( "Unsupp.Type:" + schema + '/' + field + '/' + type ) ) ;
        }
    }
    
    /**
     * In a schema-less message, tags with no known type accept anything. Otherwise a value is
     * accepted only for the codes listed under its class, and every other pairing falls through to
     * the mismatch exception.
     */
    private void checkType( final int tag, final Object value )
    {
        final int type = getFieldType( tag ) ;
        if ( ( type == UNKNOWN ) && ( schema == null ) )
        {
            return ;
        }
        if ( value instanceof Boolean )
        {
            if ( ( type == 24 ) || ( type == VARINT ) )
            {
                return ;
            }
        }
        else if ( value instanceof Long )
        {
            switch ( type )
            {
                case VARINT :
                case I64 :
                case I32 :
                case 19 :
                case 20 :
                case 21 :
                case 22 :
                case 23 :
                case 24 :
                case 29 :
                case 30 :
                case 31 :
                case 32 :
                case 33 :
                case 34 :
                    return ;
                default :
            }
        }
        else if ( value instanceof byte[] )
        {
            switch ( type )
            {
                case LEN :
                case 25 :
                case 27 :
                case 28 :
                case 35 :
                case 36 :
                    return ;
                default :
            }
        }
        else if ( value instanceof ProtoMessage )
        {
            switch ( type )
            {
                case LEN :
                case SGROUP :
                case 25 :
                case 26 :
                case 27 :
                    // A message fits when either side lacks a schema or both schemas are the same
                    // object; a different schema object is rejected even if it has the same
                    // content.
                    if ( ( schema == null ) || ( schema.getAttachment( tag ) == null )
                        || ( ( ( ProtoMessage ) value ).schema == null )
                        || ( ( ( ProtoMessage ) value ).schema == schema.getAttachment( tag ) ) )
                    {
                        return ;
                    }
            }
        }
        else if ( value instanceof String )
        {
            switch ( type )
            {
                case LEN :
                case 25 :
                case 28 :
                case 36 :
                    return ;
                default :
            }
        }
        throw ( new IllegalArgumentException( "Type mismatch type:" + schema + " tag:" + tag ) ) ;
    }
    
    // Converts the stored value to the representation requested by type and caches the result
    private Object getValueAt( final int tag, final int index, final int type )
    {
        // An index at or past the count throws ArrayIndexOutOfBoundsException, so an unset tag
        // never gets this far with a default.
        if ( index < countValues( tag ) )
        {
            Object ret = values.elementAt( tag ) ;
            Vector vector = null ;
            if ( ret instanceof Vector )
            {
                vector = ( Vector ) ret ;
                ret = vector.elementAt( index ) ;
            }
            Object obj = ret ;
            switch ( type )
            {
                case UNKNOWN :
                    break ;
                case 19 :
                case 21 :
                case 22 :
                case 23 :
                case 31 :
                case 32 :
                case 33 :
                case 34 :
                    // Numeric reads accept a Boolean and turn it into 1 or 0.
                    if ( obj instanceof Boolean )
                    {
                        obj = ( ( Boolean ) obj ). booleanValue( ) ? LONGS[ 1 ] : LONGS[ 0 ] ;
                    }
                    break ;
                case 25 :
                case 35 :
                    // Byte reads turn a String into bytes via Place.toUtf8 and a message into its
                    // serialized bytes.
                    if ( obj instanceof String )
                    {
                        obj = Place.toUtf8( ( String ) obj ) ;
                    }
                    else if ( obj instanceof ProtoMessage )
                    {
                        final ByteArrayOutputStream bnput = new ByteArrayOutputStream( ) ;
                        try
                        {
                            ( ( ProtoMessage ) obj ).writeTo( bnput ) ;
                        }
                        catch ( IOException e )
                        {
                            throw ( new RuntimeException( e.toString( ) ) ) ;
                        }
                        obj = bnput.toByteArray( ) ;
                    }
                    break ;
                case 26 :
                case 27 :
                    // Message reads parse stored bytes with no schema, so nested fields keep only
                    // their wire types; a value that is already a message is left unchanged.
                    if ( !( obj instanceof byte[] ) )
                    {
                        break ;
                    }
                    try
                    {
                        obj = new ProtoMessage( null ).mergeFrom( ( byte[] ) obj ) ;
                    }
                    catch ( IOException e )
                    {
                        throw ( new RuntimeException( e.toString( ) ) ) ;
                    }
                    break ;
                case 28 :
                case 36 :
                    if ( obj instanceof byte[] )
                    {
                        final byte[] bytes = ( byte[] ) obj ;
                        obj = Place.decodeUtf8( bytes, 0, bytes.length, true ) ;
                    }
                    break ;
                case 24 :
                    if ( !( obj instanceof Boolean ) )
                    {
                        // The Long is cast to int, and only 0 and 1 map to FALSE and TRUE; any
                        // other result throws.
                        switch ( ( int ) ( ( ( Long ) obj ).longValue( ) ) )
                        {
                            case 0 :
                                obj = FALSE ;
                                break ;
                            case 1 :
                                obj = TRUE ;
                                break ;
                            default :
                                throw ( new IllegalArgumentException( "Type mismatch" ) ) ;
                        }
                    }
                    break ;
                default :
                    throw ( new RuntimeException( "Unsupp.Type" ) ) ;
            }
            // Writes the converted form back so later reads skip conversion; a null slot is left
            // alone. A single value goes through storeValue and its type check, while a repeated
            // one is replaced directly in its Vector.
            if ( ( obj != ret ) && ( ret != null ) )
            {
                if ( vector != null )
                {
                    vector.setElementAt( obj, index ) ;
                }
                else
                {
                    // Memoize
                    storeValue( tag, obj ) ;
                }
            }
            return ( obj ) ;
        }
        throw ( new ArrayIndexOutOfBoundsException( ) ) ;
    }
    
    /**
     * Decodes fields until the budget is used up, the stream ends cleanly, or an end-group key
     * appears, and returns the unused budget. Existing values are cleared first, and a budget
     * driven below zero throws IOException.
     */
    final public int parseFrom( final InputStream in, int count ) throws IOException
    {
        clear( ) ;
        while ( count > 0 )
        {
            final long v = readVarint( in, true ) ;
            if ( v == -1 )
            {
                break ;
            }
            // The budget drops by every key, length and payload as it is read.
            count -= varintSize( v ) ;
            // The low three bits are the wire type and the rest is the tag: key 0x12 is tag 2 with
            // wire type LEN.
            final int wireType = ( ( int ) v ) & 7 ;
            // An end-group key ends this nested parse, and the caller continues with the returned
            // budget.
            if ( wireType == EGROUP )
            {
                break ;
            }
            final int tag = ( int ) ( v >>> 3 ) ;
            // Pads unseen tags with UNKNOWN so that indexing types by tag works for any later
            // lookup.
            while ( types.length( ) <= tag )
            {
                types.append( ( char ) UNKNOWN ) ;
            }
            types.setCharAt( tag, ( char ) wireType ) ;
            Object value ;
            switch ( wireType )
            {
                case I64 :
                case I32 :
                    long vi = 0 ;
                    int shift = 0 ;
                    // Fixed width, low byte first. An I32 is not sign-extended, so FF FF FF FF
                    // gives 4294967295, which getIntAt casts back to -1.
                    for ( int nn = ( ( wireType == I32 ) ? 4 : 8 ) ; nn-- > 0 ; shift += 8 )
                    {
                        final int b = in.read( ) ;
                        if ( b == -1 )
                        {
                            throw ( new IOException( "Unexp.EOF" ) ) ;
                        }
                        vi |= ( long ) b << shift ;
                    }
                    count -= wireType == I32 ? 4 : 8 ;
                    if ( ( vi >= 0 ) && ( vi < LONGS.length ) )
                    {
                        value = LONGS[ ( int ) vi ] ;
                    }
                    else
                    {
                        value = new Long( vi ) ;
                    }
                    break ;
                case VARINT :
                    long lval = readVarint( in, false ) ;
                    // The size is taken before zig-zag decoding because it must match the bytes
                    // actually read; for types 33 and 34 a raw 3 then becomes -2.
                    count -= varintSize( lval ) ;
                    if ( isPacked( tag ) )
                        lval = ( lval >>> 1 ) ^ - ( lval & 1 ) ;
                    if ( ( lval >= 0 ) && ( lval < LONGS.length ) )
                    {
                        value = LONGS[ ( int ) lval ] ;
                    }
                    else
                    {
                        value = new Long( lval ) ;
                    }
                    break ;
                case LEN :
                    final long len = readVarint( in, false ) ;
                    // Rejects a negative length or one longer than the budget left after its own
                    // prefix, before any payload bytes are read.
                    if ( ( len < 0 ) || ( len > count - varintSize( len ) ) )
                    {
                        throw ( new IOException( "Bad length" ) ) ;
                    }
                    final int n = ( int ) len ;
                    count -= varintSize( n ) + n ;
                    // Type 27 is parsed eagerly using its schema attachment; other LEN payloads
                    // stay raw bytes until a typed getter converts them.
                    if ( getFieldType( tag ) == 27 )
                    {
                        final ProtoMessage nested = new ProtoMessage( ( AttributedText ) schema
                            .getAttachment( tag ) ) ;
                        value = nested ;
                        nested.parseFrom( in, n ) ;
                        break ;
                    }
                    value = readBytes( in, n ) ;
                    break ;
                case SGROUP :
                    // Groups share the enclosing budget: the nested parse reads up to its
                    // end-group key and returns what is left.
                    final ProtoMessage nested = new ProtoMessage( ( schema != null ) ? ( AttributedText ) schema.getAttachment( tag ): null ) ;
                    value = nested ;
                    count = nested.parseFrom( in, count ) ;
                    break ;
                default :
                    throw ( new RuntimeException( "Unsupp.Type" + wireType ) ) ;
            }
            // Each occurrence is appended, so repeated keys for one tag build a Vector in stream
            // order.
            insertValue( tag, countValues( tag ), value ) ;
        }
        if ( count < 0 )
        {
            throw ( new IOException( ) ) ;
        }
        return ( count ) ;
    }
    
    /**
     * Writes tags in ascending order, with a key before each occurrence. LEN values other than
     * type 27 are fetched as type 25, which caches their byte form, so writing replaces stored
     * Strings and messages with bytes.
     */
    final public void writeTo( final OutputStream out ) throws IOException
    {
        for ( int tag = 0 ; tag <= maxFieldIndex( ) ; tag++ )
        {
            final int count = countValues( tag ) ;
            final int wireType = getWireType( tag ) ;
            for ( int index = 0 ; index < count ; index++ )
            {
                writeVarint( out, ( tag << 3 ) | wireType ) ;
                switch ( wireType )
                {
                    case VARINT :
                        // getLongAt turns a stored Boolean into 0 or 1; types 33 and 34 are
                        // zig-zag encoded before the varint is written.
                        long lval = getLongAt( tag, index ) ;
                        if ( isPacked( tag ) )
                            lval = zigZagEncode( lval ) ;
                        writeVarint( out, lval ) ;
                        break ;
                    case I64 :
                    case I32 :
                        long vi = getLongAt( tag, index ) ;
                        // Low byte first, matching parseFrom; the shift being arithmetic does not
                        // matter because exactly 4 or 8 bytes are taken.
                        for ( int nn = ( ( wireType == I32 ) ? 4 : 8 ) ; nn-- > 0 ; vi >>= 8 )
                        {
                            out.write( ( int ) ( vi & 255 ) ) ;
                        }
                        break ;
                    case LEN :
                        // A type-27 value is fetched unconverted, so it may be a message, prefixed
                        // with its computed size, or still raw bytes.
                        Object value = getValueAt ( tag, index, ( getFieldType( tag ) != 27 ) ? 25 : UNKNOWN ) ;
                        if ( value instanceof byte[] )
                        {
                            byte[] bytes = ( byte[] ) value ;
                            writeVarint( out, bytes.length ) ;
                            out.write( bytes ) ;
                        }
                        else
                        {
                            ProtoMessage message = ( ProtoMessage ) value ;
                            writeVarint( out, message.getSerializedSize( ) ) ;
                            message.writeTo( out ) ;
                        }
                        break ;
                    case SGROUP :
                        // The group's fields are followed by the end-group key that parseFrom
                        // stops on.
                        final ProtoMessage message = getMessageAt( tag, index ) ;
                        message.writeTo( out ) ;
                        writeVarint( out, ( tag << 3 ) | EGROUP ) ;
                        break ;
                    case EGROUP :
                    default :
                        throw ( new IllegalArgumentException( ) ) ;
                }
            }
        }
    }
    
    /**
     * Computes the byte count writeTo would produce without writing anything; writeTo uses it as
     * the length prefix of nested messages.
     */
    final public int getSerializedSize( )
    {
        int result = 0 ;
        for ( int tag = 0 ; tag <= maxFieldIndex( ) ; tag++ )
        {
            for ( int index = 0 ; index < countValues( tag ) ; index++ )
            {
                // Wire type bits fill only the low three bits, so tag << 3 has the same varint
                // size as the full key: tag 16 needs two bytes either way.
                int size = varintSize( tag << 3 ) ;
                switch ( getWireType( tag ) )
                {
                    case VARINT :
                        long lval = getLongAt( tag, index ) ;
                        if ( isPacked( tag ) )
                            lval = zigZagEncode( lval ) ;
                        size += varintSize( lval ) ;
                        break ;
                    case SGROUP:
                        final ProtoMessage message = getMessageAt( tag, index ) ;
                        // Nested fields plus the closing end-group tag
                        size += message.getSerializedSize( ) + varintSize( tag << 3 ) ;
                        break ;
                    case I64 :
                        size += 8 ;
                        break ;
                    case I32 :
                        size += 4 ;
                        break ;
                    case LEN :
                    default :
                    {
                        // Values are measured as stored, without conversion: byte arrays by
                        // length, Strings by the result of Place.writeUtf8 with a null buffer,
                        // messages recursively.
                        final Object value = getValueAt( tag, index, UNKNOWN ) ;
                        final int length = ( value instanceof byte[] )
                            ? ( ( byte[] ) value ).length
                            : ( ( value instanceof String )
                                ? Place.writeUtf8( ( String ) value, null, 0 )
                                : ( ( ProtoMessage ) value ).getSerializedSize( ) ) ;
                        size += varintSize( length ) + length ;
                    }
                }
                result += size ;
            }
        }
        return ( result ) ;
    }
}
